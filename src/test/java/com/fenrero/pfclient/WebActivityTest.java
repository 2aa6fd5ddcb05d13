/*
 * Robolectric tests that drive the app from its launcher. launch() builds MainActivity, takes the
 * Intent it started and builds WebActivity from it, and open() feeds a URL to the page's
 * WebViewClient the way a click would. Each test then checks what WebActivity did: the URL its
 * WebView last loaded, the next activity it started, or the latest dialog or toast. The rule
 * starts a local registration server for each test and runs AsyncTasks inline, so push
 * registration has finished by the time launch() returns.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cms.CmsServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final CmsServerRule cms = new CmsServerRule();

	/** Starts the app from its launcher and returns the WebActivity it opens. */
	private WebActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() runs onCreate, which must already have called finish().
		assertTrue(main.isFinishing());
		return start(shadowOf(main).getNextStartedActivity());
	}

	private WebActivity start(Intent intent) {
		// A wrong target fails here, before the activity is built from the Intent.
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private WebView webView(WebActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Hands a link to the page's WebViewClient, as a click in the page does. */
	private boolean open(WebActivity activity, String url) {
		// A true result means WebActivity handled the link itself and the WebView does not load
		// it; each case below checks what it did instead.
		WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView(activity), url);
	}

	@Test
	public void launcherOpensCmsPageWithTitleBar() {
		WebActivity activity = launch();
		// The URL comes from the app_url resource, passed through the Intent extra MainActivity
		// sets.
		assertEquals(app.getString(R.string.app_url), shadowOf(webView(activity)).getLastLoadedUrl());
		assertNotNull(activity.getActionBar());
	}

	@Test
	public void aboutShowsVersionName() {
		WebActivity activity = launch();
		// Item 0 is About, and the expected text holds the versionName, 1.0.
		shadowOf(activity).clickMenuItem(0);
		assertEquals("App Version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void feedbackMailsSupportWithAppId() {
		WebActivity activity = launch();
		// Registration during launch writes this identifier; checking it first shows the ID exists
		// before the menu reads it.
		String id = app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE).getString("identifier", null);
		assertNotNull(id);
		shadowOf(activity).clickMenuItem(1);
		// The started Intent wraps the mail Intent in EXTRA_INTENT; the mailto URI's
		// scheme-specific part is the recipient.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
		// The trailing space and newline after the ID are part of the expected body.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App ID: " + id + " \n"));
	}

	@Test
	public void backGoesBackInHistoryThenLeaves() {
		WebActivity activity = launch();
		// Two history entries: the first Back returns to app_url, and the second finds no history
		// and finishes the activity.
		shadowOf(webView(activity)).pushEntryToHistory(app.getString(R.string.app_url));
		shadowOf(webView(activity)).pushEntryToHistory("https://cms.example/app/news");
		pressBack(activity);
		assertEquals(app.getString(R.string.app_url), webView(activity).getUrl());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private void pressBack(WebActivity activity) {
		// A full press needs both down and up events.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void appLinksGoToTheirApps() {
		WebActivity activity = launch();

		// The link is claimed but starts no activity.
		assertTrue(open(activity, "geo:0,0?q=Main+Street"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The recipient is given once in the query's to parameter and once in the path; both must
		// give the same address, with %20 decoded to a space and %0A to a newline.
		for (String url : new String[] {"mailto:?to=info@cms.example&subject=Hello%20there&body=Line%20one%0ALine%20two",
				"mailto:info@cms.example?subject=Hello%20there&body=Line%20one%0ALine%20two"}) {
			assertTrue(open(activity, url));
			Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("info@cms.example", mail.getData().getSchemeSpecificPart());
			assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Line one\nLine two", mail.getStringExtra(Intent.EXTRA_TEXT));
		}

		// These schemes and hosts go out as plain ACTION_VIEW with the URL unchanged.
		for (String url : new String[] {"rtsp://media.example/live", "https://vimeo.com/1", "https://www.youtube.com/watch?v=1"}) {
			assertTrue(open(activity, url));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}

		// tel opens the dialer with the number rather than placing a call.
		assertTrue(open(activity, "tel:5550100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		// the page that held the links stays
		assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());

		// sms is not handed to another app: the WebView loads it, though true is still returned.
		assertTrue(open(activity, "sms:5550100"));
		assertEquals("sms:5550100", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void videoOpensPlayerOrSaysNoneIsInstalled() {
		WebActivity activity = launch();
		String video = "https://cms.example/media/clip.mp4";

		// With nothing able to play video/mp4, no activity starts and a dialog with this title
		// shows instead.
		assertTrue(open(activity, video));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Video Player Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/mp4");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new android.content.pm.ActivityInfo();
		player.activityInfo.packageName = "player.example";
		player.activityInfo.name = "Player";
		// Registering an activity for exactly this ACTION_VIEW plus video/mp4 Intent makes the
		// package manager find a player, so the second open starts it with both data and type set.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(play, player);
		assertTrue(open(activity, video));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(video, started.getDataString());
		assertEquals("video/mp4", started.getType());
	}

	@Test
	public void pdfAsksThenDownloads() {
		WebActivity activity = launch();
		assertTrue(open(activity, "https://cms.example/files/guide.pdf"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the pdf_dialog_message format filled with the URL's last path segment,
		// here guide.pdf.
		assertEquals(app.getString(R.string.pdf_dialog_message, "guide.pdf"), shadowOf(ask).getMessage().toString());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the work posted by the click finish before the download and
		// toast are checked.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one download request is queued.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals(app.getString(R.string.pdf_toast_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outsidePageOpensPaneThatDoneCloses() {
		WebActivity activity = launch();
		// This link loads in the same WebView instead of starting an activity.
		assertTrue(open(activity, "https://cms.example/app/events"));
		assertEquals("https://cms.example/app/events", shadowOf(webView(activity)).getLastLoadedUrl());

		// An outside host starts a second WebActivity with show_button_bar set.
		assertTrue(open(activity, "https://www.example.org/"));
		Intent paneIntent = shadowOf(activity).getNextStartedActivity();
		assertTrue(paneIntent.getBooleanExtra("show_button_bar", false));
		WebActivity pane = start(paneIntent);
		assertEquals("https://www.example.org/", shadowOf(webView(pane)).getLastLoadedUrl());

		// Inside the pane, a further outside link loads in place rather than opening another pane.
		open(pane, "https://www.example.net/");
		assertNull(shadowOf(pane).getNextStartedActivity());
		assertEquals("https://www.example.net/", shadowOf(webView(pane)).getLastLoadedUrl());

		ViewGroup buttonBar = (ViewGroup) pane.findViewById(R.id.button_bar);
		assertEquals(View.VISIBLE, buttonBar.getVisibility());
		// The bar's first button closes the pane.
		buttonBar.getChildAt(0).performClick();
		assertTrue(pane.isFinishing());
	}
}
