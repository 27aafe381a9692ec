package com.calvitro.egui.mpd.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.output.CLICatchInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Catch info whose breakpoints are created as MPD breakpoints
 * 
 *  Example Output:
 *  
 *  0,malloc_failed <mpd_catch/>
 *  
 *  *stopped,reason="breakpoint-hit",disp="keep",bkptno="1",frame={addr="0x00001110",
 *      file="mpd_catch/breakpoint.hh",from="libc.so!__assert_fail",line="29"},thread-id="1",stopped-threads="all",core="0"
 */
public class MpdCLICatchInfo extends CLICatchInfo {

    /**
     * A Catch Info object
     * 
     * @param record
     */
    public MpdCLICatchInfo(MIOutput record) {
    	// The base constructor builds its breakpoint through createMIBreakpoint below, so
    	// catchpoints also come out as MpdBreakpoint.
    	super(record);
    }
    
    /**
     * Create a new breakpoint from a MPD instance of the content
     * 
     * @param catchpoint
     * @return
     */
    protected MIBreakpoint createMIBreakpoint(String catchpoint){
    	// The catchpoint text becomes the breakpoint name; no MPD fields are set for it.
    	return new MpdBreakpoint(catchpoint);
    }
    
}
