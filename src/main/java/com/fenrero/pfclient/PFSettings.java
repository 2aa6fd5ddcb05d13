/*
 * Copies three resource values into static fields that any class can read without a Context. The
 * getters return defaults until init runs, which MainActivity does on every start.
 */
package com.fenrero.pfclient;

import android.content.Context;
import android.content.res.Resources;

public class PFSettings {

	/**
	 * Empty rather than null before init; both flags start false.
	 */
	private static String supportEmail = "";
	private static boolean showMenuBar;
	private static boolean useWebPane;

	public static void init(Context context) {
		Resources resources = context.getResources();
		supportEmail = resources.getString(R.string.support_email);
		showMenuBar = resources.getBoolean(R.bool.show_menu_bar);
		useWebPane = resources.getBoolean(R.bool.use_web_pane);
	}

	public static String getSupportEmail() {
		return supportEmail;
	}

	public static boolean canShowMenuBar() {
		return showMenuBar;
	}

	public static boolean getUseWebPane() {
		return useWebPane;
	}
}
