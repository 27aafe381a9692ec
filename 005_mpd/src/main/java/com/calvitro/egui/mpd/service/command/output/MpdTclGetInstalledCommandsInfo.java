package com.calvitro.egui.mpd.service.command.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * MI style info class that is used to process TCL based commands.
 * 
 * We assume the output contains console char/string.  We parse these into lines and then
 * edit the lines looking for TCL command strings.
 * 
 * Note that TCL commands can have commands that are not at the top level with it being
 * PARENT::CMD e.g.
        log_set           modifies the log mode
        vlog::log_set     sets the log level for a reportTool
 * 
 */
public class MpdTclGetInstalledCommandsInfo extends MIInfo {
	

	/**
	 * Stays as the empty immutable map when the output has no out-of-band records.
	 */
	private Map<String,List<String>> installedCommands = Collections.emptyMap();
	
    public MpdTclGetInstalledCommandsInfo(MIOutput output) {
        super(output);
        // Runs after super so it sees the same output; a subclass that overrides parse is called
        // here before its own fields are set.
        parse(output);
    }
 
    protected void parse(MIOutput output) {
    	
   		// 1. Get the output stream
		MIOOBRecord[] oobList = output.getMIOOBRecords();
		if (oobList != null) {		
			StringBuilder sb = new StringBuilder();
			
			// Console chunks are joined with nothing between them, because a single line may be
			// split across several records.
			for(MIOOBRecord oob : oobList) {
				if (oob instanceof MIConsoleStreamOutput) {
					MIConsoleStreamOutput c = (MIConsoleStreamOutput)oob;
					sb.append(c.getString());
				}
			}
			
			// Get each new line
			String[] lines = sb.toString().split("\n");
			
			// Group the full command lines by their command name
			HashMap<String,List<String>> installed = new HashMap<String,List<String>>();
			
			// Process the lines as required
			for(String line : lines) {
				// Trimming removes the indent and a trailing \r, so "  vlog::log_set" is keyed by
				// "log_set". The qualified name ends at the first blank; a description may follow.
				String content = line.trim();
				String qualifiedName = content.split("\\s+", 2)[0];
				
				// Locate the ::
				int cmdSeparator = qualifiedName.lastIndexOf("::");
				// Only qualified names count; a top-level "log_set" with no :: is skipped.
				if ( cmdSeparator >= 0) {
					
					 //Locate the command name
					String commandName = qualifiedName.substring(cmdSeparator + 2);
					// A line ending in "::" gives an empty name and is dropped.
					if (!commandName.isEmpty() ) {
						// Commands with the same name under different parents share one key, e.g.
						// "a::log_set" and "b::log_set" both go under "log_set".
						List<String> list = installed.computeIfAbsent(commandName, k -> new ArrayList<>());
						list.add(content);
					}
				}				
			}	
			
			// Make each list type unmodifiable
			installed.replaceAll((k, v) -> Collections.unmodifiableList(v));
			// Callers get read-only views of the map and of every list inside it.
			installedCommands = Collections.unmodifiableMap(installed);

		}	
    }

	public Map<String, List<String>> getInstalledCommands() {
		return installedCommands;
	}
    
}
