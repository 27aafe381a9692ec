/*
 * Sends "-mpd-list-events" for one processor path and parses the event names into
 * MpdListEventsInfo.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdListEvents extends MICommand<MpdListEventsInfo> {

    public MpdListEvents(IDMContext ctx, String proc) {
        super(ctx, "-mpd-list-events");
        // The assertion only runs when assertions are enabled; without it, a null proc reaches the
        // parameter array.
        assert proc != null : "A proc needs to be provided, use IMpdProcesses.getExecutionData(ctx).getName() to get the right value";
        // For proc "cpu0", the parameters are "-path" followed by "cpu0", so the path travels as
        // an option value.
        setParameters(new String[]{"-path",proc});
    }
    
    @Override
    public MpdListEventsInfo getResult(MIOutput record) {
        return new MpdListEventsInfo(record);
    }
}
