/*
 * Sends each content request to the configured server as a form POST and hands the answer back
 * through the key and the consumer. requestContent runs post() in an AsyncTask. Back on the main
 * thread, it either parses the lines with the key or tells the consumer that the content is
 * unavailable. The credentials field is volatile, so a set on one thread is seen by the next
 * request made on any thread.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.Credentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ContentManagerImpl implements ContentManager {
	private volatile Credentials m_credentials;

	@Override
	public void requestContent(final ContentKey key,
			final ContentConsumer consumer, boolean bRefresh, Context context) {
		// The credentials are read once here, so a later setCredentials does not change a request
		// that has already started.
		final Credentials credentials = m_credentials;
		new AsyncTask<Void, Void, List<String>>() {
			private boolean m_bUnreachable = false;

			@Override
			protected List<String> doInBackground(Void... params) {
				try {
					return post(key.getAction(), key.getFields(), credentials);
				} catch (IOException e) {
					// Only an IOException marks the server as unreachable. When post() returns
					// null without one, the server answered but not with "OK", so the consumer
					// gets false.
					m_bUnreachable = true;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<String> lines) {
				if (lines == null) {
					consumer.contentUnavailableForKey(key, m_bUnreachable);
				} else {
					consumer.handleContent(key.parseContent(lines), key);
				}
			}
		}.execute();
	}

	@Override
	public Credentials getCredentials() {
		return m_credentials;
	}

	@Override
	public void setCredentials(Credentials credentials) {
		m_credentials = credentials;
	}

	/**
	 * POSTs appaction=<action>.<field>. with the app, the device and the credentials' account to
	 * the server, fields escaped as PaymentProcessor escapes them. Returns the lines that follow
	 * the server's "OK", or null when it answers anything else; throws when it can't be reached.
	 */
	public static List<String> post(String sAction, String[] asFields,
			Credentials credentials) throws IOException {
		// Example: action "issueList" with field "a.b" gives "&appaction=issueList.a##STOP##b.".
		// Each field ends with a dot, so dots inside fields must be escaped.
		String sBody = "&appaction=" + sAction + ".";
		for (String sField : asFields) {
			sBody += escapeParameter(sField) + ".";
		}
		sBody += "&app=" + escapeParameter(credentials.getAppIdentifier());
		sBody += "&device=" + escapeParameter(credentials.getCurrentDeviceHash());
		sBody += "&username=" + escapeParameter(credentials.getUsername());
		sBody += "&password=" + escapeParameter(credentials.getPassword());
		if (credentials.getIncludeFreeContent()) {
			sBody += "&free=on";
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(
				Config.getServerUrl()).openConnection();
		List<String> lines = new ArrayList<String>();
		try {
			connection.setDoOutput(true);
			// For a status of 400 or more, getInputStream throws IOException, so the caller treats
			// an error status like an unreachable server.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(sBody.getBytes("UTF-8"));
			os.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			for (String line; (line = rd.readLine()) != null;) {
				lines.add(line);
			}
			rd.close();
		} finally {
			connection.disconnect();
		}
		// Example: the answer "OK", "x", "y" gives ["x", "y"], and "OK" alone gives an empty list.
		// An empty answer or any other first line gives null.
		if (lines.isEmpty() || !lines.get(0).equals("OK")) {
			return null;
		}
		return lines.subList(1, lines.size());
	}

	/**
	 * Example: "p.w&d" becomes "p##STOP##w##AMPERSAND##d". Ampersands are replaced first, then
	 * literal dots (the regex "\\."), and no other characters are encoded.
	 */
	private static String escapeParameter(String sParameter) {
		return sParameter.replaceAll("&", "##AMPERSAND##").replaceAll("\\.",
				"##STOP##");
	}
}
