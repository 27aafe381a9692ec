/*
 * Stand-in for CDT's MI run control interface: run control that can tell whether the backend takes
 * commands now and can run steps with the target made available for them.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

public interface IMIRunControl extends IRunControl {

	/** False while the target runs and the backend (all-stop) does not accept commands. */
	public boolean isTargetAcceptingCommands();

	/**
	 * Runs the steps with the target stopped: a running target is interrupted first and resumed
	 * after the steps; rm gets the first error of the steps.
	 */
	public void executeWithTargetAvailable(IDMContext ctx, Sequence.Step[] stepsToExecute, RequestMonitor rm);
}
