/*
 * Holds one register's name and value as strings, fixed at construction, and can be built from MI
 * output.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdRegisterValue {

	private String name;
	private String value;

	public MpdRegisterValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Example: name pc and value 0x10 print as name="pc",value="0x10".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("name=\"").append(name).append('\"');
		buffer.append(',').append("value=\"").append(value).append("\"");

		return buffer.toString();
	}
	
	/**
	 * Returns a value only for a tuple whose "name" and "value" fields are both constants; any
	 * other shape, including null, gives null, which MpdListRegisterGroupValuesInfo uses to skip
	 * the entry.
	 */
	public static MpdRegisterValue parse(MIValue miValue) 
	{
    	if (miValue instanceof MITuple)
    	{	

    		//read the name and value fields of the tuple
    		MIValue name = ((MITuple)miValue).getField("name");
    		MIValue value = ((MITuple)miValue).getField("value");
    		if ((name instanceof MIConst) && (value instanceof MIConst))
    		{
    			String nameStr  = ((MIConst)name).getCString();
    			String valueStr  = ((MIConst)value).getCString();
    			return new MpdRegisterValue(nameStr, valueStr);
    		}
    	}
    	
    	return null;

	}

}
