/*
 * Stand-in for DSF-GDB's process node: under a launch, the launch's processes (the debugger's
 * and any program it started), as the platform's process elements, which the platform labels.
 * A process that is created refreshes the launch's content; one that changes or terminates
 * refreshes its own label.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

/**
 * Children come only from a launch that is the update's element itself, and the platform draws the
 * processes' labels. CDT's process node finds the launch among the element's ancestors and
 * provides its processes' labels itself.
 */
@SuppressWarnings("restriction")
public class GdbStandardProcessVMNode extends AbstractVMNode {

	public GdbStandardProcessVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	private static IProcess[] getProcesses(IViewerUpdate update) {
		Object element = update.getElement();
		return element instanceof ILaunch ? ((ILaunch) element).getProcesses() : new IProcess[0];
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			update.setChildCount(getProcesses(update).length);
			update.done();
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IProcess[] processes = getProcesses(update);
			for (int i = update.getOffset(); i < processes.length && i < update.getOffset() + update.getLength(); i++) {
				update.setChild(processes[i], i);
			}
			update.done();
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			update.setHasChilren(getProcesses(update).length > 0);
			update.done();
		}
	}

	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof DebugEvent && ((DebugEvent) event).getSource() instanceof IProcess) {
			switch (((DebugEvent) event).getKind()) {
			case DebugEvent.CREATE:
				return IModelDelta.CONTENT;
			case DebugEvent.CHANGE:
			case DebugEvent.TERMINATE:
				return IModelDelta.STATE;
			default:
			}
		}
		return IModelDelta.NO_CHANGE;
	}

	@Override
	public void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		int flags = getDeltaFlags(event);
		IProcess process = flags != IModelDelta.NO_CHANGE ? (IProcess) ((DebugEvent) event).getSource() : null;
		if (process != null && process.getLaunch() == parentDelta.getElement()) {
			if (flags == IModelDelta.CONTENT) {
				parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
			} else {
				parentDelta.addNode(process, flags);
			}
		}
		rm.done();
	}
}
