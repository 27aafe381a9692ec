/*
 * Stand-in for CDT's C/C++ launch Arguments tab: the program arguments (ATTR_PROGRAM_ARGUMENTS,
 * unset when empty, with a Variables... button) and the working directory (ATTR_WORKING_DIRECTORY,
 * through the platform's working directory block, whose default is the launch's project) of a
 * C/C++ launch configuration. The tab reports the block's errors as its own.
 */
package org.eclipse.cdt.launch.ui;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.debug.ui.WorkingDirectoryBlock;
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

public class CArgumentsTab extends AbstractLaunchConfigurationTab {

	protected Text fPrgmArgumentsText;

	protected WorkingDirectoryBlock fWorkingDirectoryBlock = new WorkingDirectoryBlock(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY) {
		@Override
		protected IProject getProject(ILaunchConfiguration configuration) throws CoreException {
			String name = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			return project != null && project.exists() ? project : null;
		}
	};

	@Override
	public String getName() {
		return "Arguments"; //$NON-NLS-1$
	}

	/** Puts the arguments group and the working directory block into parent. */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, true));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		comp.setFont(parent.getFont());

		Group group = new Group(comp, SWT.NONE);
		group.setText("Program arguments:"); //$NON-NLS-1$
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setFont(parent.getFont());
		fPrgmArgumentsText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 40;
		gd.widthHint = 100;
		fPrgmArgumentsText.setLayoutData(gd);
		fPrgmArgumentsText.setFont(parent.getFont());
		fPrgmArgumentsText.addModifyListener(e -> updateLaunchConfigurationDialog());
		Button variables = createVariablesButton(group, "Variables...", fPrgmArgumentsText); //$NON-NLS-1$
		variables.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		fWorkingDirectoryBlock.createControl(comp);
		setControl(comp);
	}

	/** A button that inserts a string variable, chosen in a dialog, into textField. */
	protected Button createVariablesButton(Composite parent, String label, final Text textField) {
		Button button = createPushButton(parent, label, null);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
				if (dialog.open() == Window.OK && dialog.getVariableExpression() != null) {
					textField.insert(dialog.getVariableExpression());
				}
			}
		});
		return button;
	}

	@Override
	public void setLaunchConfigurationDialog(ILaunchConfigurationDialog dialog) {
		super.setLaunchConfigurationDialog(dialog);
		fWorkingDirectoryBlock.setLaunchConfigurationDialog(dialog);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, (String) null);
		fWorkingDirectoryBlock.setDefaults(configuration);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			fPrgmArgumentsText.setText(configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getStatus().getMessage());
		}
		fWorkingDirectoryBlock.initializeFrom(configuration);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		String arguments = fPrgmArgumentsText.getText().trim();
		configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, arguments.isEmpty() ? null : arguments);
		fWorkingDirectoryBlock.performApply(configuration);
	}

	@Override
	public boolean isValid(ILaunchConfiguration configuration) {
		return fWorkingDirectoryBlock.isValid(configuration);
	}

	@Override
	public String getErrorMessage() {
		String message = super.getErrorMessage();
		return message != null ? message : fWorkingDirectoryBlock.getErrorMessage();
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		return message != null ? message : fWorkingDirectoryBlock.getMessage();
	}
}
