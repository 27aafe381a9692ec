package com.calvitro.egui.views;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.IAttachHostcodeStateChanged;
import com.calvitro.egui.mpd.service.MpdRunControl;
import com.calvitro.egui.mpd.viewmodel.InfoNotAvailableVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdContainerVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdHierarchyVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdLaunchDisabledVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdStackFramesVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdThreadVMNode;

import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.FullStackRefreshEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.LaunchRootVMNode;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch.GdbStandardProcessVMNode;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch.LaunchVMProvider;
import org.eclipse.cdt.dsf.mi.service.events.MpdDiscardingStateChangeEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.DefaultVMModelProxyStrategy;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.RegistryToggleState;

/**
 * Custom implementation of launch content provider (Debug view) to add MPD nodes.
 */
@SuppressWarnings("restriction")
public class MpdLaunchVMProvider extends LaunchVMProvider {

	private boolean isDiscarding = false;
	/** True while the hostcode is running. */
	private boolean isHostCodeRunning = true;
	/** Whether to hide MPD while the hostcode is not running. */
	private boolean isHideMPDDuringHostCode = true;

	/**
	 * Debug Context Listener to notify the active MPD processor of changes
	 */
	private IDebugContextListener fDebugContextListener = new IDebugContextListener() {

		@Override
		public void debugContextChanged(DebugContextEvent event) {
			// Only activations matter; other context events such as state changes do not move the
			// MPD processor selection.
			if ((event.getFlags() & DebugContextEvent.ACTIVATED) == 0) {
				return;
			}
			ISelection context = event.getContext();
			if (!(context instanceof IStructuredSelection)) {
				return;
			}
			Object element = ((IStructuredSelection)context).getFirstElement();
			// Only DSF view-model elements carry a data model context; other selections leave the
			// run control untouched.
			if (!(element instanceof IDMVMContext)) {
				return;
			}
			IDMContext dmc = ((IDMVMContext) element).getDMContext();
			notifyRunControlOfContextChange(dmc);
		}
		
	};

	/** Listener to react to changes in the Show MPD When Hostcode Stopped toggle state. */
	private IStateListener fShowMpdWhenHostcodeStoppedStateListener = new IStateListener() {
		public void handleStateChange(State state, Object oldValue) {
            if (oldValue instanceof Boolean) {
				// The stored flag is the state's previous value, taken as the new hide flag; a
				// toggle flips the value, so the old value equals the negation of the new one,
				// matching the constructor.
				isHideMPDDuringHostCode = (Boolean) oldValue;
				// Rebuilding here keeps the tree in step with the toggle without waiting for a
				// hostcode event. It runs on the provider's executor, as the event handlers do.
				if (!getExecutor().isShutdown()) {
					getExecutor().execute(() -> { if (!isDisposed()) createNodesLocal(); });
				}
            }
        }
   };

	

