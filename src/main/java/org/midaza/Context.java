package org.midaza;

/**************************************************************************
 * Context gives a component its properties and the services of the
 * runtime. The caller of the library hands it in.
 **************************************************************************
 */

public interface Context {

	/********************************************************************
	 * getSystemProperty returns the value of a system property.
	 * 
	 * @param name The property name
	 * @return The property value
	 ********************************************************************
	 */
	String getSystemProperty(String name);

	/********************************************************************
	 * getService returns a service registered with the runtime.
	 * 
	 * @param name The service name
	 * @param type The type of the service
	 * @return The service or null
	 ********************************************************************
	 */
	<T> T getService(String name, Class<T> type);

	/********************************************************************
	 * getProperty returns the value of a property of a component.
	 * 
	 * @param name The property name
	 * @param comp The component
	 * @return The property value
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	String getProperty(String name, Component comp) throws RuntimeErrorException;

	/********************************************************************
	 * saveProperty saves the value of a property of a component.
	 * 
	 * @param name The property name
	 * @param value The property value
	 * @param comp The component
	 * @return "" on success, else an error message
	 * @throws RuntimeErrorException if the runtime is not responding
	 ********************************************************************
	 */
	String saveProperty(String name, String value, Component comp)
			throws RuntimeErrorException;
}
