/*
 * Builds an Eclipse view in which the user picks one of the commands that a tools service offers
 * for the processors selected in the Debug view, then edits that command's arguments.
 * Debug-context changes and suspend events lead to a refresh on the DSF executor, which resolves
 * the selected containers and asks the service for commands. The refresh groups those commands
 * into tree nodes and then, on the display thread, fills the combo. The combo text (kept in step
 * with the tree selection) goes back to the executor to fetch the command's argument map, and the
 * display thread builds one row of widgets per argument. Edits in those widgets go back to the
 * service as setBoolean or setValue calls. Session, command and last-shown state are written on
 * the executor, while widgets are touched only inside Display.asyncExec runnables or SWT
 * listeners.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdLaunch;
import com.calvitro.egui.mpd.service.ArgumentValueException;
import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.IMpdProcesses.IMpdContainerDMContext;
import com.calvitro.egui.mpd.service.IMpdTools;
import com.calvitro.egui.mpd.service.IMpdTools.IApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentApplicabilityKey;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentInfo;
import com.calvitro.egui.mpd.service.IMpdTools.ICommandInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class CalvitroToolsView extends ViewPart {
	private MenuManager fMenuManager;

    private StyledText fDebugSelectionSummaryText;
    private DsfSession fSession;
    private Combo fToolCombo;
    /**
     * Written only after getCommands succeeds, then passed to getFilteredParameterMap so argument
     * applicability is computed for the same processors the combo was filled for.
     */
    private IMpdContainerDMContext[] fSelectedProcessorDmcs;
    /**
     * Command name to command info, as returned by getCommands; null until the first successful
     * refresh, which is why fillContentPanelInExecutorThread checks for null.
     */
    private Map<String,ICommandInfo> fToolCommands;
    /**
     * Insertion-ordered so the tree shows groups in constructor order; extractGroups looks up the
     * keys trace, log, analysis and other, so removing one of them makes that lookup throw
     * NullPointerException.
     */
    private Map<String, CalvitroToolsViewGroupNode> fToolCommandGroups;
    private Composite fContentPanel;
    private Composite fNoSelectionPage;
    private StackLayout fStackLayout;
    private Label fNoSelectionLabel;
    /**
     * Modify fires on every text change and passes exiting=false, so a partly typed name that
     * matches no command leaves the current panel alone.
     */
    private Listener fComboListener = e -> {comboListener(e, false);};
    /**
     * Selection, DefaultSelection and FocusOut pass exiting=true, which lets an unknown command
     * name clear the panel.
     */
    private Listener fComboListenerExiting = e -> {comboListener(e, true);};
    private ISelectionChangedListener fTreeListener = e -> {treeListener(e);};
    /**
     * When true the combo lists a tool::command entry for each applicability key; when false it
     * lists plain command names.
     */
    private boolean SHOW_TOOLS_BY_DEFAULT = false;
    private TreeViewer fTreeViewer;
    /**
     * Last combo text the panel was built for; a repeat of the same text is ignored, and setting
     * this to null forces the next fill to rebuild.
     */
    private String fLastCommandAndTool;
    private IDebugContextListener fDebugContextEventsListener;
    /**
     * Groups are created before any widget exists, so the tree content provider and its input are
     * the same fixed map that extractGroups refills later.
     */
    public CalvitroToolsView() {
    	fToolCommandGroups = new LinkedHashMap<>();
    	fToolCommandGroups.put("trace", new CalvitroToolsViewGroupNode("Traces"));
    	fToolCommandGroups.put("log", new CalvitroToolsViewGroupNode("Log Control"));
    	fToolCommandGroups.put("analysis", new CalvitroToolsViewGroupNode("Analysis Tools"));
    	fToolCommandGroups.put("other", new CalvitroToolsViewGroupNode("Other"));
	}

	/**
	 * Lays out three controls with a FormLayout: the left control runs from the edge to the sash,
	 * and the right control runs from the sash to the far edge.
	 */
	private void doSashLayout(final Composite parent,
            final Control leftControl, final Sash sash,
            final Control rightControl) {
        final FormLayout form = new FormLayout();
        parent.setLayout(form);

        final FormData button1Data = new FormData();
        button1Data.left = new FormAttachment(0, 0);
        button1Data.right = new FormAttachment(sash, 0);
        button1Data.top = new FormAttachment(0, 0);
        button1Data.bottom = new FormAttachment(100, 0);
        leftControl.setLayoutData(button1Data);

        // The sash starts at 15% of the width and stays at least 20 pixels from either edge when
        // dragged.
        final int limit = 20, percent = 15;
        final FormData sashData = new FormData();
        sashData.left = new FormAttachment(percent, 0);
        sashData.top = new FormAttachment(0, 0);
        sashData.bottom = new FormAttachment(100, 0);
        sash.setLayoutData(sashData);
        // Clamps the drag position; with client width 500 and sash width 3, right is 477, so a
        // drag to 490 stops at 477 and a drag to 5 stops at 20. After the first drag the sash is
        // attached at an absolute pixel offset, no longer a percentage.
        sash.addListener(SWT.Selection, e -> {
            final Rectangle sashRect = sash.getBounds();
            final Rectangle shellRect = parent.getClientArea();
            final int right = shellRect.width - sashRect.width - limit;
            e.x = Math.max(Math.min(e.x, right), limit);
            // Layout is redone only when the clamped position differs from where the sash already
            // is.
            if (e.x != sashRect.x) {
                sashData.left = new FormAttachment(0, e.x);
                parent.layout();
            }
        });

        final FormData button2Data = new FormData();
        button2Data.left = new FormAttachment(sash, 0);
        button2Data.right = new FormAttachment(100, 0);
        button2Data.top = new FormAttachment(0, 0);
        button2Data.bottom = new FormAttachment(100, 0);
        rightControl.setLayoutData(button2Data);
    }

	/**
	 * Builds the widgets in a fixed order. addToolComboListeners needs both the combo and the tree
	 * viewer; doSashLayout runs after every child exists; registerForDsfEvents runs before
	 * refreshUI so that fSession is set and the refresh goes to the executor.
	 */
	@Override
	public void createPartControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        fTreeViewer = new TreeViewer(composite, SWT.NONE);
        fTreeViewer.setLabelProvider(new CalvitroToolsViewLabelProvider());
        fTreeViewer.setContentProvider(new CalvitroToolsViewTreeContentProvider(fToolCommandGroups));
        fTreeViewer.setInput(fToolCommandGroups);
        final Sash sash = new Sash(composite, SWT.VERTICAL);
        final Composite detailComposite = new Composite(composite, SWT.NONE);
        detailComposite.setLayout(GridLayoutFactory.fillDefaults().create());
        final Link link = new Link(detailComposite, SWT.NONE);
        link.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).create());
        link.setText("The Calvitro Tools view is a prototype. Please submit feedback: <a href=\"mailto:feedback@tools.example\">feedback@tools.example</a>");
        // Clicking the anchor hands its href text to the system handler; an empty or null text
        // opens nothing.
        link.addListener(SWT.Selection, e -> {if (e.text != null && !e.text.isEmpty()) {Program.launch(e.text);}});
        fDebugSelectionSummaryText = new StyledText(detailComposite, SWT.READ_ONLY | SWT.BORDER);
        fDebugSelectionSummaryText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        // Matching the parent background makes the read-only summary look like a label while
        // keeping text selection and the context menu.
        fDebugSelectionSummaryText.setBackground(detailComposite.getBackground());
        fToolCombo = new Combo(detailComposite, SWT.READ_ONLY | SWT.SIMPLE);
        fToolCombo.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        addToolComboListeners();

		// The StackLayout shows either the reusable no-selection page or a scrolled argument
		// panel; whichever panel is replaced is disposed, unless it is the no-selection page.
		fContentPanel = new Composite(detailComposite, SWT.BORDER);
        fStackLayout = new StackLayout();
		fContentPanel.setLayout(fStackLayout);
		fContentPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		fNoSelectionPage = new Composite(fContentPanel, SWT.NONE);
		fNoSelectionPage.setLayout(new RowLayout());
		fNoSelectionLabel = new Label(fNoSelectionPage, SWT.NONE);
		fNoSelectionLabel.setText("");

		doSashLayout(composite, fTreeViewer.getControl(), sash, detailComposite);
        // Create menu
        fMenuManager = new MenuManager();
        Menu menu = fMenuManager.createContextMenu(fDebugSelectionSummaryText);
        fDebugSelectionSummaryText.setMenu(menu);
        // Registering with a null menu id makes the workbench use the view's own id, so other
        // plug-ins can contribute to this menu.
        getViewSite().registerContextMenu(fMenuManager, null);
        
        registerForDsfEvents();
        registerForDebugContextEvents();
        refreshUI();
	}

	@Override
	public void setFocus() {
		fDebugSelectionSummaryText.setFocus();
	}

	@Override
	public void dispose() {
		// Both listeners are removed before super.dispose so that no refresh is queued against
		// widgets that are being torn down.
		unregisterForDebugContextEvents();
		unregisterForDsfEvents();
		super.dispose();
		fMenuManager.dispose();
	}

    private void registerForDebugContextEvents() {
        // Each debug-context change first switches the event subscription to the newly selected
        // session, then refreshes against it.
        fDebugContextEventsListener = event -> {
            registerForDsfEvents();
            refreshUI();
        };
        DebugUITools.addPartDebugContextListener(getSite(), fDebugContextEventsListener);
    }

    /**
     * Does nothing when the selected session is the same as the current one, including when both
     * are null. Otherwise it drops the listener on the old session, which also sets fSession to
     * null, and subscribes to the new session on that session's executor.
     */
    private void registerForDsfEvents() {
    	DsfSession session = getSelectedSession();
    	if (Objects.equals(session, fSession)) {
    		return;
    	}
    	unregisterForDsfEvents();
    	if (session != null) {
    		fSession = session;
        	fSession.getExecutor().submit(new DsfRunnable() {@Override public void run() {
        		fSession.addServiceEventListener(CalvitroToolsView.this, null);
        	}});
    	}
    }

    private void unregisterForDebugContextEvents() {
        DebugUITools.removePartDebugContextListener(getSite(), fDebugContextEventsListener);
    }

    /**
     * Returns a session only when every selected element adapts to the debugger's launch type and
     * all of those launches share one session. Any other element or a second session gives null,
     * and so does an empty selection, because the loop never assigns a session.
     */
    private DsfSession getSelectedSession() {
        final ISelection context = DebugUITools.getDebugContextForPart(this);
        if (context == null) {
            return null;
        }
        if (!(context instanceof IStructuredSelection)) {
            return null;
        }
        DsfSession session = null;
        final IStructuredSelection selection = (IStructuredSelection) context;
        for (Object oneSelection : selection.toList()) {
            final ILaunch launch = Adapters.adapt(oneSelection, ILaunch.class);
            if (!(launch instanceof MpdLaunch)) {
                return null;
            }
            MpdLaunch mpdLaunch = ((MpdLaunch) launch);
            if (session == null) {
                session = mpdLaunch.getSession();
            } else if (!session.equals(mpdLaunch.getSession())) {
                return null;
            }
        }

        return session;
    }

	/**
	 * Always completes drm. It passes an empty array when there is no structured debug context or
	 * no processes service, and otherwise lets the service expand the selected elements into their
	 * descendant containers.
	 */
	@ConfinedToDsfExecutor("fSession.getExecutor()")
	private void getSelectedProcessors(DataRequestMonitor<IMpdContainerDMContext[]> drm) {
        final ISelection context = DebugUITools.getDebugContextForPart(this);
		if (context == null) {
			drm.done(new IMpdContainerDMContext[] {});
			return;
		}
		if (!(context instanceof IStructuredSelection)) {
			drm.done(new IMpdContainerDMContext[] {});
			return;
		}
		Object[] selections = ((IStructuredSelection) context).toArray();
		// The tracker is disposed as soon as the lookup is done; the service reference obtained
		// from it is still used for the call below.
		final DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(), fSession.getId());
		IMpdProcesses processesService = tracker.getService(IMpdProcesses.class);
		tracker.dispose();
		if (processesService == null) {
			drm.done(new IMpdContainerDMContext[] {});
			return;
		}
		processesService.getDescendentContainers(selections, drm);
	}

	private void setText(String text) {
		setText(text, new StyleRange[0]);
	}

	/**
	 * Callers may be on the executor thread, so the update is posted to the display thread and
	 * skipped if the view was closed before it runs.
	 */
	private void setText(String text, StyleRange[] ranges) {
		Display.getDefault().asyncExec(() -> {
			if (!fDebugSelectionSummaryText.isDisposed()) {
				fDebugSelectionSummaryText.setText(text);
				fDebugSelectionSummaryText.setStyleRanges(ranges);
			}
		});
	}
	
	private void clearUI() {
		clearUI("");
	}

	/**
	 * Disables and empties the combo and shows the message on the no-selection page; the previous
	 * argument panel is disposed only after it has been replaced as top control.
	 */
	private void clearUI(final String string) {
		Display.getDefault().asyncExec(() -> {
			if (!fToolCombo.isDisposed()) {
				fToolCombo.setItems(new String[] {});
				fToolCombo.setEnabled(false);
				fNoSelectionLabel.setText(string);
				// pack resizes the label to fit the new message, because RowLayout sizes children
				// to their preferred size.
				fNoSelectionLabel.pack(true);
				Control oldTop = fStackLayout.topControl;
				fStackLayout.topControl = fNoSelectionPage;
				if (oldTop != null && oldTop != fNoSelectionPage) {
					disposeControls(oldTop);
				}
				fContentPanel.layout();
			}
		});
	}
	
	/**
	 * Disposes children depth-first before their parent.
	 */
	private void disposeControls(Control control) {
		if (control instanceof Composite) {
			Composite composite = (Composite) control;
			for (Control child : composite.getChildren()) {
				disposeControls(child);
			}
		}
		control.dispose();
	}

	/**
	 * Always used in a pair with removeToolComboListeners, around programmatic changes to the
	 * combo, so that setItems and select do not trigger panel fills partway through.
	 */
	private void addToolComboListeners() {
		fToolCombo.addListener(SWT.Selection, fComboListenerExiting);
		fToolCombo.addListener(SWT.DefaultSelection, fComboListenerExiting);
		fToolCombo.addListener(SWT.FocusOut, fComboListenerExiting);
		fToolCombo.addListener(SWT.Modify, fComboListener);
		fTreeViewer.addSelectionChangedListener(fTreeListener);
	}
	
	private void removeToolComboListeners() {
		fToolCombo.removeListener(SWT.Selection, fComboListenerExiting);
		fToolCombo.removeListener(SWT.DefaultSelection, fComboListenerExiting);
		fToolCombo.removeListener(SWT.FocusOut, fComboListenerExiting);
		fToolCombo.removeListener(SWT.Modify, fComboListener);
		fTreeViewer.removeSelectionChangedListener(fTreeListener);
	}

	/**
	 * Widget work stays on the display thread; the command lookup is handed to the session
	 * executor, where fToolCommands and fLastCommandAndTool are read and written.
	 */
	private void fillContentPanel(final String commandAndTool, boolean exiting) {
		if (fSession != null) {
	    	fSession.getExecutor().submit(new DsfRunnable() {@Override public void run() {
	    		fillContentPanelInExecutorThread(commandAndTool, exiting);
	    	}});
		} else {
			setText(
        			"Calvitro Trace Control requires an MPD debug session to be selected in the Debug view."
        			);
		}
	}

	@ConfinedToDsfExecutor("fSession.getExecutor()")
	private void fillContentPanelInExecutorThread(String commandAndTool, boolean exiting) {
		// An unchanged combo text returns at once, so the Modify, Selection and FocusOut events
		// from one user action build the panel only once.
		if (commandAndTool.equals(fLastCommandAndTool)) {
			return;
		}
		fLastCommandAndTool = commandAndTool;
		// Takes the command from the last segment and the tool from the one before it: "t::log"
		// gives tool t and command log, "cputrace" gives command cputrace and no tool, and
		// "a::b::c" gives tool b and command c.
		String[] split = commandAndTool.split("::");
		String command = split[split.length - 1];
		String tool = (split.length > 1) ? split[split.length - 2] : null;
		if (fToolCommands != null && fToolCommands.containsKey(command)) {
			ICommandInfo iCommandInfo = fToolCommands.get(command);
			final DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(), fSession.getId());
			IMpdTools mpdToolsService = tracker.getService(IMpdTools.class);
			tracker.dispose();
			if (mpdToolsService == null) {
				clearUI("The MPD Tools Service is not available to enable this view.");
			} else {
				// The result comes back on the executor; only the widget building is posted to the
				// display thread, with the command and map captured for that runnable.
				mpdToolsService.getFilteredParameterMap(iCommandInfo, fSelectedProcessorDmcs, tool,
						new DataRequestMonitor<Map<? extends IArgumentInfo, ? extends IArgumentApplicability>>(fSession.getExecutor(), null) {
							protected void handleCompleted() {
								if (!isSuccess()) {
									clearUI(
											"Unexpected error while trying to populate this view. See log for more details: "
													+ getStatus());
									MpdPlugin.log(getStatus());
								} else {
									Map<? extends IArgumentInfo, ? extends IArgumentApplicability> helps = getData();
									Display.getDefault().asyncExec(() -> {createUIElements(command, helps);});
								}
							}
						});
			}
		} else {
			// An unknown name clears the panel only on an exiting event, so typing does not flash
			// the empty page.
			if (exiting) {
				clearUI();
			}
		}
	}
	
	/**
	 * The event is not read, which is why the refresh passes null. The tree selection is moved to
	 * match the combo text before the fill is requested.
	 */
	private void comboListener(Event event, boolean exiting) {
		String text = fToolCombo.getText();
		Optional<String> treeSelection = getTreeSelection();
		if (!treeSelection.isPresent() || !text.equals(treeSelection.get())) {
			fTreeViewer.setSelection(new StructuredSelection(text));
		}
		fillContentPanel(text, exiting);
	}

	/**
	 * Only string elements, which are command names, are copied into the combo; selecting a group
	 * node changes nothing.
	 */
	private void treeListener(SelectionChangedEvent event) {
		Optional<String> string = getTreeSelection();
		string.ifPresent(s -> {fToolCombo.setText(s);});
	}

	private Optional<String> getTreeSelection() {
		ISelection selection = fTreeViewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object firstElement = structuredSelection.getFirstElement();
			if (firstElement instanceof String) {
				return Optional.of((String) firstElement);
			}
		}
		return Optional.empty();
	}

	/**
	 * A check box sends its own selection state, while a push button such as Check Recommended
	 * always sends true because it lacks the CHECK style. A grayed check box, which stands for
	 * mixed values, is not sent.
	 */
	private void buttonListener(Event event) {
		Button button = (Button) event.widget;
		boolean newState = button.getSelection() || (button.getStyle() & SWT.CHECK) != SWT.CHECK;
		IArgumentApplicability info  = (IArgumentApplicability) button.getData();
		if (!button.getGrayed() && fSession != null) {
        	final DsfRunnable innerDsfThread = new DsfRunnable(){@Override public void run() {
                final DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(),
                        fSession.getId());
                final IMpdTools mpdToolsService = tracker.getService(IMpdTools.class);
                tracker.dispose();
                // The monitor runs on the session executor, so on success the refresh can be
                // called directly there.
                mpdToolsService.setBoolean(info, newState, new RequestMonitor(fSession.getExecutor(), null) {
                	protected void handleSuccess() {
                		// Applying the argument named all can change other arguments, so the panel
                		// is rebuilt from fresh service data; clearing fLastCommandAndTool makes
                		// sure the rebuild is not skipped.
                		if ("all".equals(info.getEntry().getName())) {
                    		fLastCommandAndTool = null;
                    		refreshUIInExecutorThread();
                		}
                	}
				});
            }};
            fSession.getExecutor().submit(innerDsfThread);
		}
	}

	/**
	 * Runs on DefaultSelection (Enter). The value is checked against the argument's type first; a
	 * valid value clears any earlier status-line error and is then sent on the executor.
	 */
	private void textListener(Event event) {
		Text text = (Text) event.widget;
		String newState = text.getText();
		IArgumentApplicability info  = (IArgumentApplicability) text.getData();
		IStatusLineManager statusLine = getViewSite().getActionBars().getStatusLineManager();
		try {
			info.getEntry().getType().checkValue(newState);
			statusLine.setErrorMessage(null);
		} catch (ArgumentValueException x) {
			// invalid values are shown on the status line and not passed on to the service
			statusLine.setErrorMessage("Invalid value for " + info.getEntry().getName() + ": " + x.getMessage());
			return;
		}
		if (fSession != null) {
        	final DsfRunnable innerDsfThread = new DsfRunnable(){@Override public void run() {
                final DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(),
                        fSession.getId());
                final IMpdTools mpdToolsService = tracker.getService(IMpdTools.class);
                tracker.dispose();
                mpdToolsService.setValue(info, newState, new RequestMonitor(fSession.getExecutor(), null));
            }};
            fSession.getExecutor().submit(innerDsfThread);
		}
	}

	/**
	 * Builds a four-column grid with one row per argument (name, editor, help, processor links),
	 * because createArgumentUI always returns four controls. The argument named enable comes
	 * first; the other menu-class arguments follow in key order, indented when enable exists. The
	 * argument named all gets no row and only drives the Check Recommended button.
	 */
	private void createUIElements(String command, Map<? extends IArgumentInfo, ? extends IArgumentApplicability> helps) {
		if (!fContentPanel.isDisposed()) {
			ScrolledComposite scrolledComp = new ScrolledComposite(fContentPanel, SWT.H_SCROLL | SWT.V_SCROLL);
			scrolledComp.setLayout(GridLayoutFactory.fillDefaults().create());
			Composite comp = new Composite(scrolledComp, SWT.NONE);
			scrolledComp.setContent(comp);
			comp.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).margins(10, 10).create());
			comp.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

			Optional<? extends IArgumentApplicability> enableApplicability = helps.values().stream().filter(e -> "enable".equals(e.getEntry().getName())).findAny();

			Optional<? extends IArgumentApplicability> allApplicability = helps.values().stream().filter(e -> "all".equals(e.getEntry().getName())).findAny();

			List<Control> enableChildControls = new ArrayList<>();
			Button enableCheck = null;
			if (enableApplicability.isPresent()) {
				List<Control> controls = createArgumentUI(command, enableApplicability.get(), comp);
				// Index 1 is the editor control, which for a boolean argument is the check box.
				boolean control1IsCheckButton = (controls.size() > 1) && (controls.get(1) instanceof Button) && ((((Button) controls.get(1)).getStyle() & SWT.CHECK) == SWT.CHECK);
				assert control1IsCheckButton;
				if (control1IsCheckButton) {
					enableCheck = (Button) controls.get(1);
				}
			}
			final Button enableCheckFinal = enableCheck;
			// The enable and all arguments are filtered out here because they are handled
			// separately above.
			Stream<? extends IArgumentApplicability> sorted = helps.values().stream()
					.filter(e -> "menu".equals(e.getEntry().getArgClass()))
					.filter(e -> !"enable".equals(e.getEntry().getName()))
					.filter(e -> !"all".equals(e.getEntry().getName()))
					.sorted((a, b) -> a.getEntry().getKey().compareTo(b.getEntry().getKey()));
			for (Iterator<? extends IArgumentApplicability> iterator = sorted.iterator(); iterator.hasNext();) {
				List<Control> controls = createArgumentUI(command, iterator.next(), comp);
				enableChildControls.addAll(controls);
				if (enableApplicability.isPresent()) {
					controls.forEach(c -> ((GridData)(c.getLayoutData())).horizontalIndent += LayoutConstants.getIndent());
				}
			}

			Composite buttonBar = new Composite(comp, SWT.NONE);
			List<Button> buttons = new ArrayList<>();
			buttonBar.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).align(SWT.END, SWT.CENTER).create());
			GridLayout buttonBarLayout = GridLayoutFactory.fillDefaults().create();
			buttonBar.setLayout(buttonBarLayout);

			// Bulk buttons appear only when the argument rows hold more than one check box; each
			// bulk button goes through buttonListener once per box, so each box is its own service
			// call.
			long numberOfCheckboxes = enableChildControls.stream().filter(Button.class::isInstance).map(Button.class::cast).filter(b -> (b.getStyle() & SWT.CHECK) == SWT.CHECK).count();
			if (numberOfCheckboxes > 1) {
				Button checkAll = new Button(buttonBar, SWT.NONE);
				checkAll.setText("Check All");
				checkAll.setLayoutData(GridDataFactory.fillDefaults().create());
				checkAll.addListener(SWT.Selection, e -> {enableChildControls.forEach(c -> {
					if (c instanceof Button) {
						Button button = (Button) c;
						if ((button.getStyle() & SWT.CHECK) == SWT.CHECK) {
							button.setSelection(true);
							button.setGrayed(false);
							Event event = new Event();
							event.widget = button;
							buttonListener(event);
						}
					}
				});});
				// Each added button adds a layout column, so all buttons stay on one line.
				buttonBarLayout.numColumns += 1;
				buttons.add(checkAll);

				if (allApplicability.isPresent()) {
					Button checkRecommended = new Button(buttonBar, SWT.NONE);
					checkRecommended.setText("Check Recommended");
					checkRecommended.setLayoutData(GridDataFactory.fillDefaults().create());
					checkRecommended.setData(allApplicability.get());
					checkRecommended.addListener(SWT.Selection, event -> buttonListener(event));
					buttonBarLayout.numColumns += 1;
					buttons.add(checkRecommended);
				}

				Button uncheckAll = new Button(buttonBar, SWT.NONE);
				uncheckAll.setText("Uncheck All");
				uncheckAll.setLayoutData(GridDataFactory.fillDefaults().create());
				uncheckAll.addListener(SWT.Selection, e -> {enableChildControls.forEach(c -> {
					if (c instanceof Button) {
						Button button = (Button) c;
						if ((button.getStyle() & SWT.CHECK) == SWT.CHECK) {
							button.setSelection(false);
							button.setGrayed(false);
							Event event = new Event();
							event.widget = button;
							buttonListener(event);
						}
					}
				});});
				buttonBarLayout.numColumns += 1;
				buttons.add(uncheckAll);
			}

			// All buttons are given the width of the widest one; the 10 is used only when the list
			// is empty.
			int maxWidth = buttons.stream().map(b -> b.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x).max(Integer::compare).orElse(10);
			buttons.forEach(b -> ((GridData) b.getLayoutData()).widthHint = maxWidth);

			if (enableCheck != null) {
				// Argument rows are enabled only while the enable box is checked; the listener
				// ignores its event, so calling it with null applies the starting state.
				Listener listener = e -> enableChildControls.forEach(c -> c.setEnabled(enableCheckFinal.getSelection()));
				enableCheckFinal.addListener(SWT.Selection, listener);
				listener.handleEvent(null);
			}
			// ScrolledComposite does not size its content, so the content is set to its preferred
			// size to give the scroll bars a range.
			comp.setSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

			// The new panel is shown and laid out before the old one is disposed.
			Control oldTop = fStackLayout.topControl;
			fStackLayout.topControl = scrolledComp;
			fContentPanel.layout();
			if (oldTop != null && oldTop != fNoSelectionPage) {
				disposeControls(oldTop);
			}
		}
	}

	/**
	 * Shows the combined value of one argument across all processor and tool keys.
	 */
	private void updateArgumentUI(Control control) {
		final Object data = control.getData();
		if (data instanceof IArgumentApplicability) {
			IArgumentApplicability argumentApplicability = (IArgumentApplicability) data;
			IArgumentInfo entry = argumentApplicability.getEntry();
			switch (entry.getType()) {
			case BOOLEAN:
				assert control instanceof Button && (control.getStyle() & SWT.CHECK) == SWT.CHECK;
				Button button = (Button) control;
				// Boolean: all true gives checked, all false gives unchecked, and a mix gives
				// checked and grayed. With no keys both allMatch calls return true, so the box
				// shows checked and not grayed.
				boolean allTrue = argumentApplicability.getApplicabilities().values().stream()
						.allMatch(appl -> appl.getBooleanValue());
				boolean allFalse = argumentApplicability.getApplicabilities().values().stream()
						.allMatch(appl -> !appl.getBooleanValue());
				boolean grey = !allTrue && !allFalse;
				if (grey) {
					button.setSelection(true);
					button.setGrayed(true);
				} else {
					button.setSelection(allTrue);
					button.setGrayed(false);
				}
				break;
			case STRING:
			case INT32:
			case UNS32:
			case INT64:
			case UNS64:
				assert control instanceof Text;
				Text text = (Text) control;
				Collection<? extends IApplicability> values = argumentApplicability.getApplicabilities().values();
				// limit(2) stops after the second distinct display value, which is enough to tell
				// one value from several.
				boolean allSame = values.stream().map(m -> m.getDisplayValue()).distinct().limit(2).count() == 1;
				if (allSame) {
					String displayValue = values.iterator().next().getDisplayValue();
					text.setText(displayValue != null ? displayValue : "");
				} else {
					// Differing values disable the field, so its placeholder text cannot be typed
					// over and sent.
					text.setEnabled(false);
					text.setText("<Multiple values for different processor and tool combinations>");
				}
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Always adds exactly four controls in this order: name label, editor (or a label for an
	 * unsupported type), help label, link row; createUIElements relies on the count and on index
	 * 1.
	 */
	private List<Control> createArgumentUI(final String command, IArgumentApplicability argumentApplicability,
			Composite comp) {
		List<Control> controls = new ArrayList<>();
		final IArgumentInfo entry = argumentApplicability.getEntry();
		Label labelName = new Label(comp, SWT.NONE);
		labelName.setLayoutData(GridDataFactory.fillDefaults().create());
		labelName.setText(entry.getName());
		controls.add(labelName);

		switch (entry.getType()) {
		case BOOLEAN:
			Button button = new Button(comp, SWT.CHECK);
			button.setData(argumentApplicability);
			button.setLayoutData(GridDataFactory.fillDefaults().create());
			updateArgumentUI(button);
			button.addListener(SWT.Selection, this::buttonListener);
			controls.add(button);
			break;
		case STRING:
		case INT32:
		case UNS32:
		case INT64:
		case UNS64:
			Text text = new Text(comp, SWT.NONE);
			text.setData(argumentApplicability);
			text.setLayoutData(GridDataFactory.fillDefaults().hint(100, SWT.DEFAULT).minSize(100, SWT.DEFAULT).create());
			updateArgumentUI(text);
			text.addListener(SWT.DefaultSelection, this::textListener);
			controls.add(text);
			break;
		default:
			Label unsupportedLabel = new Label(comp, SWT.NONE);
			unsupportedLabel.setLayoutData(GridDataFactory.fillDefaults().create());
			unsupportedLabel.setText("Unsupported UI for " + entry.getName());
			controls.add(unsupportedLabel);
		}
		Label label = new Label(comp, SWT.NONE);
		label.setLayoutData(GridDataFactory.fillDefaults().create());
		label.setText(entry.getHelp());
		controls.add(label);

		Link link = new Link(comp, SWT.NONE);
		link.setLayoutData(GridDataFactory.fillDefaults().create());
		StringBuilder sb = new StringBuilder();
		createHyperlinks(argumentApplicability.getApplicabilities().keySet(), command, sb);
		link.setText(sb.toString());
		// Clicking a processor link puts its href into the combo, and the Modify event then
		// switches the panel to that tool::command.
		link.addListener(SWT.Selection, e -> {{if (e.text != null && !e.text.isEmpty()) {fToolCombo.setText(e.text);}}});
		controls.add(link);
		return controls;
	}
	/**
	 * Same session check as fillContentPanel: with no session only a message is shown, and the
	 * previous panel stays.
	 */
	private void refreshUI() {
		if (fSession != null) {
	    	fSession.getExecutor().submit(new DsfRunnable() {@Override public void run() {refreshUIInExecutorThread();}});
		} else {
			setText(
        			"Calvitro Trace Control requires an MPD debug session to be selected in the Debug view."
        			);
		}
	}

	@ConfinedToDsfExecutor("fSession.getExecutor()")
	private void refreshUIInExecutorThread() {
		// Cleared so that the comboListener call at the end of the refresh rebuilds the panel even
		// when the combo text has not changed.
		fLastCommandAndTool = null;
		getSelectedProcessors(new DataRequestMonitor<IMpdContainerDMContext[]>(fSession.getExecutor(), null) {
			protected void handleCompleted() {
				if (!isSuccess()) {
					setText("Failed to get selection: " + getStatus());
					clearUI();
				} else {
					final IMpdContainerDMContext[] dmcs = getData();
					if (dmcs.length == 0) {
						setText("No processors are selected in the Debug view.");
						clearUI();
					} else {
						StringBuilder sb = new StringBuilder();
						if (dmcs.length == 1) {
							sb.append("Selected processor: ");
						} else {
							sb.append("Selected processors: ");
						}
						// A platform prefix rewrites the heading: for names p/c0 and p/c1 the text
						// goes from "Selected processors: c0, c1" to "For platform p selected
						// processors: c0, c1".
						String platform = appendProcessorNames(Arrays.asList(dmcs), sb);
						if (platform != null) {
							sb.setCharAt(0, 's');
							sb.insert(0, " ");
							sb.insert(0, platform);
							sb.insert(0, "For platform ");
						}
						setText(sb.toString());
						DsfServicesTracker tracker = new DsfServicesTracker(EGuiPlugin.getBundleContext(),
								fSession.getId());
						IMpdTools mpdToolsService = tracker.getService(IMpdTools.class);
						tracker.dispose();
						if (mpdToolsService == null) {
							clearUI("The MPD Tools Service is not available to enable this view.");
						} else {
							mpdToolsService.getCommands(dmcs,
									new DataRequestMonitor<Map<String, ICommandInfo>>(fSession.getExecutor(), null) {
										protected void handleCompleted() {
											if (!isSuccess()) {
												// Only this exact status message counts as a
												// finished session; any other failure is shown and
												// logged.
												if ("Connection is shut down".equals(getStatus().getMessage())) {
													clearUI("Debug session has completed.");
												} else {
													clearUI(
															"Unexpected error while trying to populate this view. See log for more details: "
																	+ getStatus());
													MpdPlugin.log(getStatus());
												}
											} else {
												fSelectedProcessorDmcs = dmcs;
												fToolCommands = getData();
												// Regrouping runs on the executor before the UI
												// update is posted, so the tree input already holds
												// the new groups when it is set.
												extractGroups();
												if (fToolCommands.isEmpty()) {
													clearUI("Selected processors have no tools available");
												} else {
													Display.getDefault().asyncExec(() -> {
														if (!fToolCombo.isDisposed()) {
															final String[] newItems;
															if (SHOW_TOOLS_BY_DEFAULT) {
																Set<String> collect = fToolCommands.entrySet().stream().flatMap(e -> {
																	String commandName = e.getKey();
																	ICommandInfo info = e.getValue();
																	Map<? extends IArgumentInfo, ? extends IArgumentApplicability> parameterMap = info
																			.getParameterMap();
																	return parameterMap.values().stream().flatMap(e2 -> {
																		return e2.getApplicabilities().keySet().stream()
																				.map(k -> {
																					// An empty tool name gives a plain command entry;
																					// otherwise the entry is tool::command, the same
																					// form the links and the split in
																					// fillContentPanelInExecutorThread use.
																					if (k.getTool().isEmpty()) {
																						return commandName;
																					} else {
																						return k.getTool() + "::"
																								+ commandName;
																					}
																				});
																	});
																}).collect(Collectors.toSet());
																newItems = collect.stream().sorted().toArray(i -> new String[i]);
															} else {
																newItems = fToolCommands.keySet().stream().sorted().toArray(i -> new String[i]);
															}
															String[] items = fToolCombo.getItems();
															// Items are reset only when the sorted list changes.
															// The previous text is kept if it is still listed,
															// then cputrace is chosen if present, otherwise the
															// first item.
															if (!Arrays.equals(items, newItems)) {
																removeToolComboListeners();
																String text = fToolCombo.getText();
																if (newItems.length == 0) {
																	fToolCombo.setItems(new String[] {});
																} else {
																	fToolCombo.setItems(newItems);
																	int indexOf = Arrays.asList(newItems).indexOf(text);
																	if (indexOf == -1) {
																		indexOf = Arrays.asList(newItems).indexOf("cputrace");
																		if (indexOf == -1) {
																				indexOf = 0;
																		}
																	}
																	fToolCombo.select(indexOf);
																}
																addToolComboListeners();
															}
															// Called with exiting=true for both the changed and
															// unchanged cases, so the panel is rebuilt for
															// whatever the combo now shows.
															comboListener(null, true);
															// Setting the same map again makes the viewer reread
															// its contents after extractGroups refilled them.
															fTreeViewer.setInput(fToolCommandGroups);
															fToolCombo.setEnabled(true);
														}
													});
												}
											}
										}
										
										// Empties every group, then sorts commands by substring. A
										// name can land in several groups, e.g. tracelog in both
										// trace and log, and it goes to other only when nothing
										// matched.
										private void extractGroups() {
											fToolCommandGroups.forEach((k,v) -> v.getContents().clear());
											for (Map.Entry<String, ICommandInfo> e : fToolCommands.entrySet()) {
												String key = e.getKey();
												ICommandInfo info = e.getValue();
												boolean match = false;
												if (key.contains("trace")) {
													fToolCommandGroups.get("trace").getContents().put(key, info);
													match = true;
												}
												if (key.contains("log")) {
													fToolCommandGroups.get("log").getContents().put(key, info);
													match = true;
												}
												if (key.contains("profile") || key.contains("coverage")) {
													fToolCommandGroups.get("analysis").getContents().put(key, info);
													match = true;
												}
												if (!match) {
													fToolCommandGroups.get("other").getContents().put(key, info);
												}
											}
										}
									});
						}
					}
				}
			}
		});
	}

	/**
	 * Appends comma-separated names without their platform prefix and returns the platform of the
	 * last name that had one. A slash at index 0 is kept in the name. Callers pass a non-empty
	 * collection; with none, setLength(-2) would throw.
	 */
	private String appendProcessorNames(Collection<IMpdContainerDMContext> dmcs, StringBuilder sb) {
		String platform = null;
		for (IMpdContainerDMContext dmc : dmcs) {
			String processorName = dmc.getProcessorName();
			int indexOf = processorName.indexOf("/");
			if (indexOf > 0) {
				platform = processorName.substring(0, indexOf);
				processorName = processorName.substring(indexOf + 1);
			}
			sb.append(processorName);
			sb.append(", ");
		}
		sb.setLength(sb.length() - 2);
		return platform;
	}

	/**
	 * One anchor per applicability key: a processor p/c0 with tool t under command log gives <a
	 * href="t::log">c0::t</a>; an empty tool gives href log and text c0.
	 */
	private String createHyperlinks(Collection<? extends IArgumentApplicabilityKey> set, String command,
			StringBuilder sb) {
		String platform = null;
		for (IArgumentApplicabilityKey key : set) {
			IMpdContainerDMContext dmc = key.getContext();
			String processorName = dmc.getProcessorName();
			int indexOf = processorName.indexOf("/");
			if (indexOf > 0) {
				platform = processorName.substring(0, indexOf);
				processorName = processorName.substring(indexOf + 1);
			}
			sb.append("<a href=\"");
			if (!key.getTool().isEmpty()) {
				sb.append(key.getTool());
				sb.append("::");
			}
			sb.append(command);
			sb.append("\">");
			sb.append(processorName);
			if (!key.getTool().isEmpty()) {
				sb.append("::");
				sb.append(key.getTool());
			}
			sb.append("</a>");
			sb.append(", ");
		}
		// An argument that applies to no processor has no links, and nothing to drop.
		sb.setLength(Math.max(sb.length() - 2, 0));
		return platform;
	}
	
    /**
     * fSession is cleared straight away so that later calls see no session. The listener is
     * removed on the session's executor only if the session is still active.
     */
    private void unregisterForDsfEvents() {
        if (fSession != null) {
        	DsfSession session = fSession;
            fSession = null;
            if (session.isActive()) {
                session.getExecutor().submit(new DsfRunnable() {
                    @Override public void run() {session.removeServiceEventListener(CalvitroToolsView.this); }});
            }
        }
    }
    
	/**
	 * DSF delivers service events on the session executor, so the executor-confined refresh can be
	 * called directly; every suspend re-reads the selection and commands.
	 */
	@DsfServiceEventHandler
	public void eventReceived(ISuspendedDMEvent event) {
		refreshUIInExecutorThread();
	}
}
