/*
 * Stand-in for CDT's DSF IDsfDebugServicesFactory: creates the services of a debug session by type.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public interface IDsfDebugServicesFactory {

	/** A new service of the type for the session, or null when the factory has none. */
	<V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments);
}
