/*
 * Builds and drives a launch-configuration tab for MPD debugger settings: continue and breakpoint
 * on startup, the simulator connection, the console and MI connection, MPD output logging and the
 * working directory. The attachToSimulator flag, fixed in the constructor, decides which simulator
 * widgets exist and which attributes are read and written, and also sets the debugger start mode
 * to attach or run. createControl must run before initializeFrom, performApply and isValid,
 * because those methods dereference the widgets. initializeFrom copies attributes into the
 * widgets, performApply copies them back, and isValid checks the symbol and port fields. Every
 * widget listener goes through updateLaunchConfigurationDialog, which first calls
 * updateEnablements to enable, disable and reset dependent fields; allowUpdateEnablements holds
 * that step off while widgets are missing or still loading.
 */
package com.calvitro.egui.ui.launch;

import com.calvitro.egui.mpd.core.MpdConstants;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.WorkingDirectoryBlock;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MpdDebuggerTab extends AbstractLaunchConfigurationTab {
    /**
     * Created only in attach mode, so it stays null when the tab launches the simulator; code that
     * touches it first checks attachToSimulator.
     */
    private Text simHostText;
    /**
     * Created in both modes, unlike the host and port-file fields, and read, written and validated
     * in both.
     */
    private Text simPortText;
    private WorkingDirectoryBlockExtension workingDirectoryBlock;
    private Button simulatorCwdCheck;
    private Button newUIDebuggerConsoleCheck;
    private Button automaticallyAllocateMIPortCheck;
    private Text miPortText;
    private Text miPortFileText;
    private Label miPortLabel;
    private Label miPortFileLabel;
    /**
     * False until createControl has built every widget, and false again while initializeFrom loads
     * values. updateEnablements dereferences the widgets, so running it earlier would hit nulls.
     * Running it mid-load could also rewrite port fields from a checkbox that has not yet been
     * loaded.
     */
    private boolean allowUpdateEnablements = false;
    private Button logOutputCheck;
    private Text logOutputFileText;
    /**
     * Fixed at construction: true gives host and port fields and attach start mode, false gives
     * the auto-allocate checkbox, port and port-file fields and run start mode.
     */
    private boolean attachToSimulator;
    /**
     * This checkbox, simPortLabel, simPortFileLabel and simPortFileText exist only when
     * attachToSimulator is false.
     */
    private Button automaticallyAllocateSimPortCheck;
    private Label simPortLabel;
    private Label simPortFileLabel;
    private Text simPortFileText;
    private Button breakOnStartupCheck;
    private Text breakOnStartupSymbolText;
    private Button continueOnStartupCheck;

    /**
     * Standard working-directory block that stores its value under the attribute name it is given,
     * adapted to report no project and to route its update requests through this tab.
     */
    private class WorkingDirectoryBlockExtension extends WorkingDirectoryBlock {

        /**
         * The name passed here is the configuration attribute the block reads in initializeFrom
         * and writes in performApply.
         */
        protected WorkingDirectoryBlockExtension(String workingDirectoryAttribteName) {
            super(workingDirectoryAttribteName);
        }

        /**
         * Returns no project for every configuration, so the block never has a project to derive
         * its directory from.
         */
        @Override
        protected IProject getProject(ILaunchConfiguration configuration) throws CoreException {
            return null;
        }

        // Forward update requests to the enclosing tab
        @Override
        protected void scheduleUpdateJob() {
            MpdDebuggerTab.this.scheduleUpdateJob();
        }
    }

    public MpdDebuggerTab(boolean attachToSimulator) {
        this.attachToSimulator = attachToSimulator;
    }

    /**
     * Lays out four groups top to bottom (startup, simulator connection, console and MI, simulator
     * working directory), then the working-directory block. Each checkbox and text gets a listener
     * that calls updateLaunchConfigurationDialog, so any edit refreshes enablement and validation.
     * Widgets are created in grid order, so moving a constructor call moves the widget on screen.
     */
    @Override
    public void createControl(Composite parent) {
        Font font = parent.getFont();
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        // A single column stacks the groups, with 5 pixels of horizontal spacing and none between
        // rows.
        GridLayout topLayout = GridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 0).create();
        comp.setLayout(topLayout);
        comp.setFont(font);
        
        Group startupOptionsGroup = new Group(comp, SWT.NONE);
        startupOptionsGroup.setText("Startup Options:");
        startupOptionsGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
        startupOptionsGroup.setLayoutData(GridDataFactory.fillDefaults().create());

        continueOnStartupCheck = new Button(startupOptionsGroup, SWT.CHECK);
        continueOnStartupCheck.setText("Perform 'continue' on startup");
        // Spanning both columns gives this checkbox a row of its own, so the breakpoint checkbox
        // and its symbol text share the next row.
        continueOnStartupCheck.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        continueOnStartupCheck.setFont(font);
        // Both selection callbacks do the same thing, so either a click or a default selection
        // refreshes the dialog.
        continueOnStartupCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });

        breakOnStartupCheck = new Button(startupOptionsGroup, SWT.CHECK);
        breakOnStartupCheck.setText("Insert a breakpoint on startup: ");
        breakOnStartupCheck.setLayoutData(GridDataFactory.fillDefaults().create());
        breakOnStartupCheck.setFont(font);
        breakOnStartupCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        
        // Enabled only while breakOnStartupCheck is selected; see updateEnablements.
        breakOnStartupSymbolText = new Text(startupOptionsGroup, SWT.SINGLE | SWT.BORDER);
        breakOnStartupSymbolText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        breakOnStartupSymbolText.setFont(font);
        breakOnStartupSymbolText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateLaunchConfigurationDialog();
            }
        });

        Group simulationConnectionGroup = new Group(comp, SWT.NONE);
        simulationConnectionGroup.setText("Simulation Connection Settings:");
        simulationConnectionGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
        simulationConnectionGroup.setLayoutData(GridDataFactory.fillDefaults().create());
        // Attach mode shows only host and port. The other mode shows an auto-allocate checkbox,
        // the port and a port file, because there the simulator can pick its own port and write it
        // to a file.
        if (attachToSimulator) {
            Label hostLabel = new Label(simulationConnectionGroup, SWT.NONE);
            hostLabel.setText("Simulator &Host:");
            hostLabel.setLayoutData(new GridData(GridData.BEGINNING));
            hostLabel.setFont(font);
            simHostText = new Text(simulationConnectionGroup, SWT.SINGLE | SWT.BORDER);
            simHostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            simHostText.setFont(font);
            simHostText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateLaunchConfigurationDialog();
                }
                
            });
            Label portLabel = new Label(simulationConnectionGroup, SWT.NONE);
            portLabel.setText("&Simulator Port:");
            portLabel.setLayoutData(new GridData(GridData.BEGINNING));
            portLabel.setFont(font);
            simPortText = new Text(simulationConnectionGroup, SWT.SINGLE | SWT.BORDER);
            simPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            simPortText.setFont(font);
            simPortText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateLaunchConfigurationDialog();
                }
                
            });
        }
        else {
            // Spans both columns so the label and text pairs below stay aligned in two columns.
            automaticallyAllocateSimPortCheck = new Button(simulationConnectionGroup, SWT.CHECK);
            automaticallyAllocateSimPortCheck.setText("Automatically allocate RSP port for MPD to Simulator communication");
            automaticallyAllocateSimPortCheck.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
            automaticallyAllocateSimPortCheck.setFont(font);
            automaticallyAllocateSimPortCheck.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateLaunchConfigurationDialog();
                }
    
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    updateLaunchConfigurationDialog();
                }
            });
            simPortLabel = new Label(simulationConnectionGroup, SWT.NONE);
            // The zero rule in this label matches validation, which accepts 0 only in this mode,
            // and updateEnablements writes 0 here whenever auto-allocation is ticked.
            simPortLabel.setText("&RSP Port (0 to allow Simulator to automatically allocate):");
            simPortLabel.setLayoutData(new GridData(GridData.BEGINNING));
            simPortLabel.setFont(font);
            simPortText = new Text(simulationConnectionGroup, SWT.SINGLE | SWT.BORDER);
            simPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            simPortText.setFont(font);
            simPortText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateLaunchConfigurationDialog();
                }
            });
            simPortFileLabel = new Label(simulationConnectionGroup, SWT.NONE);
            simPortFileLabel.setText("&RSP Port File (blank for EGui to use random temp file):");
            simPortFileLabel.setToolTipText("File name for Simulator to store allocated port file.");
            simPortFileLabel.setLayoutData(new GridData(GridData.BEGINNING));
            simPortFileLabel.setFont(font);
            simPortFileText = new Text(simulationConnectionGroup, SWT.SINGLE | SWT.BORDER);
            simPortFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            simPortFileText.setFont(font);
            simPortFileText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateLaunchConfigurationDialog();
                }
            });
        }

        Group miConnectionGroup = new Group(comp, SWT.NONE);
        miConnectionGroup.setText("Console and MI Communication");
        miConnectionGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
        miConnectionGroup.setLayoutData(GridDataFactory.fillDefaults().create());
        // Whether this is selected controls whether the MI auto-allocate checkbox can be changed
        // at all.
        newUIDebuggerConsoleCheck = new Button(miConnectionGroup, SWT.CHECK);
        newUIDebuggerConsoleCheck.setText("Enable history and command line editing in Debugger Console");
        newUIDebuggerConsoleCheck.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        newUIDebuggerConsoleCheck.setFont(font);
        newUIDebuggerConsoleCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        automaticallyAllocateMIPortCheck = new Button(miConnectionGroup, SWT.CHECK);
        automaticallyAllocateMIPortCheck.setText("Automatically allocate MI port for EGui to MPD communication");
        automaticallyAllocateMIPortCheck.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        automaticallyAllocateMIPortCheck.setFont(font);
        automaticallyAllocateMIPortCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        miPortLabel = new Label(miConnectionGroup, SWT.NONE);
        miPortLabel.setText("&MI Port (0 to allow MPD to automatically allocate):");
        miPortLabel.setLayoutData(new GridData(GridData.BEGINNING));
        miPortLabel.setFont(font);
        miPortText = new Text(miConnectionGroup, SWT.SINGLE | SWT.BORDER);
        miPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        miPortText.setFont(font);
        miPortText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        miPortFileLabel = new Label(miConnectionGroup, SWT.NONE);
        miPortFileLabel.setText("&MI Port File (blank for EGui to use random temp file):");
        miPortFileLabel.setToolTipText("File name for MPD to store allocated port file.");
        miPortFileLabel.setLayoutData(new GridData(GridData.BEGINNING));
        miPortFileLabel.setFont(font);
        miPortFileText = new Text(miConnectionGroup, SWT.SINGLE | SWT.BORDER);
        miPortFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        miPortFileText.setFont(font);
        miPortFileText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        // Not spanned, so the checkbox and its file text share a row; the text is enabled only
        // while logging is ticked.
        logOutputCheck = new Button(miConnectionGroup, SWT.CHECK);
        logOutputCheck.setText("Save MPD output to log file");
        logOutputCheck.setLayoutData(new GridData(GridData.BEGINNING));
        logOutputCheck.setFont(font);
        logOutputFileText = new Text(miConnectionGroup, SWT.SINGLE | SWT.BORDER);
        logOutputFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        logOutputCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        logOutputFileText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        
        // A single-column group holding just the simulator working-directory checkbox.
        Group workingDirectoryGroup = new Group(comp, SWT.NONE);
        workingDirectoryGroup.setText("Use Simulator Working Directory:");
        workingDirectoryGroup.setLayout(GridLayoutFactory.swtDefaults().create());
        workingDirectoryGroup.setLayoutData(GridDataFactory.fillDefaults().create());
        simulatorCwdCheck = new Button(workingDirectoryGroup, SWT.CHECK);
        simulatorCwdCheck.setText("Set working directory to simulator working directory");
        simulatorCwdCheck.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        simulatorCwdCheck.setFont(font);
        simulatorCwdCheck.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
        
        // Created last, after the groups, so it renders at the bottom of the tab and is bound to
        // the MPD working-directory attribute.
        workingDirectoryBlock = new WorkingDirectoryBlockExtension(MpdConstants.ATTR_MPD_WORKING_DIR);
        workingDirectoryBlock.createControl(comp);
        
        // Set only now that every widget exists. createControl itself applies no enablement; the
        // first pass comes from initializeFrom's finally block.
        allowUpdateEnablements = true;
    }

    /**
     * Writes default attributes to a new configuration; it does not touch any widget, so it can
     * run before createControl.
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT, MpdConstants.MPD_SIM_PORT_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_NEW_UI, MpdConstants.MPD_NEW_UI_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_MI_PORT, MpdConstants.MPD_AUTO_ALLOCATE_MI_PORT_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_MI_PORT, MpdConstants.MPD_MI_PORT_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_MI_PORT_FILE, MpdConstants.MPD_MI_PORT_FILE_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_SIM_PORT, MpdConstants.MPD_AUTO_ALLOCATE_SIM_PORT_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT, MpdConstants.MPD_SIM_PORT_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT_FILE, MpdConstants.MPD_SIM_PORT_FILE_DEFAULT);
        configuration.setAttribute(MpdConstants.ATTR_MPD_USE_SIMULATOR_CWD, MpdConstants.MPD_USE_SIMULATOR_CWD_DEFAULT);
        
        // Writes the same start mode that performApply writes, so a configuration always matches
        // this tab's mode.
        if (attachToSimulator) {
            configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH);
        }
        else {
            configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
        }
        
        // The block exists only after createControl, so this check lets setDefaults run on a tab
        // with no controls yet.
        if (workingDirectoryBlock != null) {
            workingDirectoryBlock.setDefaults(configuration);
        }
    }

    /**
     * Loads each attribute into its widget, falling back to the MpdConstants default when the
     * attribute is absent. Each read has its own try block, so one failing read only sets an error
     * message and the rest still load. A later failure's message replaces an earlier one.
     */
    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            // Setting a Text's content fires its modify listener, which reaches updateEnablements.
            // Blocking it here keeps, say, a stale auto-allocate checkbox from overwriting a port
            // before the real state is loaded.
            allowUpdateEnablements = false;
            try {
                // This literal key must match the one performApply writes, or the setting will not
                // round-trip.
                boolean continueOnStartup = configuration.getAttribute("com.calvitro.egui.gdb.core.continueOnStartup", false);
                continueOnStartupCheck.setSelection(continueOnStartup);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                boolean breakOnStartup = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, false);
                breakOnStartupCheck.setSelection(breakOnStartup);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                // With no stored symbol, the default comes from
                // LaunchUtils.getStopAtMainSymbolDefault().
                String breakOnStartupSymbol = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, LaunchUtils.getStopAtMainSymbolDefault());
                breakOnStartupSymbolText.setText(breakOnStartupSymbol);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            if (attachToSimulator) {
                try {
                    String host = configuration.getAttribute(MpdConstants.ATTR_MPD_SIM_HOST, MpdConstants.MPD_SIM_HOST_DEFAULT);
                    simHostText.setText(host);
                }
                catch(CoreException e) {
                    setErrorMessage(e.getMessage());
                }
            }
            // Loaded in both modes, because simPortText exists in both.
            try {
                int port = configuration.getAttribute(MpdConstants.ATTR_MPD_SIM_PORT, MpdConstants.MPD_SIM_PORT_DEFAULT);
                simPortText.setText(Integer.toString(port));
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            // These widgets exist only when launching the simulator, so they are skipped in attach
            // mode.
            if (!attachToSimulator) {
                try {
                    String portFile = configuration.getAttribute(MpdConstants.ATTR_MPD_SIM_PORT_FILE, MpdConstants.MPD_SIM_PORT_FILE_DEFAULT);
                    simPortFileText.setText(portFile);
                }
                catch(CoreException e) {
                    setErrorMessage(e.getMessage());
                }
                try {
                    boolean autoAllocate = configuration.getAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_SIM_PORT, MpdConstants.MPD_AUTO_ALLOCATE_SIM_PORT_DEFAULT);
                    automaticallyAllocateSimPortCheck.setSelection(autoAllocate);
                }
                catch(CoreException e) {
                    setErrorMessage(e.getMessage());
                }
            }
            // The MI text and file are loaded before their auto-allocate checkbox; with
            // enablements blocked, that order does no harm.
            try {
                int port = configuration.getAttribute(MpdConstants.ATTR_MPD_MI_PORT, MpdConstants.MPD_MI_PORT_DEFAULT);
                miPortText.setText(Integer.toString(port));
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                String portFile = configuration.getAttribute(MpdConstants.ATTR_MPD_MI_PORT_FILE, MpdConstants.MPD_MI_PORT_FILE_DEFAULT);
                miPortFileText.setText(portFile);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                boolean autoAllocate = configuration.getAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_MI_PORT, MpdConstants.MPD_AUTO_ALLOCATE_MI_PORT_DEFAULT);
                automaticallyAllocateMIPortCheck.setSelection(autoAllocate);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                boolean logOutput = configuration.getAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT, MpdConstants.MPD_LOG_OUTPUT_DEFAULT);
                logOutputCheck.setSelection(logOutput);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                String mpdLogFile = configuration.getAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT_FILE, MpdConstants.MPD_LOG_OUTPUT_FILE_DEFAULT);
                logOutputFileText.setText(mpdLogFile);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                boolean newUi = configuration.getAttribute(MpdConstants.ATTR_MPD_NEW_UI, MpdConstants.MPD_NEW_UI_DEFAULT);
                newUIDebuggerConsoleCheck.setSelection(newUi);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            try {
                boolean simCwd = configuration.getAttribute(MpdConstants.ATTR_MPD_USE_SIMULATOR_CWD, MpdConstants.MPD_USE_SIMULATOR_CWD_DEFAULT);
                simulatorCwdCheck.setSelection(simCwd);
            }
            catch(CoreException e) {
                setErrorMessage(e.getMessage());
            }
            // The block reads its own attribute, ATTR_MPD_WORKING_DIR, given at construction.
            workingDirectoryBlock.initializeFrom(configuration);
        }
        finally {
            // Runs even if a read threw, so the tab never stays with enablements switched off.
            // Example: with new UI off, MI auto-allocate off and MI port 5000, the single pass
            // below forces auto-allocate on, sets the port to "0", blanks the file and disables
            // those fields.
            allowUpdateEnablements = true;
            updateEnablements();
        }
    }

    /**
     * Copies widget state back into the configuration and mirrors initializeFrom attribute for
     * attribute. Attributes for widgets that do not exist in the current mode are left untouched.
     */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", continueOnStartupCheck.getSelection());
        configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, breakOnStartupCheck.getSelection());
        // The symbol is trimmed, so an entry of "  main " is stored as "main".
        configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, breakOnStartupSymbolText.getText().trim());
        if (attachToSimulator) {
            String simHost = "localhost";
            // Stored trimmed; an empty field is stored as an empty host string.
            simHost = simHostText.getText().trim();
            configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_HOST, simHost);
        }
        // Text that does not parse leaves the port at 0: "abc" is stored as 0, while " 8080 " is
        // trimmed and stored as 8080. isValid is what reports bad text to the user.
        int simPort = 0;
        try {
            simPort = Integer.parseInt(simPortText.getText().trim());
        }
        catch (NumberFormatException ex) {
        }
        int miPort = 0;
        try {
            miPort = Integer.parseInt(miPortText.getText().trim());
        }
        catch (NumberFormatException ex) {
        }
        // Written in both modes, matching initializeFrom, which reads it in both.
        configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT, simPort);
        if (!attachToSimulator) {
            configuration.setAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_SIM_PORT, automaticallyAllocateSimPortCheck.getSelection());
            // Unlike the port and symbol, the port-file text is stored untrimmed.
            configuration.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT_FILE, simPortFileText.getText());
        }
        configuration.setAttribute(MpdConstants.ATTR_MPD_NEW_UI, newUIDebuggerConsoleCheck.getSelection());
        configuration.setAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_MI_PORT, automaticallyAllocateMIPortCheck.getSelection());
        configuration.setAttribute(MpdConstants.ATTR_MPD_MI_PORT, miPort);
        configuration.setAttribute(MpdConstants.ATTR_MPD_MI_PORT_FILE, miPortFileText.getText());
        configuration.setAttribute(MpdConstants.ATTR_MPD_USE_SIMULATOR_CWD, simulatorCwdCheck.getSelection());
        configuration.setAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT, logOutputCheck.getSelection());
        configuration.setAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT_FILE, logOutputFileText.getText());
        
        // The start mode is rewritten on every apply, so a configuration created by a tab in the
        // other mode is switched to this tab's mode.
        if (attachToSimulator) {
            configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH);
        }
        else {
            configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
        }
        
        workingDirectoryBlock.performApply(configuration);
    }

    @Override
    public String getName() {
        return "MPD Debugger";
    }

    /**
     * Checks one port field and reports the first problem found. Empty text gives an informational
     * message rather than an error. Out-of-range values give an error naming the allowed range:
     * with allowZero, "0" passes and "65536" fails with range 0-65535; without it, "0" fails with
     * range 1-65535. Whitespace such as "  " passes the length test, becomes empty after trim, and
     * is reported as not a number.
     */
    private boolean isValid(Text portText, boolean allowZero, String description) {
        String text = portText.getText();
        if (text.length() > 0) {
            try {
                int port = Integer.parseInt(text.trim());
                if (port < 0 || port >= 65536 || (!allowZero && port == 0)) {
                    setErrorMessage("Specified " + description + " port is not a valid port in the range " + (allowZero ? 0 : 1) + "-" + Integer.toString(65535));
                    return false;
                }
            }
            catch(NumberFormatException nfe) {
                setErrorMessage("Specified " + description + " port is not a number");
                return false;
            }
        }
        else {
            setMessage("Specify a " + description + " port");
            return false;
        }
        return true;
    }

    /**
     * Clears old messages first so no result from an earlier check remains, then checks in order:
     * the breakpoint symbol, the simulator port, the MI port and the working-directory block. The
     * first failure decides the message and stops the check.
     */
    @Override
    public boolean isValid(ILaunchConfiguration launchConfig) {
        setErrorMessage(null);
        setMessage(null);
        // A blank symbol is rejected only while the breakpoint option is on; when it is off the
        // text is ignored.
        if (breakOnStartupCheck.getSelection() && breakOnStartupSymbolText.getText().trim().isEmpty()) {
            setErrorMessage("Break on startup symbol must be specified if enabled");
            return false;
        }
        // Zero is allowed only when the tab launches the simulator, where 0 lets the simulator
        // allocate. An attach target needs a real port from 1 to 65535.
        if (!isValid(simPortText, !attachToSimulator, "simulator")) {
            return false;
        }
        // The MI port always accepts 0, because updateEnablements writes 0 whenever MI
        // auto-allocation is selected.
        if (!isValid(miPortText, true, "MI")) {
            return false;
        }
        return workingDirectoryBlock.isValid(launchConfig);
    }

    /**
     * Enablements run first so any forced values, such as a port reset to 0, are already in the
     * widgets when the dialog refreshes its buttons and messages.
     */
    @Override
    protected void updateLaunchConfigurationDialog() {
        updateEnablements();
        super.updateLaunchConfigurationDialog();
    }
    
    /**
     * Applies the dependencies between widgets and does nothing until allowUpdateEnablements is
     * true. Its setText calls fire modify listeners that call back into this method, which is why
     * each one is guarded by an equality check.
     */
    private void updateEnablements() {
        if (allowUpdateEnablements) {
            
            boolean breakOnStartup = breakOnStartupCheck.getSelection();
            breakOnStartupSymbolText.setEnabled(breakOnStartup);
            
            // In run mode the auto-allocate checkbox governs both simulator fields; attach mode
            // has no such checkbox and keeps the port field editable.
            if (!attachToSimulator) {
                 boolean autoAllocateSim = automaticallyAllocateSimPortCheck.getSelection();
                 boolean enableNonAutoSimTexts = !autoAllocateSim;
                 simPortLabel.setEnabled(enableNonAutoSimTexts);
                 simPortText.setEnabled(enableNonAutoSimTexts);
                 simPortFileLabel.setEnabled(enableNonAutoSimTexts);
                 simPortFileText.setEnabled(enableNonAutoSimTexts);
                 // Auto-allocation means port 0 and a blank port file, which the field labels
                 // describe as the allocate-for-me values.
                 if (autoAllocateSim) {
                     // Comparing first avoids a setText that would fire the modify listener and
                     // run this method again; on the nested run the values already match, so no
                     // further change is made.
                     if (!"0".equals(simPortText.getText())) {
                         simPortText.setText("0");
                     }
                     if (!"".equals(simPortFileText.getText())) {
                         simPortFileText.setText("");
                     }
                 }
            }
            else {
                simPortText.setEnabled(true);
            }
            
            // The MI auto-allocate checkbox can be changed only with the new console UI. Without
            // it, the checkbox is disabled and forced on, so the MI port becomes 0 and its file
            // blank.
            boolean newUi = newUIDebuggerConsoleCheck.getSelection();
            automaticallyAllocateMIPortCheck.setEnabled(newUi);
            if (!newUi && !automaticallyAllocateMIPortCheck.getSelection()) {
                automaticallyAllocateMIPortCheck.setSelection(true);
            }
            boolean autoAllocateMI = automaticallyAllocateMIPortCheck.getSelection();
            // The MI port and file are editable only when the new UI is on and auto-allocation is
            // off; any other combination disables them.
            boolean enableNonAutoMITexts = !autoAllocateMI && newUi;
            miPortLabel.setEnabled(enableNonAutoMITexts);
            miPortText.setEnabled(enableNonAutoMITexts);
            miPortFileLabel.setEnabled(enableNonAutoMITexts);
            miPortFileText.setEnabled(enableNonAutoMITexts);
            if (autoAllocateMI) {
                // Same guard as for the simulator port: it skips a setText that would re-enter
                // this method.
                if (!"0".equals(miPortText.getText())) {
                    miPortText.setText("0");
                }
                if (!"".equals(miPortFileText.getText())) {
                    miPortFileText.setText("");
                }
            }

            // The log file name is editable only while logging is selected; its text is kept, not
            // cleared, when logging is turned off.
            boolean logOutput = logOutputCheck.getSelection();
            logOutputFileText.setEnabled(logOutput);
        }
    }
}
