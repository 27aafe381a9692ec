/* Stand-in for Linux Tools' chart field: a column whose value can be charted as a number. */
package org.eclipse.linuxtools.dataviewers.charts.provider;

public interface IChartField {

	/** The value of this column for the element, as a number to chart. */
	Number getNumber(Object obj);
}
