package com.fenlarex.android.services.contentmanager;

/**
 * The issues of all titles, for the issue sync.
 */
public class SyncIssueListKey extends IssueListKey {
	public SyncIssueListKey() {
		super(null);
	}
}
