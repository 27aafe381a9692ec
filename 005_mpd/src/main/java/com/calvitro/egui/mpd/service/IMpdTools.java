package com.calvitro.egui.mpd.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Provides the tool commands and their arguments for the selected contexts,
 * and allows argument values to be set.
 *
 */
public interface IMpdTools extends IDsfService {

	/**
	 * Returns the commands which are applicable to the specified contexts.
	 * 
	 * @param dmcs the selected process dmcs
	 * @param rm
	 */
	public void getCommands(IMpdProcesses.IMpdContainerDMContext[] dmcs, DataRequestMonitor<Map<String, ICommandInfo>> rm);

    /**
     * Returns the arguments for the specified command (which is associated
     * with the specified dmcs) -- the effective parameter map
     * will only contain arguments which are grouped with the command
     *
     * @param command
     * @param dmcs
     * @param rm
     */
	public void getFilteredParameterMap(ICommandInfo command, IMpdProcesses.IMpdContainerDMContext[] dmcs, DataRequestMonitor<Map<? extends IArgumentInfo, ? extends IArgumentApplicability>> rm);

    /**
     * Returns the arguments for the specified command (which is associated
     * with the specified dmcs) whose name contains the filter if it is non-null --
     * the effective parameter map will only contain arguments which are grouped with
     *  the command
     *
     * @param command
     * @param dmcs
     * @param filter
     * @param rm
     */
	public void getFilteredParameterMap(ICommandInfo command, IMpdProcesses.IMpdContainerDMContext[] dmcs, String filter, DataRequestMonitor<Map<? extends IArgumentInfo, ? extends IArgumentApplicability>> rm);

	/**
	 * Sets a boolean argument for every context in its applicabilities; completion comes through
	 * requestMonitor.
	 */
	public void setBoolean(IArgumentApplicability argument, boolean booleanValue, RequestMonitor requestMonitor);

	/**
	 * The value is a string and is expected to pass the argument type's checkValue.
	 */
	public void setValue(IArgumentApplicability argument, String value, RequestMonitor requestMonitor);

	/**
	 * Identifies one argument's setting for one context, tool and command.
	 */
	public static interface IArgumentApplicabilityKey {

        /**
         * The specific DSF node. The combination of this and tool path should alway be
         * unique, but duplicate entries with different tool paths for the same node are
         * expected.
         *
         * @return the context to which this applicability applies
         */
        public IMpdProcesses.IMpdContainerDMContext getContext();

        /**
         * The full path to the tool to which this applicability applies
         */
        public String getTool();
        
        public String getCommandFullPath();


	}

	public static interface IArgumentApplicability {

        public IArgumentInfo getEntry();
        
        /**
         * One applicability per key, so a single argument can hold a different value for each
         * context and tool.
         */
        public Map<? extends IArgumentApplicabilityKey,? extends IApplicability> getApplicabilities();

	}
	
	public static interface IArgumentInfo {

        public String getName();

        public ArgumentType getType();

        public String getHelp();

        public boolean isGettable();

        public String getKey();

        public String getArgClass();
        
    	/**
    	 * OTHER arguments are never accepted by checkValue, and STRING accepts any non-null value.
    	 */
    	public static enum ArgumentType {
    		BOOLEAN, STRING, INT32, UNS32, INT64, UNS64, OTHER;
    		
    		/**
    		 * Matching is case-insensitive because checkValue lowercases the input first, so
    		 * "True" and "T" pass.
    		 */
    		public static Set<String> ALLOWED_TRUES = Collections.unmodifiableSet(
    				new HashSet<String>(Arrays.asList("true","t","1")));
    		public static Set<String> ALLOWED_FALSES = Collections.unmodifiableSet(
    				new HashSet<String>(Arrays.asList("false","f","0")));
    		public static Set<String> ALLOWED_BOOLEANS;
    		static {
        		// The union of the true and false spellings, used to validate BOOLEAN arguments.
        		Set<String> bools = new HashSet<>(ALLOWED_TRUES);
        		bools.addAll(ALLOWED_FALSES);
        		ALLOWED_BOOLEANS = Collections.unmodifiableSet(bools);
   		}
    		
    		/**
    		 * check whether the newState string would be valid if used to set a command parameter
    		 * with the type of the enum.
    		 * @param newState the string to test
    		 * @throws ArgumentValueException thrown if value is invalid
    		 */
    		public void checkValue(String newState) throws  ArgumentValueException {
    			if (newState == null) {
    				throw new ArgumentValueException("Null new value", new NullPointerException());
    			}
    			try {
    				switch (this) {
    				case BOOLEAN: 
    					// Spellings such as "yes" or "on" are rejected.
    					if (!ALLOWED_BOOLEANS.contains(newState.toLowerCase())) {
    						throw new ArgumentValueException("Boolean value not valid");
    					}
    					break;
    				case INT32: 
						Integer.parseInt(newState); // don't care
    					break;
    				// Accepts 0 up to 4294967295; a sign such as "-1" is rejected.
    				case UNS32: 
    					Integer.parseUnsignedInt(newState); // don't care
    					break;
    				case INT64: 
						Long.parseLong(newState); // don't care
    					break;
    				case UNS64: 
						// Accepts up to 18446744073709551615 but no negative numbers.
						Long.parseUnsignedLong(newState); // don't care
    					break;
    				case OTHER: 
						throw new ArgumentValueException("Unsupported data type");
    				default: 
    					break;
    				}
    			} catch (NumberFormatException nfe) {
    				// Out-of-range and non-numeric input both arrive here; for example
    				// "2147483648" fails INT32 but passes UNS32.
    				throw new ArgumentValueException("Value is not a permissible number", nfe);
    			}
    		}
    	}

	}

    public static interface IApplicability {

    	public IArgumentInfo getArgumentInfo();
    	
    	public IArgumentApplicabilityKey getArgumentApplicabilityKey();
    	
    	/**
    	 * Only the getter matching the argument's type is meaningful; unsigned 32-bit values come
    	 * back as an int, so values above 2147483647 read as negative.
    	 */
    	public boolean getBooleanValue();
    	public String getStringValue();
    	public int getInt32Value();
    	public long getUns64Value();
    	public int getUns32Value();
    	public long getInt64Value();
    	public String getDisplayValue();
	
    }

	public static interface ICommandInfo {
	
	    /**
	     * @return the menu item name
	     */
	    String getName();
	
	    /**
	     * @return the parameter map  (unmodifiable)
	     */
	    Map<? extends IArgumentInfo, ? extends IArgumentApplicability> getParameterMap();
	
	    /**
	     * @return the applicable contexts
	     */
		Set<IMpdProcesses.IMpdContainerDMContext> getApplicableContexts();
	}

}
