/*
 * Checks how the billing answer at start sets the app's state. With no purchase, the free
 * scan-delay limits stay and the upgrade text and button show. With a paid subscription, the name
 * gains " Pro", the upgrade views and ads are hidden, the subscribed app-scan delays replace the
 * free ones and the logo becomes the pro drawable. With only the no-ads purchase, ads hide but the
 * upgrade button stays. Each test passes its billing setup to Host.start and polls, because the
 * answer lands after the screen is up.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription status every start of the free version asks billing for. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {
	/**
	 * Shorthand for the app-scan delay kind these tests read and set.
	 */
	private static final AntivirusEngine.Delay APP = AntivirusEngine.Delay.APP_SCAN_DELAY;

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void unsubscribedStartKeepsTheFreeLimits() throws Exception {
		Host.start();
		MainActivity activity = Fixtures.mainScreen();
		AntivirusEngine engine = Application.getAntivirusEngine();
		assertTrue(Host.waitFor(() -> engine.getLowerDelay(APP) == Constants.MIN_APP_DELAY
				&& visibility(activity, R.id.upgradeText) == View.VISIBLE, 5000));
		assertEquals(Constants.MAX_FILE_DELAY, engine.getUpperDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY));
		assertEquals(View.VISIBLE, visibility(activity, R.id.upgradeButton));
	}

	@Test
	public void subscriberStartShowsPro() throws Exception {
		Host.start(TestBilling.paid("subs", "discount.subscriptions.monthly"));
		AntivirusEngine engine = Application.getAntivirusEngine();
		// The delays an earlier, unsubscribed start left.
		engine.setDelay(APP, Constants.MIN_APP_DELAY, Constants.MAX_APP_DELAY);
		MainActivity activity = Fixtures.mainScreen();
		TextView name = (TextView) activity.findViewById(R.id.appName);
		assertTrue(Host.waitFor(() -> name.getText().toString().endsWith(" Pro"), 5000));
		assertEquals(activity.getString(R.string.app_name) + " Pro", name.getText().toString());
		assertTrue(Host.waitFor(() -> visibility(activity, R.id.upgradeText) == View.GONE, 5000));
		assertEquals(View.GONE, visibility(activity, R.id.upgradeButton));
		assertEquals(View.GONE, visibility(activity, R.id.adViewContainer));
		assertEquals(Constants.MIN_APP_DELAY_SUBSCRIBED, engine.getLowerDelay(APP));
		assertEquals(Constants.MAX_APP_DELAY_SUBSCRIBED, engine.getUpperDelay(APP));
		ImageView logo = (ImageView) activity.findViewById(R.id.mainLogo);
		Drawable.ConstantState pro = activity.getResources().getDrawable(R.drawable.logo_pro, null).getConstantState();
		// Drawables are compared by constant state, because two Drawable objects loaded from the
		// same resource are distinct objects that share it.
		assertTrue(Host.waitFor(() -> pro.equals(logo.getDrawable().getConstantState()), 2000));
	}

	@Test
	public void noAdsPurchaseHidesTheAds() throws Exception {
		Host.start(TestBilling.paid("inapp", "discount.managed.noads"));
		MainActivity activity = Fixtures.mainScreen();
		assertTrue(Host.waitFor(() -> Application.hideAds, 5000));
		// A condition that never holds makes waitFor a fixed 500 ms pause. This gives the screen
		// time to react to hideAds before visibility is read.
		Host.waitFor(() -> false, 500);
		assertEquals(View.GONE, visibility(activity, R.id.adViewContainer));
		assertEquals(View.VISIBLE, visibility(activity, R.id.upgradeButton));
	}
}
