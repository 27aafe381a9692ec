/*
 * Reads the result of a breakpoint insert as the base class does, but builds the breakpoint tuple
 * as an MpdBreakpoint. That way the MPD fields (event point, register watch point, path,
 * processor, register) are parsed along with the standard ones.
 */
package com.calvitro.egui.mpd.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * Encapsulate the -break-insert command result
 * 
 * Example:
 * ^done,bkpt={number="1",type="breakpoint",disp="keep",enabled="y",addr="0x0000000000011166",func="main",file="hello.c",
 *        path="/Current/Work/Codescape/v2021.12-egui/workspace/eclipse-debug-gdb/w-gdb-4/gdb-examples/debug/hello.c/hello.c",fullname="/Current/Work/Codescape/v2021.12-egui/workspace/eclipse-debug-gdb/w-gdb-4/gdb-examples/debug/hello.c/hello.c",
 *        line="8",thread-groups=["i1"],times="0",original-location="main"} 
 */

public class MpdBreakInsertInfo extends MIBreakInsertInfo {

	/** 
	 * Constructor
	 */
	public MpdBreakInsertInfo(MIOutput record) {
		// The base constructor parses the record and asks createMIBreakpoint for each breakpoint
		// tuple, so the override below is already in effect here.
		super(record);
	}
	
    /**
     * Create an MpdBreakPoint
     * @param miTuple
     * @return
     */
    @Override
	protected MIBreakpoint createMIBreakpoint(MITuple miTuple){
		// Callers can cast the resulting breakpoints to MpdBreakpoint to use its MPD getters.
		return new MpdBreakpoint(miTuple);
	}
	
}
