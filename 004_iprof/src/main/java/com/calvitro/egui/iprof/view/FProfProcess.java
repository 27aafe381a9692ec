/*
 * Tree level for one process that groups functions by source file. getFunction finds or creates
 * the FProfFile for a symbol's source path and then the function inside it, so both levels grow on
 * first lookup. getProcess returns this, which ends the upward walk for nodes below, and arc
 * totals are -1 here.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.data.FProfSymbol;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class FProfProcess extends AbstractTreeElement {
    private final Map<String, FProfFile> files = new LinkedHashMap<>();
    private String processname;

    public FProfProcess(FProfCpu fProfCpu, String processname) {
        super(fProfCpu);
        this.processname = processname;
    }

    @Override
    public String getName() {
        return new StringBuilder("Process: ").append(processname).toString();
    }

    public FProfFunction getFunction(FProfSymbol symbol) {
        String sourcePath = symbol.getSourcePath();
        // A null source path is a valid LinkedHashMap key, so all such symbols share one file node
        // labelled No Source File.
        FProfFile file = files.computeIfAbsent(sourcePath, sp -> new FProfFile(this, sourcePath));
        return file.getFunction(symbol);
    }

    @Override
    public Collection<FProfFile> getChildren() {
        return files.values();
    }

    public Collection<FProfFunction> getFunctions() {
        // Builds a new list of all functions, file by file in insertion order.
        return getChildren().stream().flatMap(file -> file.getChildren().stream()).collect(Collectors.toList());
    }

    @Override
    public FProfProcess getProcess() {
        return this;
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
