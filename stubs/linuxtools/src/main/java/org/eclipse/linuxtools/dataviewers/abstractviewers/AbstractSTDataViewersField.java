/* Stand-in for Linux Tools' data-viewer field: one column of an AbstractSTTreeViewer, giving its header,
   the text and tooltip of each cell, and the order of the rows when the column sorts them. */
package org.eclipse.linuxtools.dataviewers.abstractviewers;

public abstract class AbstractSTDataViewersField {

	public abstract String getColumnHeaderText();

	public abstract String getColumnHeaderTooltip();

	/** The cell text of the element. */
	public abstract String getValue(Object obj);

	/** The tooltip of the element's cell, or null for none. */
	public abstract String getToolTipText(Object element);

	/** Ascending order of two elements: negative, zero or positive. */
	public abstract int compare(Object obj1, Object obj2);

	/** The direction the column sorts in when it is first chosen: 1 ascending, -1 descending. */
	public abstract int getDefaultDirection();
}
