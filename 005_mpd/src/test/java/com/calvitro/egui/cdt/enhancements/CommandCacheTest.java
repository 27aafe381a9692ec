/*
 * Drives CommandCache with a recording ICommandControl that talks to no debugger: it stores each
 * queued command with its monitor, and the test later answers a command by index with a literal MI
 * line. Every cache call and every answer runs on the session's DSF executor through onExecutor,
 * which then drains follow-up tasks so completion handlers have run before the assertions. The
 * contexts form a small tree (platform above cpu0 and uart0, a thread under uart0) for checking
 * availability and how it is inherited. The size of fControl.fCommands shows how many commands
 * actually reached the control.
 */
package com.calvitro.egui.cdt.enhancements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvitro.egui.mpd.service.command.MpdListEvents;
import com.calvitro.egui.mpd.service.command.MpdListEventsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandListener;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.mi.service.command.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command cache of the MPD services: what it sends to the debugger, what it shares and when it
 * refuses to send.
 */
public class CommandCacheTest {

	/** A context named within its parents; equal when class, parents and name are. */
	private static class Context extends AbstractDMContext {
		/**
		 * Tells siblings apart; baseEquals already compares the class and the parents.
		 */
		private final String fName;

		Context(String name, IDMContext... parents) {
			super("test", parents);
			fName = name;
		}

		@Override
		public boolean equals(Object obj) {
			// The cast runs only after baseEquals has returned true.
			return baseEquals(obj) && ((Context) obj).fName.equals(fName);
		}

		@Override
		public int hashCode() {
			// Equal contexts have equal base hashes and equal names, so this stays consistent with
			// equals.
			return baseHashCode() ^ fName.hashCode();
		}
	}

	/** Records the commands queued; the test answers them. */
	private class Control implements ICommandControl {
		/**
		 * fCommands and fMonitors grow together, so index i in both refers to the same queued
		 * command; answer relies on that pairing.
		 */
		final List<ICommand<?>> fCommands = new ArrayList<>();
		final List<DataRequestMonitor<?>> fMonitors = new ArrayList<>();

		@Override
		public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
			fCommands.add(command);
			fMonitors.add(rm);
			return () -> command;
		}

