/*
 * Drives a full device scan through the main screen the way a user would. Fixtures install two
 * apps and write two files, a click on the progress ring starts the scan, and the test polls the
 * engine until it has an end time and reports no scan running. It then checks the engine's counts,
 * the status text, the threat rows, the notification and the spoken summary. A second test sends
 * scan events to the scan page after its activity is destroyed and passes as long as they do not
 * throw.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.beltetro.activities.MainActivity;
import com.beltetro.fragments.ScanFragment;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener.Event;
import com.quatelin.mobile.config.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

/** A full scan from the progress ring. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void fullScanFindsTheListedAppAndFile() throws Exception {
		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		Fixtures.installApp("com.example.harmless", "Harmless");
		File threatFile = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		Fixtures.writeFile("Download/notes.txt", "nothing here");

		MainActivity activity = Fixtures.mainScreen();
		AntivirusEngine engine = Application.getAntivirusEngine();
		Fixtures.click(activity, R.id.progressBar);
		// The scan runs off the test thread, so this polls for up to 20 seconds. The assertions
		// below only hold once the engine has an end time and no scan is in progress.
		assertTrue(Host.waitFor(() -> engine.scanStatus.endTime != null && !engine.scanInProgress(), 20000));

		// Two threats are expected: the test-virus app and the EICAR file. The harmless app and
		// notes.txt must not be listed.
		assertEquals(2, engine.scanStatus.threatsFound.size());
		assertTrue(engine.scanStatus.threatsFound.contains(new Threat(threatFile)));
		assertEquals(engine.scanStatus.applicationsAvailable, engine.scanStatus.applicationsScanned);
		// Both written files count as scanned, clean or not.
		assertEquals(2, engine.scanStatus.filesScanned);

		assertEquals(activity.getString(R.string.deviceThreatsFound), Fixtures.text(activity, R.id.deviceStatus));
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.threatList)).getChildCount());

		// The notification thread posts the final text on its next pass.
		assertTrue(Host.waitFor(() -> "Scan complete - 2 threats found".equals(Fixtures.notificationText(101)), 2000));
		ShadowTextToSpeech speech = shadowOf(Host.tts());
		assertEquals("Scan complete. 2 threats were found.", speech.getLastSpokenText());
	}

	@Test
	public void scanEventsThatReachTheScanPageAfterItsScreenIsGoneAreIgnored() throws Exception {
		Settings.getInstance().putBoolean("termsAccepted", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ScanFragment page = null;
		for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ScanFragment) {
				page = (ScanFragment) fragment;
			}
		}
		// The screen goes through pause, stop and destroy before the events are sent. The test has
		// no assertion, so it passes as long as neither onEvent call throws.
		controller.pause().stop().destroy();
		// Sent by the scan thread as the screen went away.
		page.onEvent(Event.ScanStarted, null);
		page.onEvent(Event.ScanComplete, null);
	}
}
