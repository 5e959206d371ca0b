/*
 * Names one page of an issue as an Issue plus a page number, both fixed when the object is built.
 */
package com.fenlarex.android.services.contentmanager;

/**
 * A page of an issue.
 */
public class PageSpec {
	private final Issue m_issue;
	private final int m_iPage;

	public PageSpec(Issue issue, int iPage) {
		m_issue = issue;
		m_iPage = iPage;
	}

	public Issue getIssue() {
		return m_issue;
	}

	public int getPage() {
		return m_iPage;
	}
}
