/*
 * Stand-in for CDT's GDB registers service: keeps the register groups a launch configuration
 * defines (its list attribute of "name:enabled:reg1,reg2,..." entries) and saves them back there
 * when they changed.
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.debug.internal.core.model.IRegisterDescriptor;
import org.eclipse.cdt.debug.internal.core.model.IRegisterGroupDescriptor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Unlike CDT's GDBRegisters, which builds on MIRegisters and reads registers from the debugger,
 * this stub only keeps the launch configuration's register group entries.
 */
public class GDBRegisters extends AbstractDsfService implements IRegisters {

	private static final String ATTR_REGISTER_GROUPS = "org.eclipse.cdt.debug.core.registerGroups"; //$NON-NLS-1$

	private final List<String> fGroups = new ArrayList<String>();

	public GDBRegisters(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(GDBRegisters.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				ILaunchConfiguration config = getLaunchConfiguration();
				try {
					if (config != null) {
						fGroups.addAll(config.getAttribute(ATTR_REGISTER_GROUPS, Collections.<String>emptyList()));
					}
				} catch (CoreException e) {
					DsfLog.log(e.getStatus());
				}
				register(new String[] { IRegisters.class.getName(), GDBRegisters.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		save();
		super.shutdown(rm);
	}

	private ILaunchConfiguration getLaunchConfiguration() {
		ILaunch launch = (ILaunch) getSession().getModelAdapter(ILaunch.class);
		return launch == null ? null : launch.getLaunchConfiguration();
	}

	/** The register groups, each with its registers. */
	public IRegisterGroupDescriptor[] buildDescriptors() {
		List<IRegisterGroupDescriptor> groups = new ArrayList<IRegisterGroupDescriptor>();
		for (String entry : fGroups) {
			final String[] parts = entry.split(":", 3); //$NON-NLS-1$
			if (parts.length < 3) {
				continue;
			}
			List<IRegisterDescriptor> registers = new ArrayList<IRegisterDescriptor>();
			for (final String name : parts[2].split(",")) { //$NON-NLS-1$
				if (!name.isEmpty()) {
					registers.add(new IRegisterDescriptor() {
						@Override public String getName() { return name; }
						@Override public String getGroupName() { return parts[0]; }
					});
				}
			}
			final IRegisterDescriptor[] children = registers.toArray(new IRegisterDescriptor[registers.size()]);
			groups.add(new IRegisterGroupDescriptor() {
				@Override public String getName() { return parts[0]; }
				@Override public boolean isEnabled() { return Boolean.parseBoolean(parts[1]); }
				@Override public IRegisterDescriptor[] getChildren() { return children; }
			});
		}
		return groups.toArray(new IRegisterGroupDescriptor[groups.size()]);
	}

	/** Writes the groups to the launch configuration, unless it holds them already. */
	public void save() {
		ILaunchConfiguration config = getLaunchConfiguration();
		if (config == null) {
			return;
		}
		List<String> entries = new ArrayList<String>();
		for (IRegisterGroupDescriptor group : buildDescriptors()) {
			StringBuilder names = new StringBuilder();
			for (IRegisterDescriptor register : group.getChildren()) {
				names.append(names.length() == 0 ? "" : ",").append(register.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			entries.add(group.getName() + ':' + group.isEnabled() + ':' + names);
		}
		try {
			if (!entries.equals(config.getAttribute(ATTR_REGISTER_GROUPS, Collections.<String>emptyList()))) {
				ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
				wc.setAttribute(ATTR_REGISTER_GROUPS, entries);
				wc.doSave();
			}
		} catch (CoreException e) {
			DsfLog.log(e.getStatus());
		}
	}
}
