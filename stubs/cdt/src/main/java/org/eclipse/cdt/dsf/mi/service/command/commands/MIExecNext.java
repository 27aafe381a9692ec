/*
 * Stand-in for CDT's MIExecNext: "-exec-next", which steps over a source line.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecNext extends MICommand<MIInfo> {

	public MIExecNext(IDMContext dmc) {
		super(dmc, "-exec-next");
	}
}
