package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * The command implements the ability to set a breakpoint for a specified instruction count
 *
 */
public class MpdBreakIcount extends MICommand<MIInfo> {
	
    /**
     * Parameterized Constructor
     */
    public MpdBreakIcount(IRunControl.IExecutionDMContext dmc, long icount, boolean isAbsolute)
    {
    	// A relative count is marked by the -relative option; without it the count is absolute.
    	super(dmc, "-mpd-break-icount");
    	if (!isAbsolute) {
    		setOptions(new String[] { "-relative"});
    	}
        setParameters(new String[] { Long.toString(icount)});
    }
}
