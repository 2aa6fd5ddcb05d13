/*
 * Shows a web page in a WebView, taking its URL and a button-bar flag from intent extras, and
 * decides for each link whether to load it in place or hand it to another app. onCreate reads the
 * extras, sets up the view and loads the page. The inner WebViewClient then routes every
 * navigation by scheme, host or file extension. The is_subpane flag set in onCreate decides
 * whether plain web links open a new WebActivity or stay in this one. The options menu adds an
 * About dialog and a feedback email filled in with device details, and the Back key walks the page
 * history before leaving the activity.
 */
package com.fenrero.pfclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;

public class WebActivity extends Activity {

	private WebView mWebView;
	private String app_url; //URL to load web view of
	/**
	 * Set from the intent in onCreate; when true the layout's button bar is made visible and the
	 * window title is removed.
	 */
	private boolean show_button_bar = false;
	/**
	 * Copied from show_button_bar in onCreate; a subpane keeps ordinary http and https links in
	 * its own WebView instead of stacking another WebActivity on top.
	 */
	private boolean is_subpane = false;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item ids 0 and 1 are the cases handled in onOptionsItemSelected, so changing an id here
    	// means changing the switch too.
    	menu.add(Menu.NONE, 0, 0, "About");
    	menu.add(Menu.NONE, 1, 0, "Feedback");
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Both handled items leave the switch after their break and reach the superclass call,
    	// whose result is what the menu receives.
    	switch(item.getItemId())
    	{
    	case 0:
    		// ABOUT DIALOG
    		String adTitle = "About";
    		String adMessage = "";
    		
    		//Get app version
    		adMessage += "App Version ";
    		
    		// If the package lookup fails, the message is just the label with no version after it.
    		try {
    			adMessage += this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		
    		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
    		adBuilder.setTitle(adTitle);
    		adBuilder.setMessage(adMessage);
    		
    		adBuilder.setPositiveButton("OK", 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    		    	    closeOptionsMenu();
    		    		return;
    				}
    			}
    		);

    		AlertDialog ad = adBuilder.create();
    		ad.show();
    	break;
    	case 1:
    		// EMAIL DIALOG
    		String to = PFSettings.getSupportEmail();
    		// An empty support address from PFSettings is replaced by a built-in fallback so the
    		// mailto URI has a recipient.
    		if(to.equals(""))
    		{
    			to = "support@company.example";
    		}
    		String APP_NAME = getResources().getString(R.string.app_name);
    		String emailSubject = "Application Feedback: " + APP_NAME;
    		
    		// Reads the same preferences file and key that PushNotification uses for its generated
    		// identifier, so the App ID line appears only once PushNotification.init has stored
    		// one; the default "not_found" marks its absence.
    		SharedPreferences gcmPreferences = getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
    		String id = gcmPreferences.getString("identifier","not_found");
    		
