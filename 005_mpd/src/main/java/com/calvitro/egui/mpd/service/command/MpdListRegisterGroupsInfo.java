/*
 * Parses the reply to -mpd-list-register-groups into an array of group names while the object is
 * constructed. parse scans the done result record for results named "mpd-list-register-groups" and
 * takes the "groups" list from their tuple value, not "members" as in the other register replies.
 * parseRegisterGroups then adds one string per constant entry.
 */
package com.calvitro.egui.mpd.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdListRegisterGroupsInfo extends MIInfo {
	
	/**
	 * Package-visible and initialised to null, but the constructor's parse call always replaces it
	 * with an array, which is empty when nothing matched.
	 */
	String[] registerGroups = null;

	public MpdListRegisterGroupsInfo(MIOutput record) {
		super(record);
		parse();
	}

	public String[] getRegisterGroups() {
		return registerGroups;
	}

	protected void parse() {
		List<String> regList = new ArrayList<String>();
        if (isDone()) 
		{
            MIOutput out = getMIOutput();
            MIResultRecord outR = out.getMIResultRecord();
            
            if (outR != null)
            {
            	MIResult[] results = outR.getMIResults();
            	// All matching results are visited, so groups from several results are
            	// concatenated in reply order.
            	for(int i=0;i<results.length;i++)
            	{
            		String group = results[i].getVariable();
                    if (group.equals("mpd-list-register-groups")) 
                    {
                    	MIValue tuple = results[i].getMIValue();
                    	if (tuple instanceof MITuple)
                    	{	
                    		//get the groups from this tuple
                    		MIValue groups = ((MITuple)tuple).getField("groups");
                    		if (groups instanceof MIList)
                    		{
                    			//now parse the members of the list and assign them to the appropriate variables
                    			parseRegisterGroups((MIList)groups, regList);
                    		}
                    	}
                    }
            	}
            	
            }
		}
        
        registerGroups = regList.toArray(new String[regList.size()]);
		
	}

	protected void parseRegisterGroups( MIList regs, List<String> regList) {
		
		MIValue[] miValues = regs.getMIValues();
		for(int i = 0; i<miValues.length; i++)
		{
			MIValue miValue = miValues[i];
			if (miValue instanceof MIConst)
			{
				String str = ((MIConst)miValues[i]).getCString();
				// A null or empty constant is stored as "", keeping the position of each constant
				// entry; list entries that are not constants are dropped. Example:
				// groups=["core0","core1"] yields {"core0","core1"}.
				if ((str != null) && (str.length() > 0))
				{
					regList.add(str);
				}
				else
				{
					regList.add("");
				}	
			}
		}
		
	}

	
}
