package com.calvitro.egui.mpd.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.events.MIEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

/**
 * The whole platform has finished its simulation ("*stopped,reason="exited-normally"" or
 * "exited"). It replaces the standard exit events: the processors stay in place, but the platform
 * cannot be resumed again.
 */
public class MpdPlatformFinishedEvent extends MIEvent<IRunControl.IExecutionDMContext> {

    public MpdPlatformFinishedEvent(IRunControl.IExecutionDMContext dmc, int token, MIResult[] results) {
        super(dmc, token, results);
    }

    /**
     * Nothing is read from the results here; they are only handed to the base event.
     */
    public static MpdPlatformFinishedEvent parse(IRunControl.IExecutionDMContext dmc, int token, MIResult[] results) {
        return new MpdPlatformFinishedEvent(dmc, token, results);
    }
}
