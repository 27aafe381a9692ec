/*
 * Stand-in for CDT's MIExecStepInstruction: "-exec-step-instruction", which steps into an instruction.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecStepInstruction extends MICommand<MIInfo> {

	public MIExecStepInstruction(IDMContext dmc) {
		super(dmc, "-exec-step-instruction");
	}
}
