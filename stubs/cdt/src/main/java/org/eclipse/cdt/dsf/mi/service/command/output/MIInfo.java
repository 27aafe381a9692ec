/*
 * Stand-in for CDT's GDB/MI output model: the result of an MI command: the output that answered it.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

public class MIInfo implements ICommandResult {

	private final MIOutput fMIOutput;

	public MIInfo(MIOutput record) {
		fMIOutput = record;
	}

	public MIOutput getMIOutput() {
		return fMIOutput;
	}

	private String getResultClass() {
		MIResultRecord rr = fMIOutput != null ? fMIOutput.getMIResultRecord() : null;
		return rr != null ? rr.getResultClass() : null;
	}

	public boolean isDone() {
		return MIResultRecord.DONE.equals(getResultClass());
	}

	public boolean isError() {
		return MIResultRecord.ERROR.equals(getResultClass());
	}

	/** The "msg" of an error record, or "" when there is none. */
	public String getErrorMsg() {
		MIResultRecord rr = fMIOutput != null ? fMIOutput.getMIResultRecord() : null;
		if (rr != null) {
			for (MIResult result : rr.getMIResults()) {
				if (result.getVariable().equals("msg") && result.getMIValue() instanceof MIConst) {
					return ((MIConst) result.getMIValue()).getString();
				}
			}
		}
		return "";
	}

	@Override
	public String toString() {
		return String.valueOf(fMIOutput);
	}
}
