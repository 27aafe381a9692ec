package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;

import java.util.HashMap;

import org.eclipse.cdt.dsf.mi.service.MIBreakpointDMData;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;

/**
 * Breakpoint data whose initial properties also describe MPD eventpoints and register watchpoints.
 */
public class MpdBreakpointDMData extends MIBreakpointDMData {
    public MpdBreakpointDMData(MpdBreakpoint breakpoint) {
        super(breakpoint, getInitialProperties(breakpoint));
    }
    
    protected MpdBreakpointDMData(MpdBreakpoint breakpoint, HashMap<String, Object> properties)
    {
        super(breakpoint, properties);
    }
    
    
    /**
     * Both the breakpoint and the property map are copied, so later changes to the copy do not
     * reach this instance's map.
     */
    public MIBreakpointDMData copy() {
        return new MpdBreakpointDMData(new MpdBreakpoint(getBreakpoint()), new HashMap<String, Object>(getProperties()));
    }
    

    @Override
    protected MpdBreakpoint getBreakpoint() {
        return (MpdBreakpoint) super.getBreakpoint();
    }
    
    /**
     * Returns null for a plain breakpoint, or for anything that is not an MpdBreakpoint when
     * assertions are off, so the superclass then uses its own default properties.
     */
    private static HashMap<String, Object> getInitialProperties(MIBreakpoint breakpoint) {
        assert breakpoint instanceof MpdBreakpoint : breakpoint;
      if (breakpoint instanceof MpdBreakpoint) {
          MpdBreakpoint mpdBreakpoint = (MpdBreakpoint) breakpoint;
          HashMap<String, Object> properties = new HashMap<String, Object>();
          
          // Eventpoints are tested first; a breakpoint that is both an eventpoint and a register
          // watchpoint gets only the eventpoint properties.
          if (mpdBreakpoint.isEventPoint()) {
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.type", "eventpoint");
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.condition", mpdBreakpoint.getCondition());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.eventpoint_path", mpdBreakpoint.getPath());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.isEnabled", new Boolean(mpdBreakpoint.isEnabled()));
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.commands", mpdBreakpoint.getCommands());

              // The MI keys are filled the same way in both branches so generic MI handling still
              // finds number, type, thread and hit count.
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.number", mpdBreakpoint.getNumber());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.type", mpdBreakpoint.getType());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.threadId", mpdBreakpoint.getThreadId());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.fullName", mpdBreakpoint.getFullName());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.hits", mpdBreakpoint.getTimes());

              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.isTemporary", new Boolean(mpdBreakpoint.isTemporary()));
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.isHardware", new Boolean(mpdBreakpoint.isHardware()));
              return properties;
          } else if (mpdBreakpoint.isRegWatchPoint()) {   // else as it is exclusive to eventpoints
              // Register watchpoints carry the register and processor instead of the eventpoint
              // path.
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.type", "regwatchpoint");
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.condition", mpdBreakpoint.getCondition());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.regwatchpoint_register", mpdBreakpoint.getRegister());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.regwatchpoint_processor", mpdBreakpoint.getProcessor());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.isEnabled", new Boolean(mpdBreakpoint.isEnabled()));
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.commands", mpdBreakpoint.getCommands());

              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.number", mpdBreakpoint.getNumber());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.type", mpdBreakpoint.getType());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.threadId", mpdBreakpoint.getThreadId());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.fullName", mpdBreakpoint.getFullName());
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.hits", mpdBreakpoint.getTimes());

              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.isTemporary", new Boolean(mpdBreakpoint.isTemporary()));
              properties.put("org.eclipse.cdt.dsf.debug.breakpoint.mi.isHardware", new Boolean(mpdBreakpoint.isHardware()));
              return properties;
          }
      }
      return null;
    }
}
