/*
 * Drives CommandLineDebugLaunchHandler with argument arrays and checks its exit status, its
 * printed output and the order of its calls on the launch builder. A recording builder lets the
 * parsing be observed without starting a launch, because its build throws after delegating. Error
 * cases use a plain builder and check that the printed output begins with the expected message
 * line.
 */
package com.calvitro.egui.cli.launch.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.egui.cli.launch.CommandLineLaunchService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The debug subcommand's options, up to the launch they describe. */
public class CommandLineDebugLaunchHandlerTest {

	/** Records what the handler gave it and stops before a launch is made. */
	private static class RecordingBuilder extends CommandLineDebugLaunch.CommandLineDebugLaunchBuilder {
		/**
		 * One string per builder call, in the order the handler made the calls.
		 */
		final List<String> parts = new ArrayList<>();

		@Override
		public CommandLineDebugLaunch.CommandLineDebugLaunchBuilder setName(String name) {
			parts.add("name " + name);
			return super.setName(name);
		}

		@Override
		public CommandLineDebugLaunch.CommandLineDebugLaunchBuilder setSimulator(String simulator) {
			parts.add("simulator " + simulator);
			return super.setSimulator(simulator);
		}

		@Override
		public CommandLineDebugLaunch.CommandLineDebugLaunchBuilder addArgument(String argument) {
			parts.add("argument " + argument);
			return super.addArgument(argument);
		}

		@Override
		public CommandLineDebugLaunch.CommandLineDebugLaunchBuilder setWorkingDirectory(String workingDirectory) {
			parts.add("cwd " + workingDirectory);
			return super.setWorkingDirectory(workingDirectory);
		}

		@Override
		public CommandLineDebugLaunch.CommandLineDebugLaunchBuilder setPort(int port) {
			parts.add("port " + port);
			return super.setPort(port);
		}

		@Override
		public CommandLineDebugLaunch build() {
			super.build();
			// Stops every run at build. The handler reports this as Error: built with the error
			// exit status, as the first test checks.
			throw new IllegalStateException("built");
		}
	}

	private final StringWriter out = new StringWriter();

	/**
	 * args[0] plays the program name, followed by the subcommand and options.
	 */
	private int run(CommandLineDebugLaunch.CommandLineDebugLaunchBuilder builder, String... args) throws Exception {
		return new CommandLineDebugLaunchHandler(builder, new PrintWriter(out, true), args).run();
	}

	@Test
	public void optionsThenSimulatorAndItsArguments() throws Exception {
		RecordingBuilder builder = new RecordingBuilder();
		// debug is the default subcommand, so args[1] may already be an option.
		assertEquals(CommandLineLaunchService.EXIT_STATUS_ERROR, run(builder, "egui", "--name", "n", "--cwd", "/w", "/opt/sim.exe", "--port", "b c"));
		// Options before the program are parsed. The program becomes the simulator, and every
		// later word, even --port, is passed on verbatim, with b c kept as one argument.
		assertEquals(Arrays.asList("name n", "cwd /w", "simulator /opt/sim.exe", "argument --port", "argument b c"), builder.parts);
		assertTrue(out.toString(), out.toString().startsWith("Error: built"));
	}

	@Test
	public void connectToPort() throws Exception {
		RecordingBuilder builder = new RecordingBuilder();
		// With --port and no program, only the port reaches the builder; the exit status is not
		// checked here.
		run(builder, "egui", "debug", "--port", "5000");
		assertEquals(Arrays.asList("port 5000"), builder.parts);
	}

	@Test
	public void errors() throws Exception {
		assertError("Error: Option --port needs a value", "egui", "debug", "--port");
		// 70000 is above the largest allowed port, 65535.
		assertError("Error: Port 70000 is not in the range 1-65535", "egui", "--port", "70000");
		assertError("Error: Port x is not a number", "egui", "--port", "x");
		assertError("Error: Unknown option --bogus", "egui", "--bogus");
		assertError("Error: Specify a simulator program to debug, or the --port of a running simulator", "egui", "debug");
		// A port and a program together are rejected.
		assertError("Error: Specify either a simulator program or --port, not both", "egui", "--port", "1", "sim.exe");
	}

	private void assertError(String message, String... args) throws Exception {
		// Clears earlier output so that startsWith sees only this run.
		out.getBuffer().setLength(0);
		assertEquals(CommandLineLaunchService.EXIT_STATUS_ERROR, run(new CommandLineDebugLaunch.CommandLineDebugLaunchBuilder(), args));
		// The message must be the whole first line, followed by the platform line separator.
		assertTrue(out.toString(), out.toString().startsWith(message + System.lineSeparator()));
	}

	@Test
	public void help() throws Exception {
		// --help returns the OK exit status and prints usage first.
		assertEquals(CommandLineLaunchService.EXIT_STATUS_OK, run(new CommandLineDebugLaunch.CommandLineDebugLaunchBuilder(), "egui", "debug", "--help"));
		assertTrue(out.toString(), out.toString().startsWith("Usage: egui [debug]"));
	}

	@Test
	public void argumentsWithSpacesOrQuotesAreQuoted() {
		// Plain words stay as they are, b c is wrapped in quotes, x"y becomes "x\"y" with the
		// inner quote escaped, and the empty string becomes a pair of quotes.
		assertEquals("-a \"b c\" \"x\\\"y\" \"\"", CommandLineDebugLaunch.joinArguments(Arrays.asList("-a", "b c", "x\"y", "")));
	}
}
