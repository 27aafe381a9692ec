/*
 * Reads the connection details from the reply to "-mpd-connection-info": host names, pids and
 * executables for both the mpd side and the host side, plus the platform. The constructor runs
 * parse(), which finds the "mpd-connection-info" tuple in the result record. parseResults then
 * copies each recognised key into a field. After construction the object is only read through its
 * getters.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdConnectionInfoInfo extends MIInfo {

    /**
     * Any String field stays null when its key is missing or its value is not a constant.
     */
    private String mpdHostname;
    /**
     * Stays at 0 when the reply has no mpd-pid entry or the command did not complete; hostPid
     * follows the same rule.
     */
    private int mpdPid;
    private String mpdExec;
    private String hostHostname;
    private int hostPid;
    private String hostExec;
    private String platform;

    public MpdConnectionInfoInfo(MIOutput record) {
        super(record);
        // Must run after super(record), because isDone() and getMIOutput() read the record stored
        // by MIInfo.
        parse();
    }
    /*

    ^done,
    {
        mpd-connection-info={
        mpd-hostname=127.0.0.1
        mpd-pid=51518
        mpd-exec=mpd.linux
        host-hostname=127.0.0.1
        host-pid=51563
        host-exec=<client-name>
        platform=Linux x86_64
        }
    }

    */
    private void parse() {
        // An error reply leaves every field at its default value.
        if (isDone()) {
            MIOutput out = getMIOutput();
            MIResultRecord rr = out.getMIResultRecord();
            if (rr != null) {
                MIResult[] results = rr.getMIResults();

                for (int i=0; i<results.length; i++) {
                    String variable = results[i].getVariable();
                    // Every matching result is processed, so if the tuple appears twice, the later
                    // values overwrite the earlier ones.
                    if (variable.equals("mpd-connection-info")) {
                        MIValue value = results[i].getMIValue();
                        // A list or constant under this name is ignored; only the tuple form is
                        // read.
                        if (value instanceof MITuple) {
                            parseResults((MITuple)value);
                        }
                    }
                }
            }
        }
    }

    private void parseResults(MITuple tuple) {

        MIResult[] results = tuple.getMIResults();
        if (results != null) {

            for (int i=0; i<results.length; i++) {

                String variable = results[i].getVariable();
                MIValue val = results[i].getMIValue();

                // Keys are matched exactly. Unknown keys are skipped, and a repeated key keeps its
                // last value.
                if (variable.equals("mpd-hostname")) {
                    if (val instanceof MIConst) {
                        mpdHostname = ((MIConst)val).getString();
                    }
                }
                else if (variable.equals("mpd-pid")) {
                    if (val instanceof MIConst) {
                        // Integer.parseInt throws NumberFormatException for a non-numeric value,
                        // and that exception escapes the constructor. For example, "51518" becomes
                        // 51518.
                        mpdPid = Integer.parseInt(((MIConst)val).getString());
                    }
                }
                else if (variable.equals("mpd-exec")) {
                    if (val instanceof MIConst) {
                        mpdExec = ((MIConst)val).getString();
                    }
                }
                else if (variable.equals("host-hostname")) {
                    if (val instanceof MIConst) {
                        hostHostname = ((MIConst)val).getString();
                    }
                }
                else if (variable.equals("host-pid")) {
                    if (val instanceof MIConst) {
                        // Same parsing rule as mpd-pid: "51563" becomes 51563, and non-numeric
                        // text throws.
                        hostPid = Integer.parseInt(((MIConst)val).getString());
                    }
                }
                else if (variable.equals("host-exec")) {
                    if (val instanceof MIConst) {
                        hostExec = ((MIConst)val).getString();
                    }
                }
                else if (variable.equals("platform")) {
                    if (val instanceof MIConst) {
                        platform = ((MIConst)val).getString();
                    }
                }
            }

        }
    }



    public String getMpdHostname() { return mpdHostname; }

    public String getHostHostname() { return hostHostname; }

    public int getHostPid() {
        return hostPid;
    }

    public int getMpdPid() {
        return mpdPid;
    }

    public String getMpdExec() {
        return mpdExec;
    }

    public String getHostExec() {
        return hostExec;
    }

    public String getPlatform() {
        return platform;
    }
}
