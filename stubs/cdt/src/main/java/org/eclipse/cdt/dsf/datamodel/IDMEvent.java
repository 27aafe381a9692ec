/*
 * Stand-in for CDT's DSF IDMEvent: an event about a model context.
 */
package org.eclipse.cdt.dsf.datamodel;

public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
