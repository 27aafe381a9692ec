/*
 * Stand-in for CDT's GDB/MI output model: one piece of backend output as the command control hands it on: the result record answering a command with the out-of-band records read since the previous one, or out-of-band records alone (an async record comes with the stream records written just before it).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

public class MIOutput {

	private final MIResultRecord fResultRecord;
	private final MIOOBRecord[] fOOBRecords;
	private final MIStreamRecord[] fStreamRecords;

	public MIOutput() {
		this(null, new MIOOBRecord[0]);
	}

	public MIOutput(MIResultRecord resultRecord, MIOOBRecord[] oobRecords) {
		this(resultRecord, oobRecords, streamsOf(oobRecords));
	}

	public MIOutput(MIResultRecord resultRecord, MIOOBRecord[] oobRecords, MIStreamRecord[] streamRecords) {
		fResultRecord = resultRecord;
		fOOBRecords = oobRecords;
		fStreamRecords = streamRecords;
	}

	private static MIStreamRecord[] streamsOf(MIOOBRecord[] oobRecords) {
		List<MIStreamRecord> streams = new ArrayList<MIStreamRecord>();
		for (MIOOBRecord oob : oobRecords) {
			if (oob instanceof MIStreamRecord) {
				streams.add((MIStreamRecord) oob);
			}
		}
		return streams.toArray(new MIStreamRecord[streams.size()]);
	}

	/** The result record, or null for out-of-band output. */
	public MIResultRecord getMIResultRecord() {
		return fResultRecord;
	}

	public MIOOBRecord[] getMIOOBRecords() {
		return fOOBRecords;
	}

	public MIStreamRecord[] getStreamRecords() {
		return fStreamRecords;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (MIOOBRecord oob : fOOBRecords) {
			sb.append(oob).append('\n');
		}
		if (fResultRecord != null) {
			sb.append(fResultRecord).append('\n');
		}
		return sb.toString();
	}
}
