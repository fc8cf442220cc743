/*
 * Checks the test-virus button on the Settings page in both of its states. With the package
 * absent, the button reads "Install" and, once the dialog is confirmed, opens the package's market
 * page. With the package installed and given a launcher entry, it reads "Run" and starts that
 * launcher activity. A full scan that follows then lists the package as the only threat, with one
 * row.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;

import com.beltetro.activities.MainActivity;
import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The test-virus button on Settings. */
@RunWith(RobolectricTestRunner.class)
public class TestVirusJobTest {
	private static final String TEST_VIRUS = "com.beltetro.testvirus";

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static String button(MainActivity activity) {
		return Fixtures.text(activity, R.id.testVirus);
	}

	@Test
	public void notInstalledItsMarketPageOpensAfterConfirming() throws Exception {
		MainActivity activity = Fixtures.mainScreen();
		activity.showSettings();
		assertEquals("Install", button(activity));

		Fixtures.click(activity, R.id.testVirus);
		// Confirming the dialog is what starts the market intent checked below.
		CustomDialog.instance.findViewById(R.id.positiveButton).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + TEST_VIRUS, market.getDataString());
	}

	@Test
	public void installedItIsLaunchedAndAScanFindsIt() throws Exception {
		Fixtures.installApp(TEST_VIRUS, "Test Virus");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = TEST_VIRUS;
		launcher.activityInfo.name = TEST_VIRUS + ".MainActivity";
		// Registers a launcher activity for the package in the shadow package manager, so the
		// button has something to start. The class name asserted below comes from this entry.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TEST_VIRUS), launcher);

		MainActivity activity = Fixtures.mainScreen();
		activity.showSettings();
		assertEquals("Run", button(activity));
		Fixtures.click(activity, R.id.testVirus);
		assertEquals(TEST_VIRUS + ".MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		AntivirusEngine engine = Application.getAntivirusEngine();
		Fixtures.click(activity, R.id.progressBar);
		assertTrue(Host.waitFor(() -> engine.scanStatus.endTime != null && !engine.scanInProgress(), 20000));
		// The only threat is the app itself, matched by its ApplicationInfo.
		assertEquals(Collections.singletonList(new Threat(activity.getPackageManager().getApplicationInfo(TEST_VIRUS, 0))),
				engine.scanStatus.threatsFound);
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.threatList)).getChildCount());
	}
}
