/*
 * Leaf node for one outgoing arc of a function. It keeps the target symbol and the arc count, and
 * takes its name, source location and arc totals from the target's FProfFunction, which it finds
 * through the owning process. Samples are -1, so that column stays empty for the arc.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.Collection;
import java.util.Collections;

public class FProfCallee extends AbstractTreeElement {
    private FProfSymbol calleeSymbol;
    private long count;

    public FProfCallee(FProfCallees parent, FProfSymbol calleeSymbol, long count) {
        super(parent);
        this.calleeSymbol = calleeSymbol;
        this.count = count;
    }

    @Override
    public FProfCallees getParent() {
        return (FProfCallees) super.getParent();
    }

    @Override
    public Collection<? extends TreeElement> getChildren() {
        return Collections.emptyList();
    }

    public FProfFunction getFunction() {
        // Lookup goes through FProfProcess.getFunction, which creates the file and function
        // entries if this symbol has none yet, so each call may add to the process tree.
        FProfProcess process = getProcess();
        return process.getFunction(calleeSymbol);
    }

    @Override
    public long getSamples() {
        return -1;
    }

    @Override
    public long getArcsFromToThisCount() {
        return count;
    }

    @Override
    public long getArcsIn() {
        return getFunction().getArcsIn();
    }

    @Override
    public long getArcsOut() {
        return getFunction().getArcsOut();
    }

    @Override
    public String getName() {
        return getFunction().getName();
    }

    public FProfSymbol getCalleeSymbol() {
        return calleeSymbol;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String getSourcePath() {
        return getFunction().getSourcePath();
    }

    @Override
    public int getSourceLine() {
        return getFunction().getSourceLine();
    }

}
