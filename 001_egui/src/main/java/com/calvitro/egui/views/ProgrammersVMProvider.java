/*
 * Builds the DSF view model behind the programmer's view and keeps it current. setLayout builds a
 * tree with processor info, register groups and breakpoints under the root. Each group holds
 * general and pseudo registers, and pseudo registers hold breakpoints. update picks the tree input
 * from the selected element's stack frame or execution context. Platform breakpoint notifications
 * are turned into view-model events and run on the provider's executor, while refresh also flushes
 * the register and processor service caches. setFilterText turns view text into a
 * ProgrammersViewFilterEvent, keeps it as activeFilterEvent and dispatches it on the session; the
 * breakpoint listener added in the constructor is removed in dispose.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.service.IMpdRegisters;
import com.calvitro.egui.mpd.service.IProcessorInfo;
import com.calvitro.egui.mpd.service.MpdControl;
import com.calvitro.egui.mpd.viewmodel.GroupVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdPseBreakpointVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdPseRegisterVMNode;
import com.calvitro.egui.mpd.viewmodel.MpdRegisterVMNode;
import com.calvitro.egui.mpd.viewmodel.ProcInfoVMNode;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.breakpoints.BreakpointsChangedEvent;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat.AbstractElementVMProvider;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterRootDMVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;

public class ProgrammersVMProvider extends AbstractElementVMProvider
{
	/**
	 * Wraps each add, change and remove notification in a BreakpointsChangedEvent of the matching
	 * type and passes it to handleEventInExecThread, so the event is handled on the provider's
	 * executor instead of the notifying thread.
	 */
	private IBreakpointsListener fBreakpointsListener = new IBreakpointsListener()
	{
		@Override
		public void breakpointsRemoved(IBreakpoint[] breakpoints, IMarkerDelta[] deltas)
		{
			handleEventInExecThread(
					new BreakpointsChangedEvent(BreakpointsChangedEvent.Type.REMOVED, breakpoints));
		}
		@Override
		public void breakpointsChanged(IBreakpoint[] breakpoints, IMarkerDelta[] deltas)
		{
			handleEventInExecThread(
					new BreakpointsChangedEvent(BreakpointsChangedEvent.Type.CHANGED, breakpoints));
		}
		@Override
		public void breakpointsAdded(IBreakpoint[] breakpoints)
		{
			handleEventInExecThread(
					new BreakpointsChangedEvent(BreakpointsChangedEvent.Type.ADDED, breakpoints));
		}
	};

	/**
	 * A null context and null text give the ALWAYS matcher, so getActiveFilterEvent never returns
	 * null and matches every name until setFilterText replaces it.
	 */
	private ProgrammersViewFilterEvent activeFilterEvent = new ProgrammersViewFilterEvent(null, null);

    public ProgrammersVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext,
            DsfSession session) {
        super(adapter, presentationContext, session);

        // The node tree is built before the breakpoint listener is registered, so forwarded
        // breakpoint events always find a layout in place.
        setLayout();
        
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(fBreakpointsListener);
    }

    @Override
    public void dispose()
    {
		// Removing the listener first stops breakpoint notifications from queuing handleEvent on a
		// provider that super.dispose is tearing down.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(fBreakpointsListener);
        super.dispose();
    }

    private void setLayout()
    {
        // Drops any earlier layout so a second call does not stack duplicate nodes under the root.
        clearNodes();

        // Create a register access service.
        SyncRegisterDataAccess regAccess = new SyncRegisterDataAccess( getSession() );

        // Create the View Model Nodes.
        IRootVMNode rootNode = new RegisterRootDMVMNode(this);
        IVMNode     procNode = new ProcInfoVMNode(this, getSession());
    	IVMNode mpdRegisterGroupNode = new GroupVMNode(this, getSession());
    	// This breakpoint node sits directly under the root; a separate instance of the same class
    	// is placed under the pseudo-register node further down.
    	IVMNode mpdProcessorBreakpointNode = new MpdPseBreakpointVMNode(this, getSession());

        // Layout the nodes.
        addChildNodes(rootNode, new IVMNode[] {
            procNode, mpdRegisterGroupNode, mpdProcessorBreakpointNode 
        });


        // The group can have general registers or pseudo registers depending on the present filter
        IVMNode registersNode = new MpdRegisterVMNode(this, getSession(), regAccess);
        IVMNode pseRegistersNode = new MpdPseRegisterVMNode(this, getSession(), regAccess);

        // Both register node kinds share one SyncRegisterDataAccess and hang off the group node.
        addChildNodes( mpdRegisterGroupNode, new IVMNode[] { registersNode, pseRegistersNode });

        IVMNode pseBreakpointNode = new MpdPseBreakpointVMNode(this, getSession());
        addChildNodes( pseRegistersNode, new IVMNode[] { pseBreakpointNode });
        
        // Launch the layout.
        setRootNode(rootNode);
    }

    @Override
    public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
        return new ProgrammersViewColumnPresentation();
    } //createColumnPresentation

    @Override
    public String getColumnPresentationId(IPresentationContext context, Object element) {
        return ProgrammersViewColumnPresentation.ID;
    } //getColumnPresentationId
    

    /**
     * Based on the View Model document, an input must be selected based on 
     * context element from the debugger view. The input for this layout is 
     * the stack frame context, or else the execution context, of the 
     * selected element.
     */
    @Override
    public void update(final IViewerInputUpdate update) {
        // First retrieve the actual element that was the input from which 
        // the view model tree has been created.
        Object element = update.getElement();
        if (element instanceof IDMVMContext) {
            // Has the element provided a DM context?
            IDMContext ctx = ((IDMVMContext)element).getDMContext();
            // The frame is preferred; a selected thread with no frame falls back to its execution
            // context, and anything with neither goes to the superclass.
            IDMContext selDmc = DMContexts.getAncestorOfType(ctx, IStack.IFrameDMContext.class);
            if (selDmc == null)  {
                selDmc = DMContexts.getAncestorOfType(ctx, IRunControl.IExecutionDMContext.class);
            }
            if (selDmc != null) {
                // If the element had a DM context, then use that as the 
                // root node input.
                update.setInputElement(new ViewInputElement(getRootVMNode(), selDmc));
                update.done();
                return;
            }
        }

        // If the element didn't have any of the required contexts, just let 
        // the super-class process it.   
        super.update(update);
    }
    
    /**
     * ViewInputElement - the input object to use for the view model tree.
     * Represents the context that should be used for the view tree.
     */
    private class ViewInputElement extends AbstractVMContext implements IDMVMContext {
        /**
         * The only state of the input. equals and hashCode use it alone, so two inputs for the
         * same context compare equal and ProgrammersView skips resetting its tree.
         */
        private final IDMContext fDMContext;
        
        public ViewInputElement(IVMNode node, IDMContext dmc) {
            super(node);
            fDMContext = dmc;
        }

        @Override
        public IDMContext getDMContext() {
            return fDMContext;
        }

		@Override
        public <T> T getAdapter(Class<T> adapter) {
            // Lookup order: the superclass adapter, then the context itself if it is of the
            // requested type, then the context's own getAdapter.
            Object superAdapter = super.getAdapter(adapter);
            if (superAdapter != null) {
                return adapter.cast(superAdapter);
            } else if (adapter.isInstance(fDMContext)) {
                return adapter.cast(fDMContext);
            } else {
                return fDMContext.getAdapter(adapter);
            }
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ViewInputElement && ((ViewInputElement)obj).fDMContext.equals(fDMContext)) {
                return true;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return fDMContext.hashCode();
        }
    }	

    @Override
    public void refresh()
    {
    	// The base refresh runs at once; the cache flush is only queued on the session executor,
    	// so it may finish after the refresh has started.
    	super.refresh();
        try {
            getSession().getExecutor().execute(new DsfRunnable() {
                @Override public void run() {
                    DsfServicesTracker tracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), getSession().getId());
                    IMpdRegisters registerService = tracker.getService(IMpdRegisters.class);
                    // Services that are absent or do not implement ICachingService are skipped;
                    // flushCache(null) is passed to each one that does.
                    if (registerService instanceof ICachingService)
                    {
                    	((ICachingService)registerService).flushCache(null);
                    }

                    IProcessorInfo processorsService = tracker.getService(IProcessorInfo.class);
                    if (processorsService instanceof ICachingService)
                    {
                    	((ICachingService)processorsService).flushCache(null);
                    }

                    // The tracker lives only for this run, so the service references it handed out
                    // are released here.
                    tracker.dispose();
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Lets listeners on any thread feed events into handleEvent, which then runs on the provider's
     * executor.
     */
    public void handleEventInExecThread(final Object event)
    {
    	getExecutor().execute(new DsfRunnable()
    	{
    		@Override
    		public void run()
    		{
    			handleEvent(event);
    		}
    	});
    }

	@Override
	protected boolean canSkipHandlingEvent(Object newEvent, Object eventToSkip)
	{
		// A queued event may be dropped whenever the newer event is a suspend, whatever the queued
		// event is. For example, a pending breakpoint change is skipped when a suspend follows it.
		return newEvent instanceof IRunControl.ISuspendedDMEvent;
	}

	public void setFilterText(final String text)
	{
		final DsfSession session = getSession();
		// On an inactive session nothing is queued and activeFilterEvent keeps its previous
		// filter.
		if (!session.isActive())
			return;

		session.getExecutor().execute(new DsfRunnable()
		{
			@Override
			public void run()
			{
				final DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(), getSession().getId());
				try
				{
					MpdControl control = tracker.getService(MpdControl.class);
					// Without an MpdControl service the filter is neither stored nor dispatched.
					if (control != null)
					{
						// The event is stored before dispatch, so getActiveFilterEvent returns the
						// same object that handlers receive.
						activeFilterEvent = new ProgrammersViewFilterEvent(control.getContext(), text);
						session.dispatchEvent(activeFilterEvent, null);
					}
				} finally
				{
					// The finally block disposes the tracker even if service lookup or dispatch
					// throws.
					tracker.dispose();
				}
			}
		});
	}

	public ProgrammersViewFilterEvent getActiveFilterEvent()
	{
		return this.activeFilterEvent;
	}

    @Override
    protected IVMModelProxy createModelProxyStrategy( Object rootElement ) {
    	// Replaces the base model proxy with ProgrammersVMModelProxyStrategy for each root
    	// element.
    	return new ProgrammersVMModelProxyStrategy(this, rootElement);
    }
  
}
