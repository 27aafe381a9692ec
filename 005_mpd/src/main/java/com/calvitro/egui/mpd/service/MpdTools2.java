/*
 * Serves MPD command and argument information as a DSF service and sends argument changes to the
 * backend. Command lists come from a list command run through a command cache. They are parsed
 * against the current containers, then filtered for callers by container context or by tool.
 * Setting a value checks it against the argument's type, queues one interpreter command per
 * applicability, and resets the cache once all of them have finished. Run, stop, start and exit
 * events and flushCache either reset the cache or switch whether its context may be used.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.cdt.enhancements.CommandCache;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.output.MpdToolsListCommandsInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.BufferedCommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/*
 * Provides access to information about MPD commands and their arguments,
 * and allows setting argument values.
 */
public class MpdTools2 extends AbstractDsfService implements IMpdTools, ICachingService {

    /**
     * Command control for the session; its context serves both as the cache context and as the
     * target of every value-setting command.
     */
    private IGDBControl fCommandControl;
    private IMpdProcesses fMpdProcesses;
    private MpdCommandFactory fCommandFactory;

    /**
     * Holds the list-commands result; reset() clears it, and the run and stop handlers switch its
     * context on and off.
     */
    private CommandCache fContainerCommandCache;

    /**
     * Last map returned by getCommands, used in place of a parse that yields no commands.
     */
    private Map<String, ICommandInfo> fCachedInfos;

    public MpdTools2(DsfSession session) {
        super(session);
    }
    
    @Override
    protected BundleContext getBundleContext() {
        return MpdPlugin.getBundleContext();
    }    
    
    /**
     * Base initialization runs first; services are looked up and this service is registered only
     * on its success, and a failure goes straight to rm.
     */
    @Override
    public void initialize(final RequestMonitor rm) {
        super.initialize(new ImmediateRequestMonitor(rm) {

            @Override
            protected void handleSuccess() {
                doInitialize(rm);
            }
        });
    }

