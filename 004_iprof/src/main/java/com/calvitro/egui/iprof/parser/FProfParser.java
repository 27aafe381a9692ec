/*
 * Reads a line-based profile report and passes each tagged line to an FProfDataBuilder. PN, SP and
 * PSN lines change the current platform, CPU or process; SI lines add a named integer; FP lines
 * register a function symbol with its sample count; FPC lines link two function IDs with a call
 * count. FPC resolves IDs only against FP lines already seen in the current tuple.
 */
package com.calvitro.egui.iprof.parser;

import com.calvitro.egui.iprof.data.FProfCount;
import com.calvitro.egui.iprof.data.FProfData;
import com.calvitro.egui.iprof.data.FProfSymbol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the Calvitro FProf format to extract gprof like data
 */
public class FProfParser {

	List<FProfCount> functionProfiles = new ArrayList<>();

	private static final String PLATFORM_TAG = "PN:";
	private static final String CPU_TAG = "SP:";
	private static final String SETINTEGER_TAG = "SI:";
	private static final String PROCESSNAME_TAG = "PSN:";
	private static final String FUNCTIONPROFILE_TAG = "FP:";
	private static final String FUNCTIONPROFILECOUNT_TAG = "FPC:";

	/**
	 * Never reset, so data from an earlier parse call stays in later results.
	 */
	private FProfDataBuilder data = new FProfDataBuilder();

	/** The root path for resolving relative source file paths */
	private Path rootPath;

	/**
	 * @param rootPath The root path for resolving relative source file paths
	 */
	public FProfParser(final Path rootPath) {
		this.rootPath = rootPath;
	}

	public FProfParser() {
		this.rootPath = null;
	}

	public FProfData parse(final InputStream in) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = br.readLine()) != null) {
				analyse(line);
			}
		}
		// Stores the last tuple even if it is empty.
		return this.data.build();
	}

	private void analyse(final String line) {

		// No tag is a prefix of another, so at most one branch runs per line; lines without a
		// known tag are ignored.
		if (line.startsWith(PLATFORM_TAG)) {
			final String platform = line.substring(PLATFORM_TAG.length());
			this.data.setPlatform(platform);
		}
		if (line.startsWith(CPU_TAG)) {
			final String cpu = line.substring(CPU_TAG.length());
			this.data.setCpu(cpu);
		}
		if (line.startsWith(SETINTEGER_TAG)) {
			final String nameValue = line.substring(SETINTEGER_TAG.length());
			final String[] split = nameValue.split(" ");
			// E.g. "SI:samples 1200"; any other field count throws, as does a non-numeric value.
			if (split.length != 2) { throw new NumberFormatException("Unexpected SI value: " + nameValue); }
			final String name = split[0];
			final long value = Long.parseLong(split[1]);
			this.data.addSiValue(name, value);
		}

		if (line.startsWith(PROCESSNAME_TAG)) {
			final String processname = line.substring(PROCESSNAME_TAG.length());
			this.data.setProcessname(processname);
		}
		if (line.startsWith(FUNCTIONPROFILE_TAG)) {
			final String functionprofile = line.substring(FUNCTIONPROFILE_TAG.length());
			final String[] parts = functionprofile.split(" ");
			if (parts.length == 5) {
				final int sourceLineNumber = Integer.parseInt(parts[0]);
				final String functionName = parts[1];
				String sourceFilePath;
				if ("No_Source_File".equals(parts[2])) {
					sourceFilePath = null;
				} else {
					sourceFilePath = parts[2];
					if (this.rootPath != null) {
						final Path path = Paths.get(sourceFilePath);
						// With root /data/run, src/main.c becomes /data/run/src/main.c; absolute
						// paths stay unchanged.
						if (!path.isAbsolute()) {
							sourceFilePath = this.rootPath.resolve(sourceFilePath).toString();
						}
					}
				}
				final int functionID = Integer.parseInt(parts[3]);
				final long profileCount = Long.parseLong(parts[4]);

				// A repeated ID in the same tuple reuses the first symbol but still adds a new
				// count.
				final FProfSymbol symbol = this.data.addSymbol(functionName, sourceFilePath, sourceLineNumber,
					functionID);
				this.data.addFunctionProfile(symbol, profileCount);
			}
		}
		if (line.startsWith(FUNCTIONPROFILECOUNT_TAG)) {
			final String functionprofilecount = line.substring(FUNCTIONPROFILECOUNT_TAG.length());
			// E.g. "FPC:10, 3, 7" records 10 calls from ID 3 to ID 7.
			final String[] parts = functionprofilecount.split(", ");
			if (parts.length == 3) {
				final long callscount = Long.parseLong(parts[0]);
				final int callerId = Integer.parseInt(parts[1]);
				final int calleeId = Integer.parseInt(parts[2]);

				// An ID with no earlier FP line in this tuple yields null, passed on unchanged.
				final FProfSymbol caller = this.data.getSymbol(callerId);
				final FProfSymbol callee = this.data.getSymbol(calleeId);

				this.data.addFunctionCall(callscount, caller, callee);
			}
		}
	}
}
