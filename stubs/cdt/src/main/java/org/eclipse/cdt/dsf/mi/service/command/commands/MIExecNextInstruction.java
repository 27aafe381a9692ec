/*
 * Stand-in for CDT's MIExecNextInstruction: "-exec-next-instruction", which steps over an instruction.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecNextInstruction extends MICommand<MIInfo> {

	public MIExecNextInstruction(IDMContext dmc) {
		super(dmc, "-exec-next-instruction");
	}
}
