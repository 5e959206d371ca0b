/*
 * Hands out a single ContentManagerImpl, made when the class loads, so every caller shares one set
 * of credentials.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.ContentManagerImpl;

public class ContentManagerFactory {
	private static final ContentManager s_contentManager = new ContentManagerImpl();

	public static ContentManager getContentManager() {
		return s_contentManager;
	}
}
