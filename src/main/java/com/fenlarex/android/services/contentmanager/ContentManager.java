package com.fenlarex.android.services.contentmanager;

import android.content.Context;

public interface ContentManager {
	/**
	 * Asks the server for the key's content off the main thread and answers the consumer on the
	 * main thread. Nothing is cached, so every request, refreshed or not, goes to the server.
	 */
	void requestContent(ContentKey key, ContentConsumer consumer,
			boolean bRefresh, Context context);

	Credentials getCredentials();

	void setCredentials(Credentials credentials);
}
