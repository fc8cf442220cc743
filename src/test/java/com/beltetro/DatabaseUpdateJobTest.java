/*
 * Drives the threat database update through MainActivity and the update server: the notification
 * after boot, the update section, the 14-day wait of a free user, the immediate install for a
 * subscriber, a check that cannot connect, and the next-scan texts. Each test starts Host first,
 * optionally with a billing service. Each one then opens the main screen through Fixtures and
 * polls view texts with Host.waitFor, because the update check answers asynchronously. PaidBilling
 * makes the user a monthly subscriber by returning one purchase for the "subs" type only.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingStandInService;
import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.listeners.EventListener.Event;
import com.quatelin.date.Reoccurrence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The database update offered by the update server (1.1; the bundled one is 1.0). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateJobTest {
	/**
	 * An hour in milliseconds; a day is written as 24 * HOUR throughout.
	 */
	private static final long HOUR = 3600000L;

	/** Billing whose user holds the monthly subscription. */
	public static class PaidBilling extends InAppBillingStandInService {
		@Override
		protected List<String[]> purchases(String type) {
			// Only the "subs" query returns the monthly purchase, with purchaseState 0; any other
			// type gets an empty list.
			return "subs".equals(type) ? Collections.singletonList(new String[] {
					"{\"productId\":\"discount.subscriptions.monthly\",\"purchaseToken\":\"t\",\"purchaseState\":0}", "" })
					: Collections.<String[]>emptyList();
		}
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void bootAndConnectFindTheUpdateAndAFreeUserWaits14Days() throws Exception {
		Host.start();
		// The boot broadcast alone starts a check, whose result is expected as notification 1
		// carrying the offered version.
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Host.waitFor(() -> "Threat database update available: 1.1".equals(Fixtures.notificationText(1)), 5000));

		MainActivity activity = Fixtures.mainScreen();
		assertTrue(Host.waitFor(() -> "1.1".equals(Fixtures.text(activity, R.id.updateVersion))
				&& activity.findViewById(R.id.updateAvailableSection).getVisibility() == View.VISIBLE, 5000));

		// Days left: 14 less the whole days since the descriptor's release date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String descriptor = new String(Files.readAllBytes(Paths.get("stubs/server/updates.example/mobile/AntivirusEngine/db/databaseDescriptor")), "UTF-8");
		// Days left are 14 less the whole days since releaseDate, read as UTC midnight; the
		// division floors. Released 3 days and 5 hours ago gives 14 - 3 = 11, and 14 or more days
		// ago gives 0 or less.
		long left = 14 - (System.currentTimeMillis() - format.parse(new JSONObject(descriptor).getString("releaseDate")).getTime()) / (24 * HOUR);

		Fixtures.click(activity, R.id.updateAvailableSection);
		Fixtures.click(activity, R.id.databaseUpdate);
		// The branch follows the stubbed descriptor's age, so the test holds whenever it runs:
		// while days remain, the button counts down, a dialog offers Pro and 1.0 stays installed;
		// afterwards the click installs 1.1.
		if (left > 0) {
			assertEquals(left + " days", Fixtures.text(activity, R.id.databaseUpdate));
			assertEquals("This database update will be available to you in " + left + " days. Upgrade to Pro to install it now.",
					Fixtures.dialogBody());
			assertEquals("1.0", Fixtures.text(activity, R.id.databaseVersion));
		}
		else {
			assertTrue(Host.waitFor(() -> "1.1".equals(Fixtures.text(activity, R.id.databaseVersion)), 5000));
		}
	}

	@Test
	public void updateNowInstallsAtOnceForASubscriber() throws Exception {
		// A service created by Robolectric is handed to Host as the billing service, making this
		// user a subscriber.
		Host.start(Robolectric.buildService(PaidBilling.class).create().get());
		MainActivity activity = Fixtures.mainScreen();
		assertTrue(Host.waitFor(() -> "1.1".equals(Fixtures.text(activity, R.id.updateVersion))
				&& "Update now".equals(Fixtures.text(activity, R.id.databaseUpdate)), 5000));
		assertEquals("1.0", Fixtures.text(activity, R.id.databaseVersion));

		Fixtures.click(activity, R.id.databaseUpdate);
		// Installed, and the check that follows finds nothing newer on the server.
		assertTrue(Host.waitFor(() -> "1.1".equals(Fixtures.text(activity, R.id.databaseVersion))
				&& "None".equals(Fixtures.text(activity, R.id.updateVersion))
				&& activity.findViewById(R.id.updateAvailableSection).getVisibility() == View.GONE, 5000));
		// With nothing left to install, the whole update container is hidden too.
		assertEquals(View.GONE, activity.findViewById(R.id.databaseUpdateContainer).getVisibility());
	}

	@Test
	public void aFailedCheckOffersNoUpdate() throws Exception {
		Host.start();
		List<Event> events = new ArrayList<>();
		Application.getAntivirusEngine().attachListener((event, data) -> events.add(event));
		// The previous proxy port is kept so it can be put back.
		String port = System.getProperty("http.proxyPort");
		// Port 0 takes a free port, and closing the socket at once leaves that port with no
		// listener, so connections sent through the proxy on it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		try {
			MainActivity activity = Fixtures.mainScreen();
			// The failed check ends as NoDatabaseUpdateAvailable, so the screen shows "None", the
			// section stays hidden and no notification 1 is posted.
			assertTrue(Host.waitFor(() -> events.contains(Event.NoDatabaseUpdateAvailable), 5000));
			assertEquals("None", Fixtures.text(activity, R.id.updateVersion));
			assertEquals(View.GONE, activity.findViewById(R.id.updateAvailableSection).getVisibility());
			assertNull(shadowOf(notifications()).getNotification(1));
		}
		finally {
			// Restored in finally so that a failed assertion does not leave later tests pointed at
			// the closed port.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Settings' next scan: never, tomorrow, N days rounded to the nearest day, or the time today. */
	@Test
	public void nextScanTexts() throws Exception {
		Host.start();
		MainActivity activity = Fixtures.mainScreen();
		AntivirusEngine engine = Application.getAntivirusEngine();
		Fixtures.click(activity, R.id.frequency);
		// The frequency dialog's second item sets a schedule whose next scan reads "Tomorrow";
		// pump runs what the choice has posted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.pump();
		assertEquals("Tomorrow", Fixtures.text(activity, R.id.nextScan));

		// Worked rows: 20 h reads "Tomorrow"; 3 h falls today, so the time itself shows (null); 62
		// h is 2.58 days, rounded to "3 days"; 26 h is 1.08 days, "Tomorrow"; 58 h is 2.42 days,
		// "2 days".
		long[] offsets = { 20 * HOUR, 3 * HOUR, 62 * HOUR, 26 * HOUR, 58 * HOUR };
		String[] texts = { "Tomorrow", null, "3 days", "Tomorrow", "2 days" };
		for (int i = 0; i < offsets.length; i++) {
			Reoccurrence schedule = new Reoccurrence();
			schedule.first = Calendar.getInstance();
			schedule.first.setTimeInMillis(System.currentTimeMillis() + offsets[i]);
			schedule.interval = 24 * HOUR;
			engine.scheduleScan(schedule, new AntivirusEngine.ConfigurationSet());
			// hh:mm a is the 12-hour clock with an AM or PM marker, in the default locale.
			String expected = texts[i] != null ? texts[i] : new SimpleDateFormat("hh:mm a").format(schedule.first.getTime());
			// Each connect's update check refreshes the panel.
			engine.checkForDatabaseUpdate();
			// The message names the expected text and the offset, so a failing row can be told
			// apart.
			assertTrue(expected + " for " + offsets[i], Host.waitFor(() -> expected.equals(Fixtures.text(activity, R.id.nextScan)), 3000));
		}

		Fixtures.click(activity, R.id.frequency);
		// The first item turns scheduled scans off, which reads "Never".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.pump();
		assertEquals("Never", Fixtures.text(activity, R.id.nextScan));
	}
}
