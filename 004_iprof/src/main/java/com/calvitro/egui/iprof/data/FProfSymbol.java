package com.calvitro.egui.iprof.data;

import java.util.Objects;

/**
 * A function of the profiled program: name, source file (null without source) and line, and the ID
 * that FPC lines use for it.
 */
public class FProfSymbol {
	private final String functionName;
	private final String sourceFilePath;
	private final int sourceLineNumber;
	/**
	 * Part of equality, so the same name, file and line under two IDs are two different symbols.
	 */
	private final int functionID;

	public FProfSymbol(final String functionName, final String sourceFilePath, final int sourceLineNumber,
		final int functionID) {
		this.functionName = functionName;
		this.sourceFilePath = sourceFilePath;
		this.sourceLineNumber = sourceLineNumber;
		this.functionID = functionID;
	}

	/**
	 * The name as the profile file gives it.
	 */
	public String getFunctionNameDemangled() {
		return this.functionName;
	}

	public String getSourcePath() {
		return this.sourceFilePath;
	}

	public int getSourceLineNumber() {
		return this.sourceLineNumber;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields equals compares, so equal symbols hash alike; a null source
		// path is allowed.
		return Objects.hash(this.functionName, this.sourceFilePath, this.sourceLineNumber, this.functionID);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final FProfSymbol other = (FProfSymbol) obj;
		return Objects.equals(this.functionName, other.functionName)
			&& Objects.equals(this.sourceFilePath, other.sourceFilePath)
			&& this.sourceLineNumber == other.sourceLineNumber && this.functionID == other.functionID;
	}
}
