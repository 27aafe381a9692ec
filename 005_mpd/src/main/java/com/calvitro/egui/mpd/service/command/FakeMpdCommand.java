package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
* Base for commands that are sent as "-mpd-help" with the simple name of the
* concrete class as parameter.
*/
public abstract class FakeMpdCommand<V extends MIInfo> extends MICommand<V> {

	/**
	 * Parameterized Constructor
	 */
    public FakeMpdCommand(IDMContext ctx) {
        // Sends the base command with the subclass's simple name as its only parameter, so
        // renaming a subclass changes the parameter sent.
        super(ctx, "-mpd-help");
        setParameters(new String[] {this.getClass().getSimpleName()});
    }
}
