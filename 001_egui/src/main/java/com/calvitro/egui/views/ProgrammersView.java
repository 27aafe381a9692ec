/*
 * Debug view that places a filter text box above a virtual tree viewer, whose input comes from the
 * active debug context. When a context is activated and the view is visible, the first selected
 * element goes through ViewerInputService. The requestor applies the resolved input only when it
 * differs from the current one, then re-sends the filter text. Typing in the box passes the text
 * to the ProgrammersVMProvider behind the view and expands the tree when the text is non-empty.
 * createViewer registers listeners with the debug context service, the debug preference store and
 * the font registry, and dispose removes them.
 */
package com.calvitro.egui.views;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.DelegatingModelPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputRequestor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.PresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ViewerInputService;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;

/**
 * View showing the processor register groups, registers and breakpoints, 
 * with a register name filter.
 */
public class ProgrammersView extends AbstractDebugView implements IDebugContextListener, IPropertyChangeListener
{
    /**
     * Also used as the presentation context id and the help context id.
     */
    public static final String ID = "com.calvitro.egui.views.ProgrammersView";

    private PresentationContext presentationContext; 
    private DelegatingModelPresentation modelPresentation;
    private TreeModelViewer viewer;
    private ViewerInputService inputService;

    /**
     * Canceled updates are dropped, so a stale resolution cannot replace a newer input.
     */
    private IViewerInputRequestor fRequester = new IViewerInputRequestor() {
        @Override
        public void viewerInputComplete(IViewerInputUpdate update) {
            if (!update.isCanceled()) {
                viewerInputUpdateComplete(update);
            }
        }
    };
    private Composite composite;
    private Text filterText;

    protected void viewerInputUpdateComplete(IViewerInputUpdate update)
    {
        Object inputElement = update.getInputElement();
        if (inputElement == null) return;
        
        Object oldInput = viewer.getInput();
        // For ViewInputElement inputs, equality is by DM context, so reselecting the same frame
        // keeps the current tree and its expansion.
        if (oldInput != null && oldInput.equals(inputElement)) {
            return;
        }

        viewer.setInput(inputElement);
        // Re-sends the current text after an input change, so a filter event is dispatched again
        // for the session behind the new input.
        updateFilterText();
    }
    
    @Override
    protected Viewer createViewer(Composite parent)
    {
    	// To create the default pane, meaning look for any contributions, just get the model presentation
    	getModelPresentation();
    	
        // The presentation context is created before the viewer because the viewer's constructor
        // needs it.
        presentationContext = new PresentationContext(ID, this); 
        
        composite = new Composite(parent, SWT.NULL);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());

        filterText = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
  		filterText.setMessage("type register name filter text");
  		filterText.setToolTipText("Filter by register name prefix (Use *, ? as wildcards).");
  		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  		// Fires on every keystroke, so each edit builds and dispatches a new filter event.
  		filterText.addModifyListener(e -> updateFilterText());

        // SWT.VIRTUAL creates tree items only as they are shown; SWT.CHECK adds a checkbox to each
        // row.
        viewer = new TreeModelViewer(composite, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.CHECK, presentationContext );
        viewer.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        
        inputService = new ViewerInputService(viewer, fRequester); 
        // Exposes the tree's selection to the workbench as this part's selection.
        getSite().setSelectionProvider(viewer);
        
        IDebugContextService contextService = DebugUITools.getDebugContextManager().getContextService( getSite().getWorkbenchWindow() );
        contextService.addDebugContextListener(this);
        
