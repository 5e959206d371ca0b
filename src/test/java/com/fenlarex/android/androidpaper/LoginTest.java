/*
 * Drives the subscription screen's login dialog against AppServer. A registered account whose
 * password holds a dot and an ampersand logs in, is saved and closes the screen. A wrong password
 * shows a failure toast and saves nothing. Empty fields bring prompts, and cancel closes the
 * dialog.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import appserver.AppServer;
import com.fenlarex.android.Utils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends RunningApp {
	private InAppPurchaseActivity screen;

	/** Opens the login dialog on a new screen, fills it in and clicks the button named. */
	private PurchaseLoginDialog login(String sUsername, String sPassword, String sButton) {
		// Every call builds a new screen and dialog, so the three logins in the last test never
		// share a dialog.
		screen = screen();
		view(screen, "button_login").performClick();
		PurchaseLoginDialog dialog = (PurchaseLoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(Utils.getResourceId("id", "username", screen)))
				.setText(sUsername);
		((EditText) dialog.findViewById(Utils.getResourceId("id", "password", screen)))
				.setText(sPassword);
		dialog.findViewById(Utils.getResourceId("id", sButton, screen)).performClick();
		// settle() runs the login task and its main-thread result, so the toast, the settings and
		// the dismissed dialog are all in place before the asserts.
		settle();
		return dialog;
	}

	@Test
	public void aGoodAccountLogsInAndUnlocks() {
		// "p.w&d" holds both characters that escapeParameter rewrites, so this passes only if the
		// server gets the password back whole.
		AppServer.register(user, "p.w&d");
		PurchaseLoginDialog dialog = login(user, "p.w&d", "btn_login");
		assertFalse(dialog.isShowing());
		assertEquals("You are logged in.", ShadowToast.getTextOfLatestToast());
		assertEquals(user, settings.getUsername());
		assertEquals("p.w&d", settings.getPassword());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aWrongPasswordIsRefused() {
		AppServer.register(user, "secret");
		login(user, "guess", "btn_login");
		assertEquals("Log in failed.", ShadowToast.getTextOfLatestToast());
		// After a refused login the saved username is still the empty default.
		assertEquals("", settings.getUsername());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theDialogAsksForWhatIsMissingAndCancels() {
		login("", "", "btn_login");
		assertEquals("Enter your username and password.", ShadowToast.getTextOfLatestToast());
		login(user, "", "btn_login");
		assertEquals("Enter your password.", ShadowToast.getTextOfLatestToast());
		assertFalse(login(user, "secret", "btn_cancel").isShowing());
	}
}
