/*
 * Stand-in for CDT's MIExecContinue: "-exec-continue", which resumes the target.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecContinue extends MICommand<MIInfo> {

	public MIExecContinue(IDMContext dmc) {
		super(dmc, "-exec-continue");
	}
}
