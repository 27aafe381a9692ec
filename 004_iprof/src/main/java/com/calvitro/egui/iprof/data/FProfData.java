/*
 * Immutable holder for one parsed profile: per-tuple data keyed by platform, CPU and process
 * tuple, plus named integer (SI) values. Both maps are fixed at construction and compared by
 * content in equals and hashCode.
 */
package com.calvitro.egui.iprof.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple data object to store all data from Calvitro FProf format file
 */
public class FProfData {
	private final Map<FProfTuple, FProfTupleData> tupleData;
	private final Map<String, Long> siData;

	public FProfData(final Map<FProfTuple, FProfTupleData> tupleData, final Map<String, Long> siData) {
		// Each map is copied before wrapping, so later changes to the maps passed in, such as a
		// builder clearing or reusing them, don't show here; the entries' values are shared, not
		// copied.
		this.siData = Collections.unmodifiableMap(new HashMap<>(siData));
		this.tupleData = Collections.unmodifiableMap(new HashMap<>(tupleData));
	}

	public Map<FProfTuple, FProfTupleData> getTupleData() {
		return this.tupleData;
	}

	public Map<String, Long> getSiData() {
		return this.siData;
	}

	@Override
	public String toString() {
		return "FProfData [tupleData=" + this.tupleData + ", siData=" + this.siData + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.siData == null) ? 0 : this.siData.hashCode());
		result = prime * result + ((this.tupleData == null) ? 0 : this.tupleData.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		final FProfData other = (FProfData) obj;
		if (this.siData == null) {
			if (other.siData != null) { return false; }
		} else if (!this.siData.equals(other.siData)) { return false; }
		if (this.tupleData == null) {
			if (other.tupleData != null) { return false; }
		} else if (!this.tupleData.equals(other.tupleData)) { return false; }
		return true;
	}

}
