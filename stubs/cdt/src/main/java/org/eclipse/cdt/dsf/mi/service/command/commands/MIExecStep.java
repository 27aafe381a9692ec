/*
 * Stand-in for CDT's MIExecStep: "-exec-step", which steps into a source line.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecStep extends MICommand<MIInfo> {

	public MIExecStep(IDMContext dmc) {
		super(dmc, "-exec-step");
	}
}
