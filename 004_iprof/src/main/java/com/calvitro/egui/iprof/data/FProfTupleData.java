/*
 * Holds the symbols, sample counts and call arcs of one platform, CPU and process tuple as
 * unmodifiable copies, so equality and hashing compare all four parts by content; the symbols map
 * is read only by equals and hashCode.
 */
package com.calvitro.egui.iprof.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Symbols, sample counts and call arcs of one tuple.
 */
public class FProfTupleData {
	private final FProfTuple tuple;
	private final Map<Integer, FProfSymbol> symbols;
	private final List<FProfCount> counts;
	private final List<FProfCall> calls;

	public FProfTupleData(final FProfTuple tuple, final Map<Integer, FProfSymbol> symbols, final List<FProfCount> counts,
		final List<FProfCall> calls) {
		this.tuple = tuple;
		// Copied, since the builder clears its collections once the tuple is stored.
		this.symbols = Collections.unmodifiableMap(new HashMap<>(symbols));
		// The getters hand out these unmodifiable views, so a caller that tries to add or remove
		// gets UnsupportedOperationException.
		this.counts = Collections.unmodifiableList(new ArrayList<>(counts));
		this.calls = Collections.unmodifiableList(new ArrayList<>(calls));
	}

	public FProfTuple getTuple() {
		return this.tuple;
	}

	public List<FProfCount> getCounts() {
		return this.counts;
	}

	public List<FProfCall> getCalls() {
		return this.calls;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.tuple, this.symbols, this.counts, this.calls);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final FProfTupleData other = (FProfTupleData) obj;
		// List equality is order-sensitive, so the same counts or calls in another order make two
		// instances unequal.
		return Objects.equals(this.tuple, other.tuple) && this.symbols.equals(other.symbols)
			&& this.counts.equals(other.counts) && this.calls.equals(other.calls);
	}
}
