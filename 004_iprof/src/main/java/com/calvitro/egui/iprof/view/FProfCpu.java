/*
 * Tree level for one processor. It holds its processes keyed by name in a LinkedHashMap, so
 * children come back in first-seen order. Processes are created on demand by getProcess(String),
 * and every numeric column returns -1.
 */
package com.calvitro.egui.iprof.view;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FProfCpu extends AbstractTreeElement {
    private final Map<String, FProfProcess> processes = new LinkedHashMap<>();
    private String cpu;

    public FProfCpu(FProfPlatform fProfPlatform, String cpu) {
        super(fProfPlatform);
        this.cpu = cpu;
    }

    @Override
    public Collection<FProfProcess> getChildren() {
        return processes.values();
    }

    @Override
    public String getName() {
        return new StringBuilder("Processor: ").append(cpu).toString();
    }

    public FProfProcess getProcess(String processname) {
        return processes.computeIfAbsent(processname, sp -> new FProfProcess(this, processname));
    }

    @Override
    public FProfProcess getProcess() {
        return null;
    }

    @Override
    public long getSamples() {
        return -1;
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
