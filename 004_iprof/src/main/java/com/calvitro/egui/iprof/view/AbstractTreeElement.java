/*
 * Base for every node of the profile tree. It stores the parent link and lazily sums samples and
 * arc counts over getChildren(), caching each total in a field where -1 means not yet computed.
 * Subclasses that show no value for a column override its getter to return -1. getRoot and
 * getProcess walk up the parent links until a node that overrides them answers.
 */
package com.calvitro.egui.iprof.view;

public abstract class AbstractTreeElement implements TreeElement {
    // Cached lazy-compute variables
    private final AbstractTreeElement parent;
    /**
     * Once a total is cached it is never recomputed, so children added after the first call are
     * not counted.
     */
    protected long samples = -1;
    protected long arcsIn = -1;
    protected long arcsOut = -1;

    public AbstractTreeElement(AbstractTreeElement parent) {
        super();
        this.parent = parent;
    }

    @Override
    public TreeElement getParent() {
        return parent;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public long getArcsIn() {
        if (arcsIn == -1) {
            arcsIn = 0;
            for (TreeElement elem : this.getChildren()) {
                long i = elem.getArcsIn();
                // Children that report -1 are skipped, so they add nothing; for example, children
                // with 3, -1 and 4 give 7.
                if (i != -1) {
                    arcsIn += elem.getArcsIn();
                }
            }
        }
        return arcsIn;
    }

    @Override
    public long getArcsOut() {
        if (arcsOut == -1) {
            arcsOut = 0;
            for (TreeElement elem : this.getChildren()) {
                long i = elem.getArcsOut();
                if (i != -1) {
                    arcsOut += elem.getArcsOut();
                }
            }
        }
        return arcsOut;
    }

    @Override
    public long getSamples() {
        if (samples == -1) {
            samples = 0;
            for (TreeElement elem : this.getChildren()) {
                samples += elem.getSamples();
            }
        }
        return samples;
    }

    @Override
    public long getArcsFromToThisCount() {
        return -1;
    }

    @Override
    public int getSourceLine() {
        return 0;
    }

    @Override
    public String getSourcePath() {
        return null;
    }

    @Override
    public FProfPlatform getRoot() {
        return parent.getRoot();
    }

    @Override
    public FProfProcess getProcess() {
        return parent.getProcess();
    }


}
