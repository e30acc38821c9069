/*
 * Every wait goes through waitUntil, which checks its condition first, then sleeps 20 ms and runs
 * the main looper's queued work before checking again. It fails after 750 waits, about 15 seconds
 * of sleep. The other waits only supply conditions: the activity finishing, a started activity, or
 * a toast.
 */
package myapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

/**
 * The host's part in tests: the shop back-end replacement on 127.0.0.1, and the main looper run
 * while the app's threads work.
 */
public class TestHost {

	public static ShopServer startShop() throws Exception {
		ShopServer shop = new ShopServer();
		shop.start();
		// The app builds its request URLs from this static field, so startShop must run before the
		// screen under test is built.
		MyApp.siteurl = shop.url();
		return shop;
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 750) {
				fail("timed out");
			}
			Thread.sleep(20);
			// Runs main-thread work posted in the meantime, such as results handed back by the
			// app's threads; without this, conditions that depend on the UI never change.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void waitForFinish(final Activity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** The next activity the app starts, once it has started one. */
	public static Intent waitForStartedActivity() throws Exception {
		// A one-element array lets the anonymous callback hand the intent back.
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call takes each
				// started screen only once.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	public static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// showedToast looks at all toasts shown so far, not only the latest one.
				return ShadowToast.showedToast(text);
			}
		});
	}
}
