package com.calvitro.egui.cli.launch.debug;

import com.calvitro.egui.cli.launch.CommandLineLaunchService;
import com.calvitro.egui.cli.launch.ICommandLineLaunchHandler;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The debug subcommand: reads the debug options into the builder, then creates the launch
 * configuration and launches it in debug mode. args[0] is the client's program name; args[1] is
 * either "debug" or, since debug is the default subcommand, already the first debug option.
 */
public class CommandLineDebugLaunchHandler implements ICommandLineLaunchHandler {

	private final CommandLineDebugLaunch.CommandLineDebugLaunchBuilder builder;
	private final PrintWriter out;
	private final String[] args;

	public CommandLineDebugLaunchHandler(CommandLineDebugLaunch.CommandLineDebugLaunchBuilder builder, PrintWriter out, String[] args) {
		this.builder = builder;
		this.out = out;
		this.args = args;
	}

	@Override
	public int run() throws CoreException {
		// Skips args[0], the client's program name; "debug" is optional because debug is the
		// default subcommand.
		int i = 1;
		if (i < args.length && "debug".equals(args[i])) { //$NON-NLS-1$
			i++;
		}
		// Options come first; the first other word is the simulator, and every word after it is one
		// of its arguments.
		boolean simulatorGiven = false;
		for (; i < args.length; i++) {
			String arg = args[i];
			if (simulatorGiven) {
				// Once the simulator is named, every later word goes to it unchanged, even
				// "--help" or "--port".
				builder.addArgument(arg);
			} else if ("--help".equals(arg) || "-help".equals(arg)) { //$NON-NLS-1$ //$NON-NLS-2$
				printUsage();
				return CommandLineLaunchService.EXIT_STATUS_OK;
			} else if ("--name".equals(arg) || "--host".equals(arg) || "--port".equals(arg) || "--cwd".equals(arg)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// An option as the last word has no value to take.
				if (i + 1 >= args.length) {
					return error("Option " + arg + " needs a value");
				}
				// Consumes the value, so a value beginning with "-" is taken as a value and not as
				// an option.
				String value = args[++i];
				switch (arg) {
				case "--name": //$NON-NLS-1$
					builder.setName(value);
					break;
				case "--host": //$NON-NLS-1$
					builder.setHost(value);
					break;
				case "--cwd": //$NON-NLS-1$
					builder.setWorkingDirectory(value);
					break;
				// Only "--port" reaches this case.
				default:
					try {
						int port = Integer.parseInt(value);
						// The range also rejects 0, which the builder reads as "no port".
						if (port < 1 || port > 65535) {
							return error("Port " + value + " is not in the range 1-65535");
						}
						builder.setPort(port);
					} catch (NumberFormatException e) {
						return error("Port " + value + " is not a number");
					}
				}
			} else if (arg.startsWith("-")) { //$NON-NLS-1$
				return error("Unknown option " + arg);
			} else {
				builder.setSimulator(arg);
				simulatorGiven = true;
			}
		}

		CommandLineDebugLaunch launch;
		try {
			// The builder's checks for a missing simulator and port, or for both, become an error
			// exit.
			launch = builder.build();
		} catch (IllegalStateException e) {
			return error(e.getMessage());
		}
		// A CoreException, such as a launch type that is not installed, propagates to the caller.
		ILaunchConfiguration configuration = launch.createConfiguration();
		out.println("Launching " + configuration.getName());
		launch.launch(configuration);
		return CommandLineLaunchService.EXIT_STATUS_OK;
	}

	private int error(String message) {
		out.println("Error: " + message);
		out.println("Run " + args[0] + " debug --help for the debug options.");
		return CommandLineLaunchService.EXIT_STATUS_ERROR;
	}

	private void printUsage() {
		out.println("Usage: " + args[0] + " [debug] [--name NAME] [--cwd DIR] <simulator> [simulator arguments]");
		out.println("Usage: " + args[0] + " [debug] [--name NAME] [--host HOST] --port PORT");
		out.println();
		out.println("Launch a debug session in the IDE: start the simulator program with its arguments and");
		out.println("debug it, or connect to a simulator that is already running and listening on PORT.");
		out.println();
		out.println("  --name NAME    name of the launch configuration (default: the simulator's file name, or HOST:PORT)");
		out.println("  --cwd DIR      working directory of the simulator");
		out.println("  --host HOST    host of the running simulator (default: localhost)");
		out.println("  --port PORT    port of the running simulator");
	}
}