	/**
	 * Constructor
	 * 
	 * @param adapter
	 *            The adapter
	 * @param presentationContext
	 *            The presentation Context 
	 * @param session
	 *            The session on which to operate
	 */
	public MpdLaunchVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext, session);
		DebugUITools.getDebugContextManager().getContextService(getPresentationContext().getWindow()).addDebugContextListener(fDebugContextListener);
		// Listener registration runs on the session executor, since DSF session calls are confined
		// to that thread.
		session.getExecutor().execute(() -> session.addServiceEventListener(this, null));

		State state = getShowMpdWhenHostcodeStoppedState();
		Object value = state.getValue();
		if (value instanceof Boolean) {
			// The toggle means "show when stopped", so hiding is its negation: a true state gives
			// false here.
			isHideMPDDuringHostCode = !(Boolean) value;
		}

		state.addListener(fShowMpdWhenHostcodeStoppedStateListener);

		// The base class's createNodes is suppressed, so this call is what first populates the
		// tree.
		createNodesLocal();
	}

	
	private State getShowMpdWhenHostcodeStoppedState() {
		// Assumes an active workbench window exists; with none, the service lookup throws.
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ICommandService commandService = activeWorkbenchWindow.getService(ICommandService.class);
		Command command = commandService.getCommand("com.calvitro.egui.ui.show_mpd_when_hostcode_stopped");
		return command.getState(RegistryToggleState.STATE_ID);
	}

	/**
	 * Dispose and unregistered completed services for this provider.
	 */
	@Override
	public void dispose() {
		super.dispose();

        DsfSession session = getSession();
		// Once the session executor has shut down, submitting would be rejected, so the listener
		// removal is skipped.
		if (!session.getExecutor().isShutdown()) {
		    session.getExecutor().execute(() -> session.removeServiceEventListener(this));
		}
		DebugUITools.getDebugContextManager().getContextService(getPresentationContext().getWindow()).removeDebugContextListener(fDebugContextListener);

		// A fresh lookup returns the same command state, so this removes the listener added in the
		// constructor.
		getShowMpdWhenHostcodeStoppedState().removeListener(fShowMpdWhenHostcodeStoppedStateListener);
	}

	/**
	 * Event handler to refresh upon change to the discarding state of MPD.
	 * 
	 * @param event The change event.
	 */
	@DsfServiceEventHandler
	public void eventHandler(MpdDiscardingStateChangeEvent event) {
		isDiscarding = event.isDiscarding();
		// Every state change rebuilds the entire node tree, not just the affected branch; a
		// disposed provider builds none.
		if (!isDisposed()) {
			createNodesLocal();
		}
	}

	/**
	 * Event handler to capture whether the hostcode is running (i.e. has started and is not terminated). 
	 * @param event The state change event.
	 */
	@DsfServiceEventHandler
    public void eventHandler(IAttachHostcodeStateChanged event) {
		isHostCodeRunning = event.isHostcodeRunning();
		if (!isDisposed()) {
			createNodesLocal();
		}
	}


	/**
	 * Notifies the MPD run control back end of the context of the thread that MPD should attempt to look into.
	 * @param dmc The Data Model Context to attempt to set the selected processor to.
	 */
	protected void notifyRunControlOfContextChange(IDMContext dmc) {
		// Services may be touched only on the session executor, so the lookup and call are posted
		// there.
		getSession().getExecutor().execute(new DsfRunnable() {
        	public void run() {
        		DsfServicesTracker tracker = new DsfServicesTracker(MpdPlugin.getBundleContext(),
        				getSession().getId());
        		try {
        			MpdRunControl runControl = tracker.getService(MpdRunControl.class);
        			if (runControl != null) {
        				// The request monitor has no parent, so completion or failure of
        				// setActiveThread is not reported onward.
        				runControl.setActiveThread(dmc, true, new RequestMonitor(getExecutor(), null));
        			}
        		} finally {
        			// Disposing the tracker releases the service references even if the call
        			// throws.
        			tracker.dispose();
        		}
        	}
        });
	}

	/**
	 * We can not allow the version of createNode() called within the GDB class, so we redirect to
	 * doing nothing and route the calls to our private version of this
	 */
	@Override
	protected void createNodes() {
		// Do nothing, we control from within the local create
	}

	/**
	 * Create nodes for MPD
	 */
	private void createNodesLocal() {
		// All previous nodes are dropped first so the new layout never mixes with the old one.
		clearNodes(true);

		boolean hideMpdBecauseOfHostCode = !isHostCodeRunning && isHideMPDDuringHostCode;

		// Hostcode hiding wins over discarding: when both hold, the disabled root is shown rather
		// than the info node.
		if (isDiscarding || hideMpdBecauseOfHostCode) {
			if (hideMpdBecauseOfHostCode) {
				IRootVMNode launchNode = new MpdLaunchDisabledVMNode(this);
				setRootNode(launchNode);
			} else {
				IRootVMNode launchNode = new LaunchRootVMNode(this);
				setRootNode(launchNode);

				IVMNode info = new InfoNotAvailableVMNode(this, "...");
				addChildNodes(launchNode, new IVMNode[] { info });
			}
		} else {

			final IRootVMNode launchNode = new LaunchRootVMNode(this);
			setRootNode(launchNode);

			final IVMNode mpdHierarchyVMNode = new MpdHierarchyVMNode(this, getSession());
			final IVMNode mpdContainerVMNode = new MpdContainerVMNode(this, getSession());
			final IVMNode threadNode = new GdbStandardProcessVMNode(this);
			addChildNodes(launchNode, new IVMNode[] { mpdHierarchyVMNode, mpdContainerVMNode, threadNode });

			// The hierarchy node lists itself as a child so hierarchies can nest to any depth;
			// this needs recursive nodes enabled in createModelProxyStrategy.
			addChildNodes(mpdHierarchyVMNode, new IVMNode[] { mpdHierarchyVMNode, mpdContainerVMNode });

			final IVMNode threadVMNode = new MpdThreadVMNode(this, getSession());
			addChildNodes(mpdContainerVMNode, new IVMNode[] { threadVMNode });

			final IVMNode stackVMNode = new MpdStackFramesVMNode(this, getSession());
			addChildNodes(threadVMNode, new IVMNode[] { stackVMNode });
		}

	    ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
	    ILaunch[] launches = launchManager.getLaunches();

		// A CHANGED event for all current launches makes the viewer re-query through the new node
		// tree.
		handleEvent(new LaunchRootVMNode.LaunchesEvent(launches, LaunchRootVMNode.LaunchesEvent.Type.CHANGED));
	}

	/**
	 * Return true if these two events are related and the second should not be handled
	 * because it is covered by the same handling of the other 
	 * 
	 * @return Whether to skip the event, not skip it, or check the next one.
	 */
	@Override
	protected SKIP_RESULT canSkipHandlingEvent2(Object newEvent, Object eventToSkip) {
		
		boolean canSkipHandlingEvent = super.canSkipHandlingEvent(newEvent, eventToSkip);

		if (canSkipHandlingEvent) {
			return SKIP_RESULT.SKIP;
		}

		/*
		 *  Check if the new event is a duplicate of the pending event.
		 */
		
		if (newEvent instanceof FullStackRefreshEvent && eventToSkip instanceof FullStackRefreshEvent) {
			FullStackRefreshEvent newEventRefresh = (FullStackRefreshEvent) newEvent;
			FullStackRefreshEvent eventToSkipRefresh = (FullStackRefreshEvent) eventToSkip;
			// The cast assumes full stack refresh events always carry an execution context.
			IRunControl.IExecutionDMContext dmc = (IRunControl.IExecutionDMContext)newEventRefresh.getDMContext();

			if (dmc.equals(eventToSkipRefresh.getDMContext())) {
				return SKIP_RESULT.SKIP;
			}
		}
		
		/* 
		 * eventToSkip is the event sitting in the queue so, for example, if in the queue we have a
		 * resume, do not skip the update.  eventToSkip is a FullStackRefreshEvent even though it
		 * was added by the resume.  So if we are processing a FullStackRefreshEvent following a
		 * resume, don't skip.
		 */
		if (eventToSkip instanceof IRunControl.ISuspendedDMEvent || eventToSkip instanceof IRunControl.IResumedDMEvent || eventToSkip instanceof FullStackRefreshEvent) {
			// NEXT defers the decision to the next queued event instead of skipping or keeping
			// this one.
			return SKIP_RESULT.NEXT;
		}
		return SKIP_RESULT.DONT_SKIP;
	}

	/**
	 * Create the model proxy strategy.
	 * 
	 * We need to allow recursion on the root nodes of the MPD model
	 * 
	 * @param rootElement
	 *            The element for which to create the model proxy.
	 * @return The {@link IVMModelProxy} that will govern updates to this element.
	 */
	@Override
	protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
		DefaultVMModelProxyStrategy createModelProxyStrategy = (DefaultVMModelProxyStrategy) super.createModelProxyStrategy(rootElement);
		// Without this, the self-referencing MPD hierarchy node would not be allowed.
		createModelProxyStrategy.setAllowRecursiveVMNodes(true);
		return createModelProxyStrategy;
	}	
}
