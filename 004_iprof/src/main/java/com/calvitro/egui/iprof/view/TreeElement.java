/*
 * Common contract for profile tree nodes: parent and child links, display name, sample and arc
 * columns, source location, and the enclosing root and process.
 */
package com.calvitro.egui.iprof.view;

import java.util.Collection;

public interface TreeElement {

    TreeElement getParent();

    Collection<? extends TreeElement> getChildren();

    boolean hasChildren();

    String getName();

    long getSamples();

    long getArcsIn();

    long getArcsOut();

    long getArcsFromToThisCount();

    String getSourcePath();

    int getSourceLine();

    TreeElement getRoot();

    FProfProcess getProcess();
}
