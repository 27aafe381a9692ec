/*
 * Replaces the register-group save of GDBRegisters. The constructor looks up a public
 * buildDescriptors method by reflection. save calls that method and writes the returned
 * descriptors to the session launch's configuration through MpdRegisterGroupsPersistance. If the
 * lookup or the call fails, or the call returns null, save falls back to the superclass save.
 */
package com.calvitro.egui.mpd.service.registers;

import com.calvitro.egui.mpd.core.MpdPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.cdt.debug.internal.core.model.IRegisterGroupDescriptor;
import org.eclipse.cdt.dsf.gdb.service.GDBRegisters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Avoids the unneeded register group saves of {@link GDBRegisters} (issue
 * #276). The group descriptors are obtained through reflection and written
 * directly to the launch configuration. If reflection fails, the default
 * save is used.
 */
public class MpdRegisters extends GDBRegisters {
	
    private Method buildDescriptorsMethod;

	public MpdRegisters(DsfSession session) {
		super(session);
		try {
			// getMethod finds only public methods, inherited ones included, on the runtime class;
			// if it fails, the field stays null.
			buildDescriptorsMethod = getClass().getMethod("buildDescriptors");
		} catch (NoSuchMethodException | SecurityException e) {
			MpdPlugin.log("Cannot fix unneeded saves in GDBRegisters. See Issue #276", e);
		}
		if (buildDescriptorsMethod == null) {
			MpdPlugin.log("Cannot fix unneeded saves in GDBRegisters, buildDescriptorsMethod is null. See Issue #276");
		} else {
			buildDescriptorsMethod.setAccessible(true);
		}
	}

	private ILaunchConfiguration getLaunchConfig() {
		// This returns null when the session has no ILaunch adapter.
		ILaunch launch = (ILaunch) getSession().getModelAdapter(ILaunch.class);
		if (launch == null) {
			return null;
		}
		return launch.getLaunchConfiguration();
	}

	@Override
	public void save() {
		IRegisterGroupDescriptor[] groups = null;
		if (buildDescriptorsMethod != null) {
			try {
				groups = (IRegisterGroupDescriptor[])buildDescriptorsMethod.invoke(this);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| ClassCastException e) {
				MpdPlugin.log("Cannot fix unneeded saves in GDBRegisters. See Issue #276", e);
				// Clearing the field sends later saves straight to super.save, without trying the
				// call again.
				buildDescriptorsMethod = null; // dont keep trying
			}
		}
		if (groups == null) {
			super.save();
			return;
		}
		ILaunchConfiguration launchConfig = getLaunchConfig();
		// With no launch configuration, the built descriptors are dropped and nothing is saved,
		// not even by the superclass.
		if (launchConfig != null) {
			MpdRegisterGroupsPersistance serializer = new MpdRegisterGroupsPersistance(launchConfig);
			try {
				serializer.saveGroups(groups);
			} catch (CoreException e) {
				MpdPlugin.log(e);
			}
		}
	}

}
