/*
 * Runs PackageManager against a StubRuntime read from a state file and a RepositoryServer serving
 * a temporary folder, and checks what each public method returns. Each test writes repository
 * files with serve, builds the runtime state with runtime, and wraps both in a fresh manager. The
 * runtime object fills four of the manager's roles, and its properties can be changed between
 * calls. The repository server is started before each test and stopped after it, so a test never
 * sees another test's files.
 */
package org.midaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.midaza.Component;
import org.midaza.lib.PackageManager.NewVersionInfo;
import org.midaza.lib.PackageManager.UpdateOffer;
import org.midaza.stub.RepositoryServer;
import org.midaza.stub.StubRuntime;

import com.sun.net.httpserver.HttpServer;

/**************************************************************************
 * PackageManagerTest runs PackageManager over the runtime's stand-in and
 * a repository stand-in serving a temporary folder.
 **************************************************************************
 */

public class PackageManagerTest {
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to move saved times and the
	 * network time by whole days.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;
	/**
	 * Base state for every runtime: one active SERVER-1.2.0 package with the label Server and the
	 * update file server.upd, under a Trial license for the pro product.
	 */
	private static final String[] SERVER = { "runtime.programName=Server",
			"runtime.runtimeVersion=2.0", "runtime.licenseType=Trial", "runtime.product=pro",
			"packages=SERVER-1.2.0", "package.SERVER-1.2.0.status=Active",
			"package.SERVER-1.2.0.name=Server", "package.SERVER-1.2.0.version=1.2.0",
			"package.SERVER-1.2.0.update=server.upd", "package.SERVER-1.2.0.integrityCheck=1" };
	/**
	 * Extra lines that add an installed TOOLS-1.0.0 package with the update file tools.upd. The
	 * packages line repeats the key from SERVER, and the tests rely on this later value taking
	 * effect.
	 */
	private static final String[] TOOLS = { "packages=SERVER-1.2.0,TOOLS-1.0.0",
			"package.TOOLS-1.0.0.status=Installed", "package.TOOLS-1.0.0.name=Tools",
			"package.TOOLS-1.0.0.version=1.0.0", "package.TOOLS-1.0.0.update=tools.upd" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder the server serves; serve writes into it with paths such as packages/X.jmpkg or
	 * updates/X.upd.
	 */
	private Path repository;
	private RepositoryServer server;

	@Before
	public void startRepository() throws IOException {
		repository = tmp.newFolder("repository").toPath();
		server = new RepositoryServer(repository);
	}

	@After
	public void stopRepository() {
		server.stop();
	}

	@Test
	public void availablePackagesAreTheNewValidOnes() throws Exception {
		// The index names one package, whose own file requires any SERVER package, which the base
		// state provides.
		serve("packages/packages.properties", ".packages=NEW-1.0");
		serve("packages/NEW-1.0.jmpkg", ".name=New", ".requires=SERVER-*");
		LinkedHashMap<String, Properties> packages = new LinkedHashMap<String, Properties>();

		assertNull(manager(runtime()).getAvailablePackages(packages));
		assertEquals("New", packages.get("NEW-1.0").getProperty(".name"));
	}

	@Test
	public void availablePackagesLeaveOutInstalledOlderAndRefused() throws Exception {
		PackageManager manager = manager(runtime(TOOLS));
		ArrayList<String> names = new ArrayList<String>();

		// With nothing served yet, the call returns a message rather than null and leaves the list
		// unfilled.
		assertEquals("Unable to access the list of available packages",
				manager.getAvailablePackages(names));

		// The test expects only TOOLS-1.1.0 to remain. SERVER-1.2.0 is installed, SERVER-1.1.0 is
		// older than it, and REFUSED-1.0 conflicts with the installed TOOLS-1.0.0.
		serve("packages/packages.properties",
				".packages=SERVER-1.2.0, SERVER-1.1.0, TOOLS-1.1.0, REFUSED-1.0");
		serve("packages/TOOLS-1.1.0.jmpkg", ".name=Tools");
		serve("packages/REFUSED-1.0.jmpkg", ".conflict=TOOLS-*");

		assertNull(manager.getAvailablePackages(names));
		assertEquals(Arrays.asList("TOOLS-1.1.0"), names);
	}

	@Test
	public void updateNamesFollowTheUpdateFiles() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".name=Server");
		ArrayList<String> names = new ArrayList<String>();

