package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

/**
 * The processor MPD currently looks at. The processor stays null when the key is absent or its
 * value is not a constant.
 */
public class MpdContextInfo extends MIInfo {

    private String processor;

    /**
     * The reply is parsed here, so the processor is fixed once the object exists.
     */
    public MpdContextInfo(MIOutput record) {
        super(record);
        parse();
    }
    /*

    ^done,mpd-context-info={processor="platform/cpu0",id="1",group-id="1"}

    */
    private void parse() {
        // Only a ^done reply is read; on ^error the processor stays null.
        if (isDone()) {
            MIResultRecord rr = getMIOutput().getMIResultRecord();
            if (rr != null) {
                for (MIResult result : rr.getMIResults()) {
                    MIValue value = result.getMIValue();
                    // Every result is scanned, so if the key appears twice the later processor
                    // wins.
                    if (result.getVariable().equals("mpd-context-info") && value instanceof MITuple) {
                        // The name must equal the "name" of a processor from -mpd-list-processor-info.
                        MIValue val = ((MITuple) value).getField("processor");
                        if (val instanceof MIConst) {
                            processor = ((MIConst) val).getString();
                        }
                    }
                }
            }
        }
    }

    public String getProcessor() {
        return processor;
    }
}
