/*
 * Exercises real-time protection end to end on Robolectric. New installs arrive as PACKAGE_ADDED
 * broadcasts, new files as a CLOSE_WRITE passed to the file monitor through Host.fileWritten, and
 * websites as scanWebsite intents to ScanService. Each alarm is observed through the speech
 * engine's spoken list, a posted notification and a started ThreatDetectedActivity carrying the
 * threat. The spoken list grows through a test, so alarmed takes the running count expected so
 * far. The last test builds the pop-up directly for an app, a file and a website and checks its
 * buttons.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.beltetro.activities.ThreatDetectedActivity;
import com.beltetro.receivers.PackageAddedReceiver;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.config.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

/** Real-time protection of new apps, new files and websites, and the threat pop-up. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeJobTest {
	private android.app.Application app;
	private AntivirusEngine engine;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		engine = Application.getAntivirusEngine();
	}

	/**
	 * Only an exact match on a notification's content text counts, so a prefix does not.
	 */
	private boolean notified(String text) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the count-th spoken warning, the last of the alarms; returns the pop-up's threat. */
	private Threat alarmed(int count, int warning) throws Exception {
		// The count is cumulative within a test: the second alarm waits for two spoken texts, the
		// third for three.
		assertTrue(Host.waitFor(() -> shadowOf(Host.tts()).getSpokenTextList().size() == count, 5000));
		assertEquals(app.getString(warning), shadowOf(Host.tts()).getLastSpokenText());
		// Each alarm starts one pop-up, and taking it off the queue here lets the next alarm read
		// its own.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreatDetectedActivity.class.getName(), intent.getComponent().getClassName());
		return (Threat) intent.getSerializableExtra("threat");
	}

	/** The system's PACKAGE_ADDED, addressed to the receiver: Robolectric's manifest filters drop the data scheme. */
	private void installed(String name, boolean replacing) {
		// EXTRA_REPLACING marks an update, which the update test expects to scan nothing.
		Host.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name))
				.setClass(app, PackageAddedReceiver.class).putExtra(Intent.EXTRA_REPLACING, replacing));
	}

	@Test
	public void newAppFileAndWebsiteAreScannedAlone() throws Exception {
		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		installed("com.beltetro.testvirus", false);
		Threat threat = alarmed(1, R.string.ttsNewAppThreatDetected);
		assertEquals(Threat.Type.Application, threat.type);
		assertTrue(notified("Threat detected - Test Virus"));
		assertTrue(engine.scanStatus.threatsFound.contains(threat));
		// The threat is also stored in Settings under cfgLastScanObject, apart from the engine's
		// live status.
		assertTrue(((ScanStatus) Settings.getInstance().get("cfgLastScanObject", null)).threatsFound.contains(threat));

		File file = Fixtures.writeFile("eicar.com", Fixtures.EICAR);
		// The scan follows the CLOSE_WRITE event that fileWritten hands to the observer of the
		// file's folder.
		Host.fileWritten(file);
		// A file threat uses the same spoken warning as a new app. The returned threat is compared
		// by equality with a new Threat for the same file.
		assertEquals(new Threat(file), alarmed(2, R.string.ttsNewAppThreatDetected));
		// The notification names the file by its full path.
		assertTrue(notified("Threat detected - " + file));
		assertTrue(engine.scanStatus.threatsFound.contains(new Threat(file)));

		engine.enable(Configuration.SAFE_BROWSING);
		app.startService(new Intent(app, ScanService.class).putExtra("scanWebsite", "http://malware.example/login"));
		assertEquals(new URL("http://malware.example/login"), alarmed(3, R.string.ttsMaliciousWebsite).getUrl());
		Host.pump();
		// One more pump lets the toast show after the pop-up.
		assertEquals(app.getString(R.string.safeBrowsingMessage), ShadowToast.getTextOfLatestToast());
		app.startService(new Intent(app, ScanService.class).putExtra("scanWebsite", "http://harmless.example/"));
		Host.waitFor(() -> false, 500);
		// The harmless site leaves the toast count at one, so only the malicious site showed one.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void anUpdateIsNotScannedAndASafeInstallIsReported() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Fixtures.installApp("com.example.harmless", "Harmless");
		installed("com.example.harmless", false);
		assertTrue(Host.waitFor(() -> notified("Harmless is safe"), 5000));
		// The safe result replaces the "scanning" notification.
		assertEquals(1, shadowOf(manager).size());

		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		// An update of a known threat: with replacing true, no second notification, no pop-up and
		// no threat appear.
		installed("com.beltetro.testvirus", true);
		Host.waitFor(() -> false, 500);
		assertEquals(1, shadowOf(manager).size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(engine.scanStatus.threatsFound.isEmpty());
	}

	@Test
	public void appResultsWithNoScanningNotificationAreShown() throws Exception {
		Threat threat = new Threat(Fixtures.installApp("com.beltetro.testvirus", "Test Virus"));
		Fixtures.installApp("com.example.harmless", "Harmless");
		// The events go straight to the listener, so there is no scanning notification to replace,
		// yet the result notification and the pop-up still appear.
		engine.getRemoteListener().onEvent(EventListener.Event.NewAppThreat, threat);
		assertTrue(notified("Threat detected - Test Virus"));
		assertEquals(threat, shadowOf(app).getNextStartedActivity().getSerializableExtra("threat"));
		engine.getRemoteListener().onEvent(EventListener.Event.NewAppSafe, "com.example.harmless");
		assertTrue(notified("Harmless is safe"));
	}

	private Activity show(Threat threat) {
		Intent intent = new Intent(app, ThreatDetectedActivity.class).putExtra("threat", threat);
		// Starts the pop-up as an alarm does, with the threat as a serializable extra.
		return Robolectric.buildActivity(ThreatDetectedActivity.class, intent).setup().get();
	}

	@Test
	public void popupShowsTheThreatAndRemovesIt() throws Exception {
		Activity shown = show(new Threat(Fixtures.installApp("com.beltetro.testvirus", "Test Virus")));
		assertEquals("Test Virus", Fixtures.text(shown, R.id.threatName));
		assertNotNull(((ImageView) shown.findViewById(R.id.threatLogo)).getDrawable());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		shown.findViewById(R.id.uninstallButton).performClick();
		Intent uninstall = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Uninstall asks the system, through ACTION_DELETE, to remove the app's package, and the
		// pop-up closes.
		assertEquals("package:com.beltetro.testvirus", uninstall.getDataString());
		assertTrue(shown.isFinishing());

		File file = Fixtures.writeFile("Download/eicar.com", Fixtures.EICAR);
		shown = show(new Threat(file));
		// A file threat shows the file label and the file's name, not its path.
		assertEquals(app.getString(R.string.file) + ": eicar.com", Fixtures.text(shown, R.id.threatName));
		assertEquals(R.drawable.file_threat, shadowOf(((ImageView) shown.findViewById(R.id.threatLogo)).getDrawable()).getCreatedFromResId());
		shown.findViewById(R.id.cancelButton).performClick();
		assertTrue(shown.isFinishing());
		// Cancel closes the pop-up without deleting the file.
		assertTrue(file.exists());
		shown = show(new Threat(file));
		// For files the main button reads Delete and removes the file itself.
		assertEquals(app.getString(R.string.delete), Fixtures.text(shown, R.id.uninstallButton));
		shown.findViewById(R.id.uninstallButton).performClick();
		assertFalse(file.exists());
		// A folder in the file's place can't be deleted, and the pop-up says so.
		assertTrue(file.mkdir() && new File(file, "x").createNewFile());
		show(new Threat(file)).findViewById(R.id.uninstallButton).performClick();
		assertEquals(app.getString(R.string.errorDeletingBody), Fixtures.dialogBody());

		shown = show(new Threat(new URL("http://phishing.example/bank")));
		assertEquals("phishing.example", Fixtures.text(shown, R.id.threatName));
		// A website threat has nothing to remove: cancel is hidden, and the OK button only closes
		// the pop-up without starting any activity.
		assertEquals(View.GONE, shown.findViewById(R.id.cancelButton).getVisibility());
		assertEquals(app.getString(R.string.ok), Fixtures.text(shown, R.id.uninstallButton));
		shown.findViewById(R.id.uninstallButton).performClick();
		assertTrue(shown.isFinishing());
		assertNull(shadowOf(shown).getNextStartedActivity());
	}
}