		/**
		 * Raw types because the monitor's result type is not known when it is read back from the
		 * list.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		void answer(int i, String line) {
			DataRequestMonitor rm = fMonitors.get(i);
			// Only the result record is parsed; no out-of-band records are attached.
			MIOutput output = new MIOutput((MIResultRecord) MIParser.parseLine(line), new MIOOBRecord[0]);
			// Any line containing "^error" fails the monitor with a fixed status; the reply text
			// itself is not passed on.
			if (line.contains("^error")) {
				rm.setStatus(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "test", "error"));
			} else {
				// The command's own getResult builds the typed result, so MpdListEvents yields an
				// MpdListEventsInfo.
				rm.setData(((MICommand<?>) fCommands.get(i)).getResult(output));
			}
			// Completion is handed to the monitor's executor, which is why answers go through
			// onExecutor.
			rm.done();
		}

		/**
		 * Listeners are ignored: no events or command notifications ever come from this control.
		 */
		@Override public void addCommandListener(ICommandListener listener) {}
		@Override public void removeCommandListener(ICommandListener listener) {}
		@Override public void addEventListener(IEventListener listener) {}
		@Override public void removeEventListener(IEventListener listener) {}
	}

	/**
	 * Two events; the tests read the second one, "top/uart0/irq".
	 */
	private static final String EVENTS = "^done,mpd-list-events=[\"top/uart0/lcr/write\",\"top/uart0/irq\"]";

	private DefaultDsfExecutor fExecutor;
	private DsfSession fSession;
	private Control fControl;
	private CommandCache fCache;
	/**
	 * Tree used below: platform is the parent of cpu0 and uart0, and thread is a child of uart0.
	 */
	private final Context fPlatform = new Context("platform");
	private final Context fCpu0 = new Context("cpu0", fPlatform);
	private final Context fUart = new Context("uart0", fPlatform);
	private final Context fUartThread = new Context("thread", fUart);

	@Before
	public void setUp() {
		fExecutor = new DefaultDsfExecutor();
		fSession = DsfSession.startSession(fExecutor, "test");
		fControl = new Control();
		fCache = new CommandCache(fSession, fControl);
	}

	@After
	public void tearDown() {
		DsfSession.endSession(fSession);
		fExecutor.shutdown();
	}

	private <T> T onExecutor(Callable<T> callable) throws Exception {
		T result = fExecutor.submit(callable).get();
		// Completions post their handlers to the executor: let them run.
		for (int i = 0; i < 3; i++) {
			// Each empty task queues behind whatever the earlier tasks posted, so three rounds let
			// handlers that post further handlers finish up to that depth.
			fExecutor.submit(() -> null).get();
		}
		return result;
	}

	private DataRequestMonitor<MpdListEventsInfo> execute(IDMContext ctx, String path) throws Exception {
		return onExecutor(() -> {
			// Overriding handleError keeps the default error handling from running; the tests read
			// isSuccess and getData instead.
			DataRequestMonitor<MpdListEventsInfo> rm = new DataRequestMonitor<>(fExecutor, null) {
				@Override
				protected void handleError() {
					// checked by the tests
				}
			};
			// The cache may queue the command on fControl, serve a reply it already holds, or fail
			// the monitor at once.
			fCache.execute(new MpdListEvents(ctx, path), rm);
			return rm;
		});
	}

	@Test
	public void equalCommandsShareOneReplyUntilReset() throws Exception {
		// uart0 has no setting of its own, so it inherits the platform's availability.
		onExecutor(() -> { fCache.setContextAvailable(fPlatform, true); return null; });
		DataRequestMonitor<MpdListEventsInfo> first = execute(fUart, "top/uart0");
		DataRequestMonitor<MpdListEventsInfo> second = execute(fUart, "top/uart0");
		DataRequestMonitor<MpdListEventsInfo> other = execute(fUart, "top/cluster0/cpu0");
		// The second request waits for the reply to the first; another path is another command.
		assertEquals(2, fControl.fCommands.size());

		// Answering command 0 completes both first and second, which waited for the same reply.
		onExecutor(() -> { fControl.answer(0, EVENTS); return null; });
		assertTrue(first.isSuccess());
		assertSame(first.getData(), second.getData());
		assertEquals("top/uart0/irq", first.getData().getEvents()[1]);
		// other still waits: command 1 has not been answered.
		assertNull(other.getData());

		// Served from the kept reply: the count stays at 2.
		DataRequestMonitor<MpdListEventsInfo> cached = execute(fUart, "top/uart0");
		assertEquals(2, fControl.fCommands.size());
		assertSame(first.getData(), cached.getData());

		// reset drops the kept replies, so the same request is queued again as a third command.
		onExecutor(() -> { fCache.reset(); return null; });
		execute(fUart, "top/uart0");
		assertEquals(3, fControl.fCommands.size());
	}

	@Test
	public void aReplyToACommandSentBeforeAResetOrAnErrorIsNotKept() throws Exception {
		onExecutor(() -> { fCache.setContextAvailable(fPlatform, true); return null; });
		DataRequestMonitor<MpdListEventsInfo> before = execute(fUart, "top/uart0");
		onExecutor(() -> { fCache.reset(); return null; });
		// After the reset the same command is sent again rather than waiting for the stale reply.
		DataRequestMonitor<MpdListEventsInfo> after = execute(fUart, "top/uart0");
		// Two commands: after did not attach itself to the one sent before the reset.
		assertEquals(2, fControl.fCommands.size());

		onExecutor(() -> { fControl.answer(0, EVENTS); fControl.answer(1, "^error,msg=\"Cannot execute this command while the target is running.\""); return null; });
		// before still receives its own reply even though the cache does not keep it.
		assertTrue(before.isSuccess());
		assertFalse(after.isSuccess());
		execute(fUart, "top/uart0");
		// A third command shows that neither the stale reply nor the error was kept.
		assertEquals(3, fControl.fCommands.size());
	}

	@Test
	public void commandsAreSentOnlyForAvailableContextsButCachedRepliesAlwaysServe() throws Exception {
		// No availability was ever set, so the request fails without reaching the control.
		DataRequestMonitor<MpdListEventsInfo> neverSet = execute(fUart, "top/uart0");
		assertFalse(neverSet.isSuccess());
		assertEquals(0, fControl.fCommands.size());

		onExecutor(() -> { fCache.setContextAvailable(fPlatform, true); return null; });
		// The thread is two levels below the platform and inherits its availability.
		execute(fUartThread, "top/uart0");
		onExecutor(() -> { fControl.answer(0, EVENTS); return null; });

		// The platform runs: nothing below it is sent, but the reply already there is served.
		onExecutor(() -> { fCache.setContextAvailable(fPlatform, false); return null; });
		assertTrue(execute(fUartThread, "top/uart0").isSuccess());
		// cpu0 inherits the platform's false and has no kept reply, so it fails and nothing is
		// queued.
		assertFalse(execute(fCpu0, "top/cluster0/cpu0").isSuccess());
		assertEquals(1, fControl.fCommands.size());

		// A setting of the context itself wins over its ancestor's.
		onExecutor(() -> { fCache.setContextAvailable(fUart, true); return null; });
		assertFalse(execute(fCpu0, "top/cluster0/cpu0").isSuccess());
		execute(fUartThread, "top/uart0/irq");
		assertEquals(2, fControl.fCommands.size());
	}
}
