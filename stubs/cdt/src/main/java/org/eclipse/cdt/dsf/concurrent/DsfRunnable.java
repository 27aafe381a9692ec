/*
 * Stand-in for CDT's DsfRunnable: a runnable meant for a DSF executor.
 */
package org.eclipse.cdt.dsf.concurrent;

public abstract class DsfRunnable implements Runnable {
}
