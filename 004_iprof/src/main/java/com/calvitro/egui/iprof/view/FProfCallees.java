/*
 * Grouping node under a function that holds one FProfCallee per added outgoing arc, in insertion
 * order. Its samples and arc totals are -1, so only the children carry values.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class FProfCallees extends AbstractTreeElement {
    private List<FProfCallee> arcs = new ArrayList<>();

    public FProfCallees(FProfFunction parent) {
        super(parent);
    }

    @Override
    public FProfFunction getParent() {
        return (FProfFunction) super.getParent();
    }

    @Override
    public String getName() {
        return NLS.bind("Samples with arcs from {0} to:", getParent().getName());
    }
    
    /**
     * Duplicates are not merged: adding the same symbol twice gives two arc nodes.
     */
    public void addCallee(FProfSymbol calleeSymbol, long count) {
        arcs.add(new FProfCallee(this, calleeSymbol, count));
    }

    @Override
    public Collection<FProfCallee> getChildren() {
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
