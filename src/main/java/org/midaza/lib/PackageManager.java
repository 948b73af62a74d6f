package org.midaza.lib;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RepositoryException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeProxy;

/**************************************************************************
 * PackageManager reads package and update information from the runtime
 * and from the update repositories.
 **************************************************************************
 */

public class PackageManager {
	private Log log;
	private Context context;
	private RuntimeProxy runtime;
	private String compName;
	private RuntimeActions localRuntime;
	private Component comp;
	private String runtimeVersion;
	private String programName;
	private String resourcePrefix;
	private String serverUDN;
	private String serverPlatform;
	private String serverProduct;
	private ArrayList<NewVersionInfo> newVersionInfoList = new ArrayList<NewVersionInfo>();
	private RuntimeActions systemRuntime;

	/********************************************************************
	 * Constructor
	 * 
	 * @param log The Log object
	 * @param context The context providing properties and services
	 * @param runtime The runtime interface
	 * @param compName The name of the enclosing component
	 * @param localRuntime The local runtime interface
	 * @param comp My Component object
	 ********************************************************************
	 */
	public PackageManager(Log log, Context context, RuntimeProxy runtime, String compName,
			RuntimeActions localRuntime, Component comp) {
		this.log = log;
		this.context = context;
		this.runtime = runtime;
		this.compName = compName;
		this.localRuntime = localRuntime;
		this.comp = comp;
		runtimeVersion = runtime.getRuntimeVersion();
		programName = context.getSystemProperty(".programName");
		systemRuntime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
	}

	/********************************************************************
	 * getAvailablePackages reads and validates packages from the file
	 * <code>packages.properties</code> and adds the package names to
	 * <code>packageNames</code>.
	 * 
	 * @param packageNames An empty array list for the package names
	 * @return Error message or null
	 * @throws RuntimeErrorException
	 *             if the runtime is not responding
	 ********************************************************************
	 */
	public String getAvailablePackages(ArrayList<String> packageNames)
			throws RuntimeErrorException {

		LinkedHashMap<String, Properties> packages = new LinkedHashMap<String, Properties>();
		String msg = getAvailablePackages(packages);

		if (msg == null)
			for (String name : packages.keySet())
				packageNames.add(name);

		return msg;
	}

	/********************************************************************
	 * getAvailablePackages reads and validates packages from the file
	 * <code>packages.properties</code>. It adds names/properties to
	 * <code>packages</code>.
	 * 
	 * @param packages An empty map for the names/properties
	 * @return Error message or null
	 * @throws RuntimeErrorException
	 *             if the runtime is not responding
	 ********************************************************************
	 */
	public String getAvailablePackages(LinkedHashMap<String, Properties> packages)
			throws RuntimeErrorException {

		log.debug("PackageManager: running getAvailablePackages");
		String suffix = "packages/packages.properties";
		String url = getResourcePrefix() + suffix;
		Properties prop = new Properties();
		String msg = urlLoadProperties(url, prop);
		
		if (msg != null) {
			log.debug(msg);
			return "Unable to access the list of available packages";
		}

		String packagePrefix = ".packages";
		String pkgNames = prop.getProperty(packagePrefix);

		if ((pkgNames == null) || ("".equals(pkgNames))) {
			log.debug("getAvailablePackages: returning null");
			return null;
		}

		log.debug("getAvailablePackages: packages=" + pkgNames);
		Map<String, Properties> pkgMap = getAllPackagesMap(".name,.version,.update,.updatePackage");
		int commaPos;
		
		for (int start = 0; start < pkgNames.length(); start = commaPos + 1) {
			commaPos = pkgNames.indexOf(',', start);
			
			if (commaPos == -1)
				commaPos = pkgNames.length();

			String pkgName = pkgNames.substring(start, commaPos).trim();

			if (isPackageRequired(pkgName, pkgMap)) {
				suffix = "packages/" + pkgName + ".jmpkg";
				url = getResourcePrefix() + suffix;
				prop = new Properties();
				msg = urlLoadProperties(url, prop);
				
				if (msg != null)
					return msg;

				if (validatePackage(pkgName, prop))
					packages.put(pkgName, prop);
			}
		}

		return null;
	}
	
	/********************************************************************
	 * checkUpdateOffer verifies that the runtime is not shut down and
	 * then calls <code>doCheckUpdateOffer</code>.
	 *
	 * @param server        The name of the MiniM repository
	 * @param timestamps    If true check program time stamps
	 * @return An object representing the offered update or null
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	public UpdateOffer checkUpdateOffer(String server, boolean timestamps)
			throws RuntimeErrorException {

		if (!runtime.isShutdown())
			return doCheckUpdateOffer(server, timestamps);

		return null;
	}
	
	/********************************************************************
	 * urlLoadProperties loads properties from a URL.
	 * 
	 * @param url The source URL
	 * @param props The Properties object to be loaded
	 * @return Error message or null
	 ********************************************************************
	 */
	public String urlLoadProperties(String url, Properties props) {
		String fullUrl = url;
		String udn = getServerUDN();
		
		if (udn != null)
			fullUrl += "?udn=" + udn;
		
		String serverPlatform = getServerPlatform();
		
		if (serverPlatform != null) {
			String separator = (udn != null ? "&platform=" : "?platform=");
			fullUrl += separator + serverPlatform;
		}
		
		return systemRuntime.urlLoadProperties(fullUrl, props, url);
	}
	
