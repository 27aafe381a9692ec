package com.calvitro.egui.ui.handlers;

import java.util.Objects;

/**
 * How long to resume a simulation: a number of seconds or an instruction count, taken either as the
 * point to resume until (absolute) or as the amount to resume for (relative). Exactly one of the two
 * kinds is set. Instances are immutable and compare by value, so the MRU list can drop duplicates.
 */
public final class SimulateHandlerOptions {

    private final boolean isAbsolute;
    private final boolean isSeconds;
    private final double seconds;
    private final long instructionCount;

    private SimulateHandlerOptions(boolean isAbsolute, boolean isSeconds, double seconds, long instructionCount) {
        this.isAbsolute = isAbsolute;
        this.isSeconds = isSeconds;
        this.seconds = seconds;
        this.instructionCount = instructionCount;
    }

    public static SimulateHandlerOptions createInstructionCountOptions(boolean isAbsolute, long count) {
        // The unused field is always zero, so equal kind, flag and value give equal instances.
        return new SimulateHandlerOptions(isAbsolute, false, 0, count);
    }

    public static SimulateHandlerOptions createSecondsOptions(boolean isAbsolute, double seconds) {
        return new SimulateHandlerOptions(isAbsolute, true, seconds, 0);
    }

    public boolean isAbsolute() {
        return isAbsolute;
    }

    public boolean isSeconds() {
        return isSeconds;
    }

    public boolean isInstructionCount() {
        // The complement of isSeconds, so exactly one kind holds.
        return !isSeconds;
    }

    public double getSeconds() {
        return seconds;
    }

    public long getInstructionCount() {
        return instructionCount;
    }

    // For example "Resume for 2.5 seconds" or "Resume until instruction count 1000".
    public String toTooltip() {
        String value = isSeconds ? Double.toString(seconds) + " seconds" : "instruction count " + Long.toString(instructionCount); //$NON-NLS-1$ //$NON-NLS-2$
        return (isAbsolute ? "Resume until " : "Resume for ") + value; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimulateHandlerOptions)) {
            return false;
        }
        SimulateHandlerOptions other = (SimulateHandlerOptions) obj;
        return isAbsolute == other.isAbsolute && isSeconds == other.isSeconds
                && Double.compare(seconds, other.seconds) == 0 && instructionCount == other.instructionCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isAbsolute, isSeconds, seconds, instructionCount);
    }

    @Override
    public String toString() {
        return toTooltip();
    }
}
