/*
 * Stand-in for CDT's MIExecFinish: "-exec-finish", which runs until the frame returns.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecFinish extends MICommand<MIInfo> {

	public MIExecFinish(IDMContext dmc) {
		super(dmc, "-exec-finish");
	}
}
