/*
 * Checks scheduled scanning end to end. It covers what a boot broadcast does with the stored
 * schedule and the "scan new files" setting, how a first run already in the past is moved forward,
 * and how the frequency box on the schedule page sets or cancels the repeating alarm. Settings
 * values are written before the boot broadcast, so the receiver finds them as if they had been
 * saved before the reboot. The tests read Robolectric's shadow AlarmManager for the alarm's
 * trigger time, interval and intent, and fire that alarm to run the scheduled scan.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.mobile.config.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;

/** After boot, and automatic scans. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {
	private android.app.Application app;
	private AntivirusEngine engine;
	/**
	 * Shadow of the system AlarmManager, used to inspect and fire the alarm the app sets.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		engine = Application.getAntivirusEngine();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void bootChecksTheDatabaseReschedulesAndRestartsTheMonitor() throws Exception {
		Calendar first = Calendar.getInstance();
		first.add(Calendar.DATE, 3);
		Settings.getInstance().put("scheduledScanTime", first);
		Settings.getInstance().putLong("scheduledScanInterval", 7 * AlarmManager.INTERVAL_DAY);
		// The monitor is gone with the reboot; "scan new files" stays on.
		engine.disable(Configuration.SCAN_NEW_FILES);
		Settings.getInstance().putBoolean("scanNewFiles", true);

		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Waiting for the text on notification id 1 shows that the boot work reached the threat
		// database check.
		assertTrue(Host.waitFor(() -> "Threat database update available: 1.1".equals(Fixtures.notificationText(1)), 5000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The stored first run, three days ahead, is kept as the trigger time. The stored
		// seven-day interval becomes the repeat interval.
		assertEquals(first.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The alarm's pending intent must carry the scheduled-scan extra so the service runs a
		// scheduled scan when it fires.
		assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra(ScanService.INTENT_RUN_SCHEDULED_SCAN, false));

		File file = Fixtures.writeFile("eicar.com", Fixtures.EICAR);
		// Finding this file proves that boot restarted the monitor disabled above, because the
		// stored setting was on.
		Host.fileWritten(file);
		assertTrue(Host.waitFor(() -> engine.scanStatus.threatsFound.contains(new Threat(file)), 5000));
	}

	@Test
	public void aFirstRunThatIsPastMovesOnToTheNextRun() throws Exception {
		Calendar first = Calendar.getInstance();
		first.add(Calendar.HOUR_OF_DAY, -1);
		Settings.getInstance().put("scheduledScanTime", first);
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Worked example: the first run was one hour ago and no interval is stored, so the alarm
		// repeats daily. Its next trigger is that time plus INTERVAL_DAY, 23 hours from now.
		assertEquals(first.getTimeInMillis() + AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		MainActivity activity = Fixtures.mainScreen();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
		// Page index 3 holds the next-scan text. The pump lets it refresh, and a run 23 hours
		// ahead reads as "tomorrow".
		Host.pump();
		assertEquals(activity.getString(R.string.tomorrow), Fixtures.text(activity, R.id.nextScan));
	}

	@Test
	public void bootLeavesTheMonitorOffAndItsAlarmIsTheOneNoneCancels() throws Exception {
		Calendar first = Calendar.getInstance();
		first.add(Calendar.DATE, 1);
		Settings.getInstance().put("scheduledScanTime", first);
		engine.disable(Configuration.SCAN_NEW_FILES);
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// No interval is stored here, so the alarm boot sets repeats daily.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

		// With the monitor left off, this file must not be found. The empty threat list at the end
		// checks that.
		Host.fileWritten(Fixtures.writeFile("eicar.com", Fixtures.EICAR));
		MainActivity activity = Fixtures.mainScreen();
		// Choosing item 0 cancels the alarm that boot set, so no alarm is left afterwards.
		assertEquals(activity.getString(R.string.never), pick(activity, 0));
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(engine.scanStatus.threatsFound.isEmpty());
	}

	/**
	 * Opens the frequency dialog, clicks the item at the given index, lets pending work run and
	 * returns the next-scan text. The indexes used are 0 for never, 1 for daily and 2 for every
	 * seven days.
	 */
	private static String pick(MainActivity activity, int frequency) {
		activity.findViewById(R.id.frequency).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(frequency);
		Host.pump();
		return Fixtures.text(activity, R.id.nextScan);
	}

	@Test
	public void frequencyBoxSchedulesTheScanThatRunsWhenTheAlarmFires() throws Exception {
		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		File file = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		MainActivity activity = Fixtures.mainScreen();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);

		assertEquals(activity.getString(R.string.tomorrow), pick(activity, 1));
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertEquals(activity.getString(R.string.never), pick(activity, 0));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("7 " + activity.getString(R.string.days), pick(activity, 2));
		assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

		// The scheduled scan takes deep scan, files and zips from its own settings.
		engine.disable(Configuration.SCAN_FILES);
		// With files and zips turned off on the engine, the file below is only found if the
		// scheduled scan applies its own options.
		engine.disable(Configuration.SCAN_ZIP_FILES);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertTrue(Host.waitFor(() -> engine.scanStatus.endTime != null && !engine.scanInProgress(), 20000));
		// Two threats are expected: the test-virus app and the file in Download.
		assertEquals(2, engine.scanStatus.threatsFound.size());
		assertTrue(engine.scanStatus.threatsFound.contains(new Threat(file)));
		assertTrue(engine.scanStatus.deepScanEnabled && engine.scanStatus.zipFileScanEnabled);
		assertTrue(Host.waitFor(() -> "Scheduled scan complete - 2 threats found".equals(String.valueOf(
				Fixtures.notificationText(101))), 5000));
		assertEquals("Scheduled scan complete. 2 threats were found.", shadowOf(Host.tts()).getLastSpokenText());
	}
}
