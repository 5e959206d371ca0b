package com.fenlarex.android;

import android.content.Context;

public class Config {

	/** A system property of this name overrides the server's address. */
	public static final String SERVER_PROPERTY = "androidpaper.server";

	/** The app's name, app_name; the server knows the app by it. */
	public static String getAppName(Context context) {
		return context.getString(Utils.getResourceId("string", "app_name",
				context));
	}

	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY,
				"https://api.magazines.example/cortado");
	}
}
