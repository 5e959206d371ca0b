/*
 * Stores the saved account, the free-content flag, the store user id and the unsynced-purchase
 * flag in a private SharedPreferences file named "settings". Each getInstance call wraps the same
 * preferences of the application context, so all instances see the same values. Every setter
 * commits before it returns, so a read right after a set sees the new value.
 */
package com.fenlarex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. Strings are empty until set.
 */
public class SettingsFile {
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String FREE_CONTENT = "freeContent";
	private static final String AMAZON_USER_ID = "amazonUserId";
	private static final String PURCHASED_NOT_SYNCED = "purchasedAndNotYetSynced";

	private final SharedPreferences m_prefs;

	private SettingsFile(Context context) {
		// Using the application context means the wrapper keeps no reference to the activity that
		// asked for it.
		m_prefs = context.getApplicationContext().getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
	}

	public static SettingsFile getInstance(Context context) {
		return new SettingsFile(context);
	}

	public String getUsername() {
		return m_prefs.getString(USERNAME, "");
	}

	public void setUsername(String sUsername) {
		// commit() writes to disk before returning, on the caller's thread. CredentialsManager
		// calls these setters from onPostExecute, which runs on the main thread.
		m_prefs.edit().putString(USERNAME, sUsername).commit();
	}

	public String getPassword() {
		return m_prefs.getString(PASSWORD, "");
	}

	public void setPassword(String sPassword) {
		m_prefs.edit().putString(PASSWORD, sPassword).commit();
	}

	public boolean isFreeContent() {
		return m_prefs.getBoolean(FREE_CONTENT, false);
	}

	public String getAmazonUserId() {
		return m_prefs.getString(AMAZON_USER_ID, "");
	}

	public void setAmazonUserId(String sUserId) {
		m_prefs.edit().putString(AMAZON_USER_ID, sUserId).commit();
	}

	public void setPurchasedAndNotYetSynced(boolean bPurchased) {
		m_prefs.edit().putBoolean(PURCHASED_NOT_SYNCED, bPurchased).commit();
	}
}
