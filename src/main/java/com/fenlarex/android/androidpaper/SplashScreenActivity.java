/*
 * Shows the app name in a bare TextView, registers a PurchaseObserver with this screen as its
 * host, and asks the store for its user on each resume. The observer answers through update(),
 * which opens the titles list and finishes this screen, or through the error methods, which show a
 * toast. ServicesActivity.onCreate runs first, so the saved account is already the content
 * manager's credentials.
 */
package com.fenlarex.android.androidpaper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenlarex.android.Config;
import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.inapppurchasing.IObserverBaseActivity;
import com.fenlarex.android.androidpaper.inapppurchasing.PurchaseObserver;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;

/**
 * The launcher: it restores the Amazon user's subscription, then opens the titles.
 */
public class SplashScreenActivity extends ServicesActivity implements
		IObserverBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tvName = new TextView(this);
		tvName.setText(Config.getAppName(this));
		setContentView(tvName);

		PurchasingManager.registerObserver(new PurchaseObserver(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request is made in onResume rather than onCreate, so coming back to the screen asks
		// for the user again.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void update() {
		startActivity(new Intent(this, TitlesListActivity.class));
		finish();
	}

	@Override
	public void displayError() {
		displayLocalisedError("error_generic");
	}

	@Override
	public void displayLocalisedError(String key) {
		// The key must name a string resource. If it does not, getResourceId returns 0 and
		// getString throws.
		final String error = getString(Utils.getResourceId("string", key, this));
		// runOnUiThread lets the observer call this from any thread while the toast is still shown
		// on the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
