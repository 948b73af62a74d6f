package org.midaza;

/**************************************************************************
 * RuntimeErrorException is thrown when the runtime is not responding.
 **************************************************************************
 */

public class RuntimeErrorException extends Exception {

	/********************************************************************
	 * Constructor
	 * 
	 * @param message The error message
	 ********************************************************************
	 */
	public RuntimeErrorException(String message) {
		super(message);
	}
}
