/*
 * Checks a username and password by posting the server's "login" action with fresh Credentials. On
 * success, those credentials become the shared content manager's credentials and the account is
 * saved in SettingsFile. The outcome is then broadcast on the application context as LOGIN_SUCCESS
 * or LOGIN_FAILED, so a screen must register a receiver to learn it.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;

import java.io.IOException;

public class CredentialsManager {
	private final Context m_context;

	private CredentialsManager(Context context) {
		// The application context is kept because the task may finish after the calling screen has
		// gone.
		m_context = context.getApplicationContext();
	}

	public static CredentialsManager getInstance(Context context) {
		return new CredentialsManager(context);
	}

	/**
	 * Checks the account with the server off the main thread. A good one becomes the content
	 * manager's credentials and the saved account; then LOGIN_SUCCESS is broadcast, else
	 * LOGIN_FAILED.
	 */
	public void attemptLogin(final String sUsername, final String sPassword,
			boolean bIncludeFreeContent) {
		final Credentials credentials = new Credentials(sUsername, sPassword,
				bIncludeFreeContent, Config.getAppName(m_context), m_context);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return ContentManagerImpl.post("login", new String[0],
							credentials) != null;
				} catch (IOException e) {
					// A server that cannot be reached counts as a failed login, the same as a
					// refusal, so the broadcast cannot tell the two apart.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean bSucceeded) {
				// The account is written only on success, so a failed attempt leaves the earlier
				// saved account in place. The free-content choice goes to the content manager but
				// is not saved.
				if (bSucceeded) {
					ContentManagerFactory.getContentManager().setCredentials(
							credentials);
					SettingsFile settings = SettingsFile.getInstance(m_context);
					settings.setUsername(sUsername);
					settings.setPassword(sPassword);
				}
				m_context.sendBroadcast(new Intent(bSucceeded ? "LOGIN_SUCCESS"
						: "LOGIN_FAILED"));
			}
		}.execute();
	}
}
