/*
 * Grouping node under a function that holds one FProfCaller per added incoming arc, in insertion
 * order. Its samples and arc totals are -1, so only the children carry values.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class FProfCallers extends AbstractTreeElement {
    private List<FProfCaller> arcs = new ArrayList<>();

    public FProfCallers(FProfFunction parent) {
        super(parent);
    }

    @Override
    public FProfFunction getParent() {
        return (FProfFunction) super.getParent();
    }

    @Override
    public String getName() {
        return NLS.bind("Samples with arcs to {0} from:", getParent().getName());
    }

    /**
     * Duplicates are not merged: adding the same symbol twice gives two arc nodes.
     */
    public void addCaller(FProfSymbol callerSymbol, long count) {
        arcs.add(new FProfCaller(this, callerSymbol, count));
    }

    @Override
    public Collection<FProfCaller> getChildren() {
        return arcs;
    }

    @Override
    public long getArcsIn() {
        return -1;
    }

    @Override
    public long getSamples() {
        return -1;
    }

    @Override
    public long getArcsOut() {
        return -1;
    }
}
