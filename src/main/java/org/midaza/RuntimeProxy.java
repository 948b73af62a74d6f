package org.midaza;

/**************************************************************************
 * RuntimeProxy gives access to the runtime that installs and runs the
 * packages. The caller of the library hands it in.
 **************************************************************************
 */

public interface RuntimeProxy {

	/********************************************************************
	 * getRuntimeVersion returns the version of the runtime.
	 * 
	 * @return The runtime version
	 ********************************************************************
	 */
	String getRuntimeVersion();

	/********************************************************************
	 * isShutdown tells whether the runtime is shut down.
	 * 
	 * @return True if the runtime is shut down
	 ********************************************************************
	 */
	boolean isShutdown();

	/********************************************************************
	 * getProperty returns the value of a runtime or component property.
	 * 
	 * @param compName The component name or null for the runtime
	 * @param name The property name
	 * @return The property value
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	String getProperty(String compName, String name) throws RuntimeErrorException;

	/********************************************************************
	 * saveProperty saves the value of a runtime or component property.
	 * 
	 * @param compName The component name or null for the runtime
	 * @param name The property name
	 * @param value The property value
	 * @return "" on success, else an error message
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	String saveProperty(String compName, String name, String value)
			throws RuntimeErrorException;

	/********************************************************************
	 * getAllPackageProperties lists the installed packages.
	 * 
	 * @param propList Comma separated list of property names
	 * @return Comma list of the package name, its status and the
	 *         values of the properties for each package
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	String getAllPackageProperties(String propList) throws RuntimeErrorException;

	/********************************************************************
	 * checkPackage checks that a package can be installed.
	 * 
	 * @param packageName The name of the package
	 * @param requires Comma list of the packages required
	 * @param conflict Comma list of the packages in conflict
	 * @throws RuntimeActionException if the package is refused
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	void checkPackage(String packageName, String requires, String conflict)
			throws RuntimeActionException, RuntimeErrorException;

	/********************************************************************
	 * checkPackageLicenseType checks a package against the license type.
	 * 
	 * @param packageName The name of the package
	 * @param licenseTypeConflict Comma list of conflicting license types
	 * @throws RuntimeActionException if the package is refused
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	void checkPackageLicenseType(String packageName, String licenseTypeConflict)
			throws RuntimeActionException, RuntimeErrorException;
}
