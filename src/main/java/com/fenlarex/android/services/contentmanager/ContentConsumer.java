package com.fenlarex.android.services.contentmanager;

/**
 * Called back on the main thread with the answer to a content request.
 */
public interface ContentConsumer {
	void handleContent(Object content, ContentKey key);

	/**
	 * bUnreachable is true when the server could not be reached, false when it refused.
	 */
	void contentUnavailableForKey(ContentKey key, boolean bUnreachable);
}
