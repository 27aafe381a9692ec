/*
 * Parses the reply to a register-group names query into a string array as soon as the object is
 * built. parse walks the done result record, takes each result named
 * "mpd-list-register-group-names" whose value is a tuple with a "members" list, and hands that
 * list to parseRegisterGroupNames, which appends one string per constant entry.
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

// The names of the register groups of multicore architectures or an empty list
public class MpdListRegisterGroupNamesInfo extends MIInfo {

	
	/**
	 * Set once by parse and never null afterwards; empty when the reply was not done or held no
	 * matching list.
	 */
	private String[] registerGroupNames;
	
	public MpdListRegisterGroupNamesInfo(MIOutput record) {
		super(record);
		parse();
	}

	public String[] getRegisterGroupNames() {
		return registerGroupNames;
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
            	for(int i=0;i<results.length;i++)
            	{
            		String group = results[i].getVariable();
                    // Every matching result is read, so two such results append their members into
                    // one list in reply order.
                    if (group.equals("mpd-list-register-group-names")) 
                    {
                    	MIValue tuple = results[i].getMIValue();
                    	if (tuple instanceof MITuple)
                    	{	
                    		//get the members from this tuple
                    		MIValue groups = ((MITuple)tuple).getField("members");
                    		if (groups instanceof MIList)
                    		{
                    			//now parse the members of the list and assign them to the appropriate variables
                    			parseRegisterGroupNames((MIList)groups, regList);
                    		}
                    	}
                    }
            	}
            	
            }
		}
        
        registerGroupNames = regList.toArray(new String[regList.size()]);
		
	}

	protected void parseRegisterGroupNames( MIList regs, List<String> regList) {
		
		MIValue[] miValues = regs.getMIValues();
		for(int i = 0; i<miValues.length; i++)
		{
			MIValue miValue = miValues[i];
			if (miValue instanceof MIConst)
			{
				String str = ((MIConst)miValues[i]).getCString();
				// Null and empty constants both become "", so each constant entry keeps its
				// position, while non-constant entries are dropped. Example:
				// members=["r0","","r1"] gives {"r0","","r1"}.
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
