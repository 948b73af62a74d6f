/*
 * Stand-in for the runtime, the separate program that installs and runs packages; it is not
 * rebuilt. This class answers PackageManager from one properties file holding the runtime's state,
 * kept in memory, and grants no licence of its own: the licence type and dates come from the file.
 *
 * Keys of the state file: runtime.<name> (runtime properties, runtimeVersion and licenseType among
 * them), system.<name>, component.<name> (the enclosing component's properties), netTime (0 when
 * unknown), shutdown, debug, packages (the installed package names in order) and
 * package.<package><property> (the package's .status and its properties, e.g. .name, .version).
 */
package org.midaza.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeProxy;

/**************************************************************************
 * StubRuntime implements the runtime interfaces that PackageManager
 * calls over the state read from a properties file.
 **************************************************************************
 */

public class StubRuntime implements RuntimeProxy, RuntimeActions, Context, Log {
	private static final String COMPONENT = "component";
	private final Properties state = new Properties();

	/********************************************************************
	 * Constructor
	 * 
	 * @param stateFile The properties file holding the runtime's state
	 * @throws IOException if the file cannot be read
	 ********************************************************************
	 */
	public StubRuntime(Path stateFile) throws IOException {
		try (Reader in = Files.newBufferedReader(stateFile)) {
			state.load(in);
		}
	}

	public String getRuntimeVersion() {
		return getProperty(null, "runtimeVersion");
	}

	public boolean isShutdown() {
		return Boolean.parseBoolean(state.getProperty("shutdown"));
	}

	public String getProperty(String compName, String name) {
		return state.getProperty(scope(compName) + name, "");
	}

	/********************************************************************
	 * saveProperty sets a property, or with a name "list\nkey" one
	 * entry of a list property held as "key\nvalue" lines; the value
	 * "" removes that entry.
	 ********************************************************************
	 */
	public String saveProperty(String compName, String name, String value) {
		int nl = name.indexOf('\n');

		if (nl < 0) {
			state.setProperty(scope(compName) + name, value);
			return "";
		}

		String listName = scope(compName) + name.substring(0, nl);
		String[] lines = state.getProperty(listName, "").split("\n");
		Map<String, String> entries = new LinkedHashMap<String, String>();

		for (int i = 0; i + 1 < lines.length; i += 2)
			entries.put(lines[i], lines[i + 1]);

		if ("".equals(value))
			entries.remove(name.substring(nl + 1));
		else
			entries.put(name.substring(nl + 1), value);

		List<String> joined = new ArrayList<String>();

		for (Map.Entry<String, String> entry : entries.entrySet()) {
			joined.add(entry.getKey());
			joined.add(entry.getValue());
		}

		state.setProperty(listName, String.join("\n", joined));
		return "";
	}

	public String getAllPackageProperties(String propList) {
		List<String> values = new ArrayList<String>();

		for (String pkg : packages()) {
			values.add(pkg);
			values.add(packageProperty(pkg, ".status", ""));

			for (String prop : propList.split(","))
				values.add(packageProperty(pkg, prop, ""));
		}

		return String.join(",", values);
	}

	/********************************************************************
	 * checkPackage refuses a package when a required package or key
	 * such as TEST-* matches no installed package that is not removed,
	 * or when a conflicting one matches such a package.
	 ********************************************************************
	 */
	public void checkPackage(String packageName, String requires, String conflict)
			throws RuntimeActionException {

		for (String required : list(requires))
			if (!isInstalled(required))
				throw new RuntimeActionException(packageName + " requires " + required);

		for (String conflicting : list(conflict))
			if (isInstalled(conflicting))
				throw new RuntimeActionException(packageName + " conflicts with " +
						conflicting);
	}

	public void checkPackageLicenseType(String packageName, String licenseTypeConflict)
			throws RuntimeActionException {

		String licenseType = getProperty(null, "licenseType");

		if (list(licenseTypeConflict).contains(licenseType))
			throw new RuntimeActionException(packageName + " conflicts with license type " +
					licenseType);
	}

	public String getPackageProperty(String packageName, String name)
			throws RuntimeActionException {

		if (!packages().contains(packageName))
			throw new RuntimeActionException("Package not installed: " + packageName);

		return packageProperty(packageName, name, null);
	}

	public String getAllPackageStatus() {
		List<String> values = new ArrayList<String>();

		for (String pkg : packages()) {
			values.add(pkg);
			values.add(packageProperty(pkg, ".name", ""));
			values.add(packageProperty(pkg, ".status", ""));
		}

		return String.join(",", values);
	}

	public boolean isUpdateDisabled(String packageName) {
		return list(getProperty(null, "updateDisabled")).contains(packageName);
	}

	public long netMillis() {
		return Long.parseLong(state.getProperty("netTime", "0").trim());
	}

	/********************************************************************
	 * urlLoadProperties fetches the URL over HTTP and loads the
	 * properties it holds.
	 ********************************************************************
	 */
	public String urlLoadProperties(String url, Properties props, String displayUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
				return "Unable to load " + displayUrl + ": HTTP status " + code;

			try (InputStream in = conn.getInputStream()) {
				props.load(in);
			}

			return null;
		} catch (IOException ex) {
			return "Unable to load " + displayUrl + ": " + ex;
		}
	}

	public String getSystemProperty(String name) {
		return state.getProperty("system." + name, "");
	}

	public <T> T getService(String name, Class<T> type) {
		if ("org.midaza.lib.RuntimeService".equals(name) && type.isInstance(this))
			return type.cast(this);

		return null;
	}

	public String getProperty(String name, Component comp) {
		return getProperty(COMPONENT, name);
	}

	public String saveProperty(String name, String value, Component comp) {
		return saveProperty(COMPONENT, name, value);
	}

	public void debug(String msg) {
		if (isDebug())
			System.err.println("DEBUG " + msg);
	}

	public void warning(String msg) {
		System.err.println("WARNING " + msg);
	}

	public void error(String msg) {
		System.err.println("ERROR " + msg);
	}

	public boolean isDebug() {
		return Boolean.parseBoolean(state.getProperty("debug"));
	}

	private static String scope(String compName) {
		return (compName == null ? "runtime." : COMPONENT + ".");
	}

	private String packageProperty(String pkg, String name, String unset) {
		return state.getProperty("package." + pkg + name, unset);
	}

	private List<String> packages() {
		return list(state.getProperty("packages", ""));
	}

	private boolean isInstalled(String nameOrKey) {
		for (String pkg : packages()) {
			boolean match = nameOrKey.endsWith("*")
					? pkg.startsWith(nameOrKey.substring(0, nameOrKey.length() - 1))
					: pkg.equals(nameOrKey);

			if (match && !packageProperty(pkg, ".status", "").contains("Removed"))
				return true;
		}

		return false;
	}

	private static List<String> list(String commaList) {
		List<String> items = new ArrayList<String>();

		for (String item : commaList.split(","))
			if (!"".equals(item.trim()))
				items.add(item.trim());

		return items;
	}
}
