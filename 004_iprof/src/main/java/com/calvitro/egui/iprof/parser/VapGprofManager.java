/*
 * Loads one profile file and turns its parsed tuples into a tree of platform, CPU, process and
 * function nodes for display. processProfFiles parses the file with source paths resolved against
 * the file's directory and keeps the result. fillView must run after it: it walks that result and
 * records sample counts and caller/callee links on the function nodes.
 */
package com.calvitro.egui.iprof.parser;

import com.calvitro.egui.iprof.data.FProfCall;
import com.calvitro.egui.iprof.data.FProfCount;
import com.calvitro.egui.iprof.data.FProfData;
import com.calvitro.egui.iprof.data.FProfTuple;
import com.calvitro.egui.iprof.data.FProfTupleData;
import com.calvitro.egui.iprof.view.FProfCpu;
import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.FProfPlatform;
import com.calvitro.egui.iprof.view.FProfProcess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class VapGprofManager {

	/**
	 * Root nodes keyed by platform name; getRootNodes returns a live view of these values.
	 */
	private Map<String, FProfPlatform> profPlatforms = new HashMap<>();

	private String iprofPath;

	private FProfData fProfData;

	public VapGprofManager(final String path) {
		this.iprofPath = path;
	}

	public Collection<FProfPlatform> getRootNodes() {
		return this.profPlatforms.values();
	}

	/**
	 * Gather data
	 *
	 * @throws IOException
	 * @throws CoreException
	 */
	public FProfData processProfFiles() throws CoreException, IOException {

		// PARSE THE DATA
		final InputStream iprofStream = new FileInputStream(this.iprofPath);
		// If the path has no parent, this is null and source paths stay unresolved.
		final Path parent = Paths.get(this.iprofPath).getParent();
		final FProfParser parser = new FProfParser(parent);

		final FProfData data;
		try {
			data = parser.parse(iprofStream);
		} catch (final IllegalArgumentException e) {
			final String message = this.iprofPath + "\n " + e.getMessage();
			final Status status = new Status(IStatus.ERROR, "com.calvitro.egui.iprof.core", message, e);
			throw new CoreException(status);
		}

		this.fProfData = data;

		return data;
	}

	public void fillView() {
		for (final FProfTupleData data : this.fProfData.getTupleData().values()) {
			final FProfTuple tuple = data.getTuple();

			// Tuples that share a platform name share one platform node.
			final FProfPlatform fprofPlatform = this.profPlatforms.computeIfAbsent(tuple.getPlatform(),
				k -> new FProfPlatform(VapGprofManager.this, tuple.getPlatform()));

			final FProfCpu cpu = fprofPlatform.getCpu(tuple.getCpu());

			final FProfProcess process = cpu.getProcess(tuple.getProcessname());

			final List<FProfCount> profiles = data.getCounts();
			final List<FProfCall> calls = data.getCalls();

			for (final FProfCount profile : profiles) {
				final FProfFunction function = process.getFunction(profile.getSymbol());
				function.setSamples(profile.getCount());
			}

			for (final FProfCall call : calls) {
				final FProfFunction caller = process.getFunction(call.getCaller());
				final FProfFunction callee = process.getFunction(call.getCallee());

				final long count = call.getCount();
				// Each call is recorded on both sides with the same count.
				caller.addCallee(call.getCallee(), count);
				callee.addCaller(call.getCaller(), count);
			}
		}
	}
}
