/*
 * Shows a dialog that asks how far to resume a simulation: either until a point or for a span,
 * measured in seconds or in instructions. create builds the widgets through the dialog base, fills
 * them from the initial options, and then validates. Each edit in either text box selects that
 * box's radio and reruns updateUI. updateUI parses the active field, stores either a fresh options
 * object in result or an error message, and enables the Resume button only when the input is
 * valid. After the dialog closes with OK, getOptions hands back that last validated result.
 */
package com.calvitro.egui.ui.handlers;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SimulateOptionsDialog extends TitleAreaDialog {
    // Button id that resets the MRU list of the handlers.
    private static final int RESET_MRU_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Shown in the title area in place of the info message while the seconds field fails
     * validation; the Resume button stays disabled meanwhile.
     */
    private static final String SECONDS_ERROR =
    "The number of seconds must be a whole number greater than 0.";

    private static final String INSTRUCTION_COUNT_ERROR =
    "The instruction count must be a whole number greater than 0.";

    private static final String TITLE = "Resume Simulation Options";

    private static final String NO_ERROR_HELP =
    "Specify options for how long to resume the simulation.";

     // The initial options for this dialog to show.
    private SimulateHandlerOptions initialOptions;

    // The options selected by the user, or null if they are invalid.
    private SimulateHandlerOptions result;

    // The modifiable widgets for inputting the options.
    private Text secondsText;
    private Text countText;
    private Button absoluteRadio;
    private Button relativeRadio;
    private Button secondsRadio;
    private Button countRadio;

    /**
     * The initial options must not be null, because initializeUI reads them without a check. Help
     * is switched off so the button bar shows no help control.
     */
    public SimulateOptionsDialog(Shell parentShell,
                                 SimulateHandlerOptions initialOptions) {
        super(parentShell);
        setHelpAvailable(false);
        this.initialOptions = initialOptions;
    }

    @Override
    public void create() {
        super.create();
        setTitle(TITLE);
        setMessage(NO_ERROR_HELP, IMessageProvider.INFORMATION);

        // Runs after super.create so the widgets and the Resume button already exist; filling a
        // text box fires its modify listener, which calls updateUI and looks up that button.
        initializeUI();
        // Validates again so the button state and message are right even when initializeUI filled
        // no text box.
        updateUI();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        container.setLayout(
            GridLayoutFactory.fillDefaults()
            .margins(convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN),
                     convertHorizontalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN))
            .create());


        // The until/for radios sit in their own composite because SWT makes radio buttons
        // exclusive only among siblings; keeping them apart from the seconds/count radios lets one
        // choice from each pair stay selected.
        Composite group = new Composite(container, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        group.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        absoluteRadio = new Button(group, SWT.RADIO);
        absoluteRadio.setText("Resume until:");
        relativeRadio = new Button(group, SWT.RADIO);
        relativeRadio.setText("Resume for:");

        // Second composite, two columns: each radio is followed by its text box, which gives a
        // seconds row and an instruction count row.
        group = new Composite(container, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        group.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        secondsRadio = new Button(group, SWT.RADIO);
        secondsRadio.setText("Seconds:");

        secondsText = new Text(group, SWT.NONE);
        secondsText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        // Typing in the seconds box switches the mode to seconds. Both radios are set by hand
        // because a programmatic setSelection does not clear sibling radios in SWT.
        secondsText.addModifyListener(e -> {
                if (!secondsRadio.getSelection()) {
                    secondsRadio.setSelection(true);
                    countRadio.setSelection(false);
                }
                updateUI();
            });

        countRadio = new Button(group, SWT.RADIO);
        countRadio.setText("Instruction count:");

        countText = new Text(group, SWT.NONE);
        countText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        // Mirror of the seconds listener, for the instruction count box.
        countText.addModifyListener(e -> {
                if (!countRadio.getSelection()) {
                    countRadio.setSelection(true);
                    secondsRadio.setSelection(false);
                }
                updateUI();
            });

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Resume is the default button, so Enter triggers okPressed; updateUI decides whether it
        // is enabled.
        createButton(parent, IDialogConstants.OK_ID, "Resume",
                     true /* defaultButton */);
        createButton(parent, IDialogConstants.CANCEL_ID,
                     IDialogConstants.CANCEL_LABEL, false /* defaultButton */);
    }

    // Do this after UI elements are created.
    private void initializeUI() {
        absoluteRadio.setSelection(initialOptions.isAbsolute());
        relativeRadio.setSelection(!initialOptions.isAbsolute());
        secondsRadio.setSelection(initialOptions.isSeconds());
        countRadio.setSelection(initialOptions.isInstructionCount());

        // Each text box is filled only for its own mode, and setText fires the modify listener,
        // which reselects that radio and revalidates. If both modes were flagged, the count box is
        // filled last and keeps the focus.
        if (initialOptions.isSeconds()) {
            // Double.toString gives a form such as 2.0 that Double.parseDouble reads back
            // unchanged; selectAll lets new typing replace it.
            secondsText.setText(Double.toString(initialOptions.getSeconds()));
            secondsText.setFocus();
            secondsText.selectAll();
        }
        if (initialOptions.isInstructionCount()) {
            countText.setText(Long.toString(initialOptions.getInstructionCount()));
            countText.setFocus();
            countText.selectAll();
        }
    }
    
    private void updateUI() {
        // Starts from no error and no result, so a result from an earlier valid input cannot
        // survive an edit that is now invalid.
        String error = null;
        result = null;

        boolean isAbsolute = absoluteRadio.getSelection();
        // Long.parseLong throws on blanks, spaces and decimals such as 1.5, while 0 or -3 parse
        // but fail the positive check; both cases show the count error.
        if (countRadio.getSelection()) {
            try {
                long instructionCount = Long.parseLong(countText.getText());
                if (instructionCount <= 0) {
                    error = INSTRUCTION_COUNT_ERROR;
                } else {
                    result = SimulateHandlerOptions.createInstructionCountOptions(
                        isAbsolute, instructionCount);
                }
            } catch (NumberFormatException e) {
                error = INSTRUCTION_COUNT_ERROR;
            }
        }
        // Checked after the count, so if both radios are selected the seconds outcome replaces the
        // count outcome in result and error.
        if (secondsRadio.getSelection()) {
            try {
                double seconds = Double.parseDouble(secondsText.getText());
                // Double.parseDouble reads 1e400 as Infinity and NaN as NaN; neither is finite, so
                // both are refused, as is 0.
                if (seconds <= 0 || !Double.isFinite(seconds)) {
                    error = SECONDS_ERROR;
                } else {
                    result = SimulateHandlerOptions.createSecondsOptions(isAbsolute, seconds);
                }
            } catch (NumberFormatException e) {
                error = SECONDS_ERROR;
            }
        }

        // A null error clears the title area's error text and brings back the info message.
        setErrorMessage(error);
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (error == null) {
            assert result != null;
            okButton.setEnabled(true);
            // The tooltip previews the chosen options before the user confirms.
            okButton.setToolTipText(result.toTooltip());
        } else {
            okButton.setEnabled(false);
        }
    }

    @Override
    protected boolean isResizable() {
        // Lets the user resize the dialog; the text boxes grab the spare width.
        return true;
    }

    // The reset MRU button resets the handlers' MRU list; other buttons
    // get the default handling.
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == RESET_MRU_ID) {
            SimulateHandler.resetMRUList();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    @Override
    protected void okPressed() {
        // Validates once more before closing so getOptions matches the last text in the fields;
        // invalid options keep the dialog open with their error shown.
        updateUI();
        if (result != null) {
            super.okPressed();
        }
    }

    // Return the options set by the user, or null if they are invalid.
    public SimulateHandlerOptions getOptions() {
        return result;
    }
}
