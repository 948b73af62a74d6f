package org.midaza;

/**************************************************************************
 * RuntimeActionException is thrown when the runtime refuses an action.
 **************************************************************************
 */

public class RuntimeActionException extends Exception {

	/********************************************************************
	 * Constructor
	 * 
	 * @param message The error message
	 ********************************************************************
	 */
	public RuntimeActionException(String message) {
		super(message);
	}
}
