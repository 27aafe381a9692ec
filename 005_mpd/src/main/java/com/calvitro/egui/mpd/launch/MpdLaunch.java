/*
 * Adapts the GDB launch for mpd by fixing the debugger binary name and version. During control
 * setup it creates a memory-block retrieval manager on the session's DSF executor and removes it
 * before the session shuts down. initializeControl blocks until the manager is registered as a
 * model adapter and as an event listener.
 */
package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.mpd.service.memory.MpdMemoryBlockRetrievalManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockRetrievalManager;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ISourceLocator;

public class MpdLaunch extends GdbLaunch {

    private IMemoryBlockRetrievalManager fMemRetrievalManager;

    public MpdLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
    	
        super(launchConfiguration, mode, locator);
    }

    @Override
    public IPath getGDBPath() {
    	// Fixed debugger binary name
    	return new Path("mpd.exe");
    }

    @Override
    public String getGDBVersion() throws CoreException {
        // The version is a fixed string and is not read from the debugger binary.
        return "7.5";
    }

    @Override
    public void initializeControl() throws CoreException {
		try {
			// submit(...).get() blocks the caller until the setup has run on the DSF executor, so
			// the session is touched only on that executor.
			getDsfExecutor().submit(new Callable<Object>() {
				@Override
				public Object call() throws CoreException {
					// Set up the memory retrieval for the previously created session.
					fMemRetrievalManager = new MpdMemoryBlockRetrievalManager(
							"org.eclipse.cdt.dsf.gdb", getLaunchConfiguration(), getSession());
					getSession().registerModelAdapter(IMemoryBlockRetrievalManager.class,
							fMemRetrievalManager);
					getSession().addServiceEventListener(fMemRetrievalManager, null);
					return null;
				}
			}).get();
		} catch (InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", 0,
					"Interrupted while waiting for get process callable.", e));
		} catch (ExecutionException e) {
			// The only checked exception call() can throw is CoreException, so the wrapped cause
			// is unwrapped and rethrown as that type.
			throw (CoreException) e.getCause();
		} catch (RejectedExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", 0,
					"Debugger shut down before launch was completed.", e));
		}
    }

    @Override
    public void shutdownSession(final RequestMonitor rm) {
		getDsfExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The manager is null when initializeControl never ran or failed before the
				// assignment; cleanup is then skipped, but the base shutdown still runs.
				if (fMemRetrievalManager != null) {
					getSession().removeServiceEventListener(fMemRetrievalManager);
					fMemRetrievalManager.dispose();
				}
				MpdLaunch.super.shutdownSession(rm);
			}
		});
    }
}
