package org.midaza;

/**************************************************************************
 * Log receives the messages of a component. The caller of the library
 * hands it in.
 **************************************************************************
 */

public interface Log {

	/********************************************************************
	 * debug logs a message shown only when debugging is enabled.
	 * 
	 * @param msg The message
	 ********************************************************************
	 */
	void debug(String msg);

	/********************************************************************
	 * warning logs a warning.
	 * 
	 * @param msg The message
	 ********************************************************************
	 */
	void warning(String msg);

	/********************************************************************
	 * error logs an error.
	 * 
	 * @param msg The message
	 ********************************************************************
	 */
	void error(String msg);

	/********************************************************************
	 * isDebug tells whether debug messages are shown.
	 * 
	 * @return True if debugging is enabled
	 ********************************************************************
	 */
	boolean isDebug();
}
