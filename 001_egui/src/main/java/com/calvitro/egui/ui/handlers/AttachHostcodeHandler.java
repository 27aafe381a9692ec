package com.calvitro.egui.ui.handlers;

import org.eclipse.debug.ui.actions.DebugCommandHandler;

/**
 * Handler of the attach-to-host-code command: the platform enables and runs it through the
 * IAttachHostcodeHandler adapter of the selected debug context.
 */
public class AttachHostcodeHandler extends DebugCommandHandler {

    @Override
    protected Class<?> getCommandType() {
        // DebugCommandHandler looks up this adapter type on the selected debug context to enable
        // and run the command.
        return IAttachHostcodeHandler.class;
    }
}
