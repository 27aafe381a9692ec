/*
 * Stand-in for CDT's DSF IRunControl service: execution contexts, their state, and resume,
 * suspend and step, with the events that report state changes.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IRunControl extends IDsfService {

	/** Why the state of an execution context changed. */
	enum StateChangeReason {
		UNKNOWN, USER_REQUEST, STEP, BREAKPOINT, EXCEPTION, CONTAINER, WATCHPOINT, SIGNAL, SHAREDLIB, ERROR, EVALUATION, EVENT_BREAKPOINT
	}

	enum StepType {
		STEP_OVER, STEP_INTO, STEP_RETURN, INSTRUCTION_STEP_OVER, INSTRUCTION_STEP_INTO, INSTRUCTION_STEP_RETURN
	}

	/** Something that executes (a thread) and can be resumed or suspended. */
	interface IExecutionDMContext extends IDMContext {
	}

	/** An execution context that holds others (a process). */
	interface IContainerDMContext extends IExecutionDMContext {
	}

	interface IExecutionDMData extends IDMData {
		StateChangeReason getStateChangeReason();
	}

	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
		StateChangeReason getReason();
	}

	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
		StateChangeReason getReason();
	}

	/** A container suspended; the triggering contexts are the ones that caused it. */
	interface IContainerSuspendedDMEvent extends ISuspendedDMEvent {
		IExecutionDMContext[] getTriggeringContexts();
	}

	interface IContainerResumedDMEvent extends IResumedDMEvent {
		IExecutionDMContext[] getTriggeringContexts();
	}

	interface IStartedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	interface IExitedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	void getExecutionContexts(IContainerDMContext c, DataRequestMonitor<IExecutionDMContext[]> rm);

	void getExecutionData(IExecutionDMContext dmc, DataRequestMonitor<IExecutionDMData> rm);

	void canResume(IExecutionDMContext context, DataRequestMonitor<Boolean> rm);

	void canSuspend(IExecutionDMContext context, DataRequestMonitor<Boolean> rm);

	/** Whether the context is suspended; a null context asks about the whole target. */
	boolean isSuspended(IExecutionDMContext context);

	void resume(IExecutionDMContext context, RequestMonitor rm);

	void suspend(IExecutionDMContext context, RequestMonitor rm);

	boolean isStepping(IExecutionDMContext context);

	void canStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm);

	void step(IExecutionDMContext context, StepType stepType, RequestMonitor rm);
}
