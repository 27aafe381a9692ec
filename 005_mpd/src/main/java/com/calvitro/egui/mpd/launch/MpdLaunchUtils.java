/*
 * Reads MPD launch settings from an ILaunchConfiguration and asks the configured mpd executable
 * for its version. Most getters share one shape. Each starts from the MpdConstants default,
 * replaces it with the configuration attribute, and keeps the default if the read throws
 * CoreException. getMPDVersion uses getMpdExePath and getMPDWorkingDir to build its process, then
 * passes the process output through readInputStream and getVersionFromOutput. The class holds no
 * state, so its methods can be called in any order.
 */
package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.mpd.core.MpdConstants;
import com.calvitro.egui.mpd.core.MpdPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MpdLaunchUtils {

    /**
     * A CoreException while reading gives MPD_SIM_PORT_DEFAULT, so callers always get a port and
     * never see the error.
     */
    public static int getSimPort(ILaunchConfiguration launchConfig) {
        int port = MpdConstants.MPD_SIM_PORT_DEFAULT;
        try {
            port = launchConfig.getAttribute(MpdConstants.ATTR_MPD_SIM_PORT, port);
        } catch (CoreException e) {
        }
        return port;
    }

    public static String getSimHost(ILaunchConfiguration launchConfig) {
        String host = MpdConstants.MPD_SIM_HOST_DEFAULT;
        try {
            host = launchConfig.getAttribute(MpdConstants.ATTR_MPD_SIM_HOST, host);
        } catch (CoreException e) {
        }
        return host;
    }

    public static boolean isUseSimCwd(ILaunchConfiguration launchConfig) {
        boolean simCwd = MpdConstants.MPD_USE_SIMULATOR_CWD_DEFAULT;
        try {
            simCwd = launchConfig.getAttribute(MpdConstants.ATTR_MPD_USE_SIMULATOR_CWD, simCwd);
        } catch (CoreException e) {
        }
        return simCwd;
    }
    
    /**
     * The mpd path is resolved in two layers. The plug-in preference is the default, or
     * MPD_COMMAND_DEFAULT when that preference is unset, and the launch attribute overrides it.
     */
    public static IPath getMpdExePath(ILaunchConfiguration launchConfig) {
        //get the default mpd path and if one not set set a sensible default
    	String defaultMpdCommand = Platform.getPreferencesService().getString(
    			 MpdPlugin.PLUGIN_ID,
    			 MpdConstants.MPD_COMMAND_DEFAULT_PREF, MpdConstants.MPD_COMMAND_DEFAULT , null);
    	
    	// This is set before the try so that a CoreException from the attribute read or from
    	// substitution still returns the preference path.
    	IPath retVal = new Path(defaultMpdCommand);
    	try {
    		String mpd = launchConfig.getAttribute(MpdConstants.ATTR_MPD_COMMAND, defaultMpdCommand);
    		// With false, undefined variables are not reported as errors, so an unknown variable
    		// does not push the result back to the preference path.
    		mpd = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(mpd, false );
    		retVal = new Path(mpd);
    	} catch (CoreException e) {
    	}
        return retVal;
    }
    
    /**
     * Returns an absolute directory that exists, or null. The configured value after substitution
     * is tried first. user.dir is used only when that value is absent or substitution throws.
     * Validation runs after the fallback, so a relative setting such as "build" gives null rather
     * than user.dir.
     */
    public static IPath getMPDWorkingDir(ILaunchConfiguration launchConfig) {
    	String defaultDir = MpdConstants.MPD_WORKING_DIR_DEFAULT;
		IPath workDir = null;
    	try {
    		String wd = launchConfig.getAttribute(MpdConstants.ATTR_MPD_WORKING_DIR, defaultDir);
    		if(wd != null) {
				// This one-argument form reports undefined variables, so an unknown variable
				// throws CoreException and leads to the user.dir fallback.
				wd = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(wd);
				workDir = new Path(wd);
			}
    	} catch (CoreException e) {
    	}
    	
    	//default
    	if (workDir == null) {
			defaultDir = System.getProperty("user.dir");
			if(defaultDir!=null) workDir = new Path(defaultDir);
		}
    	
    	//validate
		if(workDir!=null) {
			if(workDir.isAbsolute()) {
				if(!workDir.toFile().isDirectory()) workDir = null;
			} else workDir = null;
		}
		
		return workDir;
	}
    
    /**
     * Runs "<mpd> --version" in the resolved working directory, or in the JVM's current directory
     * when that is null, and returns the first non-empty output line. A failure to start or read
     * the process becomes a DebugException with REQUEST_FAILED.
     */
    public static String getMPDVersion(ILaunchConfiguration launchConfig) throws CoreException {
    	String version = "Unknown";
    	String mpdExePath = getMpdExePath(launchConfig).toOSString();
    	ProcessBuilder pb = new ProcessBuilder(mpdExePath, "--version");
		IPath workdir = getMPDWorkingDir(launchConfig);
		if (workdir != null) pb.directory(workdir.toFile());
    	
		Process versionProcess = null;
		Job timeoutJob = null;
		try {
			versionProcess = pb.start();
			final Process proc = versionProcess;
			// kills the version process if it does not finish in time
			timeoutJob = new Job("MPD version timeout job") {

				{
					setSystem(true);
				}

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					proc.destroy();
					return Status.OK_STATUS;
				}
			};
			// After 5000 ms the job destroys the process. That ends its output stream, so the
			// blocking read below cannot wait forever on a process that hangs.
			timeoutJob.schedule(5000l);

			// Only stdout is read, up to end of stream.
			String versionOutput = readInputStream(versionProcess.getInputStream());
			version = getVersionFromOutput(versionOutput);
		} catch (IOException e) {
			throw new DebugException(new Status (IStatus.ERROR, MpdPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, "Calvitro - connect requires mpd.exe: "+mpdExePath+" not found on PATH ", e));
		}finally {
			// This runs on every path. The process is destroyed even after a normal exit, and the
			// timeout job is cancelled so it does not fire later.
			if (versionProcess != null)
				versionProcess.destroy();
			if (timeoutJob != null)
				timeoutJob.cancel();
		}
		
    	return version;
    }

    private static String getVersionFromOutput(String versionOutput) {
        // Takes the first run of non-newline characters that is followed by a newline. For "\nmpd
        // 1.4\nbuild 7\n" the result is "mpd 1.4", because the empty first line cannot match .+.
        Pattern pattern = Pattern.compile("(.+)\\n");
        Matcher match = pattern.matcher(versionOutput);
        if (match.find()) {
            return match.group(1);
        }
        return "Version not found";
    }

    /**
     * Joins the lines with "\n", so the result ends with a newline unless the stream was empty. It
     * decodes with the platform default charset. Both the reader and the raw stream are closed in
     * finally, even when reading fails.
     */
    private static String readInputStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            return stringBuilder.toString();
        } finally {
            if (reader != null)
                reader.close();
            if (in != null)
                in.close();
        }
    }
    
    
	 
	public static boolean isNewUi(ILaunchConfiguration launchConfiguration) {
		boolean newUi = MpdConstants.MPD_NEW_UI_DEFAULT;
		try {
			newUi = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_NEW_UI, newUi);
		} catch (CoreException e) {
		}
		return newUi;
	}

	public static boolean isAutoMiPort(ILaunchConfiguration launchConfiguration) {
		boolean auto = MpdConstants.MPD_AUTO_ALLOCATE_MI_PORT_DEFAULT;
		try {
			auto = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_MI_PORT, auto);
		} catch (CoreException e) {
		}
		return auto;
	}
	
	public static boolean isLogOutputOn(ILaunchConfiguration launchConfiguration) {
		boolean log = MpdConstants.MPD_LOG_OUTPUT_DEFAULT;
		try {
			log = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT, log);
		} catch (CoreException e) {
		}
		return log;
	}
	
	public static String getMpdLogFile(ILaunchConfiguration launchConfiguration) {
		String miLogFile = MpdConstants.MPD_LOG_OUTPUT_FILE_DEFAULT;
		try {
			miLogFile = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_LOG_OUTPUT_FILE, miLogFile);
		} catch (CoreException e) {
		}
		return miLogFile;
	}
	 
	public static String getMiPortFile(ILaunchConfiguration launchConfiguration) {
		String miPortFile = MpdConstants.MPD_MI_PORT_FILE_DEFAULT;
		try {
			miPortFile = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_MI_PORT_FILE, miPortFile);
		} catch (CoreException e) {
		}
		return miPortFile;
	}
	
	public static int getMiPort(ILaunchConfiguration launchConfiguration) {
		int miPort = MpdConstants.MPD_MI_PORT_DEFAULT;
		try {
			miPort = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_MI_PORT, miPort);
		} catch (CoreException e) {
		}
		return miPort;
	}
	 
	public static boolean isAutoSimPort(ILaunchConfiguration launchConfiguration) {
		boolean auto = MpdConstants.MPD_AUTO_ALLOCATE_SIM_PORT_DEFAULT;
		try {
			auto = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_AUTO_ALLOCATE_SIM_PORT, auto);
		} catch (CoreException e) {
		}
		return auto;
	}
	
	public static String getSimPortFile(ILaunchConfiguration launchConfiguration) {
		String simPortFile = MpdConstants.MPD_SIM_PORT_FILE_DEFAULT;
		try {
			simPortFile = launchConfiguration.getAttribute(MpdConstants.ATTR_MPD_SIM_PORT_FILE, simPortFile);
		} catch (CoreException e) {
		}
		return simPortFile;
	}
}
