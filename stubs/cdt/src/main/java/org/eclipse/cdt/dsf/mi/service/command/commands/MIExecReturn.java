/*
 * Stand-in for CDT's MIExecReturn: "-exec-return", which returns from the frame at once.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecReturn extends MICommand<MIInfo> {

	public MIExecReturn(IDMContext dmc) {
		super(dmc, "-exec-return");
	}
}
