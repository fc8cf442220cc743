/*
 * Checks the library's matching rules directly, with no Android runtime. Each test builds small
 * files in a JUnit temporary folder, wraps them as Inspectable, and compares criteria, inspector,
 * scan status, website and date results against tables of expected rows. Criteria are combined
 * through chain, which attaches a post-criteria to the first criteria and returns that same
 * object. A chained criteria therefore matches only when both parts match.
 */
package com.beltetro;

import static org.junit.Assert.assertEquals;

import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.io.inspector.Inspectable;
import com.quatelin.io.inspector.criteria.ContainsBytesCriteria;
import com.quatelin.io.inspector.criteria.Criteria;
import com.quatelin.io.inspector.criteria.FileSizeCriteria;
import com.quatelin.io.inspector.criteria.FileSizeCriteria.Comparator;
import com.quatelin.io.inspector.criteria.NameCriteria;
import com.quatelin.net.inspector.InspectableWebsite;
import com.quatelin.net.inspector.WebsiteInspector;
import com.quatelin.utils.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The library's rules under the scans: file criteria, the file inspector, scan progress, websites, dates. */
public class LibraryRulesTest {
	/**
	 * JUnit gives each test method a fresh folder, so names such as eicar.txt never collide
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Inspectable file(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return new Inspectable(file);
	}

	/** A zip file of entries given as name, content, name, content... */
	private Inspectable zip(String name, String... entries) throws Exception {
		// The entries array needs an even length, since each name at i takes its content from i +
		// 1.
		File file = new File(tmp.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return new Inspectable(file);
	}

	/**
	 * Changes first and returns it, so each call needs a new first criteria. The post criteria,
	 * such as yes, may be shared between chains.
	 */
	private static Criteria chain(Criteria first, Criteria post) {
		first.attachPostCriteria(post);
		return first;
	}

	@Test
	public void fileSizeComparisonsAreStrict() throws Exception {
		// new char[100] holds 100 NUL chars, each replaced by 'x', which gives a file of exactly
		// 100 bytes.
		Inspectable file = file("hundred.bin", new String(new char[100]).replace('\0', 'x'));
		// Rows are comparator, limit, expected. 100 is neither less nor greater than 100, so the
		// strict comparisons need 101 or 99 to succeed, and EQUALS needs the exact size.
		Object[][] table = {{Comparator.LESS_THAN, 100L, false}, {Comparator.LESS_THAN, 101L, true},
				{Comparator.GREATER_THAN, 100L, false}, {Comparator.GREATER_THAN, 99L, true},
				{Comparator.EQUALS, 100L, true}, {Comparator.EQUALS, 99L, false}};
		for (Object[] row : table)
			assertEquals(Arrays.toString(row), row[2], new FileSizeCriteria((Comparator) row[0], (Long) row[1]).matches(file));
	}

	@Test
	public void bytesMatchAtTheirPositionInFilesAndZipEntries() throws Exception {
		Inspectable plain = file("plain.bin", "ABCDEF");
		ZipEntry entry = new ZipEntry("dir/entry.bin");
		entry.setSize(6);
		// One stream shared by every criteria, as inspectJar hands it over.
		Inspectable inZip = new Inspectable(entry, new BufferedInputStream(new ByteArrayInputStream("ABCDEF".getBytes("UTF-8"))));
		// Rows are offset, bytes, expected against ABCDEF. At offset 2 the text is CD, while at 1
		// it is BC. EFG at 4 runs one byte past the end, and offsets 6 and 9 start at or beyond
		// the end, so all of these are false.
		Object[][] table = {{0L, "ABC", true}, {2L, "CD", true}, {1L, "CD", false}, {4L, "EFG", false}, {6L, "A", false}, {9L, "A", false}};
		// The zip entry's single stream serves all six of its checks, so each check must read from
		// its own offset whatever earlier rows consumed.
		for (Inspectable file : new Inspectable[] {plain, inZip})
			for (Object[] row : table)
				assertEquals(file.getType() + Arrays.toString(row), row[2],
						new ContainsBytesCriteria((Long) row[0], ((String) row[1]).getBytes("UTF-8")).matches(file));
	}

	@Test
	public void namesMatchLowerCasedAnywhereOrAtTheirPosition() throws Exception {
		Inspectable file = file("Get-EICAR.com", "");
		// Rows are position, pattern, expected, and -1 means anywhere in the name. In the
		// lower-cased get-eicar.com, eicar starts at index 4, so 4 matches and 0 doesn't, and 40
		// lies past the end. Upper- and mixed-case patterns match too.
		Object[][] table = {{-1L, "eicar", true}, {4L, "eicar", true}, {0L, "eicar", false}, {-1L, "virus", false}, {40L, "eicar", false},
				{-1L, "EICAR", true}, {4L, "Eicar", true}};
		for (Object[] row : table)
			assertEquals(Arrays.toString(row), row[2], new NameCriteria((Long) row[0], (String) row[1]).matches(file));
	}

	@Test
	public void postCriteriaMustMatchToo() throws Exception {
		Inspectable file = file("eicar.com", "ABCDEF");
		Criteria yes = new NameCriteria(0, "eicar"), no = new NameCriteria(0, "other");
		assertEquals(true, new NameCriteria(-1, "eicar").matches(file));
		// Size 6 equals the length of ABCDEF, so the outcome rests on the post criteria. The
		// size-5 chain fails on its first criteria even though its post criteria matches.
		assertEquals(true, chain(new FileSizeCriteria(Comparator.EQUALS, 6), yes).matches(file));
		assertEquals(false, chain(new FileSizeCriteria(Comparator.EQUALS, 6), no).matches(file));
		assertEquals(false, chain(new FileSizeCriteria(Comparator.EQUALS, 5), yes).matches(file));
		// A post-criteria's own post-criteria counts as well.
		assertEquals(false, chain(new FileSizeCriteria(Comparator.EQUALS, 6), chain(new NameCriteria(0, "eicar"), no)).matches(file));
	}

	@Test
	public void inspectorLooksIntoZipsOnlyWhenAsked() throws Exception {
		// Each pattern pairs a name with leading bytes: names containing eicar that start with
		// X5O, and entries named from classes that start with dex. apkName checks the name alone.
		Criteria eicar = chain(new NameCriteria(-1, "eicar"), new ContainsBytesCriteria(0, "X5O".getBytes("UTF-8")));
		Criteria dex = chain(new NameCriteria(0, "classes"), new ContainsBytesCriteria(0, "dex".getBytes("UTF-8")));
		Criteria apkName = new NameCriteria(-1, ".apk");
		FileInspector inspector = new FileInspector(Arrays.asList(eicar, dex, apkName));
		Inspectable plain = file("eicar.txt", "X5O!P%");
		Inspectable pack = zip("pack.zip", "notes.txt", "hello", "sub/eicar.com", "X5O!P%");
		Inspectable apk = zip("app.apk", "AndroidManifest.xml", "<manifest/>", "classes.dex", "dex\n035");
		// Named .apk and starting with PK, yet not a zip archive.
		Inspectable fakeApk = file("fake.apk", "PK but not a zip");

		// Without zip inspection the inner sub/eicar.com is never seen, and the name pack.zip
		// matches nothing itself.
		assertEquals(Collections.singletonList(eicar), inspector.deepInspect(plain, false));
		assertEquals(Collections.emptyList(), inspector.deepInspect(pack, false));
		inspector.inspectZipFiles(true);
		assertEquals(Collections.singletonList(eicar), inspector.deepInspect(pack, false));
		assertEquals(Collections.singletonList(eicar), inspector.deepInspect(plain, false));
		// inspectJar looks at the entries, not at the file itself.
		assertEquals(Collections.singletonList(dex), inspector.inspectJar(apk, false));
		// The apk's own name match comes first, then the match from its classes.dex entry.
		// AndroidManifest.xml matches no criteria.
		assertEquals(Arrays.asList(apkName, dex), inspector.deepInspect(apk, false));

		// Rows are file, is zip, is jar. Only app.apk counts as a jar, pack.zip is a zip only, and
		// the fake apk, the text file and a missing file are neither.
		Object[][] table = {{apk, true, true}, {pack, true, false}, {fakeApk, false, false}, {plain, false, false},
				{new File(tmp.getRoot(), "missing.apk"), false, false}};
		for (Object[] row : table) {
			assertEquals(row[0] + " zip", row[1], FileInspector.isZipFile((File) row[0]));
			assertEquals(row[0] + " jar", row[2], FileInspector.isJarFile((File) row[0]));
		}
	}

	@Test
	public void scanStatusAndProgress() throws Exception {
		// The no-argument constructor isn't public, so the status is made through reflection.
		java.lang.reflect.Constructor<ScanStatus> make = ScanStatus.class.getDeclaredConstructor();
		make.setAccessible(true);
		ScanStatus status = make.newInstance();
		status.applicationsAvailable = 120;
		status.applicationsScanned = 37;
		status.inProgress = ScanStatus.Scanning.APPS;
		assertEquals(ScanStatus.Status.WARNING, status.getStatus());
		// 37 of 120 apps is 0.3083, yet the assertion expects exactly 0.31f, so the percent is
		// rounded to two places. The total equals it while file scanning is off.
		assertEquals(0.31f, status.getCurrentScanPercent(), 0f);
		assertEquals(0.31f, status.getTotalScanPercent(), 0f);
		status.inProgress = ScanStatus.Scanning.FILES;
		// With no files counted, the files phase reports 0 rather than dividing by zero.
		assertEquals(0f, status.getCurrentScanPercent(), 0f);
		status.fileScanEnabled = true;
		assertEquals(0f, status.getTotalScanPercent(), 0f);
		status.applicationsScanned = 120;
		status.filesAvailable = 100;
		status.filesScanned = 25;
		assertEquals(0.25f, status.getCurrentScanPercent(), 0f);
		// All 120 apps plus 25 of 100 files gives 0.25 for the current phase and 0.63 in total.
		assertEquals(0.63f, status.getTotalScanPercent(), 0f);

		status.endTime = new Date();
		// Even with an end time, the status stays WARNING while only 25 of 100 files were scanned,
		// and it turns GOOD once all are.
		assertEquals(ScanStatus.Status.WARNING, status.getStatus());
		status.filesScanned = 100;
		assertEquals(ScanStatus.Status.GOOD, status.getStatus());
		Threat a = new Threat(new File("/a")), b = new Threat(new File("/b")), site = new Threat(new URL("http://malware.example/"));
		status.threatsFound.addAll(Arrays.asList(a, site, b));
		assertEquals(ScanStatus.Status.BAD, status.getStatus());
		// Grouping keeps the order of threatsFound, a before b with the website moved out. A type
		// with no threats gives an empty list, not null.
		assertEquals(Arrays.asList(a, b), status.getThreatsByType().get(Threat.Type.File));
		assertEquals(Collections.emptyList(), status.getThreatsByType().get(Threat.Type.Application));
		assertEquals(Collections.singletonList(site), status.getThreatsByType(Threat.Type.Website));
	}

	@Test
	public void listedHostsCoverTheirSubdomainsOnly() {
		WebsiteInspector inspector = new WebsiteInspector(Arrays.asList("malware.example", "Phishing.example"));
		// Rows are URL and the expected listed host, or null. Subdomains, upper case, a missing
		// scheme and a port all match. notmalware.example, a name ending in .org and the bare
		// example don't. Phishing.example comes back as listed, not lower-cased.
		Object[][] table = {{"http://www.malware.example/page", "malware.example"}, {"MALWARE.example", "malware.example"},
				{"https://login.phishing.example:8443/", "Phishing.example"}, {"http://notmalware.example/", null},
				{"http://malware.example.org/", null}, {"http://example/", null}};
		for (Object[] row : table) {
			List<String> found = inspector.shallowInspect(new InspectableWebsite((String) row[0]), true);
			assertEquals((String) row[0], row[1] == null ? Collections.emptyList() : Collections.singletonList(row[1]), found);
		}
	}

	@Test
	public void dateDifferenceInWholeDaysAndHours() {
		// Rows are start, end, days, hours, in UTC. 5 h 59 min gives 0/5, as the minutes are
		// dropped. 22:00 to 01:30 two days later is 27.5 h, so 1/3. 28 February to 1 March 2024
		// passes 29 February: 48 h, so 2/0.
		String[][] table = {{"2024-03-05T08:00:00Z", "2024-03-05T13:59:00Z", "0", "5"},
				{"2024-01-31T22:00:00Z", "2024-02-02T01:30:00Z", "1", "3"}, {"2024-02-28T12:00:00Z", "2024-03-01T12:00:00Z", "2", "0"}};
		for (String[] row : table) {
			DateUtils.DateDifference diff = DateUtils.getDateDifference(Date.from(Instant.parse(row[0])), Date.from(Instant.parse(row[1])));
			assertEquals(row[0], row[2] + "/" + row[3], diff.days + "/" + diff.hours);
		}
	}
}
