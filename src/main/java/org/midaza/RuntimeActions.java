package org.midaza;

import java.util.Properties;

/**************************************************************************
 * RuntimeActions gives the actions of the local runtime. The caller of
 * the library hands it in.
 **************************************************************************
 */

public interface RuntimeActions {

	/********************************************************************
	 * getPackageProperty returns a property of an installed package.
	 * 
	 * @param packageName The name of the package
	 * @param name The property name
	 * @return The property value or null
	 * @throws RuntimeActionException if the package cannot be read
	 ********************************************************************
	 */
	String getPackageProperty(String packageName, String name)
			throws RuntimeActionException;

	/********************************************************************
	 * getAllPackageStatus lists the installed packages.
	 * 
	 * @return Comma list of the package name, its label and its status
	 *         for each package
	 * @throws RuntimeActionException if the packages cannot be read
	 ********************************************************************
	 */
	String getAllPackageStatus() throws RuntimeActionException;

	/********************************************************************
	 * isUpdateDisabled tells whether updates of a package are disabled.
	 * 
	 * @param packageName The name of the package
	 * @return True if the update is disabled
	 ********************************************************************
	 */
	boolean isUpdateDisabled(String packageName);

	/********************************************************************
	 * netMillis returns the network time.
	 * 
	 * @return The network time in milliseconds or 0 if unknown
	 ********************************************************************
	 */
	long netMillis();

	/********************************************************************
	 * urlLoadProperties loads properties from a URL.
	 * 
	 * @param url The source URL
	 * @param props The Properties object to be loaded
	 * @param displayUrl The URL shown in messages
	 * @return Error message or null
	 ********************************************************************
	 */
	String urlLoadProperties(String url, Properties props, String displayUrl);
}
