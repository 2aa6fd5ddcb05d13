/*
 * Launcher step: it loads settings and starts push setup, then opens WebActivity with the
 * configured app URL and finishes.
 */
package com.fenrero.pfclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrero.pfpushnotification.PushNotification;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PFSettings.init(this);
		PushNotification.init(this);

		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("app_url", getString(R.string.app_url));
		startActivity(intent);
		// Finishing here drops this screen from the back stack, so leaving the web page exits the
		// app.
		finish();
	}
}
