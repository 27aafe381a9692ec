package com.calvitro.egui.mpd.service.registers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.debug.internal.core.model.IRegisterDescriptor;
import org.eclipse.cdt.debug.internal.core.model.IRegisterGroupDescriptor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Writes register groups to a launch configuration, in the attribute and form the registers
 * service reads them from ("name:enabled:register,register", one entry per group). The
 * configuration is saved only when the groups differ from what it holds.
 */
@SuppressWarnings("restriction")
public class MpdRegisterGroupsPersistance {

	private static final String ATTR_REGISTER_GROUPS = "org.eclipse.cdt.debug.core.registerGroups"; //$NON-NLS-1$

	private final ILaunchConfiguration fLaunchConfig;

	public MpdRegisterGroupsPersistance(ILaunchConfiguration launchConfig) {
		fLaunchConfig = launchConfig;
	}

	public void saveGroups(IRegisterGroupDescriptor[] groups) throws CoreException {
		List<String> entries = new ArrayList<String>();
		for (IRegisterGroupDescriptor group : groups) {
			List<String> names = new ArrayList<String>();
			for (IRegisterDescriptor register : group.getChildren()) {
				names.add(register.getName());
			}
			// Example: group "core", enabled, with r0 and r1 gives "core:true:r0,r1"; a group
			// without registers gives "core:true:".
			entries.add(group.getName() + ':' + group.isEnabled() + ':' + String.join(",", names)); //$NON-NLS-1$
		}
		// List equality is order-sensitive, so reordered groups count as a change and are saved. A
		// missing attribute compares as an empty list, so saving no groups then writes nothing.
		if (entries.equals(fLaunchConfig.getAttribute(ATTR_REGISTER_GROUPS, Collections.<String>emptyList()))) {
			return;
		}
		// Changes reach the configuration only through a working copy and its doSave.
		ILaunchConfigurationWorkingCopy wc = fLaunchConfig.getWorkingCopy();
		wc.setAttribute(ATTR_REGISTER_GROUPS, entries);
		wc.doSave();
	}
}
