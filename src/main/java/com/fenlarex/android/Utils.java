package com.fenlarex.android;

import android.content.Context;

public class Utils {

	/**
	 * The id of the app's resource of that type ("string", "layout", "id"...) and name, or 0.
	 */
	public static int getResourceId(String type, String name, Context context) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
