package com.calvitro.egui.mpd.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

/**
 * 
 * 
 * This is an overridden extension of MIBreakpoint that supports 
 * the many different types of breakpoints the MPD simulators support.
 * 
 * Tuple Example:
 * 
 * bkpt={number="1",type="eventpoint",disp="keep",enabled="y", proxy="calvitro.taaTarg.showEvt",
 *       file="mycode.c", line="1", cond="value > 42", ignore="2", processor="calvitro.socket.mycpu",
 *       exec="calvitro.socket.mycpu.show_pc",addr="0x0000000000001234",
 *       thread-groups=["i1"],original-location="mycode.c:1"}
 * 
 *  or regwatchpoint
 *  
 * bkpt={number="1",type="regwatchpoint",disp="keep",enabled="y", proxy="calvitro.taaTarg.showRegWrite",
 *       file="mycode.c", line="1", cond="value > 42", ignore="2", processor="calvitro.socket.mycpu",
 *       exec="calvitro.socket.mycpu.show_pc",addr="0x0000000000001234",
 *       thread-groups=["i1"],register="pc",reg_width="64",original-location="mycode.c:1"} 
 * 
 */
public class MpdBreakpoint extends MIBreakpoint {
	
	// Does it a event point
	private boolean isEvtPoint;
	
	// Does it a register watch point
	private boolean isRegWPoint;

	// Source file
	private String path;
	
	// Processor instance
	private String processor;

	// Register of a register watch point
	private String register;

	/**
	 * Constructor
	 * @param tuple
	 */
	public MpdBreakpoint(MITuple tuple) {
		// The base parse runs first; parseMpdFields then adds only the MPD fields and leaves the
		// standard ones as they are.
		super(tuple);
		// Set any MPD extended fields
		parseMpdFields(tuple);
	}
	
	/**
	 * Copy constructor; the MPD fields are copied explicitly because the base copy knows nothing
	 * of them.
	 */
	public MpdBreakpoint(MpdBreakpoint o){
		super(o);
		isEvtPoint = o.isEvtPoint;
		isRegWPoint = o.isRegWPoint;
		path = o.path;
		processor = o.processor;
		register = o.register;
	}
	
	/**
	 * Constructor
	 * @param newName
	 */
	public MpdBreakpoint(String newName) {
		// Built from a catchpoint name only, so both flags stay false and path and processor stay
		// null.
		super(newName);
	}
	
	// Is it an event breakpoint 
	public boolean isEventPoint() { return this.isEvtPoint; }
	
	// Is it an register watch point ?
	public boolean isRegWatchPoint() { return this.isRegWPoint; }	

	// Return the processor path of this breakpoint if set
	public String getProcessor() { return this.processor; }
	
	// Return the register name set in this breakpoint if set
	public String getRegister() { return this.register; }	
	
	// Return the path of this breakpoint if set
	public String getPath() { return this.path; }	
	
	// Parse the extended content from the breakpoint tuple
	private void parseMpdFields(MITuple miTuple){
		// Walk each record in the body
		MIResult[] res = miTuple.getMIResults();
		// Names that are not type, path, processor or register are ignored, since the base class
		// has already handled them.
		for(int i = 0; i < res.length; i++){			
			// Get the next result part
			String var = res[i].getVariable();
			
			// Get the value
    		MIValue value=res[i].getMIValue();
    		// A value that is not a constant, such as a list, is read as an empty string, which
    		// sets no flag.
    		String props = "";
    		if (value!=null&&(value instanceof MIConst)){
    			props = ((MIConst)value).getCString();
    		}
			
			// Is it an event breakpoint ?
			if (var.equals("type")) {
				// Set if MPD type event or regwatch point set
				if (props.startsWith("eventpoint")) isEvtPoint = true;
				 // A prefix test, so a type like "eventpoint-x" also counts; the two checks are
				 // independent and each flag is only ever set, never cleared.
				 if (props.startsWith("regwatchpoint")) isRegWPoint = true;
				continue;
			}			

			// See if we get the source path
			if (var.equals("path")) {
				// If path appears more than once, the last value wins.
				this.path = props;
				continue;
			}
			
			// See if we get the processor instance details
			if (var.equals("processor")) {
				this.processor = props;
				continue;
			}			

			// See if we get the register of a register watch point
			if (var.equals("register")) {
				this.register = props;
				continue;
			}
			
		}
	}

}
