/*
 * Keeps one launch configuration attribute, the CDT project name, in step with a single text
 * field. initializeFrom copies the stored name into the field, performApply writes the trimmed
 * field back, and isValid checks the same trimmed text against the workspace whenever the dialog
 * asks. Typing in the field and choosing a project with Browse both call
 * updateLaunchConfigurationDialog, so the dialog checks the tab again. createControl must run
 * before the other methods, since they all use the field it creates.
 */
package com.calvitro.egui;

import java.util.Arrays;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Tab naming the workspace project that the simulation belongs to (the project whose sources are
 * debugged). The project is optional; a named one must exist and be open.
 */
public class SimProjectTab extends AbstractLaunchConfigurationTab
{
    /**
     * Null until createControl runs; initializeFrom, performApply and isValid all read or write
     * it.
     */
    private Text fProjectText;

    @Override
    public String getName()
    {
        return "Project";
    }

    @Override
    public void createControl( Composite parent )
    {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout(1, true));
        comp.setFont(parent.getFont());
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));

        Group group = new Group(comp, SWT.NONE);
        group.setText("Project:");
        group.setFont(parent.getFont());
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        fProjectText = new Text(group, SWT.SINGLE | SWT.BORDER);
        fProjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fProjectText.setFont(parent.getFont());
        // Fires for typed edits and for text set by Browse, so either way the dialog re-validates
        // the tab and refreshes its buttons and messages.
        fProjectText.addModifyListener(evt -> updateLaunchConfigurationDialog());

        Button browseButton = createPushButton(group, "Browse...", null);
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent evt )
            {
                // A cancelled dialog gives null, and the field then keeps its current text.
                IProject project = chooseProject();
                if( project != null )
                {
                    fProjectText.setText(project.getName());
                }
            }
        });

        setControl(comp);
    }

    private IProject chooseProject()
    {
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider()
        {
            @Override
            public String getText( Object element )
            {
                return ((IProject) element).getName();
            }
        });
        dialog.setTitle("Project Selection");
        dialog.setMessage("Choose a project for the simulation:");
        // Only open projects are offered, matching isValid, which rejects a closed one.
        dialog.setElements(Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().getProjects()).filter(IProject::isOpen).toArray());
        if( dialog.open() == Window.OK )
        {
            // With the dialog's single selection, the first result is the chosen project.
            return (IProject) dialog.getFirstResult();
        }
        return null;
    }

    @Override
    public void setDefaults( ILaunchConfigurationWorkingCopy configuration )
    {
        // An empty name means no project, which isValid accepts.
        configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
    }

    @Override
    public void initializeFrom( ILaunchConfiguration configuration )
    {
        // Stays empty if reading the attribute fails, so the field is cleared rather than keeping
        // another configuration's name.
        String name = ""; //$NON-NLS-1$
        try {
            name = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
        } catch (CoreException ce) {
            EGuiPlugin.log(ce);
        }
        fProjectText.setText(name);
    }

    @Override
    public void performApply( ILaunchConfigurationWorkingCopy configuration )
    {
        // Trimmed the same way as in isValid, so the saved name is the one that was checked; a
        // blank field stores the empty name.
        configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjectText.getText().trim());
    }

    @Override
    public boolean isValid( ILaunchConfiguration config )
    {
        // Clears the messages of an earlier check, since the tab is validated again on every edit.
        setErrorMessage(null);
        setMessage(null);

        String name = fProjectText.getText().trim();
        // The project is optional, so a blank or whitespace-only field passes.
        if( name.isEmpty() )
        {
            return true;
        }
        // A name that is not a legal project name, for example one containing a slash, is reported
        // before any lookup.
        if( !ResourcesPlugin.getWorkspace().validateName(name, IProject.PROJECT).isOK() )
        {
            setErrorMessage("Project name is not valid"); //$NON-NLS-1$
            return false;
        }
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if( !project.exists() )
        {
            setErrorMessage("Project does not exist"); //$NON-NLS-1$
            return false;
        }
        // The project exists but is closed; it is rejected, just as Browse leaves closed projects
        // out.
        if( !project.isOpen() )
        {
            setErrorMessage("Project must be opened"); //$NON-NLS-1$
            return false;
        }
        return true;
    }
}
