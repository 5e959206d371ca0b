/*
 * Checks the subscription screen and the launcher. It covers the product list's text and order,
 * the toast for failed item data, the alert that closes the screen when the server cannot be
 * reached, and the diagnostics mail text. It also checks that the up button and
 * SplashScreenActivity both open the titles list. Each screen comes from RunningApp.screen(), so
 * its first requests are answered before the asserts.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.inapppurchasing.PurchaseObserver;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScreenTest extends RunningApp {

	@Test
	public void listsTheSubscriptionsInOrderOfLength() {
		InAppPurchaseActivity screen = screen();
		assertEquals("Subscribe to read every issue.", text(screen, "access_note"));
		assertEquals("A week of every title, on all your devices.",
				text(screen, "item_description"));
		ViewGroup products = (ViewGroup) view(screen, "product_list");
		// Three products appear, sorted by their length in days, so 45 days comes after 1 month.
		assertEquals(3, products.getChildCount());
		assertEquals("1 week - $0.99", ((TextView) products.getChildAt(0)).getText());
		assertEquals("1 month - $2.99", ((TextView) products.getChildAt(1)).getText());
		assertEquals("45 days - $3.99", ((TextView) products.getChildAt(2)).getText());
	}

	@Test
	public void failedItemDataAsksToCheckTheNetwork() {
		InAppPurchaseActivity screen = screen();
		PurchaseObserver observer = ReflectionHelpers.getField(screen, "m_po");
		// The observer is handed a FAILED item-data answer directly, without asking the store.
		observer.onItemDataResponse(new ItemDataResponse("none",
				ItemDataResponse.ItemDataRequestStatus.FAILED,
				Collections.<String, Item> emptyMap()));
		settle();
		assertEquals("Could not load the subscriptions. Check your connection.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerClosesTheScreen() {
		// This points the server at an address the test expects to be unreachable before the
		// screen starts, so the screen's first request fails.
		System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:1/cortado");
		InAppPurchaseActivity screen = screen();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An internet connection is needed to subscribe.",
				shadowOf(alert).getMessage());
		// The alert offers only its neutral button, and clicking it finishes the screen.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void diagnosticsMailsAReport() {
		InAppPurchaseActivity screen = screen();
		// The diagnostics item is found by the menu id the screen gives it.
		MenuItem diagnostics = shadowOf(screen).getOptionsMenu().findItem(Menu.FIRST + 8);
		assertEquals("Why am I seeing this page?", diagnostics.getTitle());
		screen.onOptionsItemSelected(diagnostics);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		settle();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String hash = ContentManagerFactory.getContentManager().getCredentials()
				.getCurrentDeviceHash();
		// The username is empty, so "U:" is followed by two spaces. Next come the store user id
		// after "AIID:" and the device hash from Credentials after "IID:".
		assertEquals("App: Android Paper V: 1.0 U:  AIID: " + user + " IID: " + hash,
				chooser.<Intent> getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(
						Intent.EXTRA_TEXT));
	}

	@Test
	public void upGoesToTheTitles() {
		InAppPurchaseActivity screen = screen();
		// The action bar shows the home button as up, and clicking it opens TitlesListActivity and
		// finishes the screen.
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(TitlesListActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void launcherOpensTheTitles() {
		// setup() runs create, start and resume, so onResume asks for the store user. After
		// settling, the observer's update has opened the titles list and finished the launcher.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class)
				.setup().get();
		settle();
		assertEquals(TitlesListActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
