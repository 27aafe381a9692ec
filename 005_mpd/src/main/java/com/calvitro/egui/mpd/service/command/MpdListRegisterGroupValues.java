package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

//Lists the values of all registers in one of the defined register groups of multicore architectures.
public class MpdListRegisterGroupValues extends MICommand<MpdListRegisterGroupValuesInfo> {

	/**
	 * The processor name goes first and the group name second; a null group is passed on
	 * unchecked.
	 */
	public MpdListRegisterGroupValues(IDMContext ctx, String proc, String group) {
		super(ctx, "-mpd-list-register-group-values");
        // The assert only fires when assertions are enabled, so a null proc can otherwise reach
        // the command line.
        assert (proc != null) : "A proc needs to be provided, use IMpdProcesses.getExecutionData(ctx).getName() to get the right value";
        setParameters(new String[] { proc, group });
	}

	@Override
	public MpdListRegisterGroupValuesInfo getResult(MIOutput out) {
		return new MpdListRegisterGroupValuesInfo(out);
	}
	
	
}
