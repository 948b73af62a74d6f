package org.midaza;

/**************************************************************************
 * RepositoryException is thrown when a repository does not respond correctly.
 **************************************************************************
 */

public class RepositoryException extends Exception {

	/********************************************************************
	 * Constructor
	 * 
	 * @param message The error message
	 ********************************************************************
	 */
	public RepositoryException(String message) {
		super(message);
	}
}