	/********************************************************************
	 * getNewVersionInfo collects new version information for each
	 * installed program from the package properties and the update
	 * files. The cached list is updated if all update files could be
	 * read.
	 * 
	 * @return A list of NewVersionInfo objects
	 ********************************************************************
	 */
	public ArrayList<NewVersionInfo> getNewVersionInfo() {

		ArrayList<NewVersionInfo> newList;

		synchronized (this) {
			newList = new ArrayList<NewVersionInfo>(newVersionInfoList);
		}

		String mainProgram;

		try {
			mainProgram = runtime.getProperty(null, "programName");
		} catch (RuntimeErrorException rex) {
			return newList;
		}

		Map<String, Properties> packageMap;

		try {
			packageMap = getAllPackagesMap(".name,.updatePackage,.newVersion,.newVersionURL" +
				",.versionUpdate,.versionUpdateURL,.update,.version");
		} catch (RuntimeErrorException rex) {
			packageMap = new HashMap<String, Properties>();
		}
		
		ArrayList<String> servers = getNonUpdatePackages(packageMap);

		// Put the master package (if present) at the beginning of the list
		for (int i = 1; i < servers.size(); i++) {
			if (mainProgram.equals(servers.get(i))) {
				servers.add(0, servers.remove(i));

				break;
			}
		}

		// Look for new version info for each server
		boolean repositoryFailed = false;

		for (int i = 0; i < servers.size(); i++) {
			String serverName = servers.get(i);
			String newVersion = getProgramProperty(serverName, ".newVersion", packageMap);
			String newVersionURL = getProgramProperty(serverName, ".newVersionURL", packageMap);
			String versionUpdate =
					getProgramProperty(serverName, ".versionUpdate", packageMap);
			String versionUpdateURL =
					getProgramProperty(serverName, ".versionUpdateURL", packageMap);
			String updateFile = getProgramProperty(serverName, ".update", packageMap);
			Properties updProp = null;
			String updNewVersion = "";
			String updNewVersionURL = "";
			String updVersionUpdate = "";
			String updVersionUpdateURL = "";

			try {
				updProp = getUpdateProperties(updateFile);
			} catch (RuntimeErrorException rex) {
				log.debug("getUpdateProperties error: " + rex.getMessage());
				return newList;
			} catch (RepositoryException rex) {
				log.debug(rex.getMessage());
				repositoryFailed = true;
			}
			
			if (updProp != null) {
				updNewVersion = getUpdateFileProperty(updProp, ".newVersion");
				updNewVersionURL = getUpdateFileProperty(updProp, ".newVersionURL");
				updVersionUpdate = getUpdateFileProperty(updProp, ".versionUpdate");
				updVersionUpdateURL = getUpdateFileProperty(updProp, ".versionUpdateURL");
			}
			
			String version = getProgramProperty(serverName, ".version", packageMap);

			// A version update takes precedence over a new version
			String chkNewVersion, chkNewVersionURL;

			if (compareVersion(versionUpdate, updVersionUpdate) > 0) {
				chkNewVersion = versionUpdate;
				chkNewVersionURL = versionUpdateURL;
			} else {
				chkNewVersion = updVersionUpdate;
				chkNewVersionURL = updVersionUpdateURL;
			}
			
			if (!"".equals(chkNewVersion) &&
					(compareVersion(chkNewVersion, version) > 0)) {

				log.debug("getNewVersionInfo: versionUpdate=" + chkNewVersion +
						" versionUpdateURL=" + chkNewVersionURL + " name=" + serverName +
						" version=" + version);
				NewVersionInfo newVersionInfo = new NewVersionInfo("", "",
						chkNewVersion, chkNewVersionURL, serverName, version);
				updateNewVersionInfo(newVersionInfo, newList);

				continue;
			}
			
			if (compareVersion(newVersion, updNewVersion) > 0) {
				chkNewVersion = newVersion;
				chkNewVersionURL = newVersionURL;
			} else {
				chkNewVersion = updNewVersion;
				chkNewVersionURL = updNewVersionURL;
			}
			
			if (!"".equals(chkNewVersion) &&
					(compareVersion(chkNewVersion, version) > 0)) {

				log.debug("getNewVersionInfo: newVersion=" + chkNewVersion +
						" newVersionURL=" + chkNewVersionURL + " name=" + serverName +
						" version=" + version);
				NewVersionInfo newVersionInfo = new NewVersionInfo(chkNewVersion,
						chkNewVersionURL, "", "", serverName, version);
				updateNewVersionInfo(newVersionInfo, newList);

				continue;
			}

			log.debug("getNewVersionInfo: newVersion= name=" + serverName);
			removeNewVersionInfo(serverName, newList);
		}

		// If possible, we update our cached list from the repositories
		if (!repositoryFailed) {
			synchronized (this) {
				newVersionInfoList = new ArrayList<NewVersionInfo>(newList);
			}
		}

		return newList;
	}

	/********************************************************************
	 * getUpdateFileProperty returns a property value read from the
	 * update file, preferring the property name suffixed by the
	 * server product to allow different values for different products.
	 * 
	 * @param updProp Properties object containing update properties
	 * @param property The property name to be read
	 * @return The property value
	 ********************************************************************
	 */
	private String getUpdateFileProperty(Properties updProp, String property) {
		String value = "";
		String product = getServerProduct();
		if (product != null)
			value = updProp.getProperty(property + "." + product, "").trim();
		if ("".equals(value))
			value = updProp.getProperty(property, "").trim();
		return value;
	}

	/********************************************************************
	 * updateNewVersionInfo replaces the entry with the same name in
	 * <code>infoList</code> or appends the entry if none is found.
	 * 
	 * @param info The new version information
	 * @param infoList The list to be updated
	 ********************************************************************
	 */
	private void updateNewVersionInfo(NewVersionInfo info, ArrayList<NewVersionInfo> infoList) {
		for (int i = 0; i < infoList.size(); i++) {
			if (infoList.get(i).getName().equals(info.getName())) {
				infoList.set(i, info);

				return;
			}
		}

		infoList.add(info);
	}

	/********************************************************************
	 * removeNewVersionInfo removes the entry with the given name from
	 * <code>infoList</code>.
	 * 
	 * @param name The product name
	 * @param infoList The list to be updated
	 ********************************************************************
	 */
	private void removeNewVersionInfo(String name, ArrayList<NewVersionInfo> infoList) {
		for (int i = 0; i < infoList.size(); i++) {
			if (infoList.get(i).getName().equals(name)) {
				infoList.remove(i);

				break;
			}
		}
	}

	/********************************************************************
	 * getUpdateNames gets a list of packages from all update offers
	 * found.
	 * 
	 * @param packageNames An empty array list for the package names
	 * @return Error message or null
	 * @throws RuntimeErrorException
	 *             if the runtime is not responding
	 ********************************************************************
	 */
	public String getUpdateNames(ArrayList<String> packageNames)
			throws RuntimeErrorException {

		LinkedHashMap<String, Properties> packages = new LinkedHashMap<String, Properties>();
		String msg = getUpdateNames(packages);

		if (msg == null)
			for (String name : packages.keySet())
				packageNames.add(name);

		return msg;
	}
	
	/********************************************************************
	 * getUpdateNames gets the packages from all update offers found,
	 * putting them in <code>packages</code>.
	 * 
	 * @param packages An empty map for the names/properties
	 * @return Error message or null
	 * @throws RuntimeErrorException
	 *             if the runtime is not responding
	 ********************************************************************
	 */
	public String getUpdateNames(LinkedHashMap<String, Properties> packages)
			throws RuntimeErrorException {

		log.debug("getUpdateNames: getting update list");
		Map<String, Properties> pkgMap = getAllPackagesMap(".name,.version,.update,.updatePackage");
		Map<String, Properties> updateMap = getUpdatesMap(pkgMap);

		for (String updateFile : updateMap.keySet()) {
			ArrayList<String> updList;

			try {
				updList = getUpdatePackages(updateFile, true);
			} catch (RepositoryException rex) {
				log.debug(rex.getMessage());
				return rex.getMessage();
			}

			for (int i = 0; i < updList.size(); i++) {
				String pkgName = updList.get(i);

				if (isPackageRequired(pkgName, pkgMap)) {
					Properties prop;

					try {
						prop = getUpdatePackageProperties(pkgName);
					} catch (RepositoryException rex) {
						log.debug(rex.getMessage());
						return rex.getMessage();
					}

					if (validatePackage(pkgName, prop)) {
						packages.put(pkgName, prop);

						break;
					}
				}
			}
		}

		log.debug("getUpdateNames: returned updates " + packages.keySet());

		// If we get this far return null for no error
		return null;
	}

