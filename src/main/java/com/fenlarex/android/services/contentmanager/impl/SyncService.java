package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.SyncIssueListKey;

/**
 * The issue sync: fetches the issue lists of all titles, and so takes in a purchase.
 */
public class SyncService implements ContentConsumer {
	private final Context m_context;

	private SyncService(Context context) {
		m_context = context.getApplicationContext();
	}

	public static SyncService getInstance(Context context) {
		return new SyncService(context);
	}

	/** Runs the sync now. */
	public void retriggerSync() {
		ContentManagerFactory.getContentManager().requestContent(
				new SyncIssueListKey(), this, true, m_context);
	}

	@Override
	public void handleContent(Object content, ContentKey key) {
		SettingsFile.getInstance(m_context).setPurchasedAndNotYetSynced(false);
	}

	/** The purchase stays unsynced for the next sync. */
	@Override
	public void contentUnavailableForKey(ContentKey key, boolean bUnreachable) {
	}
}
