/*
 * Stand-in for CDT's MIThreadInfoInfo: the reply to -thread-info, kept as the output it is.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Unlike CDT's class, which offers the thread list and the current thread id, this stub parses
 * nothing from the reply.
 */
public class MIThreadInfoInfo extends MIInfo {

	public MIThreadInfoInfo(MIOutput record) {
		super(record);
	}
}
