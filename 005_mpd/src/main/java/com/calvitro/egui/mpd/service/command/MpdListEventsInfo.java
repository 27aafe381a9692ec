/*
 * Collects the event names from a "^done,mpd-list-events=[...]" reply into a String array, which
 * the constructor builds once through parse(). Only constant list entries with non-empty text are
 * kept, in reply order. A failed reply or a missing list gives an empty array rather than null.
 * The class also has a helper that copies register-group constants into a caller's list.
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
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdListEventsInfo extends MIInfo {

    /**
     * Never null after construction, because parse() always assigns an array, possibly an empty
     * one.
     */
    private String[] events;

    public MpdListEventsInfo(MIOutput record) {
        super(record);
        parse();
    }

    public String[]  getEvents() { return events; }

    /*

    ^done,mpd-list-events=["reset post", "reset pre"]

    */
    /**
     * Parses the command output. The result is placed into the internal fields of this class.
     */
    protected void parse() {
        // Created before the isDone check so that every exit path produces an array.
        List<String> resultList = new ArrayList<String>();

        if (isDone()) {
            MIOutput out = getMIOutput();
            MIResultRecord resultRecord = out.getMIResultRecord();
            if (resultRecord != null) {

                MIResult[] results = resultRecord.getMIResults();
                for (int i=0; i<results.length; i++) {
                    String group = results[i].getVariable();
                    // If several mpd-list-events results appear, their entries are concatenated in
                    // order.
                    if (group.equals("mpd-list-events")) {
                        MIValue list = results[i].getMIValue();
                        if (list instanceof MIList) {
                            MIList eventsList = (MIList)list;
                            MIValue[] eventValues = eventsList.getMIValues();
                            // Empty event names are skipped
                            for (int j=0; j<eventValues.length; j++) {
                                MIValue miValue = eventValues[j];
                                if (miValue instanceof MIConst) {
                                    // getCString returns the unquoted text of the constant, so for
                                    // the sample reply the array becomes {"reset post", "reset
                                    // pre"}.
                                    String str = ((MIConst)miValue).getCString();
                                    if (str != null && str.length() > 0)
                                        resultList.add(str);
                                }
                            }
                        }
                   }
                }
            } // end mirecord!=null
        } // end isDone
        // The array is sized to the list, so a reply with only empty names yields a zero-length
        // array.
        events = resultList.toArray(new String[resultList.size()]);
    }

        /**
         * Appends each constant in regs to regList, recording an empty string for null or empty
         * text so that positions line up with the input. Non-constant entries are skipped without
         * leaving a placeholder.
         */
        protected void parseRegisterGroups(MIList regs, List<String> regList)
        {
            MIValue[] miValues = regs.getMIValues();
            for (int i=0; i<miValues.length; i++) {
                MIValue miValue = miValues[i];
                if (miValue instanceof MIConst) {
                    String str = ((MIConst)miValues[i]).getCString();
                    if (str != null && str.length() > 0)
                        regList.add(str);
                    else
                        regList.add("");
                }
            }
        }

}
