package com.calvitro.egui.iprof.data;

import java.util.Objects;

/**
 * Platform, CPU and process name that a block of profile data belongs to; any of them may be null
 * when the file has not named it yet.
 */
public class FProfTuple {
	private final String platform;
	private final String cpu;
	private final String processname;

	public FProfTuple(final String platform, final String cpu, final String processname) {
		this.platform = platform;
		this.cpu = cpu;
		this.processname = processname;
	}

	public String getPlatform() {
		return this.platform;
	}

	public String getCpu() {
		return this.cpu;
	}

	public String getProcessname() {
		return this.processname;
	}

	@Override
	public int hashCode() {
		// Nulls hash like any other value, so a tuple whose CPU or process is not named yet still
		// works as a map key and equals only a tuple with the same nulls.
		return Objects.hash(this.platform, this.cpu, this.processname);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final FProfTuple other = (FProfTuple) obj;
		return Objects.equals(this.platform, other.platform) && Objects.equals(this.cpu, other.cpu)
			&& Objects.equals(this.processname, other.processname);
	}
}
