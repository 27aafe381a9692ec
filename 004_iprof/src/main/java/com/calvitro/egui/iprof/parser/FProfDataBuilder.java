package com.calvitro.egui.iprof.parser;

import com.calvitro.egui.iprof.data.FProfCall;
import com.calvitro.egui.iprof.data.FProfCount;
import com.calvitro.egui.iprof.data.FProfData;
import com.calvitro.egui.iprof.data.FProfSymbol;
import com.calvitro.egui.iprof.data.FProfTuple;
import com.calvitro.egui.iprof.data.FProfTupleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple helper class to build the gprof data structure
 */
public class FProfDataBuilder {
	private Map<FProfTuple, FProfTupleData> tupleData = new HashMap<>();
	private Map<String, Long> siData = new HashMap<>();
	/**
	 * Fields start as null, so data found before any PN/SP/PSN tag is keyed under an all-null
	 * tuple.
	 */
	private FProfTuple tuple = new FProfTuple(null, null, null);
	private Map<Integer, FProfSymbol> symbols = new HashMap<>();
	private List<FProfCount> functionProfiles = new ArrayList<>();
	private List<FProfCall> calls = new ArrayList<>();

	public FProfData build() {
		// Finish current tuple
		finishTuple(true);
		// Forcing the finish ensures the last tuple is stored even with no data, so an empty file
		// still gives one all-null tuple.
		return new FProfData(this.tupleData, this.siData);
	}

	/*************************************************************
	 * Tag values: PN/SP/PSN
	 * All these values define the current tuple
	 * finishTuple() only stores a tuple once function profiles (FP & FPC) have been added, so the order
	 * of these tags in the fprof file is not critical.
	 ************************************************************/
	
	public void setPlatform(final String value) {
		// save current tuple first
		finishTuple(false);
		// Each setter keeps the other two fields, so changing only the CPU keeps the current
		// platform and process name.
		this.tuple = new FProfTuple(value, this.tuple.getCpu(), this.tuple.getProcessname());
	}
	
	public void setCpu(final String value) {
		// save current tuple first
		finishTuple(false);
		this.tuple = new FProfTuple(this.tuple.getPlatform(), value, this.tuple.getProcessname());
	}

	public void setProcessname(final String value) {
		// save current tuple first
		finishTuple(false);
		this.tuple = new FProfTuple(this.tuple.getPlatform(), this.tuple.getCpu(), value);
	}

	/**
	 * With forceFinish false, a tuple with no symbols, profiles or calls is not stored, so a run
	 * of PN/SP/PSN tags adds no empty entries.
	 */
	private void finishTuple(final boolean forceFinish) {
		// Only finish if we have data now
		if (forceFinish || !this.symbols.isEmpty() || !this.functionProfiles.isEmpty() || !this.calls.isEmpty()) {
			// The builder's collections are passed in and then cleared right after, so
			// FProfTupleData must copy them or its contents will vanish.
			final FProfTupleData profTupleData = new FProfTupleData(this.tuple, this.symbols, this.functionProfiles,
				this.calls);
			// The tuple is the key, so a second block for the same platform, CPU and process
			// replaces the first one rather than merging with it.
			this.tupleData.put(this.tuple, profTupleData);
			// Prepare for next tuple
			this.symbols.clear();
			this.functionProfiles.clear();
			this.calls.clear();
		}
	}
	


	/*************************************************************
	 * Internal data routines. Not based on file data.
	 ************************************************************/
	public FProfSymbol getSymbol(final int functionID) {
		return this.symbols.get(functionID);
	}
	
	/*************************************************************
	 * Tag value: FP
	 * the order of function symbols is critical as FPC uses the function ID to reference the symbol
	 ************************************************************/
	public FProfSymbol addSymbol(final String functionName, final String sourceFilePath, final int sourceLineNumber, final int functionID) {
		// Repeated FP lines with the same ID keep the first name, path and line; each still adds
		// its own profile count.
		return this.symbols.computeIfAbsent(functionID, key ->
			new FProfSymbol(functionName, sourceFilePath, sourceLineNumber, functionID));
	}

	/*************************************************************
	 * Tag value: FP
	 * the order of profile count is not critical 
	 ************************************************************/
	public FProfCount addFunctionProfile(final FProfSymbol symbol, final long profileCount) {
		final FProfCount functionProfile = new FProfCount(symbol, profileCount);
		this.functionProfiles.add(functionProfile);
		return functionProfile;
	}

	/*************************************************************
	 * Tag value: FPC
	 * caller and callee symbols are looked up by function ID, so they must be added by FP first
	 ************************************************************/
	public FProfCall addFunctionCall(final long callscount, final FProfSymbol caller, final FProfSymbol callee) {
		final FProfCall call = new FProfCall(callscount, caller, callee);
		this.calls.add(call);
		return call;
	}

	/*************************************************************
	 * Tag value: SI
	 * the order of SI values is not critical 
	 ************************************************************/
	public void addSiValue(final String name, final long value) {
		// A repeated SI name overwrites the earlier value; SI values are shared by all tuples, not
		// stored per tuple.
		this.siData.put(name, value);
	}
}
