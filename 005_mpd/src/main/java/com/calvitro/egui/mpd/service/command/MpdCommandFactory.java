/*
 * Builds the MI command objects that the MPD debug services send, extending CDT's CommandFactory
 * so that callers get MPD-specific command classes instead of the standard MI ones. Breakpoint,
 * watchpoint and dprintf requests are redirected to Mpd* command classes. Additional factory
 * methods create MPD-only queries for connection, processors, context, register groups and events,
 * plus Tcl and tools commands. Three thread-info overrides are guarded with assertions. Each
 * method simply constructs and returns a new command, so the factory keeps no state and its
 * methods can be called in any order.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdTclGetInstalledCommandsInfo;
import com.calvitro.egui.mpd.service.command.output.MpdToolsListCommandsInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.CLICatchInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.CLIInfoThreadsInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakListInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIThreadInfoInfo;

public class MpdCommandFactory extends CommandFactory {

    // Following are not used and override to make sure they are not needed and break the MPD use
    @Override
    public ICommand<CLIInfoThreadsInfo> createCLIInfoThreads(IContainerDMContext ctx) {
       // With assertions enabled (-ea) this fails immediately. Without them, the call falls
       // through to the inherited implementation, so a caller still receives the standard CLI
       // command.
       assert false : "Should only be used by MIProcesses which is not used by MpdProcesses";
       return super.createCLIInfoThreads(ctx);
    }

    /**
     * Same guard as above: the assertion fires when assertions are enabled, and otherwise the
     * standard MI thread-info command is returned.
     */
    @Override
    public ICommand<MIThreadInfoInfo> createMIThreadInfo(ICommandControlDMContext dmc) {
       assert false : "Should only be used by NonStop which is not used by MpdProcesses";
       return super.createMIThreadInfo(dmc);
    }

    /**
     * Same guard for the thread-id variant, which also falls back to the inherited command when
     * assertions are off.
     */
    @Override
    public ICommand<MIThreadInfoInfo> createMIThreadInfo(ICommandControlDMContext dmc, String threadId) {
       assert false : "Should only be used by GdbProcesses_7_* which we override";
       return super.createMIThreadInfo(dmc, threadId);
    }

    /**
     * Returns an MpdExit, which sends the plain "quit" string rather than an MI-style exit
     * command.
     */
    public ICommand<MIInfo> createMIGDBExit(IDMContext ctx) { return new MpdExit(ctx); }
    public ICommand<MpdConnectionInfoInfo> createMpdConnectionInfo(IDMContext ctx) { return new MpdConnectionInfo(ctx); }
    public ICommand<MpdListProcessorInfo> createMpdListProcessor(IDMContext ctx) { return new MpdListProcessor(ctx); }
    public ICommand<MpdContextInfo> createMpdContext(IDMContext ctx) { return new MpdContext(ctx); }

    public ICommand<MpdListRegisterGroupsInfo> createMpdListRegisterGroups(IDMContext ctx) { return new MpdListRegisterGroups(ctx); }
    public ICommand<MpdListRegisterGroupNamesInfo> createMpdListRegisterGroupNames(IDMContext ctx, String proc, String group) { return new MpdListRegisterGroupNames(ctx, proc, group); }
    public ICommand<MpdListRegisterGroupValuesInfo> createMpdListRegisterGroupValues(IDMContext ctx, String proc, String group) { return new MpdListRegisterGroupValues(ctx, proc, group); }
    public ICommand<MpdListEventsInfo> createMpdListEvents(IDMContext ctx, String proc) { return new MpdListEvents(ctx, proc); }
    /**
     * The caller cannot set the boolean passed after disabled: it is always true here, whereas the
     * insert and dprintf factories below pass false in the matching position.
     */
    public ICommand<MIBreakInsertInfo> createMpdBreakEvent(IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition, int ignoreCount, int tid, boolean disabled, String path ) { return new MpdBreakEvent(ctx, isTemporary, condition, ignoreCount, tid, disabled, true, path); }
    /**
     * Builds a watchpoint on a named processor register, with the same fixed true flag as
     * createMpdBreakEvent.
     */
    public ICommand<MIBreakInsertInfo> createMpdRegWatchPoint(IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition, int ignoreCount, int tid, boolean disabled, String processor, String register ) { return new MpdRegWatchPoint(ctx, isTemporary, condition, ignoreCount, tid, disabled, true, processor, register); }
    public ICommand<MIBreakListInfo> createMIBreakList(IBreakpointsTargetDMContext ctx) { return new MpdBreakList(ctx);}
    /**
     * Overrides the base factory so that line breakpoints are built as MpdBreakInsert; the
     * trailing argument is fixed to false.
     */
    @Override
    public ICommand<MIBreakInsertInfo> createMIBreakInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware, String condition, int ignoreCount, String line, String tid) { return new MpdBreakInsert(ctx, isTemporary, isHardware, condition, ignoreCount, line, tid, false); }
    // Returns an MpdBreakInsert instead of an MIBreakInsert
    public ICommand<MIBreakInsertInfo> createMIBreakInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware, String condition, int ignoreCount, String location, String tid, boolean disabled, boolean isTracepoint) { return new MpdBreakInsert(ctx, isTemporary, isHardware, condition, ignoreCount, location, tid, disabled, isTracepoint, false); }    
    /**
     * Function-name variant, which also builds an MpdBreakInsert with a trailing false.
     */
    public ICommand<MIBreakInsertInfo> createMIBreakInsert(IBreakpointsTargetDMContext ctx, String func) { return new MpdBreakInsert(ctx, func, false); }
    public ICommand<MIBreakInsertInfo> createMIBreakWatch(IBreakpointsTargetDMContext ctx, boolean isRead, boolean isWrite, String expression) { return new MpdBreakWatch(ctx, isRead, isWrite, expression);}

    public ICommand<MIBreakInsertInfo> createMIDPrintfInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition, int ignoreCount, int tid, boolean disabled, String location, String printfStr) { return new MpdDPrintfInsert(ctx, isTemporary, condition, ignoreCount, tid, disabled, false, location, printfStr);}
    
    /**
     * Catchpoint requests are routed to MpdCLICatch, keeping the CLICatchInfo result type so that
     * existing callers still work.
     */
    public ICommand<CLICatchInfo> createCLICatch(IBreakpointsTargetDMContext ctx, String event, String[] args) { return new MpdCLICatch(ctx, event, args); }

    /**
     * The declared return type is the concrete MpdDummyCommand, not ICommand, so callers can use
     * its specific methods.
     */
    public MpdDummyCommand createDummyCommand(IDMContext ctx) { return new MpdDummyCommand(ctx); }

    /**
     * These two methods create stop conditions for an execution context: an instruction-count
     * limit here and a time limit below. isAbsolute selects which form of the limit applies.
     */
    public ICommand<MIInfo> createMpdBreakIcount(IExecutionDMContext context, long count, boolean isAbsolute) { return new MpdBreakIcount(context, count, isAbsolute); }
    public ICommand<MIInfo> createMpdBreakTime(IExecutionDMContext context, double seconds, boolean isAbsolute) { return new MpdBreakTime(context, seconds, isAbsolute); }

    public ICommand<MpdTclGetInstalledCommandsInfo> createMpdTclGetInstalledCommands(IDMContext dmc) { return new MpdTclGetInstalledCommands(dmc); }
    /**
     * The result type is fixed to MIInfo, so any Tcl output is available only as the raw MI
     * record.
     */
    public ICommand<MIInfo> createMpdTclInterpreterExec(IDMContext dmc, String command) { return new MpdTclInterpreterExec<MIInfo>(dmc, command); }

    public ICommand<MpdToolsListCommandsInfo> createMpdToolsListCommands(IDMContext dmc) { return new MpdToolsListCommands(dmc); }

}
