/*
 * Reads a breakpoint table listing through the base class, with every row of the table body built
 * as an MpdBreakpoint instead of a plain MIBreakpoint. The table's header rows are left to the
 * base parser. Each body tuple goes through the same MPD field parsing used for inserted
 * breakpoints, so both results expose the same getters.
 */
package com.calvitro.egui.mpd.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakListInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * Encapsulate the -break-list command result
 * 
 * Example:
 * ^done,BreakpointTable={nr_rows="1",nr_cols="6",
 *      hdr=[{width="7",alignment="-1",col_name="number",colhdr="Num"},{width="14",alignment="-1",col_name="type",colhdr="Type"},
 *           {width="4",alignment="-1",col_name="disp",colhdr="Disp"},{width="3",alignment="-1",col_name="enabled",colhdr="Enb"},
 *           {width="16",alignment="-1",col_name="addr",colhdr="Address"},{width="40",alignment="2",col_name="what",colhdr="What"}],
 *      body=[bkpt={number="1",type="breakpoint",disp="keep",enabled="y",addr="0x0000000000011166",func="main",file="hello.c",
 *      fullname="/Current/Work/Codescape/v2021.12-egui/workspace/eclipse-debug-gdb/w-gdb-4/gdb-examples/debug/hello.c/hello.c",
 *     line="8",thread-groups=["i1"],times="0",original-location="main"}]}  
 */

public class MpdBreakListInfo extends MIBreakListInfo {

	/** 
	 * Constructor
	 */
	public MpdBreakListInfo(MIOutput record) {
		// The record is parsed during this call, and the override below is used for each body row.
		super(record);
	}
	
    /**
     * Create an MpdBreakPoint
     * @param miTuple
     * @return
     */
    @Override
	protected MIBreakpoint createMIBreakpoint(MITuple miTuple){
		// For a row of type "regwatchpoint", the returned object reports isRegWatchPoint() true
		// and getRegister() from its register field.
		return new MpdBreakpoint(miTuple);
	}
	
}
