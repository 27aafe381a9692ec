/*
 * Stand-in for CDT's DSF IDMContext: a handle to an object of the debug model, adaptable, with
 * its session and its parent contexts.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {

	String getSessionId();

	IDMContext[] getParents();
}
