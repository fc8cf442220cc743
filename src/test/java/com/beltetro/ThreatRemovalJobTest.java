/*
 * Checks removal of threats from the list on the main screen. Each test writes EICAR files and
 * installs the test-virus package, runs a scan from the progress ring, then taps rows or the
 * remove-all button and confirms or cancels the dialog. Files are deleted in place, while an app's
 * row leaves the list only when a package-removed broadcast arrives. Further tests cover a tap
 * during a running scan, a delete that fails, and a restart after threats vanished outside the
 * app.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Removing one threat, and removing all threats. */
@RunWith(RobolectricTestRunner.class)
public class ThreatRemovalJobTest {
	private static final String VIRUS = "com.beltetro.testvirus";

	private MainActivity activity;
	private LinearLayout list;
	private AntivirusEngine engine;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** The main screen, with each app scanned at once and each file in fileDelay ms. */
	private void mainScreen(int fileDelay) throws Exception {
		activity = Fixtures.mainScreen();
		list = (LinearLayout) activity.findViewById(R.id.threatList);
		engine = Application.getAntivirusEngine();
		// The subscription check sets the free delays first.
		assertTrue(Host.waitFor(() -> engine.getUpperDelay(AntivirusEngine.Delay.APP_SCAN_DELAY) == Constants.MAX_APP_DELAY, 5000));
		// These are set only after the free delays arrive, so the subscription check cannot
		// overwrite them. A range of 0 to 0 scans each app with no pause.
		engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, 0, 0);
		engine.setDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY, fileDelay, 1);
		// The click only starts the scan; callers wait on the engine themselves.
		Fixtures.click(activity, R.id.progressBar);
	}

	private void scanned() throws Exception {
		mainScreen(0);
		assertTrue(Host.waitFor(() -> engine.scanStatus.endTime != null && !engine.scanInProgress(), 20000));
	}

	/**
	 * Returns the list row whose appName text equals name, or fails the test if none does. File
	 * rows show the file name, and app rows show the app label.
	 */
	private View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name);
	}

	/**
	 * Clicks, then pumps the host so the click's follow-up work has run before the next check.
	 */
	private static void click(View view) {
		view.performClick();
		Host.pump();
	}

	private static void confirm() {
		click(CustomDialog.instance.findViewById(R.id.positiveButton));
	}

	private static void uninstall(String packageName) {
		// The package is deleted from the shadow package manager and the removal broadcast is
		// sent. The broadcast is what the list reacts to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
		Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
	}

	@Test
	public void confirmedRowDeletesTheFileOrUninstallsTheApp() throws Exception {
		File file = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		Fixtures.installApp(VIRUS, "Test Virus");
		scanned();
		assertEquals(2, list.getChildCount());

		click(row("eicar.com"));
		confirm();
		assertFalse(file.exists());
		assertEquals(1, list.getChildCount());

		click(row("Test Virus"));
		confirm();
		// Confirming an app row starts the uninstaller with ACTION_DELETE, and the row stays until
		// the package is gone.
		Intent uninstaller = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
		assertEquals("package:" + VIRUS, uninstaller.getDataString());
		assertEquals(1, list.getChildCount());
		uninstall(VIRUS);
		assertEquals(0, list.getChildCount());
		assertEquals(0, engine.scanStatus.threatsFound.size());
	}

	@Test
	public void anUninstallOutsideTheDialogTakesItsOwnRow() throws Exception {
		Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		Fixtures.installApp(VIRUS, "Test Virus");
		scanned();
		// Backed out of the uninstaller, then another row tapped and its dialog canceled.
		click(row("Test Virus"));
		confirm();
		click(row("eicar.com"));
		click(CustomDialog.instance.findViewById(R.id.negativeButton));
		// Only the app's row goes. The file row, whose dialog was cancelled, stays.
		uninstall(VIRUS);
		assertEquals(1, list.getChildCount());
		row("eicar.com");
	}

	@Test
	public void removalWaitsForAScanAndReportsAFailure() throws Exception {
		File file = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		for (int i = 0; i < 5; i++) {
			Fixtures.writeFile("Download/notes" + i + ".txt", "nothing here");
		}
		Fixtures.installApp(VIRUS, "Test Virus");
		mainScreen(400);
		// Worked numbers: six files at 400 ms each take about 2.4 seconds. So the scan is still on
		// files when the first rows appear, and the tap below lands during a scan.
		assertTrue(Host.waitFor(() -> list.getChildCount() > 0 && engine.scanStatus.inProgress == ScanStatus.Scanning.FILES, 5000));
		click(row("Test Virus"));
		// Tapping during a scan shows the wait message.
		assertEquals(activity.getString(R.string.waitBody), Fixtures.dialogBody());
		assertTrue(Host.waitFor(() -> !engine.scanInProgress(), 10000));

		// A folder in the file's place can't be deleted.
		assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
		click(row("eicar.com"));
		confirm();
		// The failed delete leaves both rows, the file's and the app's, in the list.
		assertEquals(activity.getString(R.string.errorDeletingBody), Fixtures.dialogBody());
		assertEquals(2, list.getChildCount());
	}

	@Test
	public void removeAllRemovesEveryListedThreat() throws Exception {
		File first = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		File second = Fixtures.writeFile("Documents/eicar.txt", Fixtures.EICAR);
		Fixtures.installApp(VIRUS, "Test Virus");
		scanned();
		assertEquals(3, list.getChildCount());

		click(activity.findViewById(R.id.removeAll));
		confirm();
		assertFalse(first.exists() || second.exists());
		// Remove all deletes both files and starts the uninstaller for the app.
		assertEquals("package:" + VIRUS, shadowOf(activity).getNextStartedActivity().getDataString());
		uninstall(VIRUS);
		assertEquals(0, list.getChildCount());
		// With no rows left, the whole list container is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.threatListContainer).getVisibility());
	}

	@Test
	public void threatsGoneOutsideTheAppGetNoRowsOnTheNextStart() throws Exception {
		File gone = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		Fixtures.writeFile("Documents/eicar.txt", Fixtures.EICAR);
		Fixtures.writeFile("Documents/eicar.bin", Fixtures.EICAR);
		Fixtures.installApp(VIRUS, "Test Virus");
		scanned();
		// Uninstalled and deleted while the app wasn't watching.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(VIRUS);
		assertTrue(gone.delete());

		// A second activity is built as the next start. Of the three threats found, only the two
		// files still present get rows.
		ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
		Host.pump();
		list = (LinearLayout) later.get().findViewById(R.id.threatList);
		// Each row once, on the first start as on a later one.
		assertEquals(2, list.getChildCount());
		// Cycling through restart checks that coming back to the screen does not add the rows a
		// second time.
		later.pause().stop().restart().start().resume();
		Host.pump();
		list = (LinearLayout) later.get().findViewById(R.id.threatList);
		assertEquals(2, list.getChildCount());
		row("eicar.txt");
		row("eicar.bin");
	}
}
