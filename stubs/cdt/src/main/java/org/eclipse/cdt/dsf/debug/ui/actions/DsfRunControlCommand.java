/*
 * Stand-in for CDT's DSF debug commands (resume, suspend, step into/over/return): the platform's
 * debug command handler of one kind for the elements of a DSF session. The execution context of
 * the selected element is resumed or suspended through the session's run control; steps go
 * through the session's stepping controller. Enablement asks the run control (can resume,
 * can suspend, can step).
 */
package org.eclipse.cdt.dsf.debug.ui.actions;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.StepType;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.IRequest;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IResumeHandler;
import org.eclipse.debug.core.commands.IStepIntoHandler;
import org.eclipse.debug.core.commands.IStepOverHandler;
import org.eclipse.debug.core.commands.IStepReturnHandler;
import org.eclipse.debug.core.commands.ISuspendHandler;

public class DsfRunControlCommand implements IResumeHandler, ISuspendHandler, IStepIntoHandler, IStepOverHandler,
		IStepReturnHandler {

	public enum Kind {
		RESUME, SUSPEND, STEP_INTO, STEP_OVER, STEP_RETURN
	}

	private final DsfSession fSession;
	private final SteppingController fSteppingController;
	private final Kind fKind;
	private final DsfServicesTracker fTracker;

	public DsfRunControlCommand(DsfSession session, SteppingController steppingController, Kind kind) {
		fSession = session;
		fSteppingController = steppingController;
		fKind = kind;
		fTracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), session.getId());
	}

	public void dispose() {
		fTracker.dispose();
	}

	private StepType getStepType() {
		switch (fKind) {
		case STEP_INTO:
			return StepType.STEP_INTO;
		case STEP_RETURN:
			return StepType.STEP_RETURN;
		default:
			return StepType.STEP_OVER;
		}
	}

	/** The execution context of the single selected element of this session, or null. */
	private IExecutionDMContext getContext(IDebugCommandRequest request) {
		Object[] elements = request.getElements();
		if (elements.length != 1 || !(elements[0] instanceof IDMVMContext)) {
			return null;
		}
		IExecutionDMContext context = DMContexts.getAncestorOfType(((IDMVMContext) elements[0]).getDMContext(), IExecutionDMContext.class);
		return context != null && fSession.getId().equals(context.getSessionId()) ? context : null;
	}

	@Override
	public void canExecute(final IEnabledStateRequest request) {
		final IExecutionDMContext context = getContext(request);
		if (context == null) {
			request.setEnabled(false);
			request.done();
			return;
		}
		final DataRequestMonitor<Boolean> rm = new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				request.setEnabled(isSuccess() && Boolean.TRUE.equals(getData()));
				request.done();
			}
		};
		runOnExecutor(request, () -> {
			IRunControl runControl = fTracker.getService(IRunControl.class);
			if (runControl == null) {
				rm.done(false);
			} else if (fKind == Kind.RESUME) {
				runControl.canResume(context, rm);
			} else if (fKind == Kind.SUSPEND) {
				runControl.canSuspend(context, rm);
			} else {
				fSteppingController.canEnqueueStep(context, getStepType(), rm);
			}
		});
	}

	@Override
	public boolean execute(final IDebugCommandRequest request) {
		final IExecutionDMContext context = getContext(request);
		if (context == null) {
			request.done();
			return false;
		}
		final RequestMonitor rm = new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					request.setStatus(getStatus());
				}
				request.done();
			}
		};
		runOnExecutor(request, () -> {
			IRunControl runControl = fTracker.getService(IRunControl.class);
			if (runControl == null) {
				rm.done();
			} else if (fKind == Kind.RESUME) {
				runControl.resume(context, rm);
			} else if (fKind == Kind.SUSPEND) {
				runControl.suspend(context, rm);
			} else {
				fSteppingController.enqueueStep(context, getStepType());
				rm.done();
			}
		});
		return false;
	}

	private void runOnExecutor(IRequest request, Runnable runnable) {
		try {
			fSession.getExecutor().execute(runnable);
		} catch (RejectedExecutionException e) {
			// The session has ended: nothing can run any more.
			if (request instanceof IEnabledStateRequest) {
				((IEnabledStateRequest) request).setEnabled(false);
			}
			request.done();
		}
	}
}