    		String emailBody = "";
    		emailBody += "[System Info] \n";
    		emailBody += "OS Version: " + android.os.Build.VERSION.RELEASE + " (APK " + android.os.Build.VERSION.SDK_INT + ") \n";
    		emailBody += "App Name: " + APP_NAME + "\n";
    		String APP_VERSION = "";
    		try {
    			APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    			emailBody += "App Version: " + APP_VERSION + " \n";
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		emailBody += "Manufacturer: " + android.os.Build.MANUFACTURER + " \n";
    		emailBody += "Model: " + android.os.Build.MODEL + " \n";
    		if(!id.equalsIgnoreCase("not_found"))
    		{
    			emailBody += "App ID: " + id + " \n";
    		}
    		emailBody += "\n";
    		emailBody += "[Questions or Comments] \n";
    		
    		// ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle email, and
    		// the new-task flag lets the chooser start in its own task.
    		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
    				"mailto",to, null));
    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
    		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
    		Intent chooser = Intent.createChooser(emailIntent, "Email");
    		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(chooser);
    	break;
    	}
        return super.onOptionsItemSelected(item);
    }    
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Get the message from the intent
		Intent intent = this.getIntent();
		// A missing extra defaults to false, giving a full-screen page without the button bar.
		this.show_button_bar = intent.getBooleanExtra("show_button_bar", false);
		this.is_subpane = this.show_button_bar;
		this.app_url = intent.getStringExtra("app_url");
		// An empty URL asks the activity to close.
		if(this.app_url.equals("")) this.finish();
		
		Log.d("WebActivity.java", "Created WebActivity");
		
		//Can PF style menu bar be used
		if(!PFSettings.canShowMenuBar() || !(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) || show_button_bar) 
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        setContentView(R.layout.activity_web);
		
        if(this.show_button_bar)
        {
        	findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
        }
		
		mWebView = findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(false); 
		mWebView.setHorizontalScrollBarEnabled(false);
		// The client gets this activity so that its dialogs, package queries and video launches
		// use it as their context.
		mWebView.setWebViewClient(new DroidWebViewClient(this));
		
		// JavaScript is enabled for loaded pages; overview mode with a wide viewport fits the page
		// width to the screen, and pinch zoom with built-in controls stays available.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// ENABLE ZOOM
		mWebView.getSettings().setSupportZoom(true); 
		mWebView.getSettings().setBuiltInZoomControls(true); 
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		
		Log.d("WebActivity.java","Loading URL: " + app_url);
		mWebView.loadUrl(app_url);
    }
    
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    //Operation to be performed when this activity leaves the foreground
    public void onStop() {
    	super.onStop();
        // The activity is no longer visible.
    }

    // Allows back button to control webview.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            // Back steps through the WebView history first; only when there is none does the
            // default handling run, which usually ends the activity.
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Takes a View so it can serve as a click handler; it just closes this activity.
     */
    public void doFinish(View v)
    {
    	this.finish();
    }
    
    /**
     * Routes each navigation request through the checks below in order, so an earlier match wins:
     * a video-host address opens externally even in a subpane, and a .pdf link on a web host is
     * offered as a download rather than loaded. Every branch sets retVal to true, so the WebView
     * never navigates on its own; in-place loads go through the explicit loadUrl in the last
     * branch.
     */
    private class DroidWebViewClient extends WebViewClient {
 
        /**
         * Activity used for package queries, dialogs and starting the video player; the other
         * launches go through the outer activity directly.
         */
        Context contextParent = null;
        
        public DroidWebViewClient(Activity c)
        {
         contextParent = c;
        }
        
        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Uri uri = Uri.parse(url);
        	Intent intent;
        	boolean retVal = false;
        	// geo links are consumed and nothing is opened for them.
        	if(url.startsWith("geo:"))
        	{
        		retVal = true;
        	}
        	else if(url.startsWith("mailto:"))
        	{
        		//ACTION SEND - send email
        		//ACTION SENDTO - choose email app

    			String[] emailTokens = url.replaceFirst("mailto:", "to=").replaceFirst("\\?", "&").replace("%20", " ").replace("%0A", "\n").split("&");
        		String to = "";
        		String subject = "";
        		String body = "";
        		for(int i=0; i < emailTokens.length; i++)
        		{
        			if(emailTokens[i].startsWith("to="))
        			{
        				emailTokens[i] = emailTokens[i].replace("to=", "");
        				to = emailTokens[i];
        			}
        			if(emailTokens[i].startsWith("subject="))
        			{
        				emailTokens[i] = emailTokens[i].replace("subject=", "");
        				subject = emailTokens[i];
        			}       			
        			if(emailTokens[i].startsWith("body="))
        			{
        				emailTokens[i] = emailTokens[i].replace("body=", "");
        				body = emailTokens[i];
        			}       			
        		}
        		
        		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
        				"mailto",to, null));
        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        		Intent chooser = Intent.createChooser(emailIntent, "Email");
        		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(chooser);
        		retVal = true;
        	}
        	else if (
        			url.startsWith("rtsp:") 		|| 
        			url.contains("vimeo.com") 	|| 
        			url.contains("youtube.com")
        	)
        	{
        		// rtsp streams and links on the two listed video hosts go to whichever app views
        		// that URL.
        		intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse(url));
        		startActivity(intent);
        		retVal = true;
        	}
        	else if(url.indexOf("tel:") > -1)
        	{
        	   // Any URL containing tel: opens the dialer with the number filled in, without
        	   // placing the call.
        	   intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        	   startActivity(intent);
       		   retVal = true;
        	}
        	else if(uri != null && uri.getPath() != null && uri.getPath().endsWith(".mp4")) {
        		
        		// Only the path is tested, so a query string after .mp4 still matches. The intent
        		// is typed video/mp4 and is started only if some activity resolves it; otherwise a
        		// non-cancelable notice is shown.
        		Intent extVideoPlayer = new Intent();
             	extVideoPlayer.setAction(android.content.Intent.ACTION_VIEW);
             	extVideoPlayer.setDataAndType(uri, "video/mp4");
             	PackageManager pm = contextParent.getPackageManager();
                List<ResolveInfo> infos = pm.queryIntentActivities(extVideoPlayer, 0);
                if (infos.size() > 0) {
                    contextParent.startActivity(extVideoPlayer);
                }
                else {
                	AlertDialog.Builder media_ad_builder = new AlertDialog.Builder(contextParent);
                    media_ad_builder.setTitle("Video Player Unavailable");
                    media_ad_builder.setMessage("Your device does not support playback of the current media type.`");
                    media_ad_builder.setCancelable(false);
                    media_ad_builder.show();
                }
                retVal = true;
        	}
        	else if(uri != null && uri.getPath() != null && uri.getPath().endsWith(".pdf"))
        	{
        		// Copied into a final local so the click listener below can capture it.
        		final Uri pdfUri = uri;
        		Log.v("PF_APP", "PDF Requested");

        		AlertDialog.Builder ad = new AlertDialog.Builder(contextParent);
                ad.setTitle(getResources().getString(R.string.pdf_dialog_title));
                String dMessage = getResources().getString(R.string.pdf_dialog_message);
                // The message resource is a format string that receives the file name, which is
                // the last path segment of the link.
                ad.setMessage(String.format(dMessage, pdfUri.getLastPathSegment()));
                ad.setPositiveButton(getResources().getString(R.string.pdf_dialog_yes), new DialogInterface.OnClickListener() {
                      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                      public void onClick(DialogInterface dialog, int which) {
                          // Saves to the public Downloads folder under the link's last path
                          // segment, with the host as the description; the media scanner and the
                          // completion notification are requested only on Honeycomb and later.
                          DownloadManager.Request request = new DownloadManager.Request(pdfUri);
                          String fileName = pdfUri.getLastPathSegment();
                          request.setTitle(fileName);
                          String description = pdfUri.getHost();
                          request.setDescription(description);
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                          	request.allowScanningByMediaScanner();
                          	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                          }
                          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                          // enqueue returns at once and the system DownloadManager runs the
                          // transfer, so the toast only confirms that the download was queued.
                          DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                          manager.enqueue(request);
                          String toastMessage = getResources().getString(R.string.pdf_toast_message);
                          Toast pdfToast = Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_SHORT);
                          pdfToast.show();
                      }
                });
                ad.setNegativeButton(getResources().getString(R.string.pdf_dialog_no), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                    	  // Nothing to do; the dialog just closes.
                      }
                });
                ad.show();
        		
                retVal = true;

        	}
        	else if(!is_subpane && uri != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")) && !uri.getHost().equals("cms.example"))
        	{
        		// Reached for http and https links outside the one excluded host when this screen
        		// is not a subpane. The link opens in a new WebActivity, flagged as a subpane with
        		// a button bar when PFSettings enables the web pane; subpanes and excluded-host
        		// links fall through to the final branch and load in place.
        		Intent i = new Intent(contextParent, WebActivity.class);
        		if(PFSettings.getUseWebPane())
        		{
        			i.putExtra("show_button_bar", true);
        		}
        		i.putExtra("app_url", url);
    			startActivity(i);
    			retVal = true;
        	}
        	else {
        		Log.v("PF_APP", "Opening:"+url);
                // Anything not matched above loads in this WebView.
                view.loadUrl(url);
                retVal = true;
        	}
            return retVal;
        }
       
    }
}
