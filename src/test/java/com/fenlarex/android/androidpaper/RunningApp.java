package com.fenlarex.android.androidpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import appserver.AppServer;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.Utils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app under Robolectric against the server stand-in, each run with its own Amazon user.
 * Background tasks run as they are started, so settle() finishes all work that is under way.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	private static int s_cRuns = 0;
	protected String user;
	protected SettingsFile settings;

	@Before
	public void startApp() throws Exception {
		AppServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		user = "user" + ++s_cRuns;
		PurchasingManager.setUserId(user);
		PurchasingManager.setTakesPayment(false);
		settings = SettingsFile.getInstance(RuntimeEnvironment.getApplication());
	}

	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The subscription screen, started as Android starts it, once its requests are answered. */
	protected static InAppPurchaseActivity screen() {
		InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class)
				.setup().get();
		settle();
		return screen;
	}

	protected static View view(Activity activity, String sId) {
		return activity.findViewById(Utils.getResourceId("id", sId, activity));
	}

	protected static String text(Activity activity, String sId) {
		return ((TextView) view(activity, sId)).getText().toString();
	}
}
