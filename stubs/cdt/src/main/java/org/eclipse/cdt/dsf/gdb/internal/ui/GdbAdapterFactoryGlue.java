/*
 * Stand-in for the DSF-GDB adapter factory (a project-named class in a CDT package): the adapter
 * factory of GDB launches. The first request for an adapter of a launch whose session is active
 * makes the launch's adapter set (createGdbSessionAdapters); requests are served by the set's
 * launch adapters. A set lives until its launch is removed or disposeAdapterSet is called.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.ui.contexts.ISuspendTrigger;

@SuppressWarnings("restriction")
public class GdbAdapterFactoryGlue implements IAdapterFactory {

	private static final Map<ILaunch, GdbSessionAdaptersGlue> fgLaunchAdapterSets = new HashMap<>();

	private static final ILaunchesListener2 fgLaunchesListener = new ILaunchesListener2() {
		@Override
		public void launchesRemoved(ILaunch[] launches) {
			for (ILaunch launch : launches) {
				disposeAdapterSet(launch);
			}
		}

		@Override
		public void launchesAdded(ILaunch[] launches) {
		}

		@Override
		public void launchesChanged(ILaunch[] launches) {
		}

		@Override
		public void launchesTerminated(ILaunch[] launches) {
		}
	};

	static {
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(fgLaunchesListener);
	}

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof GdbLaunch)) {
			return null;
		}
		GdbLaunch launch = (GdbLaunch) adaptableObject;
		GdbSessionAdaptersGlue adapterSet;
		synchronized (fgLaunchAdapterSets) {
			adapterSet = fgLaunchAdapterSets.get(launch);
			if (adapterSet == null) {
				DsfSession session = launch.getSession();
				if (session == null || !session.isActive()
						|| !DebugPlugin.getDefault().getLaunchManager().isRegistered(launch)) {
					return null;
				}
				adapterSet = createGdbSessionAdapters(launch, session);
				fgLaunchAdapterSets.put(launch, adapterSet);
			}
		}
		return adapterSet.getLaunchAdapter(adapterType);
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IElementContentProvider.class, IModelProxyFactory.class, IColumnPresentationFactory.class,
				ISuspendTrigger.class, ITerminateHandler.class };
	}

	/** Makes the adapter set of a launch; called once per launch. */
	protected GdbSessionAdaptersGlue createGdbSessionAdapters(ILaunch launch, DsfSession session) {
		return new GdbSessionAdaptersGlue(launch, session, getAdapterList());
	}

	/** Disposes the adapter set of the launch, if it has one. */
	public static void disposeAdapterSet(ILaunch launch) {
		GdbSessionAdaptersGlue adapterSet;
		synchronized (fgLaunchAdapterSets) {
			adapterSet = fgLaunchAdapterSets.remove(launch);
		}
		if (adapterSet != null) {
			adapterSet.dispose();
		}
	}
}