	/********************************************************************
	 * readPackageInfo reads the license expiry date of the package
	 * with the given label and checks for queued updates or new
	 * versions. If an update is available and the expiry date plus
	 * the notification period has been passed, then an error message
	 * is logged.
	 * 
	 * @param updatePrefix The update package prefix
	 * @param updateLabel The update package label
	 * @param notifyPeriod The notification period in milliseconds
	 ********************************************************************
	 */
	public void readPackageInfo(String updatePrefix, String updateLabel, long notifyPeriod) {
		if (notifyPeriod < 0)
			notifyPeriod = 30L * 24l * 60l * 60l * 1000l;

		// Find the package for the update label
		String pkgName = getPackageName(updateLabel);
		if (pkgName == null)
			log.error(updateLabel + " package not found");

		String value = null;

		try {
			value = localRuntime.getPackageProperty(pkgName, ".integrityCheck");
		} catch (RuntimeActionException rex) {
		}

		if (value == null)
			log.error("Integrity check value missing for package " + pkgName);

		value = null;

		try {
			value = localRuntime.getPackageProperty(pkgName, ".licenseExpires");
		} catch (RuntimeActionException rex) {
		}

		Date licExpires = null;

		if (value != null) {
			SimpleDateFormat pf = new SimpleDateFormat("yyyyMMdd");
			licExpires = pf.parse(value, new ParsePosition(0));
		}

		if (licExpires != null) {

			// The expiry is checked only if an update is queued or a new version is offered
			boolean inNotifyPeriod = false;

			// Check if an update is queued
			ArrayList<String> names = new ArrayList<String>();

			try {
				getUpdateNames(names);
			} catch (RuntimeErrorException re) {
			}

			boolean updateQueued = false;

			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).startsWith(updatePrefix)) {
					updateQueued = true;

					break;
				}
			}

			if (!updateQueued) {
				Map<String, Properties> packageMap;

				try {
					packageMap = getAllPackagesMap(".name,.update");
				} catch (RuntimeErrorException rex) {
					packageMap = new HashMap<String, Properties>();
				}

				String updateFile = getProgramProperty(updateLabel, ".update", packageMap);
				value = "";

				try {
					value = getNewVersionProperty(updateFile);
				} catch (RuntimeErrorException rex) {
					log.debug("getNewVersionProperty error: " + rex.getMessage());
				} catch (RepositoryException rex) {
					log.debug(rex.getMessage());
				}

				if ((value != null) && !"".equals(value))
					updateQueued = true;
			}

			if (updateQueued) {
				long expTime = licExpires.getTime();
				if (log.isDebug())
					log.debug("eTime is " + new Date(expTime));

				long nTime = localRuntime.netMillis();

				if ((nTime != 0) && log.isDebug())
					log.debug("nTime is " + new Date(nTime));

				long sTime = System.currentTimeMillis();
				
				if (log.isDebug())
					log.debug("sTime is " + new Date(sTime));

				long time = sTime;

				if (nTime > sTime)
					time = nTime;

				if (time >= (expTime + notifyPeriod))
					inNotifyPeriod = true;
			}

			// Report the expiry once the notification period has passed
			if (inNotifyPeriod) {
				value = getPackageVersion(pkgName);

				if (value == null)
					value = "";
				else
					value = " " + value;

				String dateStr = new SimpleDateFormat("d MMMM y").format(licExpires);

				log.error("The license for " + updateLabel + value + " expired on " +
						dateStr + ". Please update or remove " + updateLabel + ".");
			}
		}
	}

	/********************************************************************
	 * getPackageProgramVersion returns the version number of the
	 * program running within the package with the title in
	 * <code>updateLabel</code>.
	 * 
	 * @param updateLabel The update package label
	 * @return The package version number
	 ********************************************************************
	 */
	public String getPackageProgramVersion(String updateLabel) {
		String pkgName = getPackageName(updateLabel);
		if (pkgName != null)
			return getPackageVersion(pkgName);
		return null;
	}

	/********************************************************************
	 * packageIsEnabled evaluates if a package needs to be disabled
	 * for any of these reasons:
	 * <br>- the license type conflicts with the
	 *   <code>.licenseTypeConflict</code> property value from the
	 *   package file.
	 * <br>- the value of the package <code>.packageDate</code> time
	 *   is greater than the value of <code>updatesExpiry</code>.
	 * 
	 * @param packageProps The package properties to check
	 * @param updatesExpiry The license and support expiry date
	 * @param licenseType The runtime license type
	 * @return True if the package can be enabled
	 *         and false if it needs to be disabled
	 ********************************************************************
	 */
	public boolean packageIsEnabled(Properties packageProps, String updatesExpiry,
			String licenseType) {
		
		return !(isPackageLicenseConflict(packageProps, licenseType) ||
				isUpdatesExpiryConflict(packageProps, updatesExpiry));
	}

	/********************************************************************
	 * isPackageLicenseConflict checks if the runtime license type
	 * conflicts with the package license type.
	 * 
	 * @param packageProps The package properties to check
	 * @param licenseType The runtime license type
	 * @return True if the package license type conflicts with
	 *         the runtime license type
	 ********************************************************************
	 */
	public boolean isPackageLicenseConflict(Properties packageProps, String licenseType) {
		boolean result = false;

		// Read the package file to see if it conflicts with a license type
		String licenseTypeConflict = packageProps.getProperty(".licenseTypeConflict", "");
		int commaPos;
		
		for (int start = 0; start < licenseTypeConflict.length(); start = commaPos + 1) {
			commaPos = licenseTypeConflict.indexOf(',', start);
			
			if (commaPos == -1)
				commaPos = licenseTypeConflict.length();

			String licType = licenseTypeConflict.substring(start, commaPos).trim();

			if (!"".equals(licType) && licType.equals(licenseType)) {
				result = true;

				break;
			}
		}

		return result;
	}

	/********************************************************************
	 * isUpdatesExpiryConflict checks the package time-stamp
	 * against the updates expiry time. For the MinimStreamer package
	 * the system time is checked as well.
	 * 
	 * @param packageProps The package properties to check
	 * @param updatesExpiry The updates expiry date as YYYYMMDD
	 * @return True if the package needs to be disabled
	 ********************************************************************
	 */
	public boolean isUpdatesExpiryConflict(Properties packageProps, String updatesExpiry) {
		boolean result = false;

		if (!(("".equals(updatesExpiry) || ("0".equals(updatesExpiry))))) {
			String packageDate = packageProps.getProperty(".packageDate", "");
			log.debug("isUpdatesExpiryConflict: packageDate=" + packageDate +
					" updatesExpiry=" + updatesExpiry);

			if (packageDate.compareTo(updatesExpiry) > 0) {
				result = true;
			} else {
				String pkgName = packageProps.getProperty(".name", "");

				if ("MinimStreamer".equals(pkgName)) {
					long nTime = systemRuntime.netMillis();
					long sTime = System.currentTimeMillis();
					long time = sTime;

					if (nTime > sTime)
						time = nTime;

					SimpleDateFormat pf = new SimpleDateFormat("yyyyMMdd");
					String cDate = pf.format(new Date(time));
					
					if (cDate.compareTo(updatesExpiry) >= 0)
						result = true;
				}
			}
		}

		return result;
	}

	/********************************************************************
	 * getResourcePrefix returns a prefix for update resource URLs
	 *
	 * @return The update site prefix
	 *
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private String getResourcePrefix()
			throws RuntimeErrorException {
		
		// If possible return a previously obtained resource prefix
		synchronized (this) {
			if (resourcePrefix != null) {
				log.debug("PackageManager: cached resourcePrefix is " + resourcePrefix);
				
				return resourcePrefix;
			}
		}
		String prefix = runtime.getProperty(null, "resourceHost");

		if ("".equals(prefix)) {
			prefix = "resources.example";
		}

		resourcePrefix = "http://" + prefix + "/";
		log.debug("PackageManager: setting resourcePrefix to " + resourcePrefix);
		
		return resourcePrefix;
	}

	/********************************************************************
	 * getPackageName retrieves the package file name for a package
	 * object using the display name as a seek key.
	 * 
	 * @param updateLabel The package display name
	 * @return The name of the package file or null
	 *         if no name can be found
	 ********************************************************************
	 */
	private String getPackageName(String updateLabel) {
		// Get the file name corresponding to a display name for the MiniM
		// server package from the list of all packages
		String allPackages;
		try {
			allPackages = localRuntime.getAllPackageStatus();
		} catch (RuntimeActionException e) {
			return null;
		}
		int startPos = 0;
		while (true) {
			int commaPos = allPackages.indexOf(',', startPos);
			if (commaPos == -1)
				break;
			int commaPos2 = allPackages.indexOf(',', commaPos + 1);
			if (commaPos2 == -1)
				break;
			int commaPos3 = allPackages.indexOf(',', commaPos2 + 1);
			if (commaPos3 == -1)
				commaPos3 = allPackages.length();
			String pkgName = allPackages.substring(startPos, commaPos);
			String pkgLabel = allPackages.substring(commaPos + 1, commaPos2);
			if (pkgLabel.equals(updateLabel))
				return pkgName;
			startPos = commaPos3 + 1;
		}
		return null;
	}

	/********************************************************************
	 * getAllPackagesMap requests listing information for all
	 * packages from the runtime and returns a map with a string key
	 * corresponding to the <code>.package</code> value.
	 * 
	 * @param propList Prefixed and comma separated list of property
	 *                 names to include in the map, e.g.
	 *                 ".name,.version,.updatePackage"
	 * @return Map with the packages
	 *
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private Map<String, Properties> getAllPackagesMap(String propList)
			throws RuntimeErrorException {
		
		String allPackages = runtime.getAllPackageProperties(propList);
		ArrayList<String> propNames = parseCommaList(propList);
		Map<String, Properties> pkgMap = new HashMap<String, Properties>();
		int startPos = 0;
	
		while (true) {
			Properties prop = new Properties();
			int commaPos = allPackages.indexOf(',', startPos);
	
			if (commaPos == -1)
				return pkgMap;
	
			String pkgName = allPackages.substring(startPos, commaPos);
			prop.setProperty(".package", pkgName);
			int commaPos2 = allPackages.indexOf(',', commaPos + 1);
	
			if (commaPos2 == -1)
				return pkgMap;
	
			String pkgStatus = allPackages.substring(commaPos + 1, commaPos2);
			prop.setProperty(".status", pkgStatus);
			
			int propNum = 0;

			while (propNum < propNames.size()) {
				startPos = commaPos2 + 1;

				if (commaPos2 == -1)
					break;

				commaPos2 = allPackages.indexOf(',', startPos);
				int endPos = commaPos2;

				if (commaPos2 == -1)
					endPos = allPackages.length();

				String prpValue = allPackages.substring(startPos, endPos);
				prop.setProperty(propNames.get(propNum), prpValue);
				propNum++;
			}

			if (propNum < propNames.size())
				return pkgMap;

			pkgMap.put(pkgName, prop);

			if (commaPos2 == -1)
				break;

			startPos = commaPos2 + 1;
		}

		return pkgMap;
	}

	/********************************************************************
	 * getUpdatesMap creates a map whose keys are taken from the
	 * ".update" values in the input properties and whose values are
	 * the properties of the package providing that update, with the
	 * newest version used in the case of duplicate updates. 
	 * Removed packages and update packages are excluded.
	 * 
	 * @param pkgMap The input map with package status and properties
	 * @return A map of update file names to package properties
	 ********************************************************************
	 */
	private Map<String, Properties> getUpdatesMap(Map<String, Properties> pkgMap) {
		Map<String, Properties> updateMap = new HashMap<String, Properties>();
		
		for (Properties pkgProp : pkgMap.values()) {
			String pkgFile = pkgProp.getProperty(".package");
			String status = pkgProp.getProperty(".status"); 
			String packageName = pkgProp.getProperty(".name"); 
			String version = pkgProp.getProperty(".version"); 
			String updateFile = pkgProp.getProperty(".update"); 
			String updatePackage = pkgProp.getProperty(".updatePackage"); 

			if (("".equals(updatePackage))&&(!("".equals(updateFile)))&&
					((status.contains("Active")&&(!(status.contains("Removed"))))||
					(status.contains("Installed")))) {

				// Check if this package is the newest version providing
				// this package update
				Properties prop = updateMap.get(updateFile);

				if ((prop == null) || (compareVersion(prop.getProperty(".version"),
						version) < 0)) {

					prop = new Properties();
					prop.setProperty(".package", pkgFile);
					prop.setProperty(".name", packageName);
					prop.setProperty(".version", version);
					prop.setProperty(".update", updateFile);
					prop.setProperty(".updatePackage", updatePackage);
					updateMap.put(updateFile, prop);
				}
			}
		}
				
		return updateMap;
	}

	/********************************************************************
	 * getUpdatePackages retrieves a list of the packages included in
	 * the update offer from the named update file.
	 * 
	 * @param updateFile The file name of the update offer
	 * @param newOffers  Means to include new offers in the list
	 * @return The list of packages
	 * @throws RepositoryException if a MiniM repository is not
	 *                             responding correctly
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private ArrayList<String> getUpdatePackages(String updateFile, boolean newOffers)
			throws RepositoryException, RuntimeErrorException {
		
		log.debug("getUpdatePackages: updateFile=" + updateFile);
		String suffix = "updates/" + updateFile;
		String url = getResourcePrefix() + suffix;
		Properties prop = new Properties();
		String msg = urlLoadProperties(url, prop);
		
		if (msg != null)
			throw new RepositoryException(msg);

		ArrayList<String> packages = new ArrayList<String>();
		String current = prop.getProperty(".current", "").trim();
		
		if (!"".equals(current))
			packages.add(current);

		String packageList = prop.getProperty(".other", "").trim();
		packages.addAll(parseCommaList(packageList));
		
		if (newOffers) {
			packageList = prop.getProperty(".new", "").trim();
			packages.addAll(parseCommaList(packageList));
		}
		
		return packages;
	}

	/********************************************************************
	 * isPackageRequired determines whether a package should be used
	 * locally. A package is suppressed if the package <code>name</code>
	 * is in the package map <code>pkgMap</code> or if an equal or newer
	 * version of the package is contained.
	 * 
	 * @param packageName The name of the package
	 * @param pkgMap A map of package names and properties
	 * @return true if the package is required
	 ********************************************************************
	 */
	private boolean isPackageRequired(String packageName,
			Map<String, Properties> pkgMap) {
		
		log.debug("ServerControl.isPackageRequired: packageName=" + packageName);
		
		// Check to see if this package or a newer or equivalent version
		// is already installed and not removed
		if (pkgMap.containsKey(packageName)) {
			log.debug("isPackageRequired: " + packageName + " is already installed");
			
			return false;
		}
		
		String pkgKey = getPackageKey(packageName);
		String pkgName;
		String installedKey;
		Properties prop;
		String status;
		String version;
		String packageVersion = getPackageVersion(packageName);

		for (Map.Entry<String, Properties> entry : pkgMap.entrySet()) {
			prop = entry.getValue();
			status = prop.getProperty(".status");
			
			if (status.contains("Removed"))
				continue;
			
			pkgName = entry.getKey();
			installedKey = getPackageKey(pkgName);
			version = getPackageVersion(pkgName);

			if (pkgKey.equals(installedKey) && (version != null) && (packageVersion != null)) {
				if (compareVersion(version, packageVersion) >= 0) {
					log.debug("isPackageRequired: " + packageName + " is " +
							"older than an installed package");
					
					return false;
				}
			}
		}
		
		log.debug("isPackageRequired: " + packageName + " is required");
		
		return true;
	}

	/********************************************************************
	 * getUpdatePackageProperties loads the details of a package from
	 * a repository
	 * 
	 * @param packageName The name of the required package
	 * @return Properties object containing package details
	 * @throws RepositoryException if a MiniM repository is not
	 *                             responding correctly
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private Properties getUpdatePackageProperties(String packageName)
			throws RepositoryException, RuntimeErrorException {
		
		log.debug("getUpdatePackageProperties: updatePackage=" + packageName);
		String suffix = "packages/" + packageName + ".jmpkg";
		String url = getResourcePrefix() + suffix;
		Properties prop = new Properties();
		String msg = urlLoadProperties(url, prop);
		
		if (msg != null)
			throw new RepositoryException(msg);

		prop.setProperty(".package", packageName);

		return prop;
	}

	/********************************************************************
	 * validatePackage checks that a package can be installed by
	 * examining the <code>requires</code> and <code>conflict</code>
	 * properties.
	 * 
	 * @param packageName The name of the required package
	 * @param packageProps The properties of the required package
	 * @return true if the package is correctly validated
	 * @throws RuntimeErrorException
	 *             if the runtime is unable to respond
	 ********************************************************************
	 */
	private boolean validatePackage(String packageName, Properties packageProps)
			throws RuntimeErrorException {
		
		String requires = packageProps.getProperty(".requires", "");
		String conflict = packageProps.getProperty(".conflict", "");
		try {
			runtime.checkPackage(packageName, requires, conflict);
		} catch (RuntimeActionException rex) {
			return false;
		}
		return true;
	}

	/********************************************************************
	 * checkLicenseType checks whether a package can be installed by
	 * examining the <code>licenseTypeConflict</code> property.
	 * 
	 * @param packageName The name of the required package
	 * @param packageProps The properties of the required package
	 * @return true if the package is correctly validated
	 ********************************************************************
	 */
	private boolean checkLicenseType(String packageName, Properties packageProps)
			throws RuntimeErrorException {
		
		if (compareVersion("2", runtimeVersion) <= 0) {
			try {
				String licenseTypeConflict =
					packageProps.getProperty(".licenseTypeConflict", "");
				runtime.checkPackageLicenseType(packageName, licenseTypeConflict);
			} catch (RuntimeActionException rex) {
				return false;
			}
		}
		return true;
	}

	/********************************************************************
	 * checkUpdatesExpiry compares the <code>.packageDate</code>
	 * property from the package file with the updates expiry runtime
	 * property.
	 * 
	 * @param packageName The name of the required package
	 * @param packageProps The properties of the required package
	 * @return true if the package does not conflict with the
	 *         updates expiry
	 ********************************************************************
	 */
	private boolean checkUpdatesExpiry(String packageName, Properties packageProps)
			throws RuntimeErrorException {
		
		String updatesExpiry = getRuntimeProperty(null, "#udx");
		
		if ("".equals(updatesExpiry))
			updatesExpiry = getRuntimeProperty(null, "updatesExpiry");
		
		return !isUpdatesExpiryConflict(packageProps, updatesExpiry);
	}

	/********************************************************************
	 * getRuntimeProperty retrieves the value of a runtime property.
	 *
	 * @param compName The component name or null
	 * @param name     The property name
	 * @return The property value or the empty string
	 * 
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private String getRuntimeProperty(String compName, String name)
			throws RuntimeErrorException {
		String value = runtime.getProperty(compName, name);
		if (value == null)
			value = "";
		return value;
	}

	/********************************************************************
	 * parseCommaList parses a comma separated list into an ArrayList
	 *
	 * @param cList The comma separated list of values
	 * @return An ArrayList of the values in the <code>cList</code>
	 ********************************************************************
	 */
	private ArrayList<String> parseCommaList(String cList) {
		// Get a list of comma separated values
		ArrayList<String> vList = new ArrayList<String>();
		int startPos = 0;
		int endPos;
		while (startPos < cList.length()) {
			endPos = cList.indexOf(',', startPos);
			if (endPos == -1)
				endPos = cList.length();
			String name = cList.substring(startPos, endPos);
			vList.add(name);
			startPos = endPos + 1;
		}
		return vList;
	}

	/********************************************************************
	 * compareVersion compares two dotted version numbers.
	 * 
	 * @param version1  The version number
	 * @param version2  The version number for another entity
	 * @return 0 if the two versions are the same, a negative value
	 *         if version1 is lower, otherwise a positive value
	 ********************************************************************
	 */
	private int compareVersion(String version1, String version2) {
		
		// Compare the dot separated parts one by one
		int compareResult = 0;
		int startPos1 = 0;
		int endPos1 = 0;
		int startPos2 = 0;
		int endPos2 = 0;
		while (true) {
			endPos1 = version1.indexOf('.', startPos1);
			if (endPos1 == -1)
				endPos1 = version1.length();
			endPos2 = version2.indexOf('.', startPos2);
			if (endPos2 == -1)
				endPos2 = version2.length();
			String v1 = version1.substring(startPos1, endPos1);
			String v2 = version2.substring(startPos2, endPos2);
			int i1 = 0;
			int i2 = 0;
			try {
				if (!"".equals(v1))
					i1 = Integer.parseInt(v1);
				if (!"".equals(v2))
					i2 = Integer.parseInt(v2);
			} catch (NumberFormatException ex) {
				log.error("ServerControl.compareVersion: " +
						"comparison failure for " + version1 + " and " + version2);
			}
			int diff = i1 - i2;
			if (diff != 0) {
				compareResult = diff;
				break;
			}
			if (endPos1 == version1.length()) {
				if (endPos2 == version2.length())
					compareResult = 0;
				else
					compareResult = -1;
				break;
			}
			if (endPos2 == version2.length()) {
				compareResult = 1;
				break;
			}
			startPos1 = endPos1 + 1;
			startPos2 = endPos2 + 1;
		}
		
		return compareResult;
	}

	/********************************************************************
	 * getPackageKey returns a package key in which the version has
	 * been replaced by a wildcard, e.g. TEST-1.2.3 becomes TEST-*
	 * 
	 * @param packageFile The full file name of an update package
	 * @return The package key
	 ********************************************************************
	 */
	private static String getPackageKey(String packageFile) {
		// Get a package key in which the version has been replaced by a wildcard
		return packageFile.substring(0, packageFile.lastIndexOf('-') + 1) + "*";
	}

	/********************************************************************
	 * getPackageVersion returns the version part of a package object
	 * name, e.g. TEST2-1.5.2 yields the string 1.5.2.
	 * 
	 * @param packageFile The full file name of an update package
	 * @return The package version string or null
	 ********************************************************************
	 */
	private static String getPackageVersion(String packageFile) {
		// Get a version or null
		int hPos = packageFile.lastIndexOf('-');
		if ((hPos > 0) && (hPos < (packageFile.length() - 1))) {
			String testVersion = packageFile.substring(hPos + 1, packageFile.length());
			for (int i = 0; i < testVersion.length(); i++) {
				char c = testVersion.charAt(i);
				if ((c != '.') && ((c < '0') || (c > '9')))
					return null;
			}
			return testVersion;
		} else {
			return null;
		}
	}

	/********************************************************************
	 * getServerUDN returns the MiniM Server UDN
	 *
	 * @return The MiniM Server UDN
	 ********************************************************************
	 */
	private String getServerUDN() {
		// Cache the MiniM Server UDN if possible
		if ((serverUDN == null) && (compName != null)) {
			try {
				serverUDN = runtime.getProperty(compName, "udn");
			} catch (RuntimeErrorException rex) {
			}
		}
		return serverUDN;
	}

	/********************************************************************
	 * getServerPlatform returns the MiniM Server platform string
	 *
	 * @return The MiniM Server platform string
	 ********************************************************************
	 */
	private String getServerPlatform() {
		// Cache the MiniM Server platform if possible
		if ((serverPlatform == null) && (compName != null)) {
			try {
				serverPlatform = runtime.getProperty(compName, "serverPlatform");
			} catch (RuntimeErrorException rex) {
			}
		}
		return serverPlatform;
	}

	/********************************************************************
	 * getServerProduct returns the product code for which this is a
	 * update agent
	 *
	 * @return The product for which this is an update agent
	 ********************************************************************
	 */
	private String getServerProduct() {
		// Cache the product code if possible
		if (serverProduct == null) {
			try {
				serverProduct = runtime.getProperty(null, "product");
			} catch (RuntimeErrorException rex) {
			}
		}
		return serverProduct;
	}

	/********************************************************************
	 * doCheckUpdateOffer checks the update offers of the installed
	 * packages, starting with the master program package, and returns
	 * the first available offer or null if no offer is present.
	 * 
	 * @param server        The name of the MiniM repository
	 * @param timestamps    If true check program time stamps
	 * @return An object representing the offered update
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private UpdateOffer doCheckUpdateOffer(String server, boolean timestamps)
			throws RuntimeErrorException {

		// Retrieve the map with all packages
		Map<String, Properties> pkgMap = getAllPackagesMap(".name,.version" +
				",.update,.updatePackage");

		// Map update files to the packages providing them
		Map<String, Properties> updateMap = getUpdatesMap(pkgMap);

		// Read the checked updates unless checking time stamps
		Map<String, String> checkedUpdates =
				timestamps ? null : readCheckedUpdates(updateMap);

		// Find the update file of the master package (if present)
		String updateFile = null;
		Properties updateProps = null;
		String updatePkgName = runtime.getProperty(null, "programName");

		if (!"".equals(updatePkgName)) {
			for (Map.Entry<String, Properties> entry : updateMap.entrySet()) {
				if (updatePkgName.equals(entry.getValue().getProperty(".name"))) {
					updateFile = entry.getKey();
					updateProps = entry.getValue();

					break;
				}
			}
		}

		// Check master package server offer
		if (updateFile != null) {
			UpdateOffer offer = checkOffer(updateFile, updateProps, pkgMap, checkedUpdates,
					server, timestamps);

			if (offer != null)
				return offer;
		}

		// Check all offers
		String updFile;
		Properties updProps;

		for (Map.Entry<String, Properties> entry : updateMap.entrySet()) {
			updFile = entry.getKey();
			updProps = entry.getValue();

			if (!updFile.equals(updateFile)) {
				UpdateOffer offer = checkOffer(updFile, updProps, pkgMap,  
						checkedUpdates, server, timestamps);

				if (offer != null)
					return offer;
			}
		}

		return null;
	}
	
	/********************************************************************
	 * checkOffer checks an individual named update offer for an
	 * available package from the named repository.
	 * 
	 * @param updFile The version file name of the update
	 * @param updProps The properties of the package providing the update
	 * @param pkgMap A map of package names and properties
	 * @param checkedUpdates The checked updates to avoid repetitions
	 * @param repoName The name of a MiniM repository
	 * @param timestamps If true check update program time stamps
	 * @return An object representing an update offer or null
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private UpdateOffer checkOffer(String updFile, Properties updProps,
			Map<String, Properties> pkgMap, Map<String, String> checkedUpdates,
			String repoName, boolean timestamps) throws RuntimeErrorException {
		
		log.debug("ServerControl.checkOffer: updateFile=" + updFile);

		// Check if an update is available for the offer
		ArrayList<String> updList;

		try {
			updList = getUpdatePackages(updFile, false);
		} catch (RepositoryException rex) {
			log.debug(rex.getMessage());
			return null;
		}

		for (int i = 0; i < updList.size(); i++) {
			String pkgName = updList.get(i);

			if (isPackageRequired(pkgName, pkgMap)) {
				// Package updates already installed have been skipped
				Properties prop;

				try {
					prop = getUpdatePackageProperties(pkgName);
				} catch (RepositoryException rex) {
					log.debug(rex.getMessage());
					return null;
				}

				// If the update package is invalid try the next package
				if (!validatePackage(pkgName, prop))
					continue;

				// If a license mismatch prevents this update try the next package
				if (!checkLicenseType(pkgName, prop))
					continue;

				// If an updates expiry mismatch prevents this update try the
				// next package
				if (!checkUpdatesExpiry(pkgName, prop))
					continue;

				// Decide whether the update can be offered
				boolean offerOK = true;

				if (timestamps) {
					offerOK = !localRuntime.isUpdateDisabled(pkgName);
				} else {
					String disabled = null;

					try {
						disabled = runtime.getProperty(null, "updateDisabled");
					} catch (RuntimeErrorException rex) {
					}

					offerOK = (disabled == null) || (!listContains(disabled, pkgName));

					if (offerOK) {

						// Check if this package should be skipped for a while
						String offeredPkg = "";
						long offeredTime = 0;
						String offer = checkedUpdates.get(updFile);

						if (offer != null) {
							int sPos = offer.indexOf(';');

							if (sPos >= 0) {
								offeredPkg = offer.substring(0, sPos);
								offeredTime = getTimeValue(offer.substring(sPos + 1));
							}
						}
						
						if (pkgName.equals(offeredPkg)) {
							// Check if the reminder period is still in effect
							int reminder = 1;

							try {
								String value = runtime.getProperty(null, "updateReminder");

								if ((value != null) && (!("".equals(value)))) {
									try {
										int v = Integer.parseInt(value);

										if ((v >= 1) && (v <= 30))
											reminder = v;
									} catch (NumberFormatException nex) {
									}
								}
							} catch (RuntimeErrorException rex) {
							}

							log.debug("checkOffer: " + "updateReminder setting is "
									+ reminder);
							long dayInMillis = 1000l * 60l * 60l * 24l;
							long now = System.currentTimeMillis();

							if (now <= (offeredTime + (reminder * dayInMillis)))
								offerOK = false;
						}
					}
				}

				if (offerOK) {
					String pkgFile = updProps.getProperty(".package");
					log.debug("checkOffer: offering update " + pkgName +
							" for package " + pkgFile);

					return new UpdateOffer(repoName, updProps, prop, updFile);
				}

				// If a disabled package is found there is no point checking for
				// more update packages available for the same offer
				return null;
			}
		}

		return null;
	}

	/********************************************************************
	 * readCheckedUpdates reads the property <code>checkedUpdates</code>
	 * and fills a map of the checked updates. Entries for update files
	 * not in <code>updateMap</code> are cleared.
	 * 
	 * @param updateMap A map of update file names and properties
	 * @return A map of the checked updates keyed by the update
	 *         version file name and containing the offered package
	 *         and the time of the most recent offer as a string
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private Map<String, String> readCheckedUpdates(Map<String, Properties> updateMap)
			throws RuntimeErrorException {
		
		String checkedUpdates;
		
		if (localRuntime != null) { 
			checkedUpdates = context.getProperty("checkedUpdates", comp);
		} else {
			checkedUpdates = runtime.getProperty(compName, "checkedUpdates");
		}

		if (checkedUpdates == null) {
			checkedUpdates = "";
		} else {
			checkedUpdates = checkedUpdates.trim();
		}
		
		log.debug("ServerControl.readCheckedUpdates: checkedUpdates=" +
				checkedUpdates);
		Map<String, String> checkedUpdatesMap = new HashMap<String, String>();
		int startPos = 0;

		while (true) {
			
			// Skip any blanks caused by a deleted entry
			int endPos = checkedUpdates.indexOf('\n', startPos);
			
			while (endPos == startPos) {
				startPos++;
				endPos = checkedUpdates.indexOf('\n', startPos);
			}
			
			if (endPos == -1)
				return checkedUpdatesMap;
			
			int valueEnd = checkedUpdates.indexOf('\n', endPos + 1);

			if (valueEnd == checkedUpdates.length() - 1)
				return checkedUpdatesMap;

			if (valueEnd == -1)
				valueEnd = checkedUpdates.length();

			String updFile = checkedUpdates.substring(startPos, endPos);
			log.debug("found checkedUpdates entry for " + updFile);

			if (updateMap != null) {
				if (updateMap.containsKey(updFile)) {
					
					// Found a current checked update to remember
					String value = checkedUpdates.substring(endPos + 1, valueEnd);
					log.debug("adding update to checkedUpdatesMap: updFile=" +
							updFile + " lastOffer=" + value);
					checkedUpdatesMap.put(updFile, value);
				} else {
					writeCheckedUpdateInfo(updFile, "");
				}
			}

			if (valueEnd == checkedUpdates.length())
				break;

			startPos = valueEnd + 1;
		}

		return checkedUpdatesMap;
	}

	/********************************************************************
	 * writeCheckedUpdateInfo adds a entry to <code>checkedUpdates</code>
	 * or replaces the existing entry.
	 * 
	 * @param updFile       The update file name
	 * @param value         The package name + ";" + time, or ""
	 *
	 * @throws RuntimeErrorException
	 *             if the runtime is not responding
	 ********************************************************************
	 */
	private void writeCheckedUpdateInfo(String updFile, String value)
			throws RuntimeErrorException {

		log.debug("ServerControl.writeCheckedUpdateInfo: updateFile=" + updFile +
				" updateInfo=" + value);
		String msg;
		
		if (localRuntime != null) { 
			msg = context.saveProperty("checkedUpdates\n" + updFile, value, comp);
		} else {
			msg = runtime.saveProperty(compName, "checkedUpdates\n" + updFile, value);
		}
		
		if (!("".equals(msg)))
			log.warning("writeCheckedUpdateInfo: " + msg);
	}

	/********************************************************************
	 * listContains checks a comma separated list for a value
	 * 
	 * @param list  The comma separated list of strings
	 * @param item  The input item string
	 * @return true if the comma separated list contains
	 *         the input item string
	 ********************************************************************
	 */
	private boolean listContains(String list, String item) {
		int startPos = 0;

		while (startPos < list.length()) {
			int endPos = list.indexOf(',', startPos);

			if (endPos == -1)
				endPos = list.length();

			if (item.equals(list.substring(startPos, endPos)))
				return true;

			startPos = endPos + 1;
		}
		return false;
	}

	/********************************************************************
	 * getTimeValue returns a time value if found in <code>value</code>
	 * as a string of digits.
	 * 
	 * @param value The string containing digits
	 * @return The time from <code>value</code> if found or zero
	 ********************************************************************
	 */
	private long getTimeValue(String value) {
		if ("".equals(value.trim()))
			return 0;

		try {
			long longValue = Long.parseLong(value);

			if (longValue >= 0) {
				return longValue;
			}
		} catch (NumberFormatException nfx) {
		}

		return 0;
	}

	/********************************************************************
	 * getProgramProperty retrieves a named property value for a
	 * specified MiniM Server program name
	 *
	 * @param progName The MiniM Server program name
	 * @param propName The property name
	 * @param pkgMap   The map of MiniM package names and properties
	 * @return The property value or the empty string
	 ********************************************************************
	 */
	private String getProgramProperty(String progName, String propName,
			Map<String, Properties> pkgMap) {
		
		// Use the value from the last package with a matching program name
		String result = "";

		for (Properties prop : pkgMap.values()) {
			String progLabel = prop.getProperty(".name");

			if (progName.equals(progLabel)) {
				result = prop.getProperty(propName);
			}
		}

		log.debug("getProgramProperty progName=" + progName + " propName=" + propName +
				" result=" + result);

		return result;
	}
	
	/********************************************************************
	 * getUpdateProperties loads the details of a update file from
	 * a repository
	 * 
	 * @param updateFile The update file name
	 * @return Properties object containing update file details
	 * @throws RepositoryException if a MiniM repository is not
	 *                             responding correctly
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private Properties getUpdateProperties(String updateFile)
			throws RepositoryException, RuntimeErrorException {
		
		log.debug("getUpdateProperties: updateFile=" + updateFile);
		String suffix = "updates/" + updateFile;
		String url = getResourcePrefix() + suffix;
		Properties prop = new Properties();
		String msg = urlLoadProperties(url, prop);
		
		if (msg != null)
			throw new RepositoryException(msg);
		
		return prop;
	}

	/********************************************************************
	 * getNewVersionProperty loads the new version property value from
	 * a named update file in a repository
	 * 
	 * @param updateFile The update file name
	 * @return New version property value or null
	 * @throws RepositoryException if a MiniM repository is not
	 *                             responding correctly
	 * @throws RuntimeErrorException if the runtime is not responding 
	 ********************************************************************
	 */
	private String getNewVersionProperty(String updateFile)
			throws RepositoryException, RuntimeErrorException {
		
		log.debug("getNewVersionProperty: updateFile=" + updateFile);
		String suffix = "updates/" + updateFile;
		String url = getResourcePrefix() + suffix;
		Properties prop = new Properties();
		String msg = urlLoadProperties(url, prop);
		
		if (msg != null)
			throw new RepositoryException(msg);
		
		String result = prop.getProperty(".newVersion");
		
		if (result != null)
			result = result.trim();
		
		return result;
	}

	/********************************************************************
	 * getNonUpdatePackages creates a list of package names from the
	 * supplied packages map which meet the following requirements:
	 * <br>- be a package not from an update file (no .updatePackage)
	 * <br>- have a non-empty package name
	 * 
	 * @param pkgMap The package map to be filtered
	 * @return The list of package names for servers
	 ********************************************************************
	 */
	private ArrayList<String> getNonUpdatePackages(Map<String, Properties> pkgMap) {
		
		ArrayList<String> serverList = new ArrayList<String>();
		
		for (Properties packageProps : pkgMap.values()) {
			String updatePackage = packageProps.getProperty(".updatePackage");
			
			if ("".equals(updatePackage)) {
				String packageName = packageProps.getProperty(".name");
				
				if (!"".equals(packageName))
					serverList.add(packageName);
			}
		}
		
		log.debug("getNonUpdatePackages result=" + serverList);
		
		return serverList;
	}

	/********************************************************************
	 * Nested class UpdateOffer carries the information needed
	 * for the update as well as a method to record that the
	 * offer has been viewed.
	 ********************************************************************
	 */
	public class UpdateOffer {
		private String serverName;
		private Properties packageProps;
		private Properties updatePackageProps;
		private String updateFile;

		/****************************************************************
		 * Constructor
		 *
		 * @param serverName the name of the MiniM server used to
		 *                   get the update offer
		 * @param packageProps  the properties of the installed
		 *                      package providing the update
		 * @param updatePackageProps the properties for the update
		 *                           package offered
		 * @param updateFile the update file name
		 ****************************************************************
		 */
		public UpdateOffer(String serverName, Properties packageProps,
				Properties updatePackageProps, String updateFile) {
			
			this.serverName = serverName;
			this.packageProps = packageProps;
			this.updatePackageProps = updatePackageProps;
			this.updateFile = updateFile;
		}

		/****************************************************************
		 * getServerName returns the MiniM server name used to
		 * get the update offer.
		 *
		 * @return The MiniM servername
		 ****************************************************************
		 */
		public String getServerName() {
			return serverName;
		}

		/****************************************************************
		 * getPackageProps returns the property set of the installed
		 * package providing the update.
		 *
		 * @return The original package properties
		 ****************************************************************
		 */
		public Properties getPackageProps() {
			return packageProps;
		}

		/****************************************************************
		 * getUpdatePackageProps returns the property set of the
		 * update package offered.
		 *
		 * @return The update package properties
		 ****************************************************************
		 */
		public Properties getUpdatePackageProps() {
			return updatePackageProps;
		}

		/****************************************************************
		 * writeOfferViewed records that the offer has been viewed.
		 *
		 * @throws RuntimeErrorException if the runtime is not responding
		 ****************************************************************
		 */
		public void writeOfferViewed() throws RuntimeErrorException {
			log.debug("UpdateOffer.writeOfferViewed called");
			
			String pkgFile = updatePackageProps.getProperty(".package");
			long time = System.currentTimeMillis();
			String value = pkgFile + ";" + time;
			writeCheckedUpdateInfo(updateFile, value);
		}
	}

	/********************************************************************
	 * Nested class NewVersionInfo carries the information about a new
	 * version for a MiniM Server product.
	 ********************************************************************
	 */
	public static class NewVersionInfo {
		private String newVersion;
		private String newVersionURL;
		private String versionUpdate;
		private String versionUpdateURL;
		private String name;
		private String version;

		/****************************************************************
		 * Constructor
		 *
		 * @param newVersion the new version number of the product
		 * @param newVersionURL the new version URL of the product
		 * @param versionUpdate the version update number of the product
		 * @param versionUpdateURL the version update URL of the product
		 * @param name the name of the product
		 * @param version the version number of the installed product
		 ****************************************************************
		 */
		public NewVersionInfo(String newVersion, String newVersionURL,
				String versionUpdate, String versionUpdateURL, String name, String version) {

			this.newVersion = newVersion;
			this.newVersionURL = newVersionURL;
			this.versionUpdate = versionUpdate;
			this.versionUpdateURL = versionUpdateURL;
			this.name = name;
			this.version = version;
		}

		/****************************************************************
		 * getNewVersion returns the version number of the new
		 * product offered.
		 *
		 * @return The product version number
		 ****************************************************************
		 */
		public String getNewVersion() {
			return newVersion;
		}

		/****************************************************************
		 * getNewVersionURL returns the URL for more information about
		 * the new product version.
		 *
		 * @return The URL for new product version information
		 ****************************************************************
		 */
		public String getNewVersionURL() {
			return newVersionURL;
		}

		/****************************************************************
		 * getVersionUpdate returns the version number of the offered
		 * product update.
		 *
		 * @return The product update version number
		 ****************************************************************
		 */
		public String getVersionUpdate() {
			return versionUpdate;
		}

		/****************************************************************
		 * getVersionUpdateURL returns the URL for more information about
		 * the offered product update.
		 *
		 * @return The product update URL
		 ****************************************************************
		 */
		public String getVersionUpdateURL() {
			return versionUpdateURL;
		}

		/****************************************************************
		 * getName returns the name of the product.
		 *
		 * @return The product name
		 ****************************************************************
		 */
		public String getName() {
			return name;
		}

		/****************************************************************
		 * getVersion returns the version number of the installed product.
		 *
		 * @return The product version
		 ****************************************************************
		 */
		public String getVersion() {
			return version;
		}
	}
}
