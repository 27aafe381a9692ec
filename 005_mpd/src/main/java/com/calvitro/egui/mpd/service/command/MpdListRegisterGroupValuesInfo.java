/*
 * Parses the reply to -mpd-list-register-group-values into MpdRegisterValue objects during
 * construction. parse looks in the done result record for results named
 * "mpd-list-register-group-values" whose tuple holds a "members" list, and
 * parseRegisterGroupValues turns each list entry into a name/value pair through
 * MpdRegisterValue.parse.
 */
package com.calvitro.egui.mpd.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdListRegisterGroupValuesInfo extends MIInfo {

	/**
	 * Assigned by parse and never null after construction; an empty array means the reply was not
	 * done or carried no usable members.
	 */
	private MpdRegisterValue[] registerGroupValues;
	
	public MpdListRegisterGroupValuesInfo(MIOutput record) {
		super(record);
		parse();
	}

	public MpdRegisterValue[] getRegisterGroupValues() {
		return registerGroupValues;
	}

	protected void parse() {
		List<MpdRegisterValue> regList = new ArrayList<MpdRegisterValue>();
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
                    if (group.equals("mpd-list-register-group-values")) 
                    {
                    	MIValue tuple = results[i].getMIValue();
                    	if (tuple instanceof MITuple)
                    	{	
                    		//get the members from this tuple
                    		MIValue groups = ((MITuple)tuple).getField("members");
                    		if (groups instanceof MIList)
                    		{
                    			//now parse the members of the list and assign them to the appropriate variables
                    			parseRegisterGroupValues((MIList)groups, regList);
                    		}
                    	}
                    }
            	}
            	
            }
		}
        
        registerGroupValues = regList.toArray(new MpdRegisterValue[regList.size()]);
		
	}

	protected void parseRegisterGroupValues( MIList regs, List<MpdRegisterValue> regList) {
		
		MIValue[] miValues = regs.getMIValues();
		for(int i = 0; i<miValues.length; i++)
		{
			MIValue miValue = miValues[i];
			// Unlike the name lists, entries that are not a tuple with constant name and value
			// fields are skipped, so the array can be shorter than the list. Example:
			// members=[{name="pc",value="0x10"},"x"] gives one value, name pc and value 0x10.
			MpdRegisterValue registerValue = MpdRegisterValue.parse(miValue);
			if (registerValue != null)
			{
				regList.add(registerValue);
			}
		}
		
	}

		
}
