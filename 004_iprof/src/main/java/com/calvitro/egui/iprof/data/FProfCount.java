/*
 * Pairs a function symbol with its sample count as an immutable value that compares by both
 * fields.
 */
package com.calvitro.egui.iprof.data;

import java.util.Objects;

/**
 * Samples counted in one function.
 */
public class FProfCount {
	private final FProfSymbol symbol;
	private final long count;

	public FProfCount(final FProfSymbol symbol, final long count) {
		this.symbol = symbol;
		this.count = count;
	}

	public FProfSymbol getSymbol() {
		return this.symbol;
	}

	public long getCount() {
		return this.count;
	}

	@Override
	public int hashCode() {
		// Objects.hash and Objects.equals accept a null symbol, so such counts still hash and
		// compare.
		return Objects.hash(this.symbol, this.count);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final FProfCount other = (FProfCount) obj;
		return Objects.equals(this.symbol, other.symbol) && this.count == other.count;
	}
}
