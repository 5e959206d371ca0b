/*
 * Shows Amazon in-app subscription products and unlocks content after a purchase or a login.
 * onCreate registers the login broadcast receiver and a PurchaseObserver, then asks the content
 * manager for the inventory list. handleInventoryListResponse records each product's duration by
 * SKU and requests item data, and onItemDataResponse then builds one purchase button per item,
 * ordered by duration. update, which handleLoginSuccess also calls, sets m_purchaseMade, shows an
 * unlocking dialog and requests an issue list; when that list arrives, handleContent routes it to
 * handleIssueListResponse, which opens TitlesListActivity. m_mapDurationsBySKU must be filled
 * before item data returns, because the labels and the button order read from it.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.display.MenuFunctions;
import com.fenlarex.android.androidpaper.inapppurchasing.IObserverBaseActivity;
import com.fenlarex.android.androidpaper.inapppurchasing.PurchaseObserver;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.InventoryListKey;
import com.fenlarex.android.services.contentmanager.IssueListKey;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Product;
import com.fenlarex.android.services.contentmanager.SyncIssueListKey;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InAppPurchaseActivity extends ServicesActivity implements
		ContentConsumer, IObserverBaseActivity, PurchaseObserver.IGetItemDataListener {

	private PurchaseObserver m_po;
	/**
	 * Filled from the inventory list and later read by generateButtonLabel and onItemDataResponse,
	 * so it must hold every SKU that the item data response returns.
	 */
	private Map<String, Integer> m_mapDurationsBySKU = new HashMap<String, Integer>();
	private PurchaseLoginDialog m_pld = null;
	/**
	 * Key of the pending issue-list request; handleContent compares responses against it, so until
	 * update runs every response is treated as the inventory list.
	 */
	private ContentKey m_ickIssueUpdate = null;
	/**
	 * Set only by update; an issue list that arrives while this is false is ignored.
	 */
	private boolean m_purchaseMade = false;
	/**
	 * Created at most once, because update checks for null; later calls reuse the same dialog.
	 */
	private ProgressDialog m_pdUnlocking = null;
	private AlertDialog alert = null;
	SettingsFile sf;

	/**
	 * Page to open once content is unlocked; when null, requestIssueUpdate syncs all issues and
	 * exitToContent only finishes.
	 */
	private PageSpec m_psOnCompletion = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sf = SettingsFile.getInstance(getApplicationContext());
		ContentManager cm = ContentManagerFactory.getContentManager();
		setContentView(Utils.getResourceId("layout", "in_app_purchase", this));
		// Registered before the login button can open the dialog, so LOGIN_SUCCESS and
		// LOGIN_FAILED broadcasts are never missed; onDestroy unregisters it.
		registerCredentialsReceivers();

		findViewById(Utils.getResourceId("id", "button_login", this))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						handleLoginButton();
					}
				});

		m_po = new PurchaseObserver(this);
		// The observer is registered before the inventory request, so the item data request made
		// from its response can be routed back through m_po.
		PurchasingManager.registerObserver(m_po);

		InventoryListKey ilk = new InventoryListKey(getApplicationContext());
		// Asynchronous; the result arrives in handleContent, or in contentUnavailableForKey on
		// failure.
		cm.requestContent(ilk, this, false, this);
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it lets super.onDestroy still run.
		try {
			unregisterReceiver(credentialsReceiver);
		} catch (IllegalArgumentException iae) {
			Log.w("ee", iae);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the unlocking dialog from staying attached to a window that is
		// going away.
		hideProgressDialog();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(MenuFunctions
				.onCreateOptionsMenuInAppPurchase(menu, this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is passed to MenuFunctions first and then always to super, whatever
		// MenuFunctions did with it.
		MenuFunctions.onOptionsItemSelectedInAppPurchase(item, this);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation, then opens an email chooser whose body is generateErrorReport's
	 * one-line summary.
	 */
	public void sendDiagnostics() {
		new AlertDialog.Builder(this)
				.setTitle("Why am I seeing this page?")
				.setMessage(
						"If you are seeing the purchase page but have already made a purchase please help us by reporting it. \n"
								+ "Send us a report about this problem?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent sendIntent = new Intent(
										Intent.ACTION_SEND);
								sendIntent
										.putExtra(
												Intent.EXTRA_EMAIL,
												new String[] { "support@mail.example" });
								sendIntent.setType("message/rfc822");
								sendIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Android Feedback");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										generateErrorReport());
								startActivity(Intent.createChooser(sendIntent,
										"Send email"));
							}
						}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Builds a single line of app name, version, username, Amazon user id and device hash;
	 * versionName stays empty if the package lookup fails.
	 */
	public String generateErrorReport() {
		sf = SettingsFile.getInstance(this);
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ContentManager cm = ContentManagerFactory.getContentManager();

		return "App: " + Config.getAppName(this) + " V: " + versionName
				+ " U: " + sf.getUsername() + " AIID: "
				+ sf.getAmazonUserId() + " IID: "
				+ cm.getCredentials().getCurrentDeviceHash();
	}

	@Override
	public void handleContent(Object content, ContentKey ickOriginal) {
		if (ickOriginal.equals(m_ickIssueUpdate)) {
			handleIssueListResponse(content);
		} else {
			handleInventoryListResponse(content);
		}
	}

	@Override
	public void contentUnavailableForKey(ContentKey ickOriginal, boolean bUnreachable) {
		showInternetConnectionRequired();
	}

	/**
	 * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
	 * way out.
	 */
	public void showInternetConnectionRequired() {

		final String message = getString(Utils.getResourceId("string",
				"error_purchase_no_internet", this));
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		alert = builder.create();
		alert.show();
	}

	/**
	 * The unchecked cast assumes the inventory key yields a List of Product; a repeated product id
	 * keeps only the last duration in the map.
	 */
	private void handleInventoryListResponse(Object content) {
		Set<String> setSKUs = new HashSet<String>();

		List<Product> listProducts = (List<Product>) content;

		for (Product p : listProducts) {
			setSKUs.add(p.getId());
			m_mapDurationsBySKU.put(p.getId(), p.getDuration());
		}

		// request details of the item
		String requestId = PurchasingManager.initiateItemDataRequest(setSKUs);
		// The listener is keyed by the request id, so the observer can match the later
		// ItemDataResponse to this request.
		m_po.registerGetItemDataListener(this, requestId);
	}

	/**
	 * The list content itself is unused; the response only signals that the sync after a purchase
	 * has finished.
	 */
	private void handleIssueListResponse(Object content) {
		if (m_purchaseMade) {
			exitToContent();
		}
	}

	private void hideProgressDialog() {
		if (m_pdUnlocking != null) {
			m_pdUnlocking.dismiss();
		}
	}

	@Override
	public void update() {
		// The existing comment notwithstanding, the issue sync starts in requestIssueUpdate below,
		// and the flag only lets its response trigger the exit.
		m_purchaseMade = true; // start an issue sync to accept the purchase
		if (m_pdUnlocking == null) {
			m_pdUnlocking = ProgressDialog
					.show(this,
							getString(Utils.getResourceId("string",
									"unlocking_content", this)),
							getString(Utils.getResourceId("string",
									"sac_progress_message", this)));
		}
		requestIssueUpdate();
		if (mSyncService != null) {
			// don't wait for the scheduled one to trigger, forced to start it
			// immediately
			mSyncService.retriggerSync();
		}
	}

	@Override
	public void displayError() {
		// Both error methods post the toast with runOnUiThread, so they can be called from a
		// thread other than the UI thread.
		String error = getString(Utils.getResourceId("string", "error_generic",
				this));
		ErrorToast et = new ErrorToast(error);
		runOnUiThread(et);
	}

	@Override
	public void displayLocalisedError(String key) {
		// key must be the name of a string resource; getResourceId resolves it by name at run
		// time.
		String error = getString(Utils.getResourceId("string", key, this));
		ErrorToast et = new ErrorToast(error);
		runOnUiThread(et);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {

		TextView tv = findViewById(Utils.getResourceId("id",
				"access_note", this));
		String message = getString(Utils.getResourceId("string",
				"paid_access_note", this));
		tv.setText(message);

		LinearLayout llForButton = findViewById(Utils
				.getResourceId("id", "product_list", this));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		TreeMap<Integer, View> tmViews = new TreeMap<Integer, View>();

		// The shared description is taken only from the first item that values() yields, so which
		// item supplies it follows the map's iteration order.
		boolean description = false;
		for (Item i : response.getItemData().values()) {

			if (!description) {
				TextView tvDescription = findViewById(Utils
						.getResourceId("id", "item_description", this));

				tvDescription.setText(i.getDescription());
				description = true;
			}
			View llButton = inflater.inflate(
					Utils.getResourceId("layout", "purchase_item", this), null);

			Button bttn = llButton.findViewById(Utils.getResourceId(
					"id", "purchase_button", this));
			bttn.setText(generateButtonLabel(i));
			bttn.setOnClickListener(new ProductOnClickListener(i.getSku()));

			// ordered by subscription duration
			tmViews.put(m_mapDurationsBySKU.get(i.getSku()), llButton);
		}

		for (View view : tmViews.values()) {
			llForButton.addView(view);
		}
	}

	/**
	 * Holds one SKU per button; a click starts the Amazon purchase, and the result is delivered to
	 * the registered observer, not here.
	 */
	class ProductOnClickListener implements View.OnClickListener {

		private String SKU;

		public ProductOnClickListener(String SKU) {
			this.SKU = SKU;
		}

		@Override
		public void onClick(View v) {
			PurchasingManager.initiatePurchaseRequest(SKU);
		}

	}

	/**
	 * Known durations map to fixed strings, for example 30 gives duration_30's text plus " - "
	 * plus the price; any other value, such as 45, gives "45" followed by duration_days's text and
	 * the price.
	 */
	private String generateButtonLabel(Item i) {
		String sButtonText = "";
		int cDuration = m_mapDurationsBySKU.get(i.getSku());
		if (cDuration == 7) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_7", this));
		} else if (cDuration == 14) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_14", this));
		} else if (cDuration == 30) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_30", this));
		} else if (cDuration == 60) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_60", this));
		} else if (cDuration == 90) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_90", this));
		} else if (cDuration == 180) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_180", this));
		} else if (cDuration == 360) {
			sButtonText = getString(Utils.getResourceId("string",
					"duration_360", this));
		} else {
			sButtonText = cDuration
					+ getString(Utils.getResourceId("string", "duration_days",
							this));
		}

		sButtonText += " - " + i.getPrice();

		return sButtonText;
	}

	private void handleLoginButton() {
		// A new dialog is made on each press, and m_pld is kept so the credentials receiver can
		// dismiss it and its progress dialog.
		m_pld = new PurchaseLoginDialog(this);
		m_pld.show();
	}

	private void exitToContent() {
		// Issue and page are passed as extras only when a target page is known; the activity
		// finishes in both cases.
		if (m_psOnCompletion != null) {
			Intent intent = new Intent(InAppPurchaseActivity.this,
					TitlesListActivity.class);
			intent.putExtra("AndroidPaperActivity.issue",
					m_psOnCompletion.getIssue());
			intent.putExtra("AndroidPaperActivity.page",
					m_psOnCompletion.getPage());
			startActivity(intent);
		} else {
			Log.w("EE", "No page to show user, exiting.");
		}
		finish();
	}

	// /////
	// Request issue update after making purchase
	//
	private void requestIssueUpdate() {
		if (m_psOnCompletion != null) {
			// The key is stored in m_ickIssueUpdate before the request, so handleContent can tell
			// this response from the inventory response.
			m_ickIssueUpdate = new IssueListKey(m_psOnCompletion.getIssue()
					.getTitle());
		} else {
			// get all issues if we don't know what we are viewing
			m_ickIssueUpdate = new SyncIssueListKey();
		}

		ContentManager cm = ContentManagerFactory.getContentManager();
		cm.requestContent(m_ickIssueUpdate, this, false, this);
	}

	private void handleLoginFailed() {
		// Only a short toast is shown; the login dialog stays open so the user can retry.
		Toast.makeText(
				this,
				getString(Utils.getResourceId("string",
						"paid_access_dialog_unsuccessful", this)),
				Toast.LENGTH_SHORT).show();
	}

	private void handleLoginSuccess() {
		// A successful login dismisses the dialog and then takes the same unlock path as a
		// completed purchase.
		if (m_pld != null) {
			m_pld.dismiss();
		}

		Toast.makeText(
				this,
				getString(Utils.getResourceId("string",
						"paid_access_dialog_complete", this)),
				Toast.LENGTH_SHORT).show();
		update();
	}

	// ///////
	// Receivers
	//
	private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The sign-in progress dialog is closed for both outcomes before branching; other
			// actions change nothing else.
			if (m_pld != null) {
				m_pld.dismissProgressDialog();
			}

			if (intent.getAction().equals("LOGIN_SUCCESS")) {
				handleLoginSuccess();
			} else if (intent.getAction().equals("LOGIN_FAILED")) {
				handleLoginFailed();
			}
		}
	};

	private void registerCredentialsReceivers() {
		IntentFilter ifCredentialReceivers = new IntentFilter();
		ifCredentialReceivers.addAction("LOGIN_SUCCESS");
		ifCredentialReceivers.addAction("LOGIN_FAILED");
		registerReceiver(credentialsReceiver, ifCredentialReceivers);
	}

	private class ErrorToast implements Runnable {
		String error;

		public ErrorToast(String error) {
			// A null message leaves error null, and the toast shows no text.
			if (error != null) {
				this.error = error;
			}
		}

		public void run() {
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT)
					.show();
		}

	}
}
