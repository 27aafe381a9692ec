/*
 * Runs a loopback TCP server on a daemon thread that accepts command lines from a local client,
 * passes each one to an open, debug or reset-workbench handler, and replies with that handler's
 * output followed by an "EXIT STATUS n" line. The port is chosen by the operating system and
 * written to a port file so a client can find it. The file is deleted when the service stops or
 * the accept loop ends. Each connection is served on its own daemon thread, which reads one line,
 * replies and closes the socket. A quit request answers with status 0 and asks the UI thread to
 * close the workbench.
 */
package com.calvitro.egui.cli.launch;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.cli.launch.debug.CommandLineDebugLaunch;
import com.calvitro.egui.cli.launch.debug.CommandLineDebugLaunchHandler;
import com.calvitro.egui.cli.launch.open.CommandLineOpenLaunchHandler;
import com.calvitro.egui.cli.launch.reset.CommandLineResetWorkbenchHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class CommandLineLaunchService implements Runnable {

	public static final String EXIT_STATUS_STRING = "EXIT STATUS %d";
	public static final int EXIT_STATUS_OK = 0;
	/**
	 * The client never receives this value; a quit is reported as EXIT_STATUS_OK.
	 */
	public static final int EXIT_STATUS_QUIT = -1;
	public static final int EXIT_STATUS_ERROR = 1;

	/**
	 * Environment variable to set the location to write the listening port.
	 * If not set, it will be written to .egui.port in the user's home directory.
	 */
	public static final String CALVITRO_EGUI_PORT_FILE = "CALVITRO_EGUI_PORT_FILE";

	private Thread thread;

	private volatile boolean stopRequested;

	private volatile ServerSocket server;

	/**
	 * Stays 0 until run binds the socket; volatile so callers on other threads see the bound port.
	 */
	private volatile int listeningPort = 0;
	private volatile Path portFileLocation;

	public CommandLineLaunchService(Path portFileLocation) {
		this.portFileLocation = portFileLocation;
	}

	/**
	 * The port file location is chosen in this order: the environment variable's path, then
	 * .egui.port under HOME (or USERPROFILE on Windows), then null, which means no port file is
	 * written.
	 */
	public CommandLineLaunchService() {
		String calvitroEGuiPortFile = System.getenv(CALVITRO_EGUI_PORT_FILE);
		
		if (calvitroEGuiPortFile != null) {
			portFileLocation = Paths.get(calvitroEGuiPortFile);
		} else {
			String userHome;
			//Everywhere other than windows
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
				 userHome = System.getenv("HOME");	
			} else {
				 userHome = System.getenv("USERPROFILE");
			}
			
			if (userHome != null) {
				portFileLocation = Paths.get(userHome, ".egui.port");	
			} else {
				portFileLocation = null;
			}
		}
	}

	public synchronized void start() {
		// Only one thread is ever created, because thread is never cleared, so calling start after
		// stop does not restart listening.
		if (thread == null) {
			thread = new Thread(this, "Command Line Launch Service");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop() {
		deletePortFile();
		
		// The flag is set before the socket is closed, so the IOException that accept then throws
		// is not logged as a failure.
		stopRequested = true;
		if (server != null) {
			try {
				server.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	@Override
	public void run() {
		try {
			// Port 0 lets the OS pick a free port, the backlog is 1, and a null host name resolves
			// to the loopback address, so only local clients can connect.
			server = new ServerSocket(0, 1, InetAddress.getByName(null));
		} catch (IOException e) {
			EGuiPlugin.log("Failed to start server socket for command line launches", e);
			return;
		}

		try {
			listeningPort = server.getLocalPort();

			EGuiPlugin.log(
					new Status(IStatus.INFO, EGuiPlugin.PLUGIN_ID, -1, getClass().getSimpleName() + " listening for connections on port " + listeningPort, null));
			
			if (portFileLocation != null) {
				final String portFileContents = Integer.toString(listeningPort) + System.lineSeparator();

				try {
					Files.write(portFileLocation, portFileContents.getBytes(StandardCharsets.UTF_8));
					EGuiPlugin.log(new Status(IStatus.INFO, EGuiPlugin.PLUGIN_ID, -1, getClass().getSimpleName() + " wrote port number to file: " + portFileLocation + ".", null));
				} catch (IOException e) {
					EGuiPlugin.log(getClass().getSimpleName() + " failed to write port number to file: " + portFileLocation + ". Try overriding default by setting "
							+ CALVITRO_EGUI_PORT_FILE + " to a valid file name.", e);
					// Cleared so deletePortFile does not try to delete a file this service did not
					// write.
					portFileLocation = null;
				}
			} else {
				EGuiPlugin.log(new Status(IStatus.INFO, EGuiPlugin.PLUGIN_ID, -1, getClass().getSimpleName() + " not written port to file.", null));
			}
			
			// Each accepted socket gets its own thread, so a slow handler does not hold up later
			// connections.
			while (!stopRequested) {
				final Socket socket = server.accept();

				final Thread thread = new Thread(new ConnectionRunnable(socket), "Connection Runnable");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			if (!stopRequested) {
				EGuiPlugin.log("Failed to process launch initiated from command line", e);
			}
		} finally {
			// Runs after both normal and failed exits.
			deletePortFile();
			
			if (server != null) {
				try {
					server.close();
				} catch (IOException ex) {
					// ignore
				}

				server = null;
			}
		}
	}
	
	private void deletePortFile() {
		if (portFileLocation != null) {
			try {
				Files.delete(portFileLocation);
			} catch (IOException e) {
				EGuiPlugin.log(getClass().getSimpleName() + " failed to delete file with port number: " + portFileLocation + ". Try overriding default by setting "
						+ CALVITRO_EGUI_PORT_FILE + " to a unique file name.", e);
			}
		}
		
		// Cleared after any attempt, so the file is deleted at most once even though both stop and
		// run's finally block call this method.
		portFileLocation = null;
	}

	private class ConnectionRunnable implements Runnable {

		private Socket socket;

		public ConnectionRunnable(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// Closing the reader closes the socket's input stream; the finally block still closes
			// the socket itself.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
				int exitStatus = EXIT_STATUS_ERROR;
				
				// Autoflush sends each println to the client immediately.
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

				try {
					String line = in.readLine();

					// Client passes in the full command including the executable
					String[] args = CommandLineUtil.argumentsToArray(line);

					// A missing subcommand, --help or -help prints usage and returns
					// EXIT_STATUS_OK.
					if (args.length > 1 && !("--help".equals(args[1])) && !("-help".equals(args[1]))) {							
						switch (args[1]) {
						case "open":
							exitStatus = new CommandLineOpenLaunchHandler(out, args).run();
							break;
						case "debug":
							exitStatus = new CommandLineDebugLaunchHandler(new CommandLineDebugLaunch.CommandLineDebugLaunchBuilder(), out, args).run();
							break;
						case "reset-workbench":
							exitStatus = new CommandLineResetWorkbenchHandler(out, args).run();
							break;
						case "--quit":
							out.println("Shutting down");
							exitStatus = EXIT_STATUS_QUIT;
							break;
						default:
							// Any other first argument, such as "egui prog.elf", goes to the debug
							// handler with the full argument array, which makes debug the default
							// subcommand.
							exitStatus = new CommandLineDebugLaunchHandler(new CommandLineDebugLaunch.CommandLineDebugLaunchBuilder(), out, args).run();
						}
					} else {
						String commandName = "eclipse";
						// The usage text names "eclipse" when the line parses to no tokens.
						if (args.length > 0) {
							commandName = args[0];
						}
						
						out.println("Usage: " + commandName + " <subcommand> <subcommand options>");
						out.println("Usage: " + commandName + " [debug] <debug options>");
						out.println("Usage: " + commandName + " open <open options>");
						out.println("Usage: " + commandName + " reset-workbench <reset-workbench options>");
						out.println();
						out.println("Run a command on " + commandName + " from the command line.");
						out.println("For detailed help on each sub command, run " + commandName + " <subcommad> --help.");
						out.println("For example " + commandName + " debug --help for help on debug commands.");
						out.println();
						out.println("Available subcommands are:");
						out.println("  debug               Launch a debug session in the IDE");
						out.println("  open                Open a file in the IDE");
						out.println("  reset-workbench     Reset some aspects of the IDE");
						out.println("If no subcommand is specified, the default subcommand is debug.");
						
						exitStatus = EXIT_STATUS_OK;
					}
				} catch (IOException | CoreException e) {
					EGuiPlugin.log("Failed to complete launch", e);
					out.println("Failed to complete launch: " + e);
					
					// The client sees the whole cause chain as messages, while the stack trace
					// goes only to the log.
					Throwable cause = e.getCause();
					while (cause != null) {
						out.println("Caused by: " + cause);
						cause = cause.getCause();
					}
					
					out.println("(Full stack trace in eGUI Log)");
				}

				// Closing the workbench is queued with asyncExec because this code runs on a
				// connection thread, not the UI thread, and the status line is printed first.
				if (exitStatus == EXIT_STATUS_QUIT) {
					out.println(String.format(EXIT_STATUS_STRING, EXIT_STATUS_OK));

					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							PlatformUI.getWorkbench().close();
						}

					});

				} else {
					out.println(String.format(EXIT_STATUS_STRING, exitStatus));
				}
			} catch (IOException e) {
				EGuiPlugin.log("Failed to process launch initiated from command line", e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Get the port this service is listening on. Returns 0 if it has not started listening yet.
	 * @return The port, or 0 if it has not started listening yet.
	 */
	public int getListeningPort() {
		return listeningPort;
	}
	
}
