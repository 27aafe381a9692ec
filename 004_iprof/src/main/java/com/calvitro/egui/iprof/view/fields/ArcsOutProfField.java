/*
 * Supplies the "Arcs out" column of the profiling viewer and its charts, working the same way as
 * the arcs-in column but on each TreeElement's arcs-out count. The table, the sorter and the
 * charts all read that one count. The value -1 stands for "no value": it shows as blank text and
 * as zero in charts, yet compare still ranks it below every real count.
 */
package com.calvitro.egui.iprof.view.fields;

import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.TreeElement;

import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTDataViewersField;
import org.eclipse.linuxtools.dataviewers.charts.provider.IChartField;
import org.eclipse.osgi.util.NLS;

public class ArcsOutProfField extends AbstractSTDataViewersField  implements IChartField {
    @Override
    public String getColumnHeaderText() {
        return "Arcs out";
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        TreeElement e1 = (TreeElement) obj1;
        TreeElement e2 = (TreeElement) obj2;
        long s1 = e1.getArcsOut();
        long s2 = e2.getArcsOut();
        // Compares the raw counts, so rows holding -1 sort after all real counts when the order is
        // descending.
        return Long.compare(s1, s2);
    }

    @Override
    public String getColumnHeaderTooltip() {
        return "Total samples with a call from this function on the call stack";
    }

    @Override
    public int getDefaultDirection() {
        // Descending by default, so the functions with the most outgoing arcs appear first.
        return -1;
    }

    @Override
    public String getToolTipText(Object element) {
        // Only function rows get a named tooltip; null leaves other rows with none.
        if (element instanceof FProfFunction) {
            return NLS.bind("Total samples with a call from \"{0}\" on the call stack", ((FProfFunction) element).getName());
        }
        return null;
    }

    @Override
    public String getValue(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getArcsOut();
        if (i == -1)
            return "";
        return String.valueOf(i);
    }

    @Override
    public Number getNumber(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getArcsOut();
        if (i == -1) {
            return Long.valueOf(0);
        }
        return Long.valueOf(i);
    }
};
