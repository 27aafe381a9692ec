/*
 * Stand-in for CDT's DSF LaunchRootVMNode: the root node of the Debug view's layout. Its root
 * element is a launch, which sits in the viewer under the launch manager (the Debug view's
 * input), so the root delta is the launch's delta within the launch manager's. A LaunchesEvent
 * about the launch refreshes the launch's state and content; a change also expands it, so that
 * the viewer counts its children again, also when a new layout gives it other children than
 * the launch row has shown. Other events of the session may concern anything under it.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.launch;

import java.util.Arrays;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.RootVMNode;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

@SuppressWarnings("restriction")
public class LaunchRootVMNode extends RootVMNode {

	/** A change of launches, for the view model. */
	public static class LaunchesEvent {
		public enum Type {
			ADDED, REMOVED, CHANGED, TERMINATED
		}

		private final ILaunch[] fLaunches;
		private final Type fType;

		public LaunchesEvent(ILaunch[] launches, Type type) {
			fLaunches = launches;
			fType = type;
		}

		public ILaunch[] getLaunches() {
			return fLaunches;
		}

		public Type getType() {
			return fType;
		}

		@Override
		public String toString() {
			return "LaunchesEvent " + fType + " " + Arrays.toString(fLaunches); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public LaunchRootVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	@Override
	public boolean isDeltaEvent(Object rootObject, Object event) {
		if (event instanceof LaunchesEvent) {
			return Arrays.asList(((LaunchesEvent) event).getLaunches()).contains(rootObject);
		}
		return true;
	}

	@Override
	public int getDeltaFlags(Object event) {
		if (event instanceof LaunchesEvent) {
			LaunchesEvent.Type type = ((LaunchesEvent) event).getType();
			if (type == LaunchesEvent.Type.CHANGED) {
				return IModelDelta.STATE | IModelDelta.CONTENT | IModelDelta.EXPAND;
			}
			if (type == LaunchesEvent.Type.TERMINATED) {
				return IModelDelta.STATE | IModelDelta.CONTENT;
			}
		}
		return IModelDelta.NO_CHANGE;
	}

	@Override
	public void createRootDelta(Object rootObject, Object event, DataRequestMonitor<ModelDelta> rm) {
		ModelDelta managerDelta = new ModelDelta(DebugPlugin.getDefault().getLaunchManager(), IModelDelta.NO_CHANGE);
		int flags = event instanceof LaunchesEvent ? getDeltaFlags(event) : IModelDelta.NO_CHANGE;
		rm.done(managerDelta.addNode(rootObject, flags));
	}
}
