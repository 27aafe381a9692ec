/*
 * Stand-in for the DSF-GDB session adapters (a project-named class in a CDT package): the set of
 * adapters of one GDB launch and its DSF session. At construction it makes, through
 * createModelAdapter, the model adapter of each type getModelAdapters() lists and registers it
 * with the session (the session's elements adapt to them), then makes through
 * createLaunchAdapter the adapter of each launch adapter type, which getLaunchAdapter serves.
 * A launch adapter is by default the session's model adapter of that type, and for the viewer
 * adapter types (content, model proxies, columns) the view-model adapter.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.debug.ui.actions.DsfRunControlCommand;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.DefaultRefreshAllTarget;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.IRefreshAllTarget;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.DefaultDsfSelectionPolicy;
import org.eclipse.cdt.dsf.gdb.internal.ui.commands.GdbTerminateCommand;
import org.eclipse.cdt.dsf.gdb.internal.ui.console.GdbCliConsole;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.ui.text.c.hover.ICEditorTextHover;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IResumeHandler;
import org.eclipse.debug.core.commands.IStepIntoHandler;
import org.eclipse.debug.core.commands.IStepOverHandler;
import org.eclipse.debug.core.commands.IStepReturnHandler;
import org.eclipse.debug.core.commands.ISuspendHandler;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelSelectionPolicyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

@SuppressWarnings("restriction")
public class GdbSessionAdaptersGlue {

	private final ILaunch fLaunch;
	private final DsfSession fSession;
	private final SteppingController fSteppingController;
	private final Map<Class<?>, Object> fModelAdapters = new LinkedHashMap<>();
	private final Map<Class<?>, Object> fLaunchAdapters = new LinkedHashMap<>();
	private final GdbCliConsole fConsole;

	public GdbSessionAdaptersGlue(ILaunch launch, DsfSession session, Class<?>[] launchAdapterTypes) {
		fLaunch = launch;
		fSession = session;
		fSteppingController = new SteppingController(session);
		for (Class<?> type : getModelAdapters()) {
			Object adapter = createModelAdapter(type, launch, session);
			if (adapter != null) {
				fModelAdapters.put(type, adapter);
				session.registerModelAdapter(type, adapter);
			}
		}
		for (Class<?> type : launchAdapterTypes) {
			Object adapter = createLaunchAdapter(type, launch, session);
			if (adapter != null) {
				fLaunchAdapters.put(type, adapter);
			}
		}
		fConsole = launch instanceof GdbLaunch ? new GdbCliConsole((GdbLaunch) launch) : null;
	}

	/** The model adapter types to make and register with the session (a list subclasses extend). */
	protected List<Class<?>> getModelAdapters() {
		// These types are fewer than those CDT's GdbSessionAdapters makes. That class also makes
		// adapters such as restart and disconnect handlers and a source display adapter.
		return new ArrayList<>(Arrays.asList(IViewerInputProvider.class, IDebugModelProvider.class,
				IModelSelectionPolicyFactory.class, IRefreshAllTarget.class, ICEditorTextHover.class,
				IResumeHandler.class, ISuspendHandler.class, IStepIntoHandler.class, IStepOverHandler.class,
				IStepReturnHandler.class, ITerminateHandler.class));
	}

	@SuppressWarnings("unchecked")
	protected <T> T createModelAdapter(Class<T> adapter, ILaunch launch, DsfSession session) {
		Object result = null;
		if (IViewerInputProvider.class.equals(adapter)) {
			result = new GdbViewModelAdapter(session, getSteppingController());
		} else if (IDebugModelProvider.class.equals(adapter)) {
			result = (IDebugModelProvider) () -> new String[] { GdbLaunch.GDB_DEBUG_MODEL_ID, ICBreakpoint.C_BREAKPOINTS_DEBUG_MODEL_ID };
		} else if (IModelSelectionPolicyFactory.class.equals(adapter)) {
			result = (IModelSelectionPolicyFactory) (element, context) -> element instanceof IDMVMContext
					? new DefaultDsfSelectionPolicy(((IDMVMContext) element).getDMContext()) : null;
		} else if (IRefreshAllTarget.class.equals(adapter)) {
			result = new DefaultRefreshAllTarget();
		} else if (ICEditorTextHover.class.equals(adapter)) {
			result = new GdbDebugTextHover();
		} else if (IResumeHandler.class.equals(adapter)) {
			result = new DsfRunControlCommand(session, getSteppingController(), DsfRunControlCommand.Kind.RESUME);
		} else if (ISuspendHandler.class.equals(adapter)) {
			result = new DsfRunControlCommand(session, getSteppingController(), DsfRunControlCommand.Kind.SUSPEND);
		} else if (IStepIntoHandler.class.equals(adapter)) {
			result = new DsfRunControlCommand(session, getSteppingController(), DsfRunControlCommand.Kind.STEP_INTO);
		} else if (IStepOverHandler.class.equals(adapter)) {
			result = new DsfRunControlCommand(session, getSteppingController(), DsfRunControlCommand.Kind.STEP_OVER);
		} else if (IStepReturnHandler.class.equals(adapter)) {
			result = new DsfRunControlCommand(session, getSteppingController(), DsfRunControlCommand.Kind.STEP_RETURN);
		} else if (ITerminateHandler.class.equals(adapter)) {
			result = new GdbTerminateCommand(launch);
		}
		return (T) result;
	}

	protected <T> T createLaunchAdapter(Class<T> adapter, ILaunch launch, DsfSession session) {
		Object result = fModelAdapters.get(adapter);
		if (IElementContentProvider.class.equals(adapter) || IModelProxyFactory.class.equals(adapter)
				|| IColumnPresentationFactory.class.equals(adapter)) {
			result = fModelAdapters.get(IViewerInputProvider.class);
		}
		return adapter.isInstance(result) ? adapter.cast(result) : null;
	}

	public <T> T getLaunchAdapter(Class<T> adapter) {
		Object result = fLaunchAdapters.get(adapter);
		return adapter.isInstance(result) ? adapter.cast(result) : null;
	}

	public ILaunch getLaunch() {
		return fLaunch;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public SteppingController getSteppingController() {
		return fSteppingController;
	}

	/** Unregisters the model adapters and disposes what they hold. */
	public void dispose() {
		for (Map.Entry<Class<?>, Object> entry : fModelAdapters.entrySet()) {
			if (fSession.getModelAdapter(entry.getKey()) == entry.getValue()) {
				fSession.unregisterModelAdapter(entry.getKey());
			}
			Object adapter = entry.getValue();
			if (adapter instanceof AbstractVMAdapter) {
				((AbstractVMAdapter) adapter).dispose();
			} else if (adapter instanceof DsfRunControlCommand) {
				((DsfRunControlCommand) adapter).dispose();
			}
		}
		fModelAdapters.clear();
		fLaunchAdapters.clear();
		fSteppingController.dispose();
		if (fConsole != null) {
			fConsole.destroy();
		}
	}
}
