/*
 * Stand-in for CDT's MIStackListFrames: "-stack-list-frames [low high]" of a thread.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStackListFramesInfo;

public class MIStackListFrames extends MICommand<MIStackListFramesInfo> {

	public MIStackListFrames(IDMContext execDmc) {
		super(execDmc, "-stack-list-frames");
	}

	public MIStackListFrames(IDMContext execDmc, int low, int high) {
		super(execDmc, "-stack-list-frames", new String[] { Integer.toString(low), Integer.toString(high) });
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIStackListFramesInfo(output);
	}
}
