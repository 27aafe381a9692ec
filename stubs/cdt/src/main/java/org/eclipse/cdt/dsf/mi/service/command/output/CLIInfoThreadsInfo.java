/*
 * Stand-in for CDT's CLIInfoThreadsInfo: the reply to the CLI "info threads", kept as the output it is.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class CLIInfoThreadsInfo extends MIInfo {

	public CLIInfoThreadsInfo(MIOutput record) {
		super(record);
	}
}
