/*
 * Hands PurchaseObserver purchase-update answers built by hand, then checks which receipts it
 * verifies with the server, what it saves, and when it asks the store for more. A second observer
 * registered with PurchasingManager catches the store's own answers, so the test delivers them to
 * the observer under test itself. Each test starts with the store user id saved for this run's
 * user.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.inapppurchasing.IObserverBaseActivity;
import com.fenlarex.android.androidpaper.inapppurchasing.PurchaseObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PurchaseObserverTest extends RunningApp {
	/** A screen that counts its updates and errors. */
	static class Host extends ContextWrapper implements IObserverBaseActivity {
		int cUpdates = 0;
		List<String> errors = new ArrayList<String>();

		Host() {
			super(RuntimeEnvironment.getApplication());
		}

		public void update() {
			cUpdates++;
		}

		public void displayError() {
			errors.add("error_generic");
		}

		public void displayLocalisedError(String key) {
			errors.add(key);
		}
	}

	private final Host host = new Host();
	private final List<Receipt> bought = new ArrayList<Receipt>();
	private final List<PurchaseUpdatesResponse> pagesAsked = new ArrayList<PurchaseUpdatesResponse>();
	private PurchaseObserver observer;

	/** The store answers here; the observer under test hears only what the test hands it. */
	@Before
	public void observe() {
		// Store answers to purchases and page requests land in these lists, not in the observer
		// under test.
		PurchasingManager.registerObserver(new BasePurchasingObserver(host) {
			public void onPurchaseResponse(PurchaseResponse response) {
				bought.add(response.getReceipt());
			}

			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
				pagesAsked.add(response);
			}
		});
		// The saved store user id has to match the user in the answers for the observer to act on
		// them.
		settings.setAmazonUserId(user);
		observer = new PurchaseObserver(host);
	}

	private Receipt buyInStore() {
		PurchasingManager.setTakesPayment(true);
		PurchasingManager.initiatePurchaseRequest("weekly");
		settle();
		return bought.get(0);
	}

	/**
	 * Builds a SUCCESSFUL updates answer for sUser with the given receipts, more-flag and offset.
	 * It delivers the answer, then settles so any server call the observer starts has finished.
	 */
	private void updates(String sUser, boolean bMore, String sOffset, Receipt... receipts) {
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(sUser,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Arrays
						.asList(receipts), bMore, Offset.fromString(sOffset)));
		settle();
	}

	private static Receipt receipt(String sToken, Date start, Date end) {
		return new Receipt("monthly", Item.ItemType.SUBSCRIPTION, sToken,
				new SubscriptionPeriod(start, end));
	}

	@Test
	public void onlyTheUsersLatestRunningSubscriptionIsVerifiedAndOnlyOnce() {
		Receipt running = buyInStore();
		Date start = running.getSubscriptionPeriod().getStartDate();
		// Neither a receipt for another user nor a receipt whose period ended now logs anyone in.
		updates("someone-else", false, "0", running);
		updates(user, false, "0", receipt(running.getPurchaseToken(), start, new Date()));
		assertEquals("", settings.getUsername());

		// Two running receipts are given: "never-issued", which started a second earlier, and the
		// one actually bought. Only the later one is accepted by the server, so "reader-" plus the
		// user proves the latest was chosen.
		updates(user, false, "0", receipt("never-issued", new Date(start.getTime() - 1000), null),
				running);
		assertEquals("reader-" + user, settings.getUsername());
		assertEquals(1, host.cUpdates);

		// With the server unreachable, the same receipt still brings an update and no error, which
		// shows it was not sent for verification again.
		System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:1/cortado");
		updates(user, false, "0", running);
		assertEquals(2, host.cUpdates);
		assertEquals(new ArrayList<String>(), host.errors);
	}

	@Test
	public void theNextPageIsAskedOnlyWhenTheOffsetMoves() {
		// Offset "2" is saved under "offset" in preferences named after the user, and one next
		// page is asked for. A second answer with the same offset asks for nothing more.
		updates(user, true, "2");
		assertEquals("2", host.getSharedPreferences(user, 0).getString("offset", null));
		assertEquals(1, pagesAsked.size());
		updates(user, true, "2");
		assertEquals(1, pagesAsked.size());
	}

	@Test
	public void fieldsWithDotsAndAmpersandsReachTheServerWhole() {
		// The user id gains a dot and an ampersand, and observe() runs again so the saved store
		// user id and the observer match it.
		user += ".a&b";
		PurchasingManager.setUserId(user);
		observe();
		updates(user, false, "0", buyInStore());
		assertEquals("reader-" + user, settings.getUsername());
	}
}
