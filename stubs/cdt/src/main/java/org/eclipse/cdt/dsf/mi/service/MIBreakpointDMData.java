/*
 * Stand-in for CDT's MI breakpoint data: a backend breakpoint with its properties keyed as the
 * breakpoints service's attributes (MIBreakpoints constants).
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointDMData;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;

public class MIBreakpointDMData implements IBreakpointDMData {

	private final MIBreakpoint fBreakpoint;
	private final Map<String, Object> fProperties;

	/** With null properties, they are computed from the breakpoint. */
	public MIBreakpointDMData(MIBreakpoint dsfMIBreakpoint, Map<String, Object> properties) {
		fBreakpoint = dsfMIBreakpoint;
		fProperties = properties != null ? properties : getDefaultProperties(dsfMIBreakpoint);
	}

	/**
	 * Only watchpoints and plain breakpoints are told apart: tracepoints, dynamic printfs and
	 * catchpoints take the breakpoint branch here, where the library class gives each of them its
	 * own type and properties.
	 */
	private static Map<String, Object> getDefaultProperties(MIBreakpoint bp) {
		Map<String, Object> properties = new HashMap<String, Object>();
		String type = bp.getType();
		boolean isWatchpoint = type != null && type.contains("watchpoint"); //$NON-NLS-1$
		properties.put(MIBreakpoints.BREAKPOINT_TYPE, isWatchpoint ? MIBreakpoints.WATCHPOINT : MIBreakpoints.BREAKPOINT);
		if (isWatchpoint) {
			properties.put(MIBreakpoints.EXPRESSION, bp.getExpression());
			properties.put(MIBreakpoints.READ, !type.startsWith("hw")); //$NON-NLS-1$
			properties.put(MIBreakpoints.WRITE, !type.startsWith("read")); //$NON-NLS-1$
		} else {
			properties.put(MIBreakpoints.FILE_NAME, bp.getFile());
			properties.put(MIBreakpoints.LINE_NUMBER, bp.getLine());
			properties.put(MIBreakpoints.FUNCTION, bp.getFunction());
			properties.put(MIBreakpoints.ADDRESS, bp.getAddress());
		}
		properties.put(MIBreakpoints.CONDITION, bp.getCondition());
		properties.put(MIBreakpoints.IGNORE_COUNT, bp.getIgnoreCount());
		properties.put(MIBreakpoints.IS_ENABLED, bp.isEnabled());
		properties.put(MIBreakpoints.COMMANDS, bp.getCommands());
		properties.put(MIBreakpoints.NUMBER, bp.getNumber());
		properties.put(MIBreakpoints.TYPE, type);
		properties.put(MIBreakpoints.THREAD_ID, bp.getThreadId());
		properties.put(MIBreakpoints.FULL_NAME, bp.getFullName());
		properties.put(MIBreakpoints.HITS, bp.getTimes());
		properties.put(MIBreakpoints.IS_TEMPORARY, bp.isTemporary());
		properties.put(MIBreakpoints.IS_HARDWARE, bp.isHardware());
		return properties;
	}

	protected MIBreakpoint getBreakpoint() {
		return fBreakpoint;
	}

	public Map<String, Object> getProperties() {
		return fProperties;
	}

	/** The backend's breakpoint number. */
	public String getNumber() {
		return fBreakpoint.getNumber();
	}

	/** A copy whose breakpoint and properties can change without touching this one. */
	public MIBreakpointDMData copy() {
		return new MIBreakpointDMData(new MIBreakpoint(fBreakpoint), new HashMap<String, Object>(fProperties));
	}

	@Override
	public String getBreakpointType() {
		return (String) fProperties.get(MIBreakpoints.BREAKPOINT_TYPE);
	}

	@Override
	public boolean isEnabled() {
		return Boolean.TRUE.equals(fProperties.get(MIBreakpoints.IS_ENABLED));
	}
}
