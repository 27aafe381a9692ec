/*
 * Stand-in for CDT's DSF ICommandResult: the result of a command.
 */
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandResult {
}
