/*
 * Starts the MPD executable as the debugger back end of a DSF session and supplies the MI streams
 * the session uses to talk to it. doGDBProcessStep records the simulator host and port, then runs
 * the superclass step, and launchGDBProcess builds the command line from those fields and the
 * launch configuration. In full console mode MPD runs on a PTY and writes its MI port to a port
 * file, and the MI streams come from a socket on that port. Otherwise MPD gets --mi and the
 * superclass streams are used. An interrupt request creates a monitoring job, whose start is put
 * off while hostcode-state events report the hostcode as stopped.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdLaunchUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.GDBBackendGlue;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.pty.PTY;
import org.eclipse.cdt.utils.spawner.EnvironmentReader;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.BundleContext;

public class MpdBackend extends GDBBackendGlue {

    /**
     * PTY that MPD runs on in full console mode; getProcessPty hands it out, and the launch error
     * path reads MPD's output from it.
     */
    private PTY fCLIPty;

    /**
     * Socket to MPD's MI port, opened once the port file exists; its streams back fMIOutputStream
     * and fMIInputStream.
     */
    private Socket fMISocket;

    /**
     * Reports end of stream on the first read; it serves as the MI error stream in full console
     * mode, where MI traffic goes over the socket.
     */
    private InputStream fDummyErrorStream = new InputStream() {
        @Override
        public int read() throws IOException {
            return -1;
        }
    };

    /**
     * Shared by all instances and increased once per construction, so the first backend gets the
     * id "mpd[0]", the next "mpd[1]", and so on.
     */
    private static int counter = 0;
    private static final Properties EMPTY_PROPERTIES = new Properties();
    private final String id;
    private ILaunchConfiguration launchConfiguration;
    private OutputStream fMIOutputStream;
    private InputStream fMIInputStream;
    private File fMpdPortFile;
    /**
     * Buffered wrapper built on the first getMIInputStream call and returned on every later call,
     * so all readers share one buffer.
     */
    private InputStream fRestartableInputStream;

    private int fSimulatorPort;
    private String fSimulatorHost;
    
    /**
     * Last hostcode state seen by eventDispatched; it starts as true, so an interrupt that comes
     * before any event begins monitoring at once.
     */
    private boolean fHostcodeRunning = true;
    /**
     * Set while an interrupt job still has to start monitoring once the hostcode runs;
     * eventDispatched reads it and clears it.
     */
    private boolean fScheduleInterruptFailedJob = false;

    public MpdBackend(DsfSession session, ILaunchConfiguration launchConfiguration) {
        super(session, launchConfiguration);
        this.launchConfiguration = launchConfiguration;
        this.id = "mpd["  + Integer.toString(counter++) + "]";
    }

    public String getId() {
        return this.id;
    }

    @Override
    public boolean isFullGdbConsoleSupported() {
        return MpdLaunchUtils.isNewUi(launchConfiguration);
    }

    protected IPath getMpdExePath() {
        return MpdLaunchUtils.getMpdExePath(launchConfiguration);
    }

    private int calculateSimulatorPortOnSessionThread() {
        // Use the port of the local simulator service when launching one, else the configured port
        IMpdSimulator service = getServicesTracker().getService(IMpdSimulator.class);
        if (!LaunchUtils.getIsAttach(launchConfiguration) && 
            LaunchUtils.getSessionType(launchConfiguration) != SessionType.REMOTE &&
            service != null) {
            return (service.getSimulatorPortNumber());
        }
        else {
            return MpdLaunchUtils.getSimPort(launchConfiguration);
        }        
    }
    
    protected boolean isUseSimCwd() {
        return MpdLaunchUtils.isUseSimCwd(launchConfiguration);
    }

    protected boolean isLogOutputOn() {
        return MpdLaunchUtils.isLogOutputOn(launchConfiguration);
    }

    protected int getMpdPort() {
        boolean auto = MpdLaunchUtils.isAutoMiPort(launchConfiguration);
        int miPort = MpdLaunchUtils.getMiPort(launchConfiguration);
        // Yields zero when the port is automatic or configured as 0. For example, auto off with
        // port 4000 gives 4000. The port MPD really listens on is read back from the port file.
        return ((auto || miPort == 0) ? 0 : miPort);
    }

    /**
     * Computed once and cached, so the command line and the launch wait both use the same path.
     */
    protected synchronized File getMpdPortFile() {
        if (fMpdPortFile == null) {
            boolean auto = MpdLaunchUtils.isAutoMiPort(launchConfiguration);
            String miPortFile = MpdLaunchUtils.getMiPortFile(launchConfiguration);

            // A configured path is used as given; auto mode or a null or empty path falls back to
            // a temp file that only serves to reserve a unique name.
            if (auto || miPortFile == null || miPortFile.isEmpty()) {
                try {
                    fMpdPortFile = File.createTempFile("mpd_port_file", null);
                } catch (IOException e) {
                    MpdPlugin.log(e);
                    throw new RuntimeException(e);
                }
                // Deleted at once so the path does not exist yet: launchGDBProcess refuses to
                // start MPD if it exists, and then waits for MPD to create it.
                fMpdPortFile.delete();
            } else {
                fMpdPortFile = new File(miPortFile);
            }
        }
        return fMpdPortFile;
    }

    protected String getMpdLogFile() {
        return MpdLaunchUtils.getMpdLogFile(launchConfiguration);
    }

    /**
     * Reads fSimulatorHost and fSimulatorPort, which doGDBProcessStep sets first. In console mode
     * with host "localhost", port 5000 and an auto MI port, the result is exe --host localhost
     * --port 5000 --consoleport 0 --consoleportfile <port file>. Outside console mode, --mi takes
     * the place of those four console arguments.
     */
    private String[] getCommandLine() throws IOException {
        String mpd_exe = getMpdExePath().toOSString();
        ArrayList<String> commandLineList = new ArrayList<String>();
        commandLineList.add(mpd_exe);
        commandLineList.add("--host");
        commandLineList.add(fSimulatorHost);
        commandLineList.add("--port");
        commandLineList.add(Integer.toString(fSimulatorPort));
        if (isUseSimCwd()) {
            commandLineList.add("--simulatorcwd");
        }
        if (isFullGdbConsoleSupported()) {
            commandLineList.add("--consoleport");
            commandLineList.add(Integer.toString(getMpdPort()));
            commandLineList.add("--consoleportfile");
            commandLineList.add(getMpdPortFile().toString());
        } else {
            commandLineList.add("--mi");
        }
        if (isLogOutputOn() && getMpdLogFile() != null) {
            commandLineList.add("--output");
            commandLineList.add(getMpdLogFile());
        }
        return commandLineList.toArray(new String[commandLineList.size()]);
    }

    /**
     * Turns the current process environment into KEY=VALUE strings and drops
     * CALVITRO_DEBUG_CONSOLE_EGUI, so MPD does not inherit that variable.
     */
    private String[] getEnvironment() throws CoreException, IOException {
        Properties envVars = EnvironmentReader.getEnvVars();
        envVars.remove("CALVITRO_DEBUG_CONSOLE_EGUI");
        List<String> strings = new ArrayList<String>(envVars.size());
        for (Map.Entry<Object, Object> entry : envVars.entrySet()) {
            StringBuilder buffer = new StringBuilder(Objects.toString(entry.getKey()));
            buffer.append('=').append(Objects.toString(entry.getValue()));
            strings.add(buffer.toString());
        }
        return strings.toArray(new String[strings.size()]);
    }

    @Override
    protected void doGDBProcessStep(RequestMonitor requestMonitor) {
        // Both values are set before the superclass step runs, so the command line built later
        // reads this launch's host and port.
        fSimulatorHost = MpdLaunchUtils.getSimHost(launchConfiguration);
        fSimulatorPort = calculateSimulatorPortOnSessionThread();
        super.doGDBProcessStep(requestMonitor);
    }
    
    @Override
    protected Process launchGDBProcess() throws CoreException {
        Process proc = null;
        IPath gdbWorkingDirectory = getGDBWorkingDirectory();
        File launchWorkingDirectory = null;
        if (gdbWorkingDirectory != null) {
            launchWorkingDirectory = gdbWorkingDirectory.toFile();
        }

        String[] commandLine = null;
        String[] envp = null;
        try {
            commandLine = getCommandLine();
        } catch (IOException e1) {
            String message = "Error while creating launch command";
            throw new CoreException(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, message, e1));
        }
        try {
            envp = getEnvironment();
            if (isFullGdbConsoleSupported()) {
                // MPD creating this file is the signal that its MI port is ready, so a leftover
                // file would end the wait below before MPD had written its port.
                if (getMpdPortFile().exists()) {
                    throw new CoreException(
                            (new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1,
                                    "MPD Port file must not exist before MPD is launched (delete the file and try again): "
                                            + getMpdPortFile(),
                                    null)));
                }

                fCLIPty = new PTY(PTY.Mode.TERMINAL);
                proc = ProcessFactory.getFactory().exec(commandLine, envp, launchWorkingDirectory, fCLIPty);
                try {
                    // Polls every 100 ms with no time limit, and stops when MPD either creates the
                    // port file or exits.
                    while (!getMpdPortFile().exists() && proc.isAlive()) {
                        Thread.sleep(100);
                    }
                    if (!proc.isAlive()) {
                        throw new IOException("MPD terminated unexpectedly.");
                    }
                    if (!getMpdPortFile().exists()) {
                        throw new IOException("MPD port file never created at: " + getMpdPortFile());
                    }

                    // Connects to the port number that MPD wrote into the file.
                    fMISocket = new Socket("localhost", getPortNumber());
                    fMIOutputStream = fMISocket.getOutputStream();
                    fMIInputStream = fMISocket.getInputStream();
                } catch (IOException ioe) {
                    // Looks like the MPD process has terminated unexpectedly
                    // (or there has been some internal error)
                    // Lets pull any output from MPD to try to find out the error
                    // (what it has written so far: the output of an MPD still running has no end)

                    InputStream inputStream = fCLIPty.getInputStream();
                    String result = new String(inputStream.readNBytes(inputStream.available()));

                    // MPD is stopped before the failure is reported, so it does not keep running
                    // without the session's socket.
                    proc.destroy();
                    String message = "Failed while initializing MI socket to MPD.\n" + result;
                    throw new CoreException(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, message, ioe));
                }
            } else {
                proc = ProcessFactory.getFactory().exec(commandLine, envp, launchWorkingDirectory);
            }
        } catch (InterruptedException | IOException e) {
            String message = "Error while launching command " + Arrays.toString(commandLine) + " (wd:" + launchWorkingDirectory + ")";
            throw new CoreException(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, message, e));
        }
        return proc;
    }

    private int getPortNumber() throws IOException {
        // The whole file must parse as a decimal number. "40123" gives 40123, while empty content
        // or a trailing newline makes parsing fail, which becomes an IOException.
        byte[] contents = Files.readAllBytes(getMpdPortFile().toPath());
        String contentsString = new String(contents);
        int portNumber = 0;
        try {
            portNumber = Integer.parseInt(contentsString);
        } catch (NumberFormatException nfe) {
            throw new IOException("Failed to get MI port number", nfe);
        }
        return portNumber;
    }

    @Override
    protected String getGDBLabel() {
        return "MPD";
    }

    @Override
    protected String getGDBPrompt() {
        return "(mpd)";
    }

    @Override
    public IPath getProgramPath() {
        return MpdLaunchUtils.getMpdExePath(launchConfiguration);
    }

    @Override
    public String getProgramArguments() throws CoreException {
        // No arguments are supplied here; MPD's arguments come from getCommandLine.
        return null;
    }

    @Override
    public IPath getGDBWorkingDirectory() throws CoreException {
        return MpdLaunchUtils.getMPDWorkingDir(launchConfiguration);
    }

    @Override
    public List<String> getSharedLibraryPaths() throws CoreException {
        return Collections.emptyList();
    }

    /**
     * Always empty; the environment MPD actually receives is built by getEnvironment.
     */
    @Override
    public Properties getEnvironmentVariables() throws CoreException {
        return EMPTY_PROPERTIES;
    }

    @Override
    public boolean getClearEnvironment() throws CoreException {
        return false;
    }

    @Override
    public boolean getUpdateThreadListOnSuspend() throws CoreException {
        return true;
    }

    @Override
    protected BundleContext getBundleContext() {
        return MpdPlugin.getBundleContext();
    }

    @Override
    public PTY getProcessPty() {
        // Only full console mode runs MPD on a PTY.
        if (isFullGdbConsoleSupported()) {
            return fCLIPty;
        } else {
            return null;
        }
    }

    @Override
    public OutputStream getMIOutputStream() {
        if (isFullGdbConsoleSupported()) {
            return fMIOutputStream;
        } else {
            return super.getMIOutputStream();
        }
    }

    @Override
    public InputStream getMIInputStream() {
        // In console mode the wrapped stream is the socket stream that launchGDBProcess sets.
        // Because the wrapper is built once and kept, the first call must come after a successful
        // launch.
        if (fRestartableInputStream == null) {
            InputStream is;
            if (isFullGdbConsoleSupported()) {
                is = fMIInputStream;
            } else {
                is = super.getMIInputStream();
            }
            fRestartableInputStream = new BufferedInputStream(is);

        }

        return fRestartableInputStream;
    }

    @Override
    public InputStream getMIErrorStream() {
        if (isFullGdbConsoleSupported()) {
            return fDummyErrorStream;
        } else {
            return super.getMIErrorStream();
        }
    }

    /** Interrupt the inferior and monitor whether the interrupt succeeds. */
    @Override
    public void interruptAndWait(int timeout, RequestMonitor rm) {
        // When doInterrupt reports that nothing was sent, rm fails at once with NOT_SUPPORTED and
        // no job is created.
        boolean interruptSent = doInterrupt();
        if (interruptSent) {
            fInterruptFailedJob = new MpdMonitorInterruptJob(this, timeout, rm);
            // Both branches leave the flag set, so eventDispatched calls startMonitoring on this
            // job the next time it sees running hostcode.
            if (fHostcodeRunning) {
                fInterruptFailedJob.startMonitoring();
                fScheduleInterruptFailedJob = true;
            } else {
                // We must wait until the processor is running
                fScheduleInterruptFailedJob = true;
            }
        } else {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Cannot interrupt.", null));
            rm.done();
        }
    }

    @Override
    public void interruptInferiorAndWait(long pid, int timeout, RequestMonitor rm) {
        // pid is ignored; the interrupt goes through interruptAndWait.
        interruptAndWait(timeout, rm);
    }
    
    /*
     * Listen to the state of the processor.  Fail to get an interrupt until the processor is running.
     * Only then schedule a failed interrupt job.
     */
    @DsfServiceEventHandler
    public void eventDispatched(IAttachHostcodeStateChanged e) {
        fHostcodeRunning = e.isHostcodeRunning();
        // A job put off while the hostcode was stopped starts monitoring as soon as the hostcode
        // runs.
        if (fHostcodeRunning && fScheduleInterruptFailedJob) {
            if (fInterruptFailedJob != null) {
                fInterruptFailedJob.startMonitoring();
            }
            fScheduleInterruptFailedJob = false;
        }
        // When the hostcode stops and the job's cancel succeeds, the flag is set so the next
        // running event starts its monitoring again.
        if (!fHostcodeRunning && fInterruptFailedJob != null && fInterruptFailedJob.cancel()) {
            fScheduleInterruptFailedJob = true;
        }
    }

}
