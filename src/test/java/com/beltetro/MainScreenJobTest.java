/*
 * Drives the main screen through Robolectric on top of Host, which setUp starts fresh for each
 * test. The tests cover the terms splash on first start, page order and key handling, cancelling a
 * running scan from its dialog, and the analytics counters after a full scan. Most tests open the
 * screen through Fixtures.mainScreen, which marks the terms as accepted. The first test builds the
 * activity itself so that the splash appears. Waits go through Host.waitFor, which keeps pumping
 * the looper and started services until the condition holds or time runs out.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start and terms, the pages, cancelling a scan, and the analytics page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void firstStartShowsTermsThenPagesLaterStartsGoStraightToPages() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Creating the activity must already have started a service with a checkDbUpdate extra,
		// before any pump runs.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(intent -> intent.hasExtra("checkDbUpdate")));
		Host.pump();

		ViewGroup splash = (ViewGroup) activity.findViewById(R.id.splashContainer);
		// Without termsAccepted the splash holds exactly one child, and the primary bar stays
		// hidden.
		assertTrue(splash.isShown() && splash.getChildCount() == 1);
		assertEquals(activity.getString(R.string.termsText), text(activity.findViewById(R.id.termsText)));
		assertEquals(View.GONE, activity.findViewById(R.id.primaryBar).getVisibility());

		activity.findViewById(R.id.termsText).performClick();
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString().contains("privacy"));

		activity.findViewById(R.id.splashContinueButton).performClick();
		// The looper's clock moves only when told, so two seconds are idled for the splash to go
		// and the pages to show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Settings.getInstance().getBoolean("termsAccepted", false));
		assertEquals(0, splash.getChildCount());
		assertTrue(activity.findViewById(R.id.primaryBar).isShown());
		assertTrue(activity.findViewById(R.id.viewPager).isShown());

		// The first start's update checks answer before the next start.
		Host.waitFor(() -> false, 1000);
		// termsAccepted persists in Settings, so a second activity skips the splash.
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.pump();
		assertEquals(0, ((ViewGroup) later.findViewById(R.id.splashContainer)).getChildCount());
		assertTrue(later.findViewById(R.id.primaryBar).isShown());
	}

	@Test
	public void pagesInOrderScanFirstMenuAndBackReturnToScan() throws Exception {
		MainActivity activity = Fixtures.mainScreen();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		}
		assertEquals(Arrays.asList("Analytics", "Recommended apps", "Scan", "Settings"), titles);
		// Scan sits at index 2 and is the first page shown.
		assertEquals(2, pager.getCurrentItem());

		pager.setCurrentItem(3);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// Back from another page returns to Scan without finishing, and only a second back on Scan
		// finishes.
		activity.onBackPressed();
		assertEquals(2, pager.getCurrentItem());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yesOnTheRingDuringAScanCancelsIt() throws Exception {
		// Six installed apps give the scan enough work to be cancelled midway.
		for (int i = 0; i < 6; i++) {
			Fixtures.installApp("com.example.app" + i, "App " + i);
		}
		MainActivity activity = Fixtures.mainScreen();
		AntivirusEngine engine = Application.getAntivirusEngine();
		// After the subscription check has set the free delays: 300 ms an app.
		assertTrue(Host.waitFor(() -> engine.getUpperDelay(AntivirusEngine.Delay.APP_SCAN_DELAY) == Constants.MAX_APP_DELAY, 5000));
		// Set only after the wait, so the subscription check can't replace it. At 300 ms each, the
		// six apps take about 1.8 seconds, which leaves time to cancel.
		engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, 300, 1);

		Fixtures.click(activity, R.id.progressBar);
		assertTrue(Host.waitFor(() -> engine.scanStatus.applicationsScanned > 0, 5000));
		// A click on the progress bar during a scan asks to cancel instead of starting a new scan.
		Fixtures.click(activity, R.id.progressBar);
		assertEquals(activity.getString(R.string.cancelScanBody), Fixtures.dialogBody());
		CustomDialog.instance.findViewById(R.id.positiveButton).performClick();

		assertTrue(Host.waitFor(() -> !engine.scanInProgress(), 5000));
		// Fewer apps scanned than available shows the scan stopped early.
		assertTrue(engine.scanStatus.applicationsScanned < engine.scanStatus.applicationsAvailable);
		assertTrue(Host.waitFor(() -> String.valueOf(Fixtures.notificationText(101)).startsWith("Scan canceled"), 3000));
	}

	@Test
	public void analyticsPageShowsTheCountersAfterAScan() throws Exception {
		// An app and a file that the scan counts as threats, two in all.
		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		MainActivity activity = Fixtures.mainScreen();
		AntivirusEngine engine = Application.getAntivirusEngine();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		pager.setCurrentItem(0);
		assertEquals("0", text(activity.findViewById(R.id.numberOfScans)));

		pager.setCurrentItem(2);
		// The scan is started from the Scan page, so the pager goes back there first.
		Fixtures.click(activity, R.id.progressBar);
		assertTrue(Host.waitFor(() -> engine.deviceAnalytics.numberOfScans == 1, 20000));
		pager.setCurrentItem(0);
		assertEquals("1", text(activity.findViewById(R.id.numberOfScans)));
		assertEquals(String.valueOf(engine.scanStatus.applicationsAvailable), text(activity.findViewById(R.id.appsScannedTotal)));
		// Only the one written file is counted, and the app and the file make two threats.
		assertEquals("1", text(activity.findViewById(R.id.filesScannedTotal)));
		assertEquals("2", text(activity.findViewById(R.id.threatsCaught)));
	}
}
