/*
 * Node for one profiled symbol. It holds the sample count set by setSamples and owns a
 * FProfCallees and FProfCallers pair that collect arcs added through addCallee and addCaller.
 * getChildren is empty, so those groups are reached only through their getters. Its arc totals are
 * sums of their arc counts rather than the children sums the base class computes.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.Collection;
import java.util.Collections;

public class FProfFunction extends AbstractTreeElement {
    private FProfSymbol symbol;
    /**
     * Stays 0 until setSamples is called.
     */
    private long profileCount;
    /**
     * Both groups are built during field initialisation with this as parent; their constructors
     * only store the parent, so the symbol not being set yet does no harm.
     */
    private FProfCallees callees = new FProfCallees(this);
    private FProfCallers callers = new FProfCallers(this);

    public FProfFunction(FProfFile fProfFile, FProfSymbol symbol) {
        super(fProfFile);
        this.symbol = symbol;
    }

    @Override
    public Collection<? extends TreeElement> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return symbol.getFunctionNameDemangled();
    }

    public void setSamples(long count) {
        profileCount = count;
    }

    @Override
    public long getSamples() {
        return profileCount;
    }

    @Override
    public int getSourceLine() {
        return symbol.getSourceLineNumber();
    }

    @Override
    public FProfFile getParent() {
        return (FProfFile) super.getParent();
    }

    @Override
    public String getSourcePath() {
        return symbol.getSourcePath();
    }

    public void addCallee(FProfSymbol calleeSymbol, long count) {
        callees.addCallee(calleeSymbol, count);
    }

    public void addCaller(FProfSymbol callerSymbol, long count) {
        callers.addCaller(callerSymbol, count);
    }

    public FProfCallees getCallees() {
        return callees;
    }

    public FProfCallers getCallers() {
        return callers;
    }

    public FProfSymbol getSymbol() {
        return symbol;
    }

    @Override
    public long getArcsIn() {
        if (arcsIn == -1) {
            // Sums the counts of all caller arcs and caches the result; for example, callers with
            // 2 and 5 give 7. Arcs added after the first call are not counted.
            arcsIn = callers.getChildren().stream().mapToLong(arc -> arc.getCount()).sum();
        }
        return arcsIn;
    }

    @Override
    public long getArcsOut() {
        if (arcsOut == -1) {
            arcsOut = callees.getChildren().stream().mapToLong(arc -> arc.getCount()).sum();
        }
        return arcsOut;
    }
}
