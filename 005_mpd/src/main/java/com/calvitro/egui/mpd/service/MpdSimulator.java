/*
 * Starts a simulator process for local, non-attach launches and learns the RSP port it listens on
 * by waiting for a port file that the simulator writes. initialize leads to doInitialize and then
 * startSimulator, and the service is registered only if the start succeeds. The port file path and
 * the requested port reach the simulator as the environment variables CALVITRO_PORT_FILE and
 * CALVITRO_RSP_PORT, set on a working copy of the launch configuration. getSimulatorPortNumber
 * returns the port read at startup; it stays 0 when no simulator was started. Shutdown deletes the
 * port file before the base shutdown runs.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdLaunch;
import com.calvitro.egui.mpd.launch.MpdLaunchUtils;
import com.calvitro.egui.mpd.launch.OVPSimLaunchDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.framework.BundleContext;

public class MpdSimulator extends AbstractDsfService implements IMpdSimulator {
    /**
     * Supplies the launch configuration that is read for the attach, session-type and port
     * settings.
     */
    private MpdLaunch launch;

    public MpdSimulator(DsfSession session, MpdLaunch launch) {
        super(session);
        this.launch = launch;
    }

    protected BundleContext getBundleContext() {
        return MpdPlugin.getBundleContext();
    }

    @Override
    public void initialize(final RequestMonitor requestMonitor) {
        super.initialize(new ImmediateRequestMonitor(requestMonitor) {
            @Override
            protected void handleSuccess() {
                doInitialize(requestMonitor);
            }});
    }

    @Override
    public void shutdown(RequestMonitor requestMonitor) {
        // The base shutdown runs from handleCompleted, so it runs even if doShutdown reports an
        // error.
        doShutdown(new RequestMonitor(getExecutor(), requestMonitor) {
            @Override
            protected void handleCompleted() {
                MpdSimulator.super.shutdown(requestMonitor);
            }});
    }


    /**
     * Chosen once, lazily, in getSimPortFile; the startup wait and shutdown both use the same
     * path.
     */
    private File simPortFile;
    /**
     * Set by the delegate's exec override, so startup can check whether the simulator is alive or
     * destroy it.
     */
    private Process simProcess;
    /**
     * Remains 0 until readPortNumber succeeds.
     */
    private int simulatorPortNumber;

    private void doInitialize(RequestMonitor requestMonitor) {
        // Registration happens only on success; if the start fails, the ImmediateRequestMonitor
        // passes the error to requestMonitor and the service is never registered.
        startSimulator(new ImmediateRequestMonitor(requestMonitor) {
            @Override
            protected void handleSuccess() {
                register(new String[] { IMpdSimulator.class.getName(),
                                       MpdSimulator.class.getName() },
                        new Hashtable<String, String>());
                requestMonitor.done();
            }
        });
    }

    @Override
    public int getSimulatorPortNumber() {
        return simulatorPortNumber;
    }

    private int readPortNumber() throws IOException {
        // The whole file, decoded with the platform charset, is parsed as one decimal int: "1234"
        // gives 1234, while "1234\n" fails parseInt and becomes an IOException.
        byte[] contents = Files.readAllBytes(getSimPortFile().toPath());
        String contentsString = new String(contents);
        try {
            return Integer.parseInt(contentsString);
        }
        catch (NumberFormatException nfe) {
            throw new IOException("Failed to get Simulator RSP port number",nfe);
        }
    }

    private int getSimPort() {
        // Example: with auto off and port 5000, the result is 5000; with auto on, or with a
        // configured port of 0, the result is 0.
        boolean auto = MpdLaunchUtils.isAutoSimPort(launch.getLaunchConfiguration());
        int simPort = MpdLaunchUtils.getSimPort(launch.getLaunchConfiguration());
        return (auto || (simPort == 0)) ? 0 : simPort;
    }
    private synchronized File getSimPortFile() {
        // Synchronized so that the path is chosen only once, even if calls overlap.
        if (simPortFile == null) {
            boolean auto = MpdLaunchUtils.isAutoSimPort(launch.getLaunchConfiguration());
            String simPortFileName = MpdLaunchUtils.getSimPortFile(launch.getLaunchConfiguration());
            // Auto mode, or a missing or empty configured name, falls back to a fresh temporary
            // file name.
            if (auto || (simPortFileName == null) || simPortFileName.isEmpty()) {
                try {
                    simPortFile = File.createTempFile("sim_port_file",null);
                } catch (IOException e) {
                    MpdPlugin.log(e);
                    // A failure to create the temporary file is logged and rethrown unchecked.
                    throw new RuntimeException(e);
                }
                // The temporary file is deleted at once, so only its unique name is kept; its
                // later existence is the sign that the simulator has written the port.
                simPortFile.delete();
            }
            else {
                simPortFile = new File(simPortFileName);
                // A file left by an earlier run is deleted too, for the same reason.
                simPortFile.delete();
            }
        }
        return simPortFile;
    }
    
    private void startSimulator(RequestMonitor requestMonitor) {
        // Attach and remote sessions start no simulator, so the port number stays 0.
        if (LaunchUtils.getIsAttach(launch.getLaunchConfiguration()) ||
            (LaunchUtils.getSessionType(launch.getLaunchConfiguration()) == SessionType.REMOTE)) {
            requestMonitor.done();
            return;
        }
 
        // The anonymous subclass records the process that the delegate spawns, so its liveness can
        // be polled below.
        OVPSimLaunchDelegate runLaunchDelegate = new OVPSimLaunchDelegate() {
            @Override
            protected Process exec(String[] cmdLine, String[] environ, File workingDirectory) throws CoreException {
                MpdSimulator.this.simProcess = super.exec(cmdLine,environ,workingDirectory);
                return MpdSimulator.this.simProcess;
           }
        };

        try {
            ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
            ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.getWorkingCopy();
            // Copies the configured environment into a mutable map, starting from an empty map if
            // none is set.
            Map<String,String> map = new HashMap<String,String>((workingCopy.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,Collections.emptyMap())));
            map.put("CALVITRO_PORT_FILE",getSimPortFile().toString());
            map.put("CALVITRO_RSP_PORT",Integer.toString(getSimPort()));
            // The attribute is set only on the working copy handed to the delegate.
            workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,map);
            runLaunchDelegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, null);

            // Wait for the port file to be created
            try {
                while (!getSimPortFile().exists() && simProcess.isAlive()) Thread.sleep(100);
                // The loop polls every 100 ms while the process lives. Liveness is checked before
                // the file, so a process that has exited counts as a failure even if it wrote the
                // file.
                if (!simProcess.isAlive())
                    throw new IOException("Simulation terminated unexpectedly.");
                // Get the port number
                if (!getSimPortFile().exists())
                    throw new IOException("Simulation RSP port file never created at: "+getSimPortFile());
                simulatorPortNumber = readPortNumber();
            }
            catch (InterruptedException | IOException e) {
                // Any wait or read failure destroys the simulator process and is wrapped in a
                // CoreException, which the outer catch turns into the monitor status.
                simProcess.destroy();
                String message = "Failed while initializing Simulation RSP socket to MPD.";
                throw new CoreException(new org.eclipse.core.runtime.Status(
                        IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, message, e));
            }
        }
        catch (CoreException e) {
            // The error status is set here, and the monitor is still completed below, so the
            // caller sees the failure.
            requestMonitor.setStatus(e.getStatus());
        }

        requestMonitor.done();
    }

    private void doShutdown(RequestMonitor requestMonitor) {
        // Uses the same attach/remote test as startSimulator, so only a local launch deletes the
        // port file.
        if (LaunchUtils.getIsAttach(launch.getLaunchConfiguration()) ||
            (LaunchUtils.getSessionType(launch.getLaunchConfiguration()) == SessionType.REMOTE)) {
            requestMonitor.done();
            return;
        }
        getSimPortFile().delete();
        requestMonitor.done();
    }
}
