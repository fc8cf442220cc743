/*
 * Checks engine rules that need the Android runtime, under Robolectric. It covers criteria that
 * FileCriteriaFactory builds from database entries, case-insensitive AndroidApplicationInspector
 * criteria, Threat equality before and after Java serialization, DeviceAnalytics save listeners,
 * and Settings read back after a second initialize. The file checks write real files into a
 * TemporaryFolder. Tables of inputs and expected results run in loops, with the row put into each
 * assertion message.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quatelin.JSON.JSONObject;
import com.quatelin.antivirus.engine.FileCriteriaFactory;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.io.inspector.Inspectable;
import com.quatelin.io.inspector.criteria.Criteria;
import com.quatelin.io.inspector.criteria.NameCriteria;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.config.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

/** The engine's rules that need Android: database file entries, app criteria, threats, settings. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Inspectable file(String name, int size, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// The file holds content followed by '.' padding up to size characters; the char array
		// starts as NUL characters that are each replaced by '.'. Size 10 with "ABCD" writes
		// "ABCD......". content must be no longer than size, or the array length is negative and
		// throws.
		Files.write(file.toPath(), (content + new String(new char[size - content.length()]).replace('\0', '.')).getBytes("UTF-8"));
		return new Inspectable(file);
	}

	private static Criteria criteria(String json) throws Exception {
		// Returns whatever the factory builds from one entry, which may be null.
		return FileCriteriaFactory.getCriteria(new JSONObject(json));
	}

	@Test
	public void databaseFileEntriesBecomeCriteriaChains() throws Exception {
		Inspectable[] sized = {file("a", 99, ""), file("b", 100, ""), file("c", 101, "")};
		// Each pattern has one flag per file of 99, 100 and 101 bytes: ">=100" with "011" fails at
		// 99 and matches 100 and 101, and a bare "100" behaves like "=100".
		String[][] table = {{"<100", "100"}, {">100", "001"}, {"<=100", "110"}, {">=100", "011"}, {"=100", "010"}, {"100", "010"}};
		for (String[] row : table) {
			Criteria size = criteria("{\"size\":\"" + row[0] + "\"}");
			for (int i = 0; i < sized.length; i++)
				assertEquals(row[0] + " on " + sized[i].length(), row[1].charAt(i) == '1', size.matches(sized[i]));
		}

		// Positions count from zero: in "ABCD", "CD" starts at 2, so the eicar file matches, and
		// "ABXD" fails on the data link even though its name matches.
		String entry = "{\"name\":{\"contains\":\"eicar\"},\"data\":{\"position\":2,\"contains\":\"CD\"}}";
		Criteria chain = criteria(entry);
		assertTrue(chain.matches(file("x-eicar.bin", 100, "ABCD")));
		assertEquals(false, chain.matches(file("x-other.bin", 100, "ABCD")));
		assertEquals(false, chain.matches(file("y-eicar.bin", 100, "ABXD")));

		// A key that doesn't parse is skipped; the others still make the chain.
		Inspectable named = file("eicar.com", 10, "");
		// With the unparsable size dropped, the chain starts at the name criteria.
		assertTrue(criteria("{\"size\":\"big\",\"name\":{\"position\":0,\"contains\":\"eicar\"}}") instanceof NameCriteria);
		String nameAt0 = "{\"name\":{\"position\":0,\"contains\":\"eicar\"},\"size\":\"";
		// The named file is ten bytes of dots, so size "10" passes and "9" fails, whatever the
		// name link says.
		assertTrue(criteria(nameAt0 + "10\",\"note\":\"x\"}").matches(named));
		assertEquals(false, criteria(nameAt0 + "9\",\"note\":\"x\"}").matches(named));
		// Every link of a longer chain counts, and a key after the last one adds no link.
		String threeLinks = nameAt0 + "10\",\"data\":{\"position\":0,\"contains\":\"";
		// Position 0 of that file holds '.', so this data link matches and "X" does not.
		assertTrue(criteria(threeLinks + ".\"},\"note\":\"x\"}").matches(named));
		assertEquals(false, criteria(threeLinks + "X\"},\"note\":\"x\"}").matches(named));
		// An entry with no usable key yields null rather than a chain.
		assertNull(criteria("{\"size\":\"big\"}"));
		assertNull(criteria("{}"));
	}

	@Test
	public void appCriteriaIgnoreCase() throws Exception {
		PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
		ApplicationInfo info = new ApplicationInfo();
		// The mixed-case package name makes each table row pass only if case is ignored.
		info.packageName = "com.Example.SmsFraud";
		info.nonLocalizedLabel = "Free Player";
		info.flags = ApplicationInfo.FLAG_SYSTEM;
		// Rows are field, value, comparator name and expected result: "com.example" fails EQUALS
		// because it is only a prefix, and "player" fails STARTSWITH because the label starts with
		// "Free".
		Object[][] table = {{"packageName", "COM.example.smsfraud", "EQUALS", true}, {"packageName", "com.example", "EQUALS", false},
				{"packageName", "com.example.", "STARTSWITH", true}, {"packageName", "example", "STARTSWITH", false},
				{"packageName", "FRAUD", "ENDSWITH", true}, {"packageName", "sms", "CONTAINS", true}, {"packageName", "mms", "CONTAINS", false},
				{"name", "free player", "EQUALS", true}, {"name", "PLAYER", "CONTAINS", true}, {"name", "player", "STARTSWITH", false}};
		for (Object[] row : table) {
			AndroidApplicationInspector.Criteria criteria = new AndroidApplicationInspector.Criteria((String) row[0], row[1],
					AndroidApplicationInspector.Criteria.Comparator.valueOf((String) row[2]));
			assertEquals(java.util.Arrays.toString(row), row[3], criteria.matches(manager, info));
		}
		// The flag form matches when the flag is set in info.flags; FLAG_DEBUGGABLE is not set, so
		// it fails.
		assertTrue(new AndroidApplicationInspector.Criteria(ApplicationInfo.FLAG_SYSTEM).matches(manager, info));
		assertEquals(false, new AndroidApplicationInspector.Criteria(ApplicationInfo.FLAG_DEBUGGABLE).matches(manager, info));
	}

	@Test
	public void threatsEqualByTypeAndSurviveSerialization() throws Exception {
		ApplicationInfo app = new ApplicationInfo(), sameApp = new ApplicationInfo(), otherApp = new ApplicationInfo();
		app.packageName = sameApp.packageName = "com.beltetro.testvirus";
		sameApp.nonLocalizedLabel = "Other label";
		otherApp.packageName = "com.example.harmless";
		String address = "http://malware.example/x";
		// Each pair builds the same threat two ways, from a File, URL or ApplicationInfo and from
		// a string with a type; apps with one package and different labels count as equal.
		Threat[][] equal = {{new Threat(new File("/sdcard/a")), new Threat("/sdcard/a", Threat.Type.File)},
				{new Threat(new URL(address)), new Threat(address, Threat.Type.Website)}, {new Threat(app), new Threat(sameApp)}};
		Threat[] others = {new Threat(new File("/sdcard/b")), new Threat(new URL(address + "y")), new Threat(otherApp)};
		for (int i = 0; i < equal.length; i++) {
			assertEquals(equal[i][0], equal[i][1]);
			assertNotEquals(equal[i][0], others[i]);
			assertEquals(equal[i][0], roundTrip(equal[i][0]));
		}
		// The same string under two types, or a file path equal to a package name, stays unequal,
		// so the type takes part in equality.
		assertNotEquals(new Threat(address, Threat.Type.File), new Threat(address, Threat.Type.Website));
		assertNotEquals(new Threat(new File(app.packageName)), new Threat(app));
	}

	/**
	 * Writes the object to bytes and reads it back, so a passing equality shows the fields that
	 * equals compares survive serialization.
	 */
	private static Object roundTrip(Object value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void analyticsListenerMayLeaveWhenSaved() {
		DeviceAnalytics analytics = new DeviceAnalytics();
		int[] told = {0};
		// This listener removes itself during the callback; the one added after it must still be
		// told exactly once, with no error from the removal.
		analytics.addSaveListener(new DeviceAnalytics.SaveListener() {
			public void onAnalyticsSaved(DeviceAnalytics saved) {
				saved.removeSaveListener(this);
			}
		});
		analytics.addSaveListener(saved -> told[0]++);
		analytics.save();
		assertEquals(1, told[0]);
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		Calendar first = Calendar.getInstance();
		// A fixed Calendar, so the value read back after the restart can be compared exactly.
		first.set(2030, Calendar.JANUARY, 31, 22, 0);
		Settings.initialize(RuntimeEnvironment.getApplication());
		Settings.getInstance().putBoolean("ttsEnabled", false);
		Settings.getInstance().putLong("scheduledScanInterval", 86400000L);
		Settings.getInstance().put("scheduledScanTime", first);

		// A second initialize stands for a restart: the values written by the first must be read
		// back.
		Settings.initialize(RuntimeEnvironment.getApplication());
		Settings settings = Settings.getInstance();
		assertEquals(false, settings.getBoolean("ttsEnabled", true));
		assertEquals(86400000L, settings.getLong("scheduledScanInterval", 0));
		// Calendar equality covers the moment and the calendar's settings such as its time zone,
		// not only the milliseconds.
		assertEquals(first, settings.get("scheduledScanTime", null));
		// These two keys are not written here, so each comes back as the default passed in.
		assertEquals(true, settings.getBoolean("threatPopup", true));
		assertEquals("none", settings.getString("safeBrowsingMsg", "none"));
	}
}
