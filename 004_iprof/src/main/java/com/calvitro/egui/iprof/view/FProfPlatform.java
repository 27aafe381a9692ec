/*
 * Root of the profile tree. It has no parent, returns itself from getRoot, and keeps one FProfCpu
 * per processor name, created on first request and listed in insertion order. Samples and arc
 * totals are -1 at this level, and getProcess is null because no process lies above it.
 */
package com.calvitro.egui.iprof.view;

import com.calvitro.egui.iprof.parser.VapGprofManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class FProfPlatform extends AbstractTreeElement {
    private final Map<String, FProfCpu> cpus = new LinkedHashMap<>();
    private String platform;

    public FProfPlatform(VapGprofManager manager, String platform) {
        // Because the parent is null, getRoot and getProcess are overridden here; the inherited
        // versions would call through the null parent.
        super(null);
        this.platform = platform;
    }

    @Override
    public TreeElement getParent() {
        return null;
    }

    @Override
    public FProfPlatform getRoot() {
        return this;
    }

    @Override
    public String getName() {
        return NLS.bind("Platform: {0}", platform);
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

    public FProfCpu getCpu(String cpu) {
        return cpus.computeIfAbsent(cpu, sp -> new FProfCpu(this, cpu));
    }

    @Override
    public Collection<FProfCpu> getChildren() {
        return cpus.values();
    }

    @Override
    public FProfProcess getProcess() {
        return null;
    }

}
