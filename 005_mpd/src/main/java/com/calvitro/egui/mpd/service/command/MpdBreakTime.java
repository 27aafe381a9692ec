package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * The command is to set a simulation time breakpoint.
 *
 */
public class MpdBreakTime extends MICommand<MIInfo> {
	
    /**
     * Parameterized Constructor
     */
    public MpdBreakTime(IRunControl.IExecutionDMContext dmc, double time, boolean isAbsolute)
    {
        // The time is formatted with Double.toString.
        super(dmc, "-mpd-break-time");
        // As with the instruction count breakpoint, -relative is sent only for non-absolute times.
        if (!isAbsolute) {
            setOptions(new String[] { "-relative"});
        }
        setParameters(new String[] { Double.toString(time)});
    }

}
