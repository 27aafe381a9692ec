/*
 * Stand-in for CDT's MI memory service: reads memory with -data-read-memory-bytes through a cache
 * per memory context, which is dropped when the target resumes or stops.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * CDT's MIMemory also writes and fills memory through the backend; this stub only reads.
 */
public class MIMemory extends AbstractDsfService implements IMemory, ICachingService {

	/** The blocks of one memory context read so far, by start address. */
	public class MIMemoryCache {
		private final IMemoryDMContext fContext;
		private final TreeMap<BigInteger, byte[]> fBlocks = new TreeMap<BigInteger, byte[]>();

		MIMemoryCache(IMemoryDMContext context) {
			fContext = context;
		}

		/** The bytes at address, from a cached block holding them all or else from the backend. */
		void getMemory(final BigInteger address, int count, final DataRequestMonitor<byte[]> rm) {
			Map.Entry<BigInteger, byte[]> block = fBlocks.floorEntry(address);
			if (block != null && block.getKey().add(BigInteger.valueOf(block.getValue().length)).compareTo(address.add(BigInteger.valueOf(count))) >= 0) {
				int from = address.subtract(block.getKey()).intValue();
				rm.done(Arrays.copyOfRange(block.getValue(), from, from + count));
				return;
			}
			fConnection.queueCommand(new MICommand<MIInfo>(fContext, "-data-read-memory-bytes", //$NON-NLS-1$
					new String[] { "0x" + address.toString(16), Integer.toString(count) }), //$NON-NLS-1$
					new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
						@Override
						protected void handleSuccess() {
							byte[] bytes = parseContents(getData());
							fBlocks.put(address, bytes);
							rm.done(bytes);
						}
					});
		}

		public void reset() {
			fBlocks.clear();
		}
	}

	/** The bytes of memory=[{begin,offset,end,contents}], the contents being hex digits. */
	private static byte[] parseContents(MIInfo info) {
		for (MIResult result : info.getMIOutput().getMIResultRecord().getMIResults()) {
			if ("memory".equals(result.getVariable()) && result.getMIValue() instanceof MIList) { //$NON-NLS-1$
				for (MIValue block : ((MIList) result.getMIValue()).getMIValues()) {
					if (block instanceof MITuple && ((MITuple) block).getField("contents") instanceof MIConst) { //$NON-NLS-1$
						String hex = ((MIConst) ((MITuple) block).getField("contents")).getString(); //$NON-NLS-1$
						byte[] bytes = new byte[hex.length() / 2];
						for (int i = 0; i < bytes.length; i++) {
							bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
						}
						return bytes;
					}
				}
			}
		}
		return new byte[0];
	}

	private ICommandControlService fConnection;
	private final Map<IMemoryDMContext, MIMemoryCache> fCaches = new HashMap<IMemoryDMContext, MIMemoryCache>();

	public MIMemory(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIMemory.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(ICommandControlService.class);
				getSession().addServiceEventListener(MIMemory.this, null);
				register(new String[] { IMemory.class.getName(), MIMemory.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		super.shutdown(rm);
	}

	protected MIMemoryCache getMemoryCache(IMemoryDMContext memoryDMC) {
		return fCaches.computeIfAbsent(memoryDMC, MIMemoryCache::new);
	}

	/** Bytes the backend did not give (unreadable memory) are marked as not readable. */
	@Override
	public void getMemory(IMemoryDMContext memoryDMC, BigInteger address, long offset, int wordSize, final int count,
			final DataRequestMonitor<MemoryByte[]> rm) {
		// CDT's MIMemory answers a word size below 1 or a negative count with an error status;
		// this stub checks neither before multiplying them into the length.
		final int length = count * wordSize;
		getMemoryCache(memoryDMC).getMemory(address.add(BigInteger.valueOf(offset)), length, new DataRequestMonitor<byte[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				MemoryByte[] bytes = new MemoryByte[length];
				for (int i = 0; i < length; i++) {
					bytes[i] = i < getData().length ? new MemoryByte(getData()[i], MemoryByte.READABLE) : new MemoryByte((byte) 0, (byte) 0);
				}
				rm.done(bytes);
			}
		});
	}

	@DsfServiceEventHandler
	public void eventDispatched(IResumedDMEvent e) {
		flushCache(e.getDMContext());
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent e) {
		flushCache(e.getDMContext());
	}

	/** Drops the cache of the context's memory context, if it has one. */
	@Override
	public void flushCache(IDMContext context) {
		IMemoryDMContext memoryDMC = DMContexts.getAncestorOfType(context, IMemoryDMContext.class);
		if (memoryDMC != null && fCaches.containsKey(memoryDMC)) {
			fCaches.get(memoryDMC).reset();
		}
	}
}
