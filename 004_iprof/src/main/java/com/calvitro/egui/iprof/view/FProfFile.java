/*
 * Tree level for one source file inside a process. It maps each symbol to a single FProfFunction,
 * created on first lookup and kept in insertion order. Its samples are the inherited sum over
 * those functions, while its arc totals are -1.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;

public class FProfFile extends AbstractTreeElement {
    private final String sourcePath;
    private final Map<FProfSymbol, FProfFunction> functions = new LinkedHashMap<>();

    public FProfFile(FProfProcess parent, String path) {
        super(parent);
        this.sourcePath = path;
    }

    public FProfFunction getFunction(FProfSymbol symbol) {
        return functions.computeIfAbsent(symbol, s -> new FProfFunction(this, symbol));
    }

    @Override
    public Collection<FProfFunction> getChildren() {
        return functions.values();
    }

    @Override
    public String getName() {
        // A null path gives a fixed label; otherwise only the last path segment is shown, so
        // /work/src/main.c becomes main.c.
        if (sourcePath == null) {
            return "No Source File";
        }
        Path f = new Path(sourcePath);
        return f.lastSegment();
    }

    @Override
    public int getSourceLine() {
        return 0;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public long getArcsIn() {
        return -1;
    }

    @Override
    public long getArcsOut() {
        return -1;
    }

}
