/*
 * Checks that each option on the Settings page is saved and changes what the engine does. One test
 * works through the scan options. Denying storage access turns the file options off, so deep scan
 * finds the EICAR zip written over an installed app's APK while scanning no files. Granting access
 * turns the file options back on, and a scan then finds the EICAR zip on storage. The other test
 * works through the real-time options: voice and pop-up, scans of new installs, the new-file
 * monitor and website monitoring.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beltetro.activities.MainActivity;
import com.beltetro.receivers.PackageAddedReceiver;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each checkbox on Settings is stored and honoured. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	/**
	 * Permission array passed both to the shadow application and to onRequestPermissionsResult.
	 */
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE };
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Writes a zip at the given path, creating parent folders first, with one entry holding the
	 * EICAR text. Try-with-resources closes the stream, which writes the zip's central directory
	 * before anything scans the file.
	 */
	private static File zipWithEicar(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("eicar.com"));
			zip.write(Fixtures.EICAR.getBytes("UTF-8"));
		}
		return file;
	}

	/**
	 * Addressed to the receiver: Robolectric gives manifest receivers their actions only, so its
	 * filter would not take the package: data.
	 */
	private Intent added(String packageName) {
		return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)).setClass(app, PackageAddedReceiver.class);
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	/**
	 * Starts a scan from the progress ring and blocks up to 20 seconds until the engine has an end
	 * time and no scan in progress. Returns the engine so the caller can read scanStatus.
	 */
	private AntivirusEngine fullScan() throws Exception {
		AntivirusEngine engine = Application.getAntivirusEngine();
		Fixtures.click(activity, R.id.progressBar);
		assertTrue(Host.waitFor(() -> engine.scanStatus.endTime != null && !engine.scanInProgress(), 20000));
		return engine;
	}

	@Test
	public void scanOptionsAndTheStorageAnswer() throws Exception {
		String apk = Fixtures.installApp("com.example.repacked", "Repacked").publicSourceDir;
		// Overwrites the installed app's APK with a zip holding EICAR, so only a scan that opens
		// APKs finds it.
		zipWithEicar(new File(apk));
		File archive = zipWithEicar(new File(Environment.getExternalStorageDirectory(), "Download/archive.zip"));
		activity = Fixtures.mainScreen();
		activity.showSettings();

		// Storage access taken back: checking "scan files" asks for it, a denial turns every file option off.
		shadowOf(app).denyPermissions(STORAGE);
		Fixtures.click(activity, R.id.scanFiles);
		Fixtures.click(activity, R.id.scanFiles);
		// Request code 1 is the code the result handler is called with below.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(checked(R.id.scanFiles) || checked(R.id.scanZipFiles) || checked(R.id.scanNewFiles));
		assertFalse(Settings.getInstance().getBoolean("scanFiles", true));

		Fixtures.click(activity, R.id.deepScan);
		assertTrue(Settings.getInstance().getBoolean("deepScanApk", false));
		// Deep scan inspects the APK; storage is skipped.
		AntivirusEngine engine = fullScan();
		// Exactly one threat, the repacked app found inside its APK. The archive on storage is not
		// listed because the file options are off.
		assertEquals(Collections.singletonList(new Threat(app.getPackageManager().getApplicationInfo("com.example.repacked", 0))),
				engine.scanStatus.threatsFound);
		assertEquals(0, engine.scanStatus.filesScanned);

		// Granted: the file options come back on, and zip files are opened.
		shadowOf(app).grantPermissions(STORAGE);
		// The shadow grants the permission first, then the handler is called with a grant. This is
		// what turns the three file boxes back on.
		activity.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(checked(R.id.scanFiles) && checked(R.id.scanZipFiles) && checked(R.id.scanNewFiles));
		// A second click turns deep scan off again. The next scan therefore lists only the archive
		// on storage, not the repacked APK.
		Fixtures.click(activity, R.id.deepScan);
		fullScan();
		// engine is the instance fullScan returned earlier, so its scanStatus now holds the second
		// scan's result.
		assertEquals(Collections.singletonList(new Threat(archive)), engine.scanStatus.threatsFound);
	}

	@Test
	public void realTimeOptions() throws Exception {
		activity = Fixtures.mainScreen();
		activity.showSettings();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Voice and pop-up off: a threat comes with its notification only.
		Fixtures.click(activity, R.id.voiceNotifications);
		Fixtures.click(activity, R.id.threatDetectedPopup);
		assertFalse(Settings.getInstance().getBoolean("ttsEnabled", true) || Settings.getInstance().getBoolean("threatPopup", true));
		Fixtures.installApp("com.beltetro.testvirus", "Test Virus");
		// added() addresses the intent to PackageAddedReceiver, and Host.broadcast delivers it.
		Host.broadcast(added("com.beltetro.testvirus"));
		assertTrue(Host.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(
				n -> "Threat detected - Test Virus".equals(String.valueOf(shadowOf(n).getContentText()))), 5000));
		// No started activity shows that no pop-up opened, and no spoken text shows that voice
		// stayed off.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(Host.tts()).getLastSpokenText());

		// New installs off: the receiver starts no scan.
		Fixtures.click(activity, R.id.scanNewInstalls);
		assertFalse(Settings.getInstance().getBoolean("scanNewInstalls", true));
		Fixtures.installApp("com.example.fakeplayer", "Fake Player");
		// Sent through the app with the main looper idled afterwards, so any service the receiver
		// started would already be queued before the check.
		app.sendBroadcast(added("com.example.fakeplayer"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedService());

		// New files off: the file monitor is told to stop.
		Fixtures.click(activity, R.id.scanNewFiles);
		// The monitor service is reached through Host, and the test asserts that it stopped itself
		// once the box was cleared.
		assertTrue(shadowOf(Host.service(MonitorService.class, null).get()).isStoppedBySelf());

		// Websites: not supported here, so the box comes back unchecked with a message.
		Fixtures.click(activity, R.id.monitorWebsites);
		assertFalse(checked(R.id.monitorWebsites) || Settings.getInstance().getBoolean("safeBrowsing", false));
		// The message is read from the dialog reached through CustomDialog.instance.
		assertEquals("Not supported", ((TextView) CustomDialog.instance.findViewById(R.id.title)).getText().toString());
	}
}
