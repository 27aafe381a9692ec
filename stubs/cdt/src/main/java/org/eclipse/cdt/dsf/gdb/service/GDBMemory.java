/*
 * Stand-in for CDT's GDB memory service: MI memory that learns, per memory context, the address
 * size, addressable size and byte order from the debugger (sizeof expressions, "show endian").
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExecConsole;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GDBMemory extends MIMemory implements IGDBMemory2 {

	private final Map<IMemoryDMContext, Integer> fAddressSizes = new HashMap<IMemoryDMContext, Integer>();
	private final Map<IMemoryDMContext, Integer> fAddressableSizes = new HashMap<IMemoryDMContext, Integer>();
	private final Map<IMemoryDMContext, Boolean> fIsBigEndian = new HashMap<IMemoryDMContext, Boolean>();

	public GDBMemory(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IGDBMemory.class.getName(), IGDBMemory2.class.getName(), GDBMemory.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void initializeMemoryData(final IMemoryDMContext memContext, final RequestMonitor rm) {
		readAddressSize(memContext, new DataRequestMonitor<Integer>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				fAddressSizes.put(memContext, getData());
				readAddressableSize(memContext, new DataRequestMonitor<Integer>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						fAddressableSizes.put(memContext, getData());
						readEndianness(memContext, new DataRequestMonitor<Boolean>(getExecutor(), rm) {
							@Override
							protected void handleSuccess() {
								fIsBigEndian.put(memContext, getData());
								rm.done();
							}
						});
					}
				});
			}
		});
	}

	/** Until initializeMemoryData learnt it: 8. */
	@Override
	public int getAddressSize(IMemoryDMContext context) {
		return fAddressSizes.getOrDefault(context, 8);
	}

	/** Until initializeMemoryData learnt it: 1. */
	@Override
	public int getAddressableSize(IMemoryDMContext context) {
		return fAddressableSizes.getOrDefault(context, 1);
	}

	@Override
	public boolean isBigEndian(IMemoryDMContext context) {
		return fIsBigEndian.getOrDefault(context, false);
	}

	protected void readAddressSize(IMemoryDMContext memContext, DataRequestMonitor<Integer> drm) {
		evaluateSize(memContext, "sizeof (void*)", drm); //$NON-NLS-1$
	}

	protected void readAddressableSize(IMemoryDMContext memContext, DataRequestMonitor<Integer> drm) {
		evaluateSize(memContext, "sizeof (char)", drm); //$NON-NLS-1$
	}

	/** True for big-endian, from the console answer to "show endian". */
	protected void readEndianness(IMemoryDMContext memContext, final DataRequestMonitor<Boolean> drm) {
		getServicesTracker().getService(ICommandControlService.class).queueCommand(
				new MIInterpreterExecConsole<MIInfo>(memContext, "show endian"), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), drm) {
					@Override
					protected void handleSuccess() {
						StringBuilder text = new StringBuilder();
						for (MIStreamRecord record : getData().getMIOutput().getStreamRecords()) {
							text.append(record.getString());
						}
						drm.done(text.toString().contains("big endian")); //$NON-NLS-1$
					}
				});
	}

	private void evaluateSize(IMemoryDMContext memContext, String expression, final DataRequestMonitor<Integer> drm) {
		getServicesTracker().getService(ICommandControlService.class).queueCommand(
				new MICommand<MIInfo>(memContext, "-data-evaluate-expression", new String[] { expression }), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), drm) {
					@Override
					protected void handleSuccess() {
						for (MIResult result : getData().getMIOutput().getMIResultRecord().getMIResults()) {
							if ("value".equals(result.getVariable()) && result.getMIValue() instanceof MIConst) { //$NON-NLS-1$
								try {
									drm.done(Integer.decode(((MIConst) result.getMIValue()).getString().trim()));
									return;
								} catch (NumberFormatException e) {
									break;
								}
							}
						}
						drm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No size in the answer to " + getData())); //$NON-NLS-1$
					}
				});
	}
}
