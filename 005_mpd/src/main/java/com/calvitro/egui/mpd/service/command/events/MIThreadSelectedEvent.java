/*
 * Carries a thread-selection notice for a command-control context, keeping the new thread id and
 * group id exactly as passed in, for listeners to read back.
 */
package com.calvitro.egui.mpd.service.command.events;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.events.MIEvent;

public class MIThreadSelectedEvent extends MIEvent<ICommandControlService.ICommandControlDMContext> {

	private String fNewThreadId;

	private String fNewGroupId;

    /**
     * Neither id is checked, so null ids pass straight through to the getters.
     */
    public MIThreadSelectedEvent(ICommandControlService.ICommandControlDMContext dmc, String newThreadId, String newGroupId) {
        super(dmc, 0, null); // The debugger doesn't provide a token number for this event
        fNewThreadId = newThreadId;
        fNewGroupId = newGroupId;
    }
    
    public String getNewThreadId() { return fNewThreadId; }
    
    public String getNewGroupId() { return fNewGroupId; }
    
}
