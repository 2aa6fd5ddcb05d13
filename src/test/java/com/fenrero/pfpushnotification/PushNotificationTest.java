/*
 * Checks push registration as MainActivity runs it. Each startApp() builds MainActivity, whose
 * push setup registers with the server when needed and stores the result in the
 * GoogleCloudMessaging preferences. The tests read those preferences and the server's accepted
 * count and tokens.
 */
package com.fenrero.pfpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cms.CmsServerRule;

import com.fenrero.pfclient.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Registration state lives in this file; the rule gives each test a new server.
	 */
	private final SharedPreferences preferences = app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);

	@Rule
	public final CmsServerRule cms = new CmsServerRule();

	private void startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void firstStartRegistersAndLaterStartsReuseIt() throws Exception {
		startApp();
		String identifier = preferences.getString("identifier", null);
		assertNotNull(identifier);
		assertEquals(1, cms.server.getRegistrations());
		// The stored id must equal the token the server recorded for this identifier, which it
		// only does for a correctly signed request.
		assertEquals(preferences.getString("registration_id", null), cms.server.getToken(identifier));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, preferences.getInt("appVersion", 0));
		// A saved expiry in the future is what lets later starts skip registering.
		assertTrue(preferences.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());

		startApp();
		assertEquals(identifier, preferences.getString("identifier", null));
		// The identifier stays the same and the count stays at 1, so the second start reused the
		// stored registration.
		assertEquals(1, cms.server.getRegistrations());
	}

	@Test
	public void expiredOrOtherVersionRegistrationRegistersAgain() {
		startApp();
		// An expiry 1 ms in the past forces a new registration, taking the count to 2.
		preferences.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		startApp();
		assertEquals(2, cms.server.getRegistrations());

		// A stored version one higher than the package's versionCode no longer matches, so the
		// next start registers a third time.
		preferences.edit().putInt("appVersion", preferences.getInt("appVersion", 0) + 1).commit();
		startApp();
		assertEquals(3, cms.server.getRegistrations());
		assertEquals(preferences.getString("registration_id", null), cms.server.getToken(preferences.getString("identifier", null)));
	}
}
