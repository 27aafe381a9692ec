package com.calvitro.egui.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Flips the toggle state of the "Show MPD When Hostcode Stopped" command; the Debug view's MPD
 * provider listens to that state and rebuilds its layout.
 */
public class ShowMpdWhenHostcodeStoppedHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Only the state flips here. Listeners of that state update the Debug view.
        HandlerUtil.toggleCommandState(event.getCommand());
        return null;
    }
}
