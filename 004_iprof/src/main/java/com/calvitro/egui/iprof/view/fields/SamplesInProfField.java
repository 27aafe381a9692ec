/*
 * Supplies the "Samples In" column, showing each TreeElement's sample count and reading it the
 * same way for sorting, cell text and charts. Any negative count is treated as missing: blank in
 * the table and zero in charts. Process, function and file rows get tooltips naming the element;
 * other rows get none. The constructor keeps the viewer it is given in a protected field for use
 * by subclasses or callers.
 */
package com.calvitro.egui.iprof.view.fields;

import com.calvitro.egui.iprof.view.FProfFile;
import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.FProfProcess;
import com.calvitro.egui.iprof.view.TreeElement;

import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTDataViewersField;
import org.eclipse.linuxtools.dataviewers.abstractviewers.AbstractSTTreeViewer;
import org.eclipse.linuxtools.dataviewers.charts.provider.IChartField;
import org.eclipse.osgi.util.NLS;

public class SamplesInProfField extends AbstractSTDataViewersField  implements IChartField {

    /**
     * Viewer currently used
     */
    protected final AbstractSTTreeViewer viewer;

    /**
     * Constructor
     * @param viewer Viewer currently used
     */
    public SamplesInProfField(AbstractSTTreeViewer viewer) {
        // The viewer is stored as given; no other code here reads it.
        this.viewer = viewer;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        TreeElement e1 = (TreeElement) obj1;
        TreeElement e2 = (TreeElement) obj2;
        long s1 = e1.getSamples();
        long s2 = e2.getSamples();

        // Long.compare ranks negative placeholder counts below all real counts, so they land at
        // the end in the default descending order.
        return Long.compare(s1, s2);
    }

    @Override
    public String getColumnHeaderText() {
        return "Samples In";
    }

    @Override
    public String getColumnHeaderTooltip() {
        return "Number of samples where program counter was in this function/file";
    }

    @Override
    public int getDefaultDirection() {
        // -1 asks for descending order, so the rows with the most samples come first.
        return -1;
    }

    @Override
    public String getValue(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getSamples();
        // Every negative value is blanked here, not just -1 as in the arcs columns.
        if(i < 0)
            return "";
        return String.valueOf(i);
    }

    @Override
    public String getToolTipText(Object element) {
        // Each branch builds the same message from a different element's name; rows of any other
        // type, such as callers and callees, return null and show no tooltip.
        if (element instanceof FProfProcess) {
            FProfProcess process = (FProfProcess) element;
            return NLS.bind("Number of samples where program counter was in {0}", process.getName());
        }
        if (element instanceof FProfFunction) {
            FProfFunction fProfFunction = (FProfFunction) element;
            return NLS.bind("Number of samples where program counter was in {0}", fProfFunction.getName());
        }
        if (element instanceof FProfFile) {
            FProfFile fProfFile = (FProfFile) element;
            return NLS.bind("Number of samples where program counter was in {0}", fProfFile.getName());
        }
        return null;
    }

    @Override
    public Number getNumber(Object obj) {
        TreeElement e = (TreeElement) obj;
        long i = e.getSamples();
        // Charts get zero for the same negative counts the table leaves blank, so missing data
        // never plots as a negative bar.
        if (i < 0) {
            return Long.valueOf(0);
        }
        return Long.valueOf(i);
    }
}
