/*
 * Extends the CDT arguments tab with a group where the user enters or browses to a simulator
 * executable. The path is kept in the launch configuration's program-name attribute:
 * initializeFrom loads it into the text field and performApply writes it back, each before
 * delegating the argument fields to the parent. Each edit refreshes the dialog, which
 * re-validates: isValid resolves variables in the path and requires an existing absolute file
 * before the parent's checks run.
 */
package com.calvitro.egui;

import java.io.File;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.launch.ui.CArgumentsTab;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Arguments tab that additionally lets the user choose the simulator executable.
 *
 */
public class SimMainTab extends CArgumentsTab implements ILaunchConfigurationTab
{

    /**
     * Holds the simulator path as typed, possibly with unresolved variables; it stays null until
     * createControl runs.
     */
    private Text fSimulatorText;
    private Button fSimulatorVariablesButton;
    private Button fBrowseForSimulatorButton;

    public SimMainTab()
    {
    }

    @Override
    public String getName()
    {
        return "Simulator";
    }

    @Override
    public void createControl( Composite parent )
    {

        Font font = parent.getFont();
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        comp.setLayout(layout);
        comp.setFont(font);

        GridData gd = new GridData(GridData.FILL_BOTH);
        comp.setLayoutData(gd);



        // The simulator group is built first so it sits above the inherited argument widgets in
        // the one-column composite.
        createApplicationComponent(comp, 1);
        super.createControl(comp);
        // Called after super.createControl so that the outer composite, which holds both parts, is
        // the tab's control.
        setControl(comp);

    }


    /**
     * Creates the widgets for specifying a simulator
     *
     * @param parent the parent composite
     * @param span horizontal span
     */
    protected void createApplicationComponent( Composite parent, int span )
    {
        Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setFont(font);

        GridLayout topLayout = new GridLayout();
        group.setLayout(topLayout);


        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = span;
        group.setLayoutData(gd);

        group.setText("Simulator:");

        fSimulatorText = new Text(group, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);

        fSimulatorText.setLayoutData(gd);
        fSimulatorText.setFont(font);
        fSimulatorText.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText( ModifyEvent evt )
            {
                // Each keystroke refreshes the dialog, which validates the tab again through
                // isValid.
                updateLaunchConfigurationDialog();
            }
        });


        Composite buttonComp = new Composite(group, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        buttonComp.setLayout(layout);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        buttonComp.setLayoutData(gd);
        buttonComp.setFont(group.getFont());

        // The inherited variables button inserts a chosen variable expression into the simulator
        // field.
        fSimulatorVariablesButton = createVariablesButton(buttonComp, "Variables...", fSimulatorText);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        fSimulatorVariablesButton.setLayoutData(gd);


        fBrowseForSimulatorButton = createPushButton(buttonComp, "Browse...", null);
        fBrowseForSimulatorButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent evt )
            {
                // The file dialog returns null on cancel, so the field keeps its text, but the
                // dialog is refreshed in either case.
                String text = handleBrowseButtonSelected( "Simulator Selection");
                if( text != null )
                {
                    fSimulatorText.setText(text);
                }
                updateLaunchConfigurationDialog();
            }

            protected String handleBrowseButtonSelected( String title )
            {
                FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
                fileDialog.setText(title);
                // Prefills the dialog with the current text so browsing starts from the path
                // already entered.
                fileDialog.setFileName(fSimulatorText.getText());

                return fileDialog.open();
            }
        });

    }


    @Override
    public void performApply( ILaunchConfigurationWorkingCopy configuration )
    {
        // Written as the program name, the same attribute initializeFrom reads back.
        configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, fSimulatorText.getText());
        super.performApply(configuration);
    }

    @Override
    public boolean isValid( ILaunchConfiguration config )
    {
        // Clears any earlier error first, so a stale message does not remain once the input
        // becomes valid.
        setErrorMessage(null);
        setMessage(null);


        String simString = fSimulatorText.getText().trim();
        try {
            // Resolves variables before checking, for example ${env_var:SIM_HOME}/bin/sim becomes
            // a path built from that environment variable; if resolution fails, the trimmed raw
            // text is checked instead.
            simString = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(simString);
        } catch (CoreException e) {
            // Keep the unsubstituted text if variables can not be resolved
        }

        // Text of only spaces trims to empty and is rejected here.
        if (simString.isEmpty()) {
            setErrorMessage("Simulator not specified"); //$NON-NLS-1$
            return false;
        }

        IPath exePath = new Path(simString);
        // A relative path such as bin/sim is rejected even if such a file exists under the current
        // directory.
        if( !exePath.isAbsolute() )
        {
            // Only an absolute path to the simulator is accepted
            setErrorMessage("Simulator must be an absolute path"); //$NON-NLS-1$
            return false;
        }
        File file = exePath.toFile();
        if( !file.exists() )
        {
            setErrorMessage("Simulator does not exist"); //$NON-NLS-1$
            return false;
        }
        else if( !file.isFile() )
        {
            setErrorMessage("Selected Simulator must be a file"); //$NON-NLS-1$
            return false;
        }

        // The parent's argument checks run only once the simulator path has passed every check
        // above.
        return super.isValid(config);
    }

    @Override
    public void initializeFrom( ILaunchConfiguration configuration )
    {
        // Skipped when the controls do not exist yet, but the parent is still initialized.
        if (fSimulatorText != null) {
            String path = ""; //$NON-NLS-1$
            try {
                // Falls back to an empty string when the attribute is absent; on a read error the
                // field is also set empty and the error is logged.
                path = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, path);
            } catch (CoreException ce) {
                EGuiPlugin.log(ce);
            }
            fSimulatorText.setText(path);
        }
        super.initializeFrom(configuration);
    }
}
