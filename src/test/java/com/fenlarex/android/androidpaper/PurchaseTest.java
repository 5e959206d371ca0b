/*
 * Buys through the subscription screen's product buttons with the store library and AppServer. It
 * checks what a bought, failed, repeated or restored subscription does to the saved account, the
 * content manager's credentials and the screen. It also checks that a finished sync clears the
 * unsynced-purchase flag.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.inapppurchasing.PurchaseObserver;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.impl.SyncService;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PurchaseTest extends RunningApp {
	private static final String GENERIC = "Something went wrong. Please try again.";

	/**
	 * iButton indexes the children of product_list: 0 is 1 week, 1 is 1 month and 2 is 45 days, as
	 * ScreenTest shows.
	 */
	private static void buy(InAppPurchaseActivity screen, int iButton) {
		((ViewGroup) view(screen, "product_list")).getChildAt(iButton).performClick();
		settle();
	}

	@Test
	public void buyingLogsInAndUnlocks() {
		// RunningApp turns payment off before each test, so it must be turned on before a purchase
		// can succeed.
		PurchasingManager.setTakesPayment(true);
		InAppPurchaseActivity screen = screen();
		buy(screen, 1);
		assertEquals("reader-" + user, settings.getUsername());
		assertEquals("reader-" + user, ContentManagerFactory.getContentManager()
				.getCredentials().getUsername());
		// A successful purchase keeps the receipt token in preferences named after the store user.
		assertNotNull(screen.getSharedPreferences(user, 0).getString("receiptToken", null));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedPurchasesShowTheirErrorsAndLogNobodyIn() {
		InAppPurchaseActivity screen = screen();
		// With payment still off, the purchase fails without any toast.
		buy(screen, 0);
		assertEquals(0, ShadowToast.shownToastCount());

		PurchasingManager.setTakesPayment(true);
		// A SKU the store does not know brings the generic error.
		PurchasingManager.initiatePurchaseRequest("no-such-sku");
		settle();
		assertEquals(GENERIC, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// Reads the screen's observer from its field m_po and hands it a successful purchase whose
		// token the server never issued. The server refuses it, so the generic error shows.
		PurchaseObserver observer = ReflectionHelpers.getField(screen, "m_po");
		observer.onPurchaseResponse(new PurchaseResponse(user,
				PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt("weekly",
						Item.ItemType.SUBSCRIPTION, "never-issued", new SubscriptionPeriod(
								new Date(), null))));
		settle();
		assertEquals(GENERIC, ShadowToast.getTextOfLatestToast());

		// When the server cannot be reached, the connection message shows, nobody is logged in and
		// the screen stays open.
		System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:1/cortado");
		buy(screen, 0);
		assertEquals("Could not reach the server. Check your connection.",
				ShadowToast.getTextOfLatestToast());
		assertEquals("", settings.getUsername());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void alreadyEntitledLogsInAgain() {
		PurchasingManager.setTakesPayment(true);
		buy(screen(), 0);
		// Clearing the saved username leaves only the store's entitlement, so the login after the
		// click comes from the purchase itself.
		settings.setUsername("");
		// created but not resumed, so it restores nothing before the click
		InAppPurchaseActivity again = Robolectric.buildActivity(InAppPurchaseActivity.class)
				.create().get();
		settle();
		buy(again, 0);
		assertEquals("reader-" + user, settings.getUsername());
		assertTrue(again.isFinishing());
	}

	@Test
	public void resumingRestoresTheAmazonUsersSubscription() {
		PurchasingManager.setTakesPayment(true);
		buy(screen(), 2);
		settings.setUsername("");
		assertTrue(screen().isFinishing());
		assertEquals("reader-" + user, settings.getUsername());

		// A different store user id restores nothing. The screen stays open, no username is saved,
		// and the new id replaces the old one.
		PurchasingManager.setUserId(user + "b");
		assertFalse(screen().isFinishing());
		assertEquals("", settings.getUsername());
		assertEquals(user + "b", settings.getAmazonUserId());
	}

	@Test
	public void syncMarksThePurchaseSynced() {
		InAppPurchaseActivity screen = screen();
		// The flag is set first so the assert below can only pass if the sync's answer clears it.
		settings.setPurchasedAndNotYetSynced(true);
		SyncService.getInstance(screen).retriggerSync();
		settle();
		// The flag is read straight from the "settings" preferences with a default of true, so a
		// missing key fails the test.
		assertFalse(screen.getSharedPreferences("settings", 0).getBoolean(
				"purchasedAndNotYetSynced", true));
	}
}
