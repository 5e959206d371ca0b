package com.fenlarex.android.services.contentmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one title, or of all titles when the title is null: a List of Issue, from lines
 * of title and issue.
 */
public class IssueListKey extends ContentKey {
	private final String m_sTitle;

	public IssueListKey(String sTitle) {
		m_sTitle = sTitle;
	}

	@Override
	public String getAction() {
		return "issueList";
	}

	@Override
	public String[] getFields() {
		return m_sTitle == null ? new String[0] : new String[] { m_sTitle };
	}

	@Override
	public Object parseContent(List<String> lines) {
		List<Issue> listIssues = new ArrayList<Issue>();
		for (String line : lines) {
			String[] asFields = line.split("\t");
			listIssues.add(new Issue(asFields[0], asFields[1]));
		}
		return listIssues;
	}
}
