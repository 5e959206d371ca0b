package com.fenlarex.android.services.contentmanager.impl;

import android.app.Activity;
import android.os.Bundle;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;

/**
 * The base of the app's screens: it hands the content manager the saved account and holds the
 * issue sync.
 */
public class ServicesActivity extends Activity {
	protected SyncService mSyncService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsFile sf = SettingsFile.getInstance(this);
		ContentManagerFactory.getContentManager().setCredentials(
				new Credentials(sf.getUsername(), sf.getPassword(), sf
						.isFreeContent(), Config.getAppName(this), this));
		mSyncService = SyncService.getInstance(this);
	}
}
