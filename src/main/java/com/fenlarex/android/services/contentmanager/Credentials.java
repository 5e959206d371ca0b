/*
 * Holds an account and the app name together with two device values, which the constructor works
 * out once. ContentManagerImpl.post sends the app, the hash, the username and the password, plus
 * "free=on" when free content is included. The getters only return the stored fields, so nothing
 * is recomputed later.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 * An account and the app and device that use it.
 */
public class Credentials {
	private final String m_sUsername;
	private final String m_sPassword;
	private final boolean m_bIncludeFreeContent;
	private final String m_sAppIdentifier;
	private final String m_sDeviceHash;
	private final String m_sDeviceClass;

	public Credentials(String sUsername, String sPassword,
			boolean bIncludeFreeContent, String sAppIdentifier, Context context) {
		m_sUsername = sUsername;
		m_sPassword = sPassword;
		m_bIncludeFreeContent = bIncludeFreeContent;
		m_sAppIdentifier = sAppIdentifier;
		String sAndroidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The hash is Integer.toHexString of String.hashCode over the ANDROID_ID, manufacturer and
		// model joined together. It is therefore at most eight hex digits, and it stays the same
		// while those three values stay the same. A null ANDROID_ID is joined as "null".
		m_sDeviceHash = Integer.toHexString((sAndroidId + Build.MANUFACTURER
				+ Build.MODEL).hashCode());
		int iSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The masked size is compared as a number. LARGE (3) and XLARGE (4) give "tablet".
		// UNDEFINED (0), SMALL (1) and NORMAL (2) give "phone".
		m_sDeviceClass = iSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet"
				: "phone";
	}

	public String getUsername() {
		return m_sUsername;
	}

	public String getPassword() {
		return m_sPassword;
	}

	public boolean getIncludeFreeContent() {
		return m_bIncludeFreeContent;
	}

	public String getAppIdentifier() {
		return m_sAppIdentifier;
	}

	/** A stable hash of this device; never null. */
	public String getCurrentDeviceHash() {
		return m_sDeviceHash;
	}

	/** The kind of device: "phone" or "tablet". */
	public String getCurrentDeviceClass() {
		return m_sDeviceClass;
	}
}