		assertNull(manager(runtime()).getUpdateNames(names));
		assertEquals(Arrays.asList("SERVER-1.3.0"), names);
	}

	@Test
	public void updateNamesTakeTheFirstValidPackageOfActiveOrInstalled() throws Exception {
		// The current entry is the version already installed, .other requires a missing package,
		// and .new lists two valid versions. The test expects only the first valid one,
		// SERVER-1.4.0, to be taken.
		serve("updates/server.upd", ".current=SERVER-1.2.0", ".other=SERVER-1.3.0",
				".new=SERVER-1.4.0,SERVER-1.5.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".requires=MISSING-*");
		serve("packages/SERVER-1.4.0.jmpkg", ".name=Server");
		serve("packages/SERVER-1.5.0.jmpkg", ".name=Server");
		LinkedHashMap<String, Properties> packages = new LinkedHashMap<String, Properties>();

		// The removed package's update file is not on the server and is not read
		assertNull(manager(runtime(TOOLS, "package.TOOLS-1.0.0.status=Removed"))
				.getUpdateNames(packages));
		assertEquals(Arrays.asList("SERVER-1.4.0"), new ArrayList<String>(packages.keySet()));

		// With TOOLS installed rather than removed, its update file is read and is missing, so the
		// returned message names its path.
		String msg = manager(runtime(TOOLS)).getUpdateNames(new ArrayList<String>());
		assertTrue(msg, msg.contains("updates/tools.upd"));
	}

	@Test
	public void updateOfferIsHeldBackOnceViewed() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".name=Server");
		PackageManager manager = manager(runtime());

		UpdateOffer offer = manager.checkUpdateOffer("repository", false);
		assertEquals("SERVER-1.3.0", offer.getUpdatePackageProps().getProperty(".package"));
		assertEquals("Server", offer.getPackageProps().getProperty(".name"));

		// Marking the offer as viewed makes the next check on the same manager return null.
		offer.writeOfferViewed();
		assertNull(manager.checkUpdateOffer("repository", false));
	}

	@Test
	public void updateOfferPutsTheMasterFirstAndTimestampsAskTheRuntime() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".name=Server");
		serve("updates/tools.upd", ".current=TOOLS-1.1.0");
		serve("packages/TOOLS-1.1.0.jmpkg", ".name=Tools");
		StubRuntime runtime = runtime(TOOLS);
		// The program name is switched to Tools, so the TOOLS update is offered before the SERVER
		// one.
		runtime.saveProperty(null, "programName", "Tools");
		PackageManager manager = manager(runtime);

		UpdateOffer offer = manager.checkUpdateOffer("repository", false);
		assertEquals("TOOLS-1.1.0", offered(offer));
		offer.writeOfferViewed();
		assertEquals("SERVER-1.3.0", offered(manager.checkUpdateOffer("repository", false)));

		// With time stamps the runtime's isUpdateDisabled decides, not the reminder
		assertEquals("TOOLS-1.1.0", offered(manager.checkUpdateOffer("repository", true)));
		runtime.saveProperty(null, "updateDisabled", "TOOLS-1.1.0");
		assertEquals("SERVER-1.3.0", offered(manager.checkUpdateOffer("repository", true)));

		runtime.saveProperty(null, "updateDisabled", "TOOLS-1.1.0,SERVER-1.3.0");
		// With both updates disabled, nothing is offered.
		assertNull(manager.checkUpdateOffer("repository", false));

		// A runtime marked as shut down gets no offer, even with time stamps.
		assertNull(manager(runtime(TOOLS, "shutdown=true")).checkUpdateOffer("repository", true));
	}

	@Test
	public void updateReminderLastsItsDaysFromOneToThirty() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".name=Server");
		StubRuntime runtime = runtime();
		// Records the SERVER-1.3.0 offer as checked five days ago. The property name is the update
		// file name, prefixed under the updateAgent component that manager passes.
		runtime.saveProperty("updateAgent", "checkedUpdates\nserver.upd",
				"SERVER-1.3.0;" + (System.currentTimeMillis() - 5 * DAY));

		// A 7-day reminder holds the offer back, since only 5 days have passed, while a 3-day
		// reminder lets it through. At 60, outside the 1–30 range in the test name, the test
		// expects the offer to be shown.
		runtime.saveProperty(null, "updateReminder", "7");
		assertNull(manager(runtime).checkUpdateOffer("repository", false));
		runtime.saveProperty(null, "updateReminder", "3");
		assertEquals("SERVER-1.3.0", offered(manager(runtime).checkUpdateOffer("repository", false)));
		runtime.saveProperty(null, "updateReminder", "60");
		assertEquals("SERVER-1.3.0", offered(manager(runtime).checkUpdateOffer("repository", false)));
	}

	@Test
	public void updateOfferSkipsLicenseTypeAndUpdatesExpiryConflicts() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".licenseTypeConflict=Basic,Trial");
		StubRuntime runtime = runtime();

		// The Trial license conflicts at runtime version 2.0, but at 1.9 the same package is
		// offered.
		assertNull(manager(runtime).checkUpdateOffer("repository", false));
		runtime.saveProperty(null, "runtimeVersion", "1.9");
		assertEquals("SERVER-1.3.0", offered(manager(runtime).checkUpdateOffer("repository", false)));

		// The package date is after the updates expiry, so the offer is held back again.
		serve("packages/SERVER-1.3.0.jmpkg", ".packageDate=20270101");
		runtime.saveProperty(null, "updatesExpiry", "20261231");
		assertNull(manager(runtime).checkUpdateOffer("repository", false));
	}

	@Test
	public void newVersionInfoListsNewerVersions() throws Exception {
		// An update file with an empty entry; the new version and its URL come from the installed
		// package's own properties.
		serve("updates/server.upd", ".other=");
		PackageManager manager = manager(runtime("package.SERVER-1.2.0.newVersion=1.3.0",
				"package.SERVER-1.2.0.newVersionURL=http://new"));

		List<NewVersionInfo> list = manager.getNewVersionInfo();
		assertEquals(1, list.size());
		assertEquals("Server", list.get(0).getName());
		assertEquals("1.3.0", list.get(0).getNewVersion());
		assertEquals("http://new", list.get(0).getNewVersionURL());
	}

	@Test
	public void newVersionInfoRules() throws Exception {
		serve("updates/server.upd", ".versionUpdate=1.2.5");
		// Tools takes the pro-specific 1.10.0 over 3.0, and 1.10.0 counts as newer than 1.9.0.
		// Old's 1.5 is below the installed 2.0, so it is left out of the list.
		serve("updates/tools.upd", ".newVersion=3.0", ".newVersion.pro=1.10.0");
		serve("updates/old.upd", ".newVersion=1.5");
		StubRuntime runtime = runtime("runtime.programName=Tools",
				"packages=SERVER-1.2.0,TOOLS-1.9.0,OLD-2.0",
				"package.SERVER-1.2.0.newVersion=1.9",
				"package.TOOLS-1.9.0.status=Installed", "package.TOOLS-1.9.0.name=Tools",
				"package.TOOLS-1.9.0.version=1.9.0", "package.TOOLS-1.9.0.update=tools.upd",
				"package.OLD-2.0.status=Installed", "package.OLD-2.0.name=Old",
				"package.OLD-2.0.version=2.0", "package.OLD-2.0.update=old.upd");

		// Expects the program's own package (Tools) first. Server comes second with only a version
		// update, and its new version is empty even though the state holds one for it.
		List<NewVersionInfo> list = manager(runtime).getNewVersionInfo();
		assertEquals(2, list.size());
		assertEquals("Tools", list.get(0).getName());
		assertEquals("1.10.0", list.get(0).getNewVersion());
		assertEquals("Server", list.get(1).getName());
		assertEquals("1.2.5", list.get(1).getVersionUpdate());
		assertEquals("", list.get(1).getNewVersion());
	}

	@Test
	public void licenseNoticeIsLoggedWhenExpiredWithAnUpdateQueued() throws Exception {
		serve("updates/server.upd", ".current=SERVER-1.3.0");
		serve("packages/SERVER-1.3.0.jmpkg", ".name=Server");
		StubRuntime runtime = runtime("package.SERVER-1.2.0.licenseExpires=20250101");

		// A notify period of -1 lets the notice be logged once the license has expired and an
		// update is queued.
		assertTrue(notice(runtime, -1).contains(
				"The license for Server 1.2.0 expired on 1 January 2025."));
	}

	@Test
	public void licenseNoticeNeedsThePeriodPassedAndAnUpdateOrNewVersion() throws Exception {
		serve("updates/server.upd", ".other=");
		// The license expired yesterday by the system clock, but the network time is 20 days
		// ahead. By network time about 21 days have passed since expiry.
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(
				new Date(System.currentTimeMillis() - DAY));
		StubRuntime runtime = runtime("package.SERVER-1.2.0.licenseExpires=" + yesterday,
				"netTime=" + (System.currentTimeMillis() + 20 * DAY));

		// Expired, but nothing queued and no new version in the update file
		assertEquals("", notice(runtime, 0));

		serve("updates/server.upd", ".newVersion=2.0");
		// 21 days is less than a 30-day period, so no notice is logged; with a 10-day period it
		// is.
		assertEquals("", notice(runtime, 30 * DAY));
		// The network time is later than the system time
		assertTrue(notice(runtime, 10 * DAY).contains("Please update or remove Server."));
	}

	@Test
	public void packageProgramVersionIsTheVersionOfTheLabel() throws Exception {
		PackageManager manager = manager(runtime());

		// The label is matched to the installed package's name; a label with no installed package
		// gives null.
		assertEquals("1.2.0", manager.getPackageProgramVersion("Server"));
		assertNull(manager.getPackageProgramVersion("Tools"));
	}

	@Test
	public void packageIsEnabledUnlessLicenseTypeOrUpdatesExpiryConflict() throws Exception {
		PackageManager manager = manager(runtime());

		assertTrue(manager.packageIsEnabled(props(".packageDate=20260101"), "20261231", "Trial"));
		assertFalse(manager.packageIsEnabled(props(".licenseTypeConflict=Basic, Trial"),
				"20261231", "Trial"));
		assertFalse(manager.packageIsEnabled(props(".packageDate=20270101"), "20261231", "Trial"));
	}

	@Test
	public void packageConflictRules() throws Exception {
		PackageManager manager = manager(runtime());

		// The conflict list is matched by whole names, so Trialware does not conflict with Trial.
		assertFalse(manager.isPackageLicenseConflict(props(".licenseTypeConflict=Trialware"),
				"Trial"));
		// An empty or zero updates expiry never conflicts, whatever the package date.
		assertFalse(manager.isUpdatesExpiryConflict(props(".packageDate=20270101"), ""));
		assertFalse(manager.isUpdatesExpiryConflict(props(".packageDate=20270101"), "0"));
		// Only one package name is checked against today's date
		assertFalse(manager.isUpdatesExpiryConflict(props(".name=Server",
				".packageDate=20190101"), "20200101"));
	}

	@Test
	public void urlLoadPropertiesSendsUdnAndPlatform() throws Exception {
		// A local HTTP server on a free port that sends back the query string it received as a
		// single property, so the test can see what the manager appended to the URL.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = ("query=" + exchange.getRequestURI().getQuery())
					.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();

		try {
			Properties props = new Properties();
			PackageManager manager = manager(runtime("component.udn=uuid:1",
					"component.serverPlatform=linux"));

			assertNull(manager.urlLoadProperties("http://127.0.0.1:" +
					echo.getAddress().getPort() + "/x", props));
			// The component's udn and serverPlatform properties are sent as the query parameters
			// udn and platform.
			assertEquals("udn=uuid:1&platform=linux", props.getProperty("query"));
		} finally {
			echo.stop(0);
		}
	}

	/**
	 * Writes one line for each entry, creating parent folders. Writing the same file again
	 * replaces it, which lets tests change a repository file partway through.
	 */
	private void serve(String file, String... lines) throws IOException {
		Path path = repository.resolve(file);
		Files.createDirectories(path.getParent());
		Files.write(path, Arrays.asList(lines));
	}

	private StubRuntime runtime(String... lines) throws IOException {
		return runtime(new String[0], lines);
	}

	/**
	 * State lines go in this order: SERVER, then base, then lines, then the resource host of this
	 * test's server. Each call writes a new temporary file, so runtimes never share state.
	 */
	private StubRuntime runtime(String[] base, String... lines) throws IOException {
		List<String> state = new ArrayList<String>(Arrays.asList(SERVER));
		state.addAll(Arrays.asList(base));
		state.addAll(Arrays.asList(lines));
		state.add("runtime.resourceHost=" + server.getHost());
		Path file = tmp.newFile().toPath();
		Files.write(file, state);
		return new StubRuntime(file);
	}

	/**
	 * The same runtime serves as all four runtime arguments. updateAgent is the component name
	 * under which offer times are saved.
	 */
	private static PackageManager manager(StubRuntime runtime) {
		return new PackageManager(runtime, runtime, runtime, "updateAgent", runtime,
				new Component() { });
	}

	private static String offered(UpdateOffer offer) {
		return offer == null ? null : offer.getUpdatePackageProps().getProperty(".package");
	}

	private static Properties props(String... lines) {
		Properties props = new Properties();

		for (String line : lines)
			props.setProperty(line.substring(0, line.indexOf('=')),
					line.substring(line.indexOf('=') + 1));

		return props;
	}

	/**
	 * Captures what readPackageInfo logs to standard error, where the license notice appears. The
	 * original stream is restored in the finally block, even if the call throws.
	 */
	private static String notice(StubRuntime runtime, long notifyPeriod) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));

		try {
			manager(runtime).readPackageInfo("SERVER-", "Server", notifyPeriod);
		} finally {
			System.setErr(err);
		}

		return out.toString();
	}
}
