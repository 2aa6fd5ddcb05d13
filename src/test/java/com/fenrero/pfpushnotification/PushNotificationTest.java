package com.fenrero.pfpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cms.CmsServer;

import com.fenrero.pfclient.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
	private CmsServer cms;

	@Before
	public void startCms() throws Exception {
		cms = new CmsServer(app.getString(R.string.client_id), app.getString(R.string.hmac_key), app.getString(R.string.hmac_secret));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopCms() {
		cms.stop();
	}

	private void startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void firstStartRegistersAndLaterStartsReuseIt() throws Exception {
		startApp();
		String identifier = preferences.getString("identifier", null);
		assertNotNull(identifier);
		assertEquals(1, cms.getRegistrations());
		assertEquals(preferences.getString("registration_id", null), cms.getToken(identifier));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, preferences.getInt("appVersion", 0));
		assertTrue(preferences.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());

		startApp();
		assertEquals(identifier, preferences.getString("identifier", null));
		assertEquals(1, cms.getRegistrations());
	}

	@Test
	public void expiredOrOtherVersionRegistrationRegistersAgain() {
		startApp();
		preferences.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		startApp();
		assertEquals(2, cms.getRegistrations());

		preferences.edit().putInt("appVersion", preferences.getInt("appVersion", 0) + 1).commit();
		startApp();
		assertEquals(3, cms.getRegistrations());
		assertEquals(preferences.getString("registration_id", null), cms.getToken(preferences.getString("identifier", null)));
	}
}
