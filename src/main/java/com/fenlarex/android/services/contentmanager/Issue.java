/*
 * A serializable pair of title and issue name, built by IssueListKey from each answer line. Only
 * the title has a getter.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.Serializable;

/**
 * One issue of a title.
 */
public class Issue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String m_sTitle;
	private final String m_sName;

	public Issue(String sTitle, String sName) {
		m_sTitle = sTitle;
		m_sName = sName;
	}

	public String getTitle() {
		return m_sTitle;
	}
}