    /**
     * Requires IGDBControl, IMpdProcesses and IMpdCommandControl to be registered in the session
     * already.
     */
    private void doInitialize(final RequestMonitor rm) {

        fCommandControl = getServicesTracker().getService(IGDBControl.class);
        fMpdProcesses = getServicesTracker().getService(IMpdProcesses.class);
        fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();

        // Use up to 2 concurrent commands.
        BufferedCommandControl bufferedCommandControl = new BufferedCommandControl(fCommandControl, getExecutor(), 2);
        fContainerCommandCache = new CommandCache(getSession(), bufferedCommandControl);
        // The cache starts with the control context available; MIRunningEvent and MIStoppedEvent
        // switch it afterwards.
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), true);

        // Without this listener, the @DsfServiceEventHandler methods below receive no events.
        getSession().addServiceEventListener(this, null);

        register(new String[] {IMpdTools.class.getName()}, new Hashtable<String, String>());

        rm.done();
    }

    /**
     * Undoes initialization in reverse order before the base shutdown.
     */
    @Override
    public void shutdown(RequestMonitor rm) {
        getSession().removeServiceEventListener(this);
        unregister();
        super.shutdown(rm);
    }

    /**
     * Runs the list-commands command through the cache, then fetches the containers of dmc and
     * parses the output against them. Parsing is skipped when the result is already parsed,
     * because the cache can hand back the same object. If parsing yields no commands, the
     * previously returned map is used instead.
     */
    public void getCommands(final ICommandControlService.ICommandControlDMContext dmc, final DataRequestMonitor<Map<String, ICommandInfo>> rm) {
        fContainerCommandCache.execute(
            fCommandFactory.createMpdToolsListCommands(dmc),
            new DataRequestMonitor<MpdToolsListCommandsInfo>(getExecutor(), rm) {
            	@Override
                protected void handleSuccess() {
                    final MpdToolsListCommandsInfo mpdToolsListCommandsInfo = getData();
                    fMpdProcesses.getContainers(
                        dmc, 
                        new DataRequestMonitor<IMpdProcesses.IMpdContainerDMContext[]>(getExecutor(), rm) {
                            @Override
                            protected void handleSuccess() {
                                if (!mpdToolsListCommandsInfo.isParsed()) {
                                    mpdToolsListCommandsInfo.parse(getData());
                                }
                                Map<String, ICommandInfo> infos = mpdToolsListCommandsInfo.getInfos();
                                if (infos.isEmpty() && fCachedInfos != null) {
                                    infos = fCachedInfos;
                                }
                                fCachedInfos = infos;
                                rm.done(infos);
                            }
                        });
                }
            });
    }

    /**
     * Keeps only commands applicable to at least one of dmcs; the command context comes from the
     * first container alone. Example: for dmcs {A}, a command applicable to {A, B} is kept and one
     * applicable to {B} is dropped. Null or empty dmcs give an empty map without a query.
     */
    public void getCommands(final IMpdProcesses.IMpdContainerDMContext[] dmcs, final DataRequestMonitor<Map<String, ICommandInfo>> rm) {
        if (dmcs == null || dmcs.length == 0) {
            rm.done(Collections.emptyMap());
        } else {
			ICommandControlService.ICommandControlDMContext dmc = DMContexts.getAncestorOfType(dmcs[0], ICommandControlService.ICommandControlDMContext.class);
			getCommands(dmc,
					new DataRequestMonitor<Map<String, ICommandInfo>>(getExecutor(), rm) {
						@Override
						protected void handleSuccess() {
							Map<String, ICommandInfo> infos = getData();
							List<IMpdProcesses.IMpdContainerDMContext> asList = Arrays.asList(dmcs);
							Map<String, ICommandInfo> commands = new HashMap<>();
							for (Map.Entry<String, ICommandInfo> info: infos.entrySet()) {
								final Set<IMpdProcesses.IMpdContainerDMContext> applicableContexts = info.getValue().getApplicableContexts();
								final boolean disjoint = Collections.disjoint(asList, applicableContexts);
								if (!disjoint) {
									commands.put(info.getKey(), info.getValue());
								}
							}
							rm.done(Collections.unmodifiableMap(commands));
						}
					});
		}
    }
    
	/**
	 * Same result as the tool-specific variant with no tool filter.
	 */
	public void getFilteredParameterMap(ICommandInfo command, IMpdProcesses.IMpdContainerDMContext[] dmcs,
			DataRequestMonitor<Map<? extends IArgumentInfo, ? extends IArgumentApplicability>> rm) {
		getFilteredParameterMap(command, dmcs, null, rm);
	}

	
	/**
	 * Returns a copy of the command's parameter map restricted to dmcs and, when tool is non-null,
	 * to that tool. The parameter map and each applicability map are copied before filtering, so
	 * the command itself is left unchanged. An argument whose applicabilities are all filtered out
	 * is removed. A null command or empty dmcs give an empty map.
	 */
	public void getFilteredParameterMap(ICommandInfo command, IMpdProcesses.IMpdContainerDMContext[] dmcs, String tool,
			DataRequestMonitor<Map<? extends IArgumentInfo, ? extends IArgumentApplicability>> rm) {
		if (command == null || dmcs == null || dmcs.length == 0) {
			rm.done(Collections.emptyMap());
		} else {
			Set<IMpdProcesses.IMpdContainerDMContext> dmcsAsSet = new HashSet<>(Arrays.asList(dmcs));
			Map<IArgumentInfo, IArgumentApplicability> parameterMap = new HashMap<>(command.getParameterMap());
			for (Iterator<Map.Entry<IArgumentInfo, IArgumentApplicability>> iterator = parameterMap.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry<IArgumentInfo, IArgumentApplicability> entry = iterator.next();
				IArgumentApplicability value = entry.getValue();
				Map<IArgumentApplicabilityKey, IApplicability> applicabilities = new HashMap<>(
						value.getApplicabilities());

				// Keeps only applicabilities whose key context is one of the given containers.
				applicabilities.entrySet().removeIf(e -> !dmcsAsSet.contains(e.getValue()
						.getArgumentApplicabilityKey().getContext()));
				if (tool != null) {
					// only values for specific tool
					applicabilities.entrySet().removeIf(e -> !e.getKey()
							.getTool().equals(tool));
				}
				if (applicabilities.isEmpty()) {
					iterator.remove();
				} else {
					Map<IArgumentApplicabilityKey, IApplicability> unmodifiableApplicabilities = Collections
							.unmodifiableMap(applicabilities);
					// Keeps the original argument entry but exposes only the filtered
					// applicabilities.
					entry.setValue(new IArgumentApplicability() {

						@Override
						public IArgumentInfo getEntry() {
							return value.getEntry();
						}

						@Override
						public Map<IArgumentApplicabilityKey, ? extends IApplicability> getApplicabilities() {
							return unmodifiableApplicabilities;
						}
					});
				}
			}
			rm.done(Collections.unmodifiableMap(parameterMap));
		}

	}

    
    /**
     * Resets the command cache; the event handlers, flushCache and setValue all go through here.
     */
    private void reset() {
        fContainerCommandCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(MIRunningEvent e) {
        // While the target runs, the cache is told its context is unavailable.
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), false);
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(MIStoppedEvent e) {
        // Makes the context available again and resets the cache, so the stopped target is queried
        // afresh.
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), true);
        reset();
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(IRunControl.IStartedDMEvent e) {
        reset();
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(IRunControl.IExitedDMEvent e) {
        reset();
    }

    /**
     * The context is ignored; the whole cache is reset.
     */
    @Override
    public void flushCache(IDMContext context) {
        reset();
    }
    
    @Override
    public void setValue(IArgumentApplicability info, final String newState, RequestMonitor rm) {
        try {
            info.getEntry().getType().checkValue(newState);
        } catch (ArgumentValueException e) {
            rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Invalid value for format type", e));
            return;
        }
        Collection<? extends IApplicability> applicabilities = info.getApplicabilities().values();
        
        // Resets the cache once every per-applicability command has completed, whether each
        // succeeded or failed, and passes any failure on to rm.
        final CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm) {
            @Override
            protected void handleCompleted() {
                reset();
                rm.done(getStatus());
            }
        };
        // One completion is expected per queued command, whether it succeeds or fails.
        crm.setDoneCount(applicabilities.size());
        for (IApplicability iapp: applicabilities) {
            // The text is the full command path, a dash with the argument name, then the value.
            // For example, path /top/a, argument trace and value T give /top/a -trace T.
            fCommandControl.queueCommand(
                fCommandFactory.createMpdTclInterpreterExec(
                    fCommandControl.getContext(), 
                    iapp.getArgumentApplicabilityKey().getCommandFullPath()
                    + " -" + info.getEntry().getName() + " " + newState), 
                new DataRequestMonitor(getExecutor(), crm)
            );
        }
    }

    
    /**
     * Booleans are sent as T or F through setValue, so they pass the same type check.
     */
    @Override
    public void setBoolean(IArgumentApplicability info, boolean newState, RequestMonitor rm) {
        setValue(info, newState ? "T": "F", rm);
    }

}
