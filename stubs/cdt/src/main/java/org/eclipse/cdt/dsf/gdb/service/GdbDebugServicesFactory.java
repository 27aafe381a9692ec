/*
 * Stand-in for CDT's GDB services factory: answers createService for each service type of a GDB
 * session through a protected create* hook, picking the variant for the debugger's version.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IModules;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.ISourceLookup;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.internal.service.GDBFocusSynchronizer;
import org.eclipse.cdt.dsf.gdb.internal.service.IGDBFocusSynchronizer;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControlGlue;
import org.eclipse.cdt.dsf.mi.service.CSourceLookup;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.mi.service.MIDisassembly;
import org.eclipse.cdt.dsf.mi.service.MIExpressions;
import org.eclipse.cdt.dsf.mi.service.MIModules;
import org.eclipse.cdt.dsf.mi.service.MIRunControl;
import org.eclipse.cdt.dsf.mi.service.MIStack;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	/** Plug-in id of the statuses the GDB services report. */
	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private final String fVersion;

	public GdbDebugServicesFactory(String version) {
		fVersion = version;
	}

	public String getVersion() {
		return fVersion;
	}

	/** True when the debugger's version is at least the given one ("7.6" against "7.12.1"...). */
	protected boolean isAtLeastVersion(String version) {
		String[] have = fVersion == null ? new String[0] : fVersion.split("\\."); //$NON-NLS-1$
		String[] want = version.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < want.length; i++) {
			int h = i < have.length ? leadingNumber(have[i]) : 0;
			int w = leadingNumber(want[i]);
			if (h != w) {
				return h > w;
			}
		}
		return true;
	}

	private static int leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}

	/** Services given a launch configuration take it as their first optional argument. */
	@SuppressWarnings("unchecked")
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		ILaunchConfiguration config = null;
		for (Object arg : optionalArguments) {
			if (arg instanceof ILaunchConfiguration) {
				config = (ILaunchConfiguration) arg;
			}
		}
		if (MIBreakpointsManager.class.isAssignableFrom(clazz)) {
			return (V) createBreakpointManagerService(session);
		}
		if (MIBreakpointsSynchronizer.class.isAssignableFrom(clazz)) {
			return (V) createBreakpointsSynchronizerService(session);
		}
		if (IMIBackend.class.isAssignableFrom(clazz)) {
			return config == null ? null : (V) createBackendGDBService(session, config);
		}
		if (ICommandControl.class.isAssignableFrom(clazz)) {
			return config == null ? null : (V) createCommandControl(session, config);
		}
		if (IGDBHardwareAndOS.class.isAssignableFrom(clazz)) {
			return (V) createHardwareAndOSService(session, config);
		}
		if (IGDBTraceControl.class.isAssignableFrom(clazz)) {
			return (V) createTraceControlService(session, config);
		}
		if (IGDBFocusSynchronizer.class.isAssignableFrom(clazz)) {
			return (V) createFocusSynchronizerService(session);
		}
		if (IProcesses.class.isAssignableFrom(clazz)) {
			return (V) createProcessesService(session);
		}
		if (IRunControl.class.isAssignableFrom(clazz)) {
			return (V) createRunControlService(session);
		}
		if (IMemory.class.isAssignableFrom(clazz)) {
			return (V) createMemoryService(session);
		}
		if (IBreakpoints.class.isAssignableFrom(clazz)) {
			return (V) createBreakpointService(session);
		}
		if (IModules.class.isAssignableFrom(clazz)) {
			return (V) createModulesService(session);
		}
		if (IStack.class.isAssignableFrom(clazz)) {
			return (V) createStackService(session);
		}
		if (IExpressions.class.isAssignableFrom(clazz)) {
			return (V) createExpressionService(session);
		}
		if (ISourceLookup.class.isAssignableFrom(clazz)) {
			return (V) createSourceLookupService(session);
		}
		if (IRegisters.class.isAssignableFrom(clazz)) {
			return (V) createRegistersService(session);
		}
		if (IDisassembly.class.isAssignableFrom(clazz)) {
			return (V) createDisassemblyService(session);
		}
		return null;
	}

	/**
	 * This stub makes GDBBackendGlue for every version, where CDT's factory makes its own
	 * GDBBackend classes.
	 */
	protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
		return new GDBBackendGlue(session, lc);
	}

	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		return new GDBControlGlue(session, true, true, config, new CommandFactory());
	}

	/**
	 * This stub always makes MIRunControl, whereas CDT's factory picks a GDB run control class by
	 * the debugger's version.
	 */
	protected IRunControl createRunControlService(DsfSession session) {
		return new MIRunControl(session);
	}

	/**
	 * This stub makes GDBProcesses for every version, whereas CDT's factory picks a versioned
	 * GDBProcesses_7_x class.
	 */
	protected IProcesses createProcessesService(DsfSession session) {
		return new GDBProcesses(session);
	}

	/**
	 * From 7.4 up this stub returns GDBBreakpointsGlue_7_6 and GDBBreakpointsGlue_7_4, where CDT's
	 * factory makes GDBBreakpoints_7_6 and GDBBreakpoints_7_4.
	 */
	protected IBreakpoints createBreakpointService(DsfSession session) {
		if (isAtLeastVersion("7.6")) { //$NON-NLS-1$
			return new GDBBreakpointsGlue_7_6(session);
		}
		if (isAtLeastVersion("7.4")) { //$NON-NLS-1$
			return new GDBBreakpointsGlue_7_4(session);
		}
		if (isAtLeastVersion("7.2")) { //$NON-NLS-1$
			return new GDBBreakpoints_7_2(session);
		}
		if (isAtLeastVersion("7.0")) { //$NON-NLS-1$
			return new GDBBreakpoints_7_0(session);
		}
		return new MIBreakpoints(session);
	}

	protected IMemory createMemoryService(DsfSession session) {
		if (isAtLeastVersion("7.6")) { //$NON-NLS-1$
			return new GDBMemory_7_6(session);
		}
		if (isAtLeastVersion("7.0")) { //$NON-NLS-1$
			return new GDBMemory_7_0(session);
		}
		return new GDBMemory(session);
	}

	protected MIBreakpointsManager createBreakpointManagerService(DsfSession session) {
		return new MIBreakpointsManager(session, "org.eclipse.cdt.debug.core"); //$NON-NLS-1$
	}

	protected MIBreakpointsSynchronizer createBreakpointsSynchronizerService(DsfSession session) {
		return new MIBreakpointsSynchronizer(session);
	}

	protected IGDBFocusSynchronizer createFocusSynchronizerService(DsfSession session) {
		return new GDBFocusSynchronizer(session);
	}

	protected IGDBHardwareAndOS createHardwareAndOSService(DsfSession session, ILaunchConfiguration config) {
		return new GDBHardwareAndOS(session);
	}

	/** Tracepoints came with GDB 7.2: older debuggers have no trace service (null). */
	protected IGDBTraceControl createTraceControlService(DsfSession session, ILaunchConfiguration config) {
		return isAtLeastVersion("7.2") ? new GDBTraceControl(session) : null; //$NON-NLS-1$
	}

	protected IModules createModulesService(DsfSession session) {
		return new MIModules(session);
	}

	protected IStack createStackService(DsfSession session) {
		return new MIStack(session);
	}

	protected IExpressions createExpressionService(DsfSession session) {
		return new MIExpressions(session);
	}

	protected ISourceLookup createSourceLookupService(DsfSession session) {
		return new CSourceLookup(session);
	}

	protected IRegisters createRegistersService(DsfSession session) {
		return new GDBRegisters(session);
	}

	protected IDisassembly createDisassemblyService(DsfSession session) {
		return new MIDisassembly(session);
	}
}
