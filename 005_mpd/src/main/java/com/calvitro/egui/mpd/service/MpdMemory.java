/*
 * Memory service for MPD built on GDBMemory_7_6. It takes address size, addressable size and
 * endianness from MpdProcesses processor data and caches them per memory context, instead of using
 * the base read methods. It registers under every base memory type name plus its own. It records
 * each context it hands a memory cache to, so a flush whose context has no memory ancestor clears
 * all of them. Resume and suspend events trigger such flushes.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.gdb.EGuiGdbPlugin;
import com.calvitro.egui.mpd.core.MpdPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBMemory;
import org.eclipse.cdt.dsf.gdb.service.GDBMemory_7_0;
import org.eclipse.cdt.dsf.gdb.service.GDBMemory_7_6;
import org.eclipse.cdt.dsf.gdb.service.IGDBMemory;
import org.eclipse.cdt.dsf.gdb.service.IGDBMemory2;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MpdMemory extends GDBMemory_7_6 {
  /**
   * Looked up once after base initialization and used by initializeMemoryData to get processor
   * data.
   */
  private MpdProcesses fMpdProcesses;
  /**
   * The three maps are filled only by initializeMemoryData and cleared at shutdown. A missing
   * entry makes the getters fall back to a default.
   */
  private Map<IMemoryDMContext, Integer> fAddressSizes = new HashMap<IMemoryDMContext, Integer>();
  private Map<IMemoryDMContext, Integer> fAddressableSizes = new HashMap<IMemoryDMContext, Integer>();
  private Map<IMemoryDMContext, Boolean> fIsBigEndian = new HashMap<IMemoryDMContext, Boolean>();
	
  /**
   * Every memory context that asked for a cache. Used to reach all of them when a flush has no
   * memory context.
   */
  private Set<IMemoryDMContext> fCachedMemoryContexts = new HashSet<>();

	public MpdMemory(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(final RequestMonitor requestMonitor) {
		super.initialize(new ImmediateRequestMonitor(requestMonitor) {
			@Override
			public void handleSuccess() {
				doInitialize(requestMonitor);
			}
		});
	}

	private void doInitialize(RequestMonitor requestMonitor) {
		fMpdProcesses = getServicesTracker().getService(MpdProcesses.class);
	    // Lookups by any of these names, from the MI level up to the MPD class, resolve to this
	    // one instance.
	    register(
		        new String[]{MIMemory.class.getName(),
		                     IMemory.class.getName(),
		                     IGDBMemory.class.getName(),
		                     IGDBMemory2.class.getName(),
		                     GDBMemory.class.getName(), 
		                     GDBMemory_7_0.class.getName(), 
		                     GDBMemory_7_6.class.getName(), 
		                     MpdMemory.class.getName()},
		        new Hashtable<String,String>()); 
		requestMonitor.done();
	}
	
    @Override
    public void shutdown(RequestMonitor requestMonitor) {
    	// clear cached values 
    	fAddressableSizes.clear();
    	fAddressSizes.clear();
    	fIsBigEndian.clear();
    	super.shutdown(requestMonitor);
    }
	
	@Override
	public int getAddressSize(IMemoryDMContext context) {
		Integer addressSize = fAddressSizes.get(context);
		// Defaults to 8 when the context was never initialized or its size failed to parse.
		return addressSize != null ? addressSize : 8;
	}

	@Override
	public int getAddressableSize(IMemoryDMContext context) {
		Integer addressableSize = fAddressableSizes.get(context);
		// Defaults to 1 on the same conditions as the address size.
		return addressableSize != null ? addressableSize : 1;
	}
	
	@Override
	public boolean isBigEndian(IMemoryDMContext context) {
		Boolean isBigEndian = fIsBigEndian.get(context);
		// The assert only fires with assertions enabled. Otherwise the missing value is logged as
		// an error and the context is reported as little-endian.
		assert isBigEndian != null;
		if (isBigEndian == null) {
			MpdPlugin.log(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, "Endianness was never initialized for " + context));
			return false;
		}
		return isBigEndian;
	}
	
	@Override
	public void initializeMemoryData(final IMemoryDMContext memContext, final RequestMonitor rm) {
		// Runs on the immediate executor, so handleSuccess runs in the thread that completes the
		// request. On failure, rm gets the error and nothing is cached.
		fMpdProcesses.getProcessorData(memContext, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				IProcessorInfo.IProcessorDMData data = getData();
				// Only the exact string "little" means little-endian. "LITTLE", any other text or
				// a null value all count as big-endian.
				boolean bigEndian = !"little".equals(data.getEndian());

				// Cache the value
		        fIsBigEndian.put(memContext, bigEndian);
		        
		        // Null or empty sizes are skipped. "8" stores 8, while "0x8" throws
		        // NumberFormatException, is logged and leaves no entry, so getAddressSize falls
		        // back to 8.
		        if (data.getAddressSize() != null && !data.getAddressSize().isEmpty()) {
		        	try {
		        		int addressSize = Integer.parseInt(data.getAddressSize());
		        		fAddressSizes.put(memContext, addressSize);
		        	} catch (NumberFormatException nfe) {
		        		// we'll default to 8 later on
		        		EGuiGdbPlugin.log("Failed to parse address size from processor data", nfe);
		        	}
		        }
		        
		        if (data.getAddressableSize() != null && !data.getAddressableSize().isEmpty()) {
		        	try {
		        		int addressableSize = Integer.parseInt(data.getAddressableSize());
		        		fAddressableSizes.put(memContext, addressableSize);
		        	} catch (NumberFormatException nfe) {
		        		// we'll default to 1 later on
		        		EGuiGdbPlugin.log("Failed to parse address size from processor data", nfe);
		        	}
		        }
		        
				// Signalled after all three maps are filled, so callers may read the sizes as soon
				// as rm completes.
				rm.done();
			}
		});
	}
	
	@Override
	protected void readAddressSize(IMemoryDMContext memContext, DataRequestMonitor<Integer> drm) {
		// These base read paths are replaced by initializeMemoryData, so any call that reaches
		// them throws instead of querying the backend.
		throw new UnsupportedOperationException("This method should not be called because of MPD's custom initializeMemoryData");
	}
	
	@Override
	protected void readAddressableSize(IMemoryDMContext memContext, DataRequestMonitor<Integer> drm) {
		throw new UnsupportedOperationException("This method should not be called because of MPD's custom initializeMemoryData");
	}

	@Override
	protected void readEndianness(IMemoryDMContext memContext, DataRequestMonitor<Boolean> drm) {
		throw new UnsupportedOperationException("This method should not be called because of MPD's custom initializeMemoryData");
	}

	@Override
	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.IResumedDMEvent e) {
		super.eventDispatched(e);
		// After the base handling, the event's context is flushed too. A context without a memory
		// ancestor clears every recorded cache.
		flushCache(e.getDMContext());
	}

	@Override
	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.ISuspendedDMEvent e) {
		super.eventDispatched(e);
		flushCache(e.getDMContext());
	}
	
	@Override
	protected MIMemory.MIMemoryCache getMemoryCache(IMemoryDMContext memoryDMC) {
	    // The context is recorded before delegating, so a later flush without a memory context
	    // reaches this cache as well.
	    fCachedMemoryContexts.add(memoryDMC);
	    return super.getMemoryCache(memoryDMC);
	}
	
	@Override
	public void flushCache(IDMContext context) {
		super.flushCache(context);
		
		IMemoryDMContext memoryDMC = DMContexts.getAncestorOfType(context, IMemoryDMContext.class);
		// With a memory ancestor, only the base flush above applies. Without one, each recorded
		// context is flushed through the base method.
		if (memoryDMC == null) {
			// flush all cached memory
			fCachedMemoryContexts.forEach(dmc -> {super.flushCache(dmc);});
		}
	}	

}
