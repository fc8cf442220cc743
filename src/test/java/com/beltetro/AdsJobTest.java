/*
 * Runs MainActivity under Robolectric and checks the ad banner against the pro directives and the
 * time of the last pro check, both kept in Settings. lastDirectives backdates lastProCheck and
 * stores a directives string; each test starts Host before setting them and opening the screen.
 * Directives two days old are replaced by the server's answer and the check time renewed, while
 * directives an hour old are kept and still bring the banner back for a monthly subscriber.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.beltetro.activities.MainActivity;
import com.quatelin.mobile.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** The banner, and the pro directives fetched at most daily that can force it. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
	/**
	 * The stored directives are compared with this as exact text, so its key order and spacing
	 * matter.
	 */
	private static final String FORCE = "{\"forceAds\":true}";

	/**
	 * The banner counts as shown only when its container is visible and the ad view holds exactly
	 * one child, so a visible but empty container fails.
	 */
	private static boolean bannerShown(MainActivity activity) {
		return activity.findViewById(R.id.adViewContainer).getVisibility() == View.VISIBLE
				&& ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount() == 1;
	}

	/**
	 * age is subtracted from the current time, so 2 * 86400000 makes the last check two days old;
	 * the date goes in as a Date object through put.
	 */
	private static void lastDirectives(long age, String directives) throws Exception {
		Settings.getInstance().put("lastProCheck", new Date(System.currentTimeMillis() - age));
		Settings.getInstance().putString("proDirectives", directives);
	}

	@Test
	public void bannerLoadsAndStaleDirectivesAreFetched() throws Exception {
		Host.start();
		lastDirectives(2 * 86400000L, FORCE);
		MainActivity activity = Fixtures.mainScreen();
		// Host.waitFor is asserted, so a condition still false after 5000 ms fails the test.
		assertTrue(Host.waitFor(() -> bannerShown(activity), 5000));
		// The server's directives replace those of two days ago.
		assertTrue(Host.waitFor(() -> "{\"forceAds\":false}".equals(Settings.getInstance().getString("proDirectives", "")), 5000));
		Date checked = (Date) Settings.getInstance().get("lastProCheck", null);
		// The check time must be under a minute old, showing the fetch rewrote it instead of
		// keeping the backdated one.
		assertTrue(System.currentTimeMillis() - checked.getTime() < 60000);
	}

	@Test
	public void recentDirectivesForceAdsOnASubscriber() throws Exception {
		Host.start(TestBilling.paid("subs", "discount.subscriptions.monthly"));
		// An hour old, these directives are expected to survive, as the last assertion checks.
		lastDirectives(3600000L, FORCE);
		Settings.getInstance().putBoolean("termsAccepted", true);
		// Built here rather than through Fixtures so the controller stays at hand to stop and
		// restart the activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// A hidden upgrade button shows the subscription was recognised before the restart.
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.upgradeButton).getVisibility() == View.GONE, 5000));

		// Back to the app: the subscription stays, the stored directives force the ads.
		controller.stop().start();
		assertTrue(Host.waitFor(() -> bannerShown(main), 5000));
		assertEquals(FORCE, Settings.getInstance().getString("proDirectives", ""));
	}
}
