/*
 * Builds the -mpd-break-event command, which sets a breakpoint on a named MPD event, and reads its
 * reply as MPD break-insert info. Options are added only for values that differ from their
 * defaults.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdBreakInsertInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/*
 * Command to insert a breakpoint on an MPD event.
 */
public class MpdBreakEvent extends MICommand<MIBreakInsertInfo> {
    /**
     * Parameterized Constructor
     */
    public MpdBreakEvent(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition, int ignoreCount,
            int tid, boolean disabled, boolean allowPending, String path)
    {
        super(ctx, "-mpd-break-event");
        List<String> options = new ArrayList<String>();

        options.add("-e");	// event
        options.add(path);
        // An ignore count of zero or less, a null or empty condition and a tid of zero or less are
        // all left out rather than sent.
        if (ignoreCount > 0) {
            options.add("-i");
            options.add(Integer.toString(ignoreCount));
        }
        if (condition != null && condition.length() > 0) {
            options.add("-c");
            options.add(condition);
        }
        if (tid > 0) {
            options.add("-p");
            options.add(Integer.toString(tid));
        }
        if (disabled) {
            options.add("-d");
        }
        // Example: path e1, ignore count 3 and tid 0 give the options -e e1 -i 3.
        setOptions(options.toArray(new String[options.size()]));
    }

    @Override
    public MpdBreakInsertInfo getResult(MIOutput output) {
        return new MpdBreakInsertInfo(output);
    }
}