		// This view receives both preference and font registry changes in propertyChange; both
		// listeners are removed again in dispose.
		DebugUIPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);			
		JFaceResources.getFontRegistry().addListener(this);			

		// Clear any status line error message when the tree gains or loses focus
		Listener listener = e -> 
		{
	      // The same listener serves focus-in and focus-out, clearing any error text shown on the
	      // status line.
	      IStatusLineManager mgr = getViewSite().getActionBars().getStatusLineManager();
	      mgr.setErrorMessage(null);
	    };
	    viewer.getControl().addListener(SWT.FocusIn, listener);
	    viewer.getControl().addListener(SWT.FocusOut, listener);
        
        return viewer;
    }
    
    private void updateFilterText()
    {
    	String text = filterText.getText();

		IVMProvider vmProviderForPart = VMHandlerUtils.getVMProviderForPart(this);
		// Before any input is resolved there may be no ProgrammersVMProvider, in which case the
		// text is not sent, though expansion below still happens.
		if (vmProviderForPart instanceof ProgrammersVMProvider)
		{
			ProgrammersVMProvider vmProvider = (ProgrammersVMProvider) vmProviderForPart;
			vmProvider.setFilterText(text);
		}

		// Clearing the text does not collapse the tree; expandAll runs only for a non-empty
		// filter.
		if (!text.isEmpty())
		{
			viewer.expandAll();
		}
    }

    protected Control getDefaultControl()
    {
        // The composite holding both the filter box and the tree is returned, so both count as the
        // view's default control.
        return composite;
    } 

    protected IDebugModelPresentation getModelPresentation() {
    	// Created lazily on first call; createViewer calls it early so the presentation exists
    	// before the viewer is built.
    	if (modelPresentation == null) {
            modelPresentation = new DelegatingModelPresentation();  
    	}
    	
    	return modelPresentation;
    }

    protected void setViewerInput(Object context) {
        Object current = getViewer().getInput();
        // Nothing changes when both inputs are null or they are equal; otherwise the viewer is
        // shown before it receives the new input.
        if (current == null && context == null) {
            return;
        }
        if (current != null && current.equals(context)) {
            return;
        }
        showViewer();
        getViewer().setInput(context);
    }

    @Override
    public void dispose()
    {
        // inputService is null if createViewer never ran, hence the check.
        if (inputService != null) inputService.dispose();    
        IDebugContextService contextService = DebugUITools.getDebugContextManager().getContextService( getSite().getWorkbenchWindow() );
        contextService.removeDebugContextListener(this);
        DebugUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        JFaceResources.getFontRegistry().removeListener(this);
        super.dispose();
    }

    @Override
    public void setFocus()
    {
    	viewer.getControl().setFocus();
    }

    @Override public void debugContextChanged(DebugContextEvent event) {
        // Only events carrying the ACTIVATED bit change the input; other flags are ignored.
        if ((event.getFlags() & DebugContextEvent.ACTIVATED) > 0)
        {
            contextActivated( event.getContext() );
        }
    }

    @Override public void propertyChange(PropertyChangeEvent event)
    {
		String propertyName = event.getProperty();
    	// Debug element colour, value background and variable font changes repaint the tree; every
    	// other property is ignored.
    	if (propertyName.equals(IDebugUIConstants.PREF_CHANGED_DEBUG_ELEMENT_COLOR)
            		|| propertyName.equals(IDebugUIConstants.PREF_CHANGED_VALUE_BACKGROUND)
            		|| propertyName.equals(IDebugUIConstants.PREF_VARIABLE_TEXT_FONT))
    	{
    		getViewer().refresh();
    	}
    }

    protected void contextActivated(ISelection selection)
    {
    	// Selections are ignored while the view is hidden; becomesVisible catches up.
    	if (!isAvailable() || !isVisible()) return;
    	// Only structured selections are handled, and only their first element is resolved into an
    	// input.
    	if (selection instanceof IStructuredSelection)
    	{
    		Object source = ((IStructuredSelection)selection).getFirstElement();
        	inputService.resolveViewerInput(source);
        }
    }

    @Override
    protected void becomesVisible() {
        // Catches up on the context that was active while the view was hidden, as contextActivated
        // returned early then.
        contextActivated(DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow()).getActiveContext());
    }

    protected void createActions() { }

    /**
     * Returns the help context id to use for this view's control.
     * 
     * @return the help context id to use for this view's control
     */
    protected String getHelpContextId() {
        return ID;
    }

    /**
     * Fill the context menu
     */
    protected void fillContextMenu(IMenuManager menu) {
        // Adds the standard additions group so other plug-ins can contribute, then refreshes
        // action enablement.
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        updateObjects();
    }

    protected void configureToolBar(IToolBarManager tbm)
    {
    }
}
