/*
 * Robolectric tests that click the main screen's top bar buttons and check what follows: the
 * recommended-apps page and the market intent it starts, how the rating dialog branches on the
 * star count, and the like and share outcomes of the social dialog. Every test starts from setUp,
 * which calls Host.start before Fixtures.mainScreen builds the activity. started() pops one intent
 * from Robolectric's queue of launched activities, so each call consumes one launch in order. The
 * helpers rate and social click a top button, act in the dialog it opens and call Host.pump before
 * the test inspects any result.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.beltetro.activities.MainActivity;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.social.SocialAdapterListener;
import com.quatelin.mobile.social.facebook.FacebookAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The top bar's buttons: recommended apps, rate, like and share. */
@RunWith(RobolectricTestRunner.class)
public class TopBarJobTest {
	/**
	 * Built afresh by setUp for each test, so intents and views never carry over between tests.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.start();
		activity = Fixtures.mainScreen();
	}

	/**
	 * Robolectric's queue hands back and removes the oldest unread launch, or null when nothing
	 * was started, so a chained getDataString then fails with a NullPointerException instead of an
	 * assertion message.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void recommendedAppsPageOpensMarketPages() {
		// The button is expected to switch the pager to the page whose adapter title is
		// "Recommended apps".
		Fixtures.click(activity, R.id.recommendedTopButton);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals("Recommended apps", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

		ListView list = (ListView) activity.findViewById(R.id.recommendedList);
		// Position 1 is the list's second row, which must be the test virus entry for the market
		// URI below to hold.
		assertEquals("BelteTro Test Virus", list.getAdapter().getItem(1));
		// The row view comes from the adapter itself, and position 1 with id 1 matches the row
		// checked above, so the item listener sees the same entry the user would tap.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("market://details?id=com.beltetro.testvirus", started().getDataString());
	}

	/**
	 * The RatingBar is reached as child 0 of the dialog's custom view, so moving it within that
	 * layout breaks the cast.
	 */
	private void rate(int stars) {
		Fixtures.click(activity, R.id.rateButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setRating(stars);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
	}

	/**
	 * Five stars sends the user to the market and leaves the rate button in place. Three stars
	 * hides it and raises a feedback dialog whose positive button writes an email. A new
	 * MainActivity also hides the button, with the "hideRate" setting true, so the choice survives
	 * into later activities.
	 */
	@Test
	public void rateFiveStarsOpensMarketFewerHidesRateAndOffersFeedback() throws Exception {
		rate(5);
		assertEquals(Constants.MARKET_URI, started().getDataString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rateButton).getVisibility());

		rate(3);
		assertEquals(View.GONE, activity.findViewById(R.id.rateButton).getVisibility());
		// The latest dialog is now the feedback offer raised by the three-star rating, not the
		// rating dialog itself.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		Intent email = started();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:" + activity.getString(R.string.rateAppEmailTo), email.getDataString());

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, next.findViewById(R.id.rateButton).getVisibility());
		assertTrue(Settings.getInstance().getBoolean("hideRate", false));
	}

	/**
	 * CustomDialog.instance is read as a static field, so it must hold the social dialog just
	 * opened by the click above.
	 */
	private void social(int button) {
		Fixtures.click(activity, R.id.socialButton);
		CustomDialog.instance.findViewById(button).performClick();
		Host.pump();
	}

	@Test
	public void likeOpensPageShareNotifiesOutcome() throws Exception {
		social(R.id.negativeButton);
		assertEquals("https://www.facebook.com/465751750200981", started().getDataString());

		social(R.id.positiveButton);
		String success = activity.getString(R.string.shareSuccess);
		assertTrue(Host.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 5000));

		// A refused sign-in.
		Field adapter = MainActivity.class.getDeclaredField("socialAdapter");
		// setAccessible lets the reflective set pass Java's access check on the declared field.
		adapter.setAccessible(true);
		adapter.set(activity, new FacebookAdapter("app") {
			@Override
			public void login(String[] permissions, SocialAdapterListener listener) {
				new Thread(() -> listener.onError(0, 190, 0, "refused")).start();
			}
		});
		social(R.id.positiveButton);
		// The expected toast is shareError's text with the listener's message appended directly,
		// with no separator.
		String error = activity.getString(R.string.shareError) + "refused";
		assertTrue(Host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
