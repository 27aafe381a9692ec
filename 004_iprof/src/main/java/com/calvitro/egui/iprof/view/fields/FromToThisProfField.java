/*
 * Supplies the "From/To this" column, showing for each row the count of arcs between two related
 * functions, taken from TreeElement.getArcsFromToThisCount. Sorting compares that raw count, the
 * table prints it, and charts read it as a Long. A value of -1 shows as blank and charts as zero.
 */
package com.calvitro.egui.iprof.view.fields;

import com.calvitro.egui.iprof.view.TreeElement;

import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTDataViewersField;
import org.eclipse.linuxtools.dataviewers.charts.provider.IChartField;

public class FromToThisProfField extends AbstractSTDataViewersField  implements IChartField {
    @Override
    public String getColumnHeaderText() {
        return "From/To this";
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        TreeElement e1 = (TreeElement) obj1;
        TreeElement e2 = (TreeElement) obj2;
        long s1 = e1.getArcsFromToThisCount();
        long s2 = e2.getArcsFromToThisCount();
        // -1 counts take part in the comparison as they are, so they land after every real count
        // in the default descending order.
        return Long.compare(s1, s2);
    }

    @Override
    public String getColumnHeaderTooltip() {
        return "Samples with an arc between these two functions";
    }

    @Override
    public int getDefaultDirection() {
        return -1;
    }

    @Override
    public String getToolTipText(Object element) {
        // No per-row tooltip for this column; only the header tooltip applies.
        return null;
    }

    @Override
    public String getValue(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getArcsFromToThisCount();
        // Only -1 is blanked here; any other value, negative or not, is printed as it is.
        if (i == -1)
            return "";
        return String.valueOf(i);
    }

    @Override
    public Number getNumber(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getArcsFromToThisCount();
        if (i == -1) {
            return Long.valueOf(0);
        }
        return Long.valueOf(i);
    }
};
