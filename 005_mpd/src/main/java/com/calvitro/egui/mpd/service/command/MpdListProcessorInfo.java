/*
 * Turns the list of processor tuples in a "-mpd-list-processor-info" reply into an array of
 * ProcessorInfo objects. The constructor calls parse(), which finds the named list and passes it
 * to parseResults. parseResults creates one ProcessorInfo per tuple and fills it from the tuple's
 * key/value pairs. Every attribute is kept as an unconverted string. The array is computed once
 * and stored in a final field.
 */
package com.calvitro.egui.mpd.service.command;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdListProcessorInfo extends MIInfo {

    // State
    private final ProcessorInfo[] processorInfos;

    public MpdListProcessorInfo(MIOutput record) {
        super(record);
        processorInfos = parse();    
    }

    public ProcessorInfo[] getProcessorInfos() { return processorInfos; }

    //^done,mpd-list-processor-info=[{name="sim",id="1",pse="1",type="0",variant="0"}]
    private ProcessorInfo[] parse() {
        if (isDone()) {
            MIOutput out = getMIOutput();
            MIResultRecord rr = out.getMIResultRecord();
            if (rr != null) {
                MIResult[] results = rr.getMIResults();

                for (int i=0; i<results.length; i++) {
                    String variable = results[i].getVariable();
                    if (variable.equals("mpd-list-processor-info")) {
                        MIValue value = results[i].getMIValue();
                        if (value instanceof MIList) {
                            // Returns at the first matching result, so any later result with the
                            // same name is ignored.
                            return parseResults((MIList)value);
                        }
                    }
                }
            }
        }
        // Used when the reply is not done, has no result record, or lacks the list. Callers can
        // iterate without a null check.
        return new ProcessorInfo[]{};
    }

    /**
     * A non-static inner class, so each instance is tied to the MpdListProcessorInfo that created
     * it and can be constructed only through an outer instance.
     */
    public class ProcessorInfo {
        private String name;
        private String id;
        private String groupId;
        private String pse;
        private String type;
        private String variant;
        private String icount;
        private String mode;
        private String exception;
        private String endian;
        private String addressSize;
        private String addressableSize;

        public String getName() { return name; }
        public String getId() { return id; }
        public String getGroupId() { return groupId; }
        public String getPse() { return pse; }
        public String getType() { return type; }
        public String getVariant() { return variant; }
        public String getIcount() { return icount; }
        public String getMode() { return mode; }
        public String getException() { return exception; }
        public String getEndian() { return endian; }
        public String getAddressSize() { return addressSize; }
        public String getAddressableSize() { return addressableSize; }
        
        /**
         * Only constant values are stored, and keys without a case are ignored. For
         * {name="sim",id="1",pse="1",type="0",variant="0"}, the fields name, id, pse, type and
         * variant are set, and the other seven stay null.
         */
        private void parse(MIResult[] results) {
            for (MIResult result : results) {
                String variable = result.getVariable();
                MIValue miVal = result.getMIValue();
                if (miVal instanceof MIConst) {
                    String value = ((MIConst) miVal).getString();
                    switch (variable) {
                        // Fields are set per key, so a repeated key within one tuple keeps its
                        // last value.
                        case "name":            this.name = value; break;
                        case "id":              this.id = value; break;
                        case "group-id":        this.groupId = value; break;
                        case "pse":             this.pse = value; break;
                        case "type":            this.type = value; break;
                        case "variant":         this.variant = value; break;
                        case "icount":          this.icount = value; break;
                        case "mode":            this.mode = value; break;
                        case "exception":       this.exception = value; break;
                        case "endian":          this.endian = value; break;
                        case "address-size":    this.addressSize = value; break;
                        case "addressable-size":this.addressableSize = value; break;
                    }
                }
            }
        }
    }

    /**
     * Entries that are not tuples are dropped, so the output can be shorter than the list; the
     * relative order of tuples is kept. The sample reply yields one ProcessorInfo named "sim".
     */
    private ProcessorInfo[] parseResults(MIList list) {

        MIValue[] miValues = list.getMIValues();
        List<ProcessorInfo> infos = new LinkedList<ProcessorInfo>();
        if (miValues != null) {

            for (MIValue miValue : miValues) {
                if (miValue instanceof MITuple) {
                    MITuple miTuple = (MITuple) miValue;
                    ProcessorInfo info = new ProcessorInfo();
                    info.parse(miTuple.getMIResults());
                    infos.add(info);
                }
            }

        }
        return infos.toArray(new ProcessorInfo[infos.size()]);
    }
}
