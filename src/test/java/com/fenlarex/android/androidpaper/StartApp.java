package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, against the server stand-in: the launcher, then the
 * subscription screen, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends RunningApp {
	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
		settle();

		InAppPurchaseActivity screen = screen();
		System.out.println(text(screen, "access_note"));
		System.out.println(text(screen, "item_description"));
		ViewGroup products = (ViewGroup) view(screen, "product_list");
		for (int i = 0; i < products.getChildCount(); i++) {
			System.out.println("[" + ((TextView) products.getChildAt(i)).getText() + "]");
		}
	}
}
