package com.fenlarex.android.services.contentmanager;

import java.util.List;

/**
 * What to ask the server for, and how to read its answer.
 */
public abstract class ContentKey {
	/** The server's action for this content. */
	public abstract String getAction();

	/** The action's fields, in order. */
	public String[] getFields() {
		return new String[0];
	}

	/** The content, from the lines that follow the server's "OK". */
	public abstract Object parseContent(List<String> lines);
}
