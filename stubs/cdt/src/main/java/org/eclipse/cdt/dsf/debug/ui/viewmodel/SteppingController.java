/*
 * Stand-in for CDT's DSF SteppingController: takes the steps of a session's execution contexts
 * through the run control, one at a time per context. A step asked for while an earlier step
 * of the same context still runs waits (up to MAX_QUEUED_STEPS of them) until the context
 * suspends again, so that quickly repeated step commands run one after the other.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.StepType;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

@ConfinedToDsfExecutor("fSession.getExecutor()")
public class SteppingController {

	public static final int MAX_QUEUED_STEPS = 5;

	private final DsfSession fSession;
	private final DsfServicesTracker fTracker;
	/** The contexts whose step runs, each with the steps waiting behind it. */
	private final Map<IExecutionDMContext, LinkedList<StepType>> fStepping = new HashMap<>();

	public SteppingController(DsfSession session) {
		fSession = session;
		fTracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), session.getId());
		try {
			session.getExecutor().execute(() -> session.addServiceEventListener(this, null));
		} catch (RejectedExecutionException e) {
			// The session has already ended.
		}
	}

	public DsfSession getSession() {
		return fSession;
	}

	public void dispose() {
		try {
			fSession.getExecutor().execute(() -> fSession.removeServiceEventListener(this));
		} catch (RejectedExecutionException e) {
			// The session has ended and dropped its listeners.
		}
		fTracker.dispose();
	}

	/** Whether a step of the context can be taken now or queued behind the running one. */
	public void canEnqueueStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm) {
		IRunControl runControl = fTracker.getService(IRunControl.class);
		LinkedList<StepType> queued = fStepping.get(context);
		if (runControl == null) {
			rm.done(false);
		} else if (queued != null) {
			rm.done(queued.size() < MAX_QUEUED_STEPS);
		} else {
			runControl.canStep(context, stepType, rm);
		}
	}

	/** Steps the context now, or once its running step has ended. */
	public void enqueueStep(IExecutionDMContext context, StepType stepType) {
		LinkedList<StepType> queued = fStepping.get(context);
		if (queued == null) {
			doStep(context, stepType, new LinkedList<StepType>());
		} else if (queued.size() < MAX_QUEUED_STEPS) {
			queued.add(stepType);
		}
	}

	private void doStep(final IExecutionDMContext context, final StepType stepType, LinkedList<StepType> waiting) {
		final IRunControl runControl = fTracker.getService(IRunControl.class);
		if (runControl == null) {
			return;
		}
		fStepping.put(context, waiting);
		runControl.canStep(context, stepType, new DataRequestMonitor<Boolean>(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (isSuccess() && Boolean.TRUE.equals(getData())) {
					runControl.step(context, stepType, new RequestMonitor(fSession.getExecutor(), null) {
						@Override
						protected void handleError() {
							fStepping.remove(context);
							super.handleError();
						}
					});
				} else {
					fStepping.remove(context);
				}
			}
		});
	}

	/** A stepping context that suspended (itself or through a container) takes its next step. */
	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent event) {
		for (IExecutionDMContext context : stepsEndedBy(event.getDMContext())) {
			LinkedList<StepType> queued = fStepping.remove(context);
			if (queued != null && !queued.isEmpty()) {
				doStep(context, queued.removeFirst(), queued);
			}
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(IExitedDMEvent event) {
		for (IExecutionDMContext context : stepsEndedBy(event.getDMContext())) {
			fStepping.remove(context);
		}
	}

	private LinkedList<IExecutionDMContext> stepsEndedBy(IExecutionDMContext eventContext) {
		LinkedList<IExecutionDMContext> ended = new LinkedList<>();
		for (Iterator<IExecutionDMContext> it = fStepping.keySet().iterator(); it.hasNext();) {
			IExecutionDMContext context = it.next();
			if (DMContexts.isAncestorOf(context, eventContext)) {
				ended.add(context);
			}
		}
		return ended;
	}
}
