package org.midaza;

/**************************************************************************
 * Component identifies a component of the runtime to the Context. The
 * caller of the library hands it in.
 **************************************************************************
 */

public interface Component {
}
