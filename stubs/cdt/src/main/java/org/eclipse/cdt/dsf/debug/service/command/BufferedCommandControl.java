/*
 * Stand-in for CDT's BufferedCommandControl: a command control in front of another one. Each
 * command is held for maxQueueDepth executor cycles before it is passed on; a command equal to
 * one still held is not sent again but shares that command's result.
 */
package org.eclipse.cdt.dsf.debug.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;

public class BufferedCommandControl implements ICommandControl {

	private final ICommandControl fControlDelegate;
	private final DsfExecutor fExecutor;
	private final int fMaxQueueDepth;
	private final List<BufferedToken<?>> fHeld = new ArrayList<BufferedToken<?>>();

	private static class BufferedToken<V extends ICommandResult> implements ICommandToken {
		final ICommand<V> fCommand;
		final List<DataRequestMonitor<V>> fRequestMonitors = new ArrayList<DataRequestMonitor<V>>();

		BufferedToken(ICommand<V> command) {
			fCommand = command;
		}

		@Override
		public ICommand<? extends ICommandResult> getCommand() {
			return fCommand;
		}
	}

	public BufferedCommandControl(ICommandControl controlDelegate, DsfExecutor executor, int maxQueueDepth) {
		fControlDelegate = controlDelegate;
		fExecutor = executor;
		fMaxQueueDepth = maxQueueDepth;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		synchronized (fHeld) {
			for (BufferedToken<?> held : fHeld) {
				if (held.fCommand.equals(command)) {
					((BufferedToken<V>) held).fRequestMonitors.add(rm);
					return held;
				}
			}
		}
		BufferedToken<V> token = new BufferedToken<V>(command);
		token.fRequestMonitors.add(rm);
		synchronized (fHeld) {
			fHeld.add(token);
		}
		hold(token, fMaxQueueDepth);
		return token;
	}

	private <V extends ICommandResult> void hold(final BufferedToken<V> token, final int cycles) {
		if (cycles <= 0) {
			send(token);
			return;
		}
		fExecutor.execute(new DsfRunnable() {
			@Override
			public void run() {
				hold(token, cycles - 1);
			}
		});
	}

	private <V extends ICommandResult> void send(final BufferedToken<V> token) {
		synchronized (fHeld) {
			fHeld.remove(token);
		}
		fControlDelegate.queueCommand(token.fCommand, new DataRequestMonitor<V>(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				List<DataRequestMonitor<V>> rms;
				synchronized (fHeld) {
					rms = new ArrayList<DataRequestMonitor<V>>(token.fRequestMonitors);
				}
				for (DataRequestMonitor<V> rm : rms) {
					if (isSuccess()) {
						rm.setData(getData());
					} else {
						rm.setStatus(getStatus());
					}
					rm.done();
				}
			}
		});
	}

	@Override
	public void addCommandListener(ICommandListener listener) {
		fControlDelegate.addCommandListener(listener);
	}

	@Override
	public void removeCommandListener(ICommandListener listener) {
		fControlDelegate.removeCommandListener(listener);
	}

	@Override
	public void addEventListener(IEventListener listener) {
		fControlDelegate.addEventListener(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		fControlDelegate.removeEventListener(listener);
	}
}
