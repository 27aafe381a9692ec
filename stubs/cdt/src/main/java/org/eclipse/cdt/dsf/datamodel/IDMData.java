/*
 * Stand-in for CDT's DSF IDMData: marker of data objects that describe a model context.
 */
package org.eclipse.cdt.dsf.datamodel;

public interface IDMData {
}
