/*
 * Stand-in for CDT's MI command control interface: a command control that builds its commands with
 * an MI command factory.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

public interface IMICommandControl extends ICommandControlService {

	public CommandFactory getCommandFactory();
}
