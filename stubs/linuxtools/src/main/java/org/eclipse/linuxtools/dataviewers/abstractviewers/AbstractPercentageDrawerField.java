/* Stand-in for Linux Tools' percentage field: a column whose cells the field paints itself (the viewer hands
   it the tree's paint events); its text and tooltip are the percentage, formatted. */
package org.eclipse.linuxtools.dataviewers.abstractviewers;

import java.text.NumberFormat;

import org.eclipse.swt.widgets.Listener;

public abstract class AbstractPercentageDrawerField extends AbstractSTDataViewersField implements Listener {

	/** The percentage of the element, negative for none. */
	public abstract float getPercentage(Object obj);

	public abstract NumberFormat getNumberFormat();

	public abstract boolean isSettedNumberFormat();

	@Override
	public String getValue(Object obj) {
		float p = getPercentage(obj);
		if (p < 0) {
			return "";
		}
		return (isSettedNumberFormat() ? getNumberFormat().format(p) : Float.toString(p)) + "%";
	}

	@Override
	public String getToolTipText(Object element) {
		return getValue(element);
	}
}
