package com.calvitro.egui.mpd.core;

/*
 * Various constants used by the MPD plugins (including MPD launch)
 */
public class MpdConstants {
	
	/**
     * Prefix for identifiers and attribute keys
     */
    public static final String PREFIX = "com.calvitro.egui.mpd.core."; //$NON-NLS-1$
    
    /**
     * Identifier for MPD launch configurations (value 
     * <code>com.calvitro.egui.mpd.core.connectToOVPSimLaunch</code>).
     */
    public static final String ID_LAUNCH_MPD = PREFIX + "connectToOVPSimLaunch";  //$NON-NLS-1$
    
    /**
     * ENV variable used to control with new UI is run ie 0 or false runs the old UI
     * default is new UI. 
     */
    public static final String ENV_FOR_DEFAULT_NEW_UI = "CALVITRO_DEBUG_CONSOLE_EGUI";  //$NON-NLS-1$
     
    /**
     * Launch configuration attribute key. The attribute represents whether
     * MPD should automatically allocate the port to be used for the internal
     * OVP simulator 
     */
    public static final String ATTR_MPD_AUTO_ALLOCATE_SIM_PORT = PREFIX + "autoAllocateSimPort";  //$NON-NLS-1$

   /**
     * Default value of the autoAllocateSimPort attribute.
     */
    public static final boolean MPD_AUTO_ALLOCATE_SIM_PORT_DEFAULT = true;
    
    /**
     * Launch configuration attributed key. The attribute represents the port MPD with connect 
     * with internal OVP simulator
     */
    public static final String ATTR_MPD_SIM_PORT = PREFIX + "simPort"; //$NON-NLS-1$

    /**
     * Default value of the simPort attribute.
     */
    public static final int MPD_SIM_PORT_DEFAULT = 0;


    /**
     * Launch configuration attribute key. The attribute represents the host to debug
     */
    public static final String ATTR_MPD_SIM_HOST = PREFIX + "simHost"; //$NON-NLS-1$

    /**
     * Default value of the simHost attribute. (localhost)
     */
    public static final String MPD_SIM_HOST_DEFAULT = "localhost";	//$NON-NLS-1$

    /**
     * Launch configuration attribute key. The attribute represents the port file to determine the real port
     */
    public static final String ATTR_MPD_SIM_PORT_FILE = PREFIX + "simPortFile"; //$NON-NLS-1$

    /**
     * Default value of the simPortFile attribute.
     */
    public static final String MPD_SIM_PORT_FILE_DEFAULT = "";	//$NON-NLS-1$


    /**
     * Launch configuration attribute key. The attribute represents the MPD application command.
     */
    public static final String ATTR_MPD_COMMAND = PREFIX + "mpdCommand"; //$NON-NLS-1$

    /**
     * Default value of the mpdCommand attribute.
     */
    public static final String MPD_COMMAND_DEFAULT = "mpd.exe";	//$NON-NLS-1$

    /**
     * MPD Preference key for MPD launch default command
     */
    public static final String MPD_COMMAND_DEFAULT_PREF = PREFIX + "mpdCommandDefault"; //$NON-NLS-1$


    /**
     * Launch configuration attribute key. The attribute represents the MPD application working dir (default null)
     */
    public static final String ATTR_MPD_WORKING_DIR = PREFIX + "mpdWorkingDir"; //$NON-NLS-1$

    /**
     * Default value of the mpdWorkingDir attribute.
     */
    public static final String MPD_WORKING_DIR_DEFAULT = null;

    /**
     * Launch configuration attribute key. The attribute represents whether the MPD sim CWD should be used
     */
    public static final String ATTR_MPD_USE_SIMULATOR_CWD = PREFIX + "simCwd"; //$NON-NLS-1$

    /**
     * Default value is to use simulation CWD
     */
    public static final boolean MPD_USE_SIMULATOR_CWD_DEFAULT = true;


    /**
     * Launch configuration attributed key. The attribute represents whether use the new UI.
     */
    public static final String ATTR_MPD_NEW_UI = PREFIX + "newUi"; //$NON-NLS-1$

    /**
     * Default value of the ATTR_MPD_NEW_UI attribute.
     */
    private static boolean newUiDefault() {
    	// Reads the variable once, at class initialisation, so MPD_NEW_UI_DEFAULT keeps that value
    	// until the class is reloaded; changing the environment later has no effect.
    	String envNewUi = System.getenv(ENV_FOR_DEFAULT_NEW_UI);
    	if (envNewUi != null) {
    		// Only "false" in any letter case or exactly "0" selects the old UI. Anything else,
    		// including "no", "off" or an empty string, leaves the new UI on.
    		if (envNewUi.equalsIgnoreCase("false") || envNewUi.equals("0"))    //$NON-NLS-1$ //$NON-NLS-2$
    			return false;
    	} 	
    	// An unset variable also falls through to the new UI, so the new UI is the default.
    	return true;
    }
    /**
     * Must be declared after ENV_FOR_DEFAULT_NEW_UI so the key is already set when newUiDefault
     * runs during static initialisation.
     */
    public static final boolean MPD_NEW_UI_DEFAULT = newUiDefault();
    
    /**
     * Launch configuration attribute key. The attribute represents whether
     * MPD should automatically allocate the port to be used for the MI interface
     */
    public static final String ATTR_MPD_AUTO_ALLOCATE_MI_PORT = PREFIX + "autoAllocateMiPort"; //$NON-NLS-1$

    /**
     * Default value of the autoAllocateMiPort attribute.
     */
    public static final boolean MPD_AUTO_ALLOCATE_MI_PORT_DEFAULT = true;
    
    /**
     * Launch configuration attribute key. The attribute represents the port to be used for the MI interface
     */
    public static final String ATTR_MPD_MI_PORT = PREFIX + "miPort"; //$NON-NLS-1$

    /**
     * Default value of the miPort attribute.
     */
    public static final int MPD_MI_PORT_DEFAULT = 0;
    
    /**
     * Launch configuration attribute key. The attribute represents the MI port file to determine the real port
     */
    public static final String ATTR_MPD_MI_PORT_FILE = PREFIX + "miPortFile"; //$NON-NLS-1$

    /**
     * Default value of the miPortFile attribute.
     */
    public static final String MPD_MI_PORT_FILE_DEFAULT = "";	//$NON-NLS-1$
    
    /**
     * Launch configuration attribute key. Whether MPD should log output to a file
     */
    public static final String ATTR_MPD_LOG_OUTPUT = PREFIX + "logOutputToFile"; //$NON-NLS-1$

    /**
     * Default value of the logOutputToFile attribute.
     */
    public static final boolean MPD_LOG_OUTPUT_DEFAULT = false;
    
    /**
     * Launch configuration attribute key. The logfile to send output to
     */
    public static final String ATTR_MPD_LOG_OUTPUT_FILE = PREFIX + "mpdLogFile"; //$NON-NLS-1$

    /**
     * Default value of the mpdLogFile attribute.
     */
    public static final String MPD_LOG_OUTPUT_FILE_DEFAULT = "mpd.log";	//$NON-NLS-1$
    
}
