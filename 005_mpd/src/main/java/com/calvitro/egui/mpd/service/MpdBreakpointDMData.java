/*
 * Builds DSF breakpoint data for an MPD breakpoint by filling the MI property map from its fields.
 * The public constructor gets the map from getInitialProperties, while the protected one takes a
 * map that is ready to use, which copy relies on to duplicate an instance. Eventpoints and
 * register watchpoints each get their own type tag and extra keys. Both also carry the standard MI
 * keys for number, type, thread, full name, hits and the enabled, temporary and hardware flags.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;

import java.util.HashMap;

import org.eclipse.cdt.dsf.mi.service.MIBreakpointDMData;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;

public class MpdBreakpointDMData extends MIBreakpointDMData {
    public MpdBreakpointDMData(MpdBreakpoint breakpoint) {
        super(breakpoint, getInitialProperties(breakpoint));
    }
    
    protected MpdBreakpointDMData(MpdBreakpoint breakpoint, HashMap<String, Object> properties)
    {
        super(breakpoint, properties);
    }
    
    
    /**
     * The copy gets a new MpdBreakpoint built from this one and a new HashMap holding the same
     * entries, so putting keys into one map leaves the other unchanged.
     */
    public MIBreakpointDMData copy() {
        return new MpdBreakpointDMData(new MpdBreakpoint(getBreakpoint()), new HashMap<String, Object>(getProperties()));
    }
    

    /**
     * The cast holds because both constructors accept only an MpdBreakpoint.
     */
    @Override
    protected MpdBreakpoint getBreakpoint() {
        return (MpdBreakpoint) super.getBreakpoint();
    }
    
    private static HashMap<String, Object> getInitialProperties(MIBreakpoint breakpoint) {
        // Any other MIBreakpoint trips the assertion when assertions are enabled, and otherwise
        // yields null.
        assert breakpoint instanceof MpdBreakpoint : breakpoint;
      if (breakpoint instanceof MpdBreakpoint) {
          MpdBreakpoint mpdBreakpoint = (MpdBreakpoint) breakpoint;
          HashMap<String, Object> properties = new HashMap<String, Object>();
          
          // Eventpoints add their path under MpdBreakpoints.EVENTPOINT_PATH to the shared MI keys.
          if (mpdBreakpoint.isEventPoint()) {
              properties.put(MIBreakpoints.BREAKPOINT_TYPE, MpdBreakpoints.EVENTPOINT);
              properties.put(MIBreakpoints.CONDITION, mpdBreakpoint.getCondition());
              properties.put(MpdBreakpoints.EVENTPOINT_PATH, mpdBreakpoint.getPath());
              properties.put(MIBreakpoints.IS_ENABLED, new Boolean(mpdBreakpoint.isEnabled()));
              properties.put(MIBreakpoints.COMMANDS, mpdBreakpoint.getCommands());

              properties.put(MIBreakpoints.NUMBER, mpdBreakpoint.getNumber());
              properties.put(MIBreakpoints.TYPE, mpdBreakpoint.getType());
              properties.put(MIBreakpoints.THREAD_ID, mpdBreakpoint.getThreadId());
              properties.put(MIBreakpoints.FULL_NAME, mpdBreakpoint.getFullName());
              properties.put(MIBreakpoints.HITS, mpdBreakpoint.getTimes());

              properties.put(MIBreakpoints.IS_TEMPORARY, new Boolean(mpdBreakpoint.isTemporary()));
              properties.put(MIBreakpoints.IS_HARDWARE, new Boolean(mpdBreakpoint.isHardware()));
              return properties;
          } else if (mpdBreakpoint.isRegWatchPoint()) {   // else as it is exclusive to eventpoints
              // Register watchpoints store the register and processor where eventpoints store
              // their path.
              properties.put(MIBreakpoints.BREAKPOINT_TYPE, MpdBreakpoints.REGWATCHPOINT);
              properties.put(MIBreakpoints.CONDITION, mpdBreakpoint.getCondition());
              properties.put(MpdBreakpoints.REGWATCHPOINT_REGISTER, mpdBreakpoint.getRegister());
              properties.put(MpdBreakpoints.REGWATCHPOINT_PROCESSOR, mpdBreakpoint.getProcessor());
              properties.put(MIBreakpoints.IS_ENABLED, new Boolean(mpdBreakpoint.isEnabled()));
              properties.put(MIBreakpoints.COMMANDS, mpdBreakpoint.getCommands());

              properties.put(MIBreakpoints.NUMBER, mpdBreakpoint.getNumber());
              properties.put(MIBreakpoints.TYPE, mpdBreakpoint.getType());
              properties.put(MIBreakpoints.THREAD_ID, mpdBreakpoint.getThreadId());
              properties.put(MIBreakpoints.FULL_NAME, mpdBreakpoint.getFullName());
              properties.put(MIBreakpoints.HITS, mpdBreakpoint.getTimes());

              properties.put(MIBreakpoints.IS_TEMPORARY, new Boolean(mpdBreakpoint.isTemporary()));
              properties.put(MIBreakpoints.IS_HARDWARE, new Boolean(mpdBreakpoint.isHardware()));
              return properties;
          }
      }
      // Reached by an MpdBreakpoint that is neither an eventpoint nor a register watchpoint, or by
      // another breakpoint type when assertions are off. The null goes to the superclass
      // constructor unchanged.
      return null;
    }
}
