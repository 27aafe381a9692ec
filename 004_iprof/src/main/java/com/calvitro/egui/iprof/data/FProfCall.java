package com.calvitro.egui.iprof.data;

import java.util.Objects;

/**
 * A call arc from one function to another with its count; a symbol is null when its ID was not
 * defined in the tuple.
 */
public class FProfCall {
	private final long count;
	private final FProfSymbol caller;
	private final FProfSymbol callee;

	public FProfCall(final long count, final FProfSymbol caller, final FProfSymbol callee) {
		this.count = count;
		this.caller = caller;
		this.callee = callee;
	}

	public long getCount() {
		return this.count;
	}

	public FProfSymbol getCaller() {
		return this.caller;
	}

	public FProfSymbol getCallee() {
		return this.callee;
	}

	@Override
	public int hashCode() {
		// Count and both symbols take part, and a null symbol is allowed: Objects.hash and
		// Objects.equals accept null.
		return Objects.hash(this.count, this.caller, this.callee);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		// getClass rather than instanceof, so a subclass instance never equals an FProfCall.
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final FProfCall other = (FProfCall) obj;
		return this.count == other.count && Objects.equals(this.caller, other.caller)
			&& Objects.equals(this.callee, other.callee);
	}
}
