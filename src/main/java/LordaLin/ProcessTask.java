/*
 * Starts an operating-system command and turns its life into callbacks. onStart runs on the
 * calling thread. Two reader threads queue output and error chunks, a waiter thread queues the
 * exit once both readers end, and a raiser thread runs the queued events one by one. All of these
 * threads share the events queue. reset swaps in a fresh queue, so the threads of an earlier
 * command see it is no longer theirs and stop raising. Subclasses supply the five callbacks.
 */
package LordaLin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a command as a local operating-system process and reports what happens to it as events.
 * The start is raised at once; output, error output and the exit are queued by reader threads
 * and raised, in order, on a thread of the command's own.
 */
public abstract class ProcessTask {
	/** True once the exit of the command has been raised. */
	protected volatile boolean exited;
	/** When true the command reads this program's standard input; otherwise its standard input is closed at start. */
	protected boolean inheritStdIn;
	/** When true the command's standard error is merged into its standard output. */
	protected boolean mergeErrors;
	/** The lock held while waiting for the command to exit. */
	protected final Object exitLock = new Object();
	/** The running command; null when none. */
	protected volatile Command runningCommand;

	/**
	 * Set true after a successful start and false on release; read through isConnected.
	 */
	private volatile boolean connected;
	/**
	 * Replaced by reset, so each command keeps the queue it was given; threads compare their queue
	 * with this field to tell whether their session is still current.
	 */
	private volatile BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
	/**
	 * This and raiseErrors are read when a queued chunk is raised, not when it is read, so a
	 * change also affects chunks already waiting.
	 */
	private volatile boolean raiseOutput;
	private volatile boolean raiseErrors;

	/** The base keeps no listener: subclasses receive the events through the methods below. */
	protected ProcessTask(Object listener, Object eventSink) {
	}

	/** Starts the command (program and arguments), after releasing any earlier one. */
	public void start(String... command) {
		// Releasing first ends any earlier command and drops its pending events before the new
		// process exists.
		reset();
		// With merging on, error bytes arrive on standard output and the error reader sees end of
		// stream at once.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(mergeErrors);
		if (inheritStdIn) {
			builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
		}
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			// A start failure is reported through onError, not thrown, and the session stays
			// unconnected.
			onError(1003, "Cannot start the command: " + ExceptionUtil.getMessage(e));
			return;
		}
		if (!inheritStdIn) {
			try {
				// Closing the pipe gives the command end of input at once, so a command that reads
				// standard input does not wait forever.
				process.getOutputStream().close();
			} catch (IOException ignored) {
				// the command already left
			}
		}
		connected = true;
		// onStart runs before the reader threads exist, so it always comes before any output
		// event; pid() is a long narrowed to int.
		onStart((int) process.pid(), String.join(" ", command));
		// The Command takes the current queue, and its threads keep that reference even after a
		// later reset.
		runningCommand = new Command(process, events);
	}

	/** Resets the session for a new command: releases the running one and drops its pending events. */
	public void reset() {
		// Locking the current queue makes reset wait for an event the raiser is running under the
		// same lock before the queue is swapped.
		synchronized (events) {
			release();
			exited = false;
			// The raiser of the released command now sees events no longer equal to its queue and
			// drops anything still pending.
			events = new LinkedBlockingQueue<>();
		}
	}

	/** The base keeps no listener of its own. */
	public void setListener(Object listener) {
	}

	/** Whether standard output is raised through {@link #onOutput(byte[])}. */
	public void setRaiseOutput(boolean raise) {
		raiseOutput = raise;
	}

	/** Whether standard error is raised through {@link #onErrorOutput(byte[])}. */
	public void setRaiseErrors(boolean raise) {
		raiseErrors = raise;
	}

	/** @return the answer to a control message; null for a message the base does not know */
	protected String handleMessage(ControlMessage message) {
		return null;
	}

	/** Waits briefly for the running command's thread to raise its events. */
	protected void awaitEvents() {
		Command command = runningCommand;
		try {
			if (command != null) {
				// Waits at most 100 milliseconds, or less if the raiser ends first, which happens
				// after the exit event or a reset.
				command.raiser.join(100);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the failure is rethrown as a ProcessException.
			Thread.currentThread().interrupt();
			throw new ProcessException(e, 1002, "Interrupted while waiting for the command.");
		}
	}

	/** @return whether the session is still connected to its command (started and not released) */
	protected boolean isConnected() {
		return connected;
	}

	/** Releases the command, ending it if it still runs. */
	protected void release() {
		// Cleared before destroying, so isConnected is already false while the process is still
		// stopping.
		connected = false;
		Command command = runningCommand;
		runningCommand = null;
		if (command != null) {
			// Once destroyed, the readers reach end of stream and the waiter queues an exit into
			// the old queue; that exit is raised only if the queue is still current.
			command.process.destroy();
		}
	}

	public abstract void onExit(int exitCode, String summary);

	public abstract void onError(int errorCode, String errorMessage);

	public abstract void onStart(int processId, String handle);

	public abstract void onOutput(byte[] output);

	public abstract void onErrorOutput(byte[] error);

	/** A running command: reader threads queue its output and, once all is read, its exit; its own thread raises them. */
	protected class Command {
		private final Process process;
		private volatile IOException failure;
		private final Thread raiser;

		Command(Process process, BlockingQueue<Runnable> queue) {
			this.process = process;
			Thread output = read(process.getInputStream(), queue, true);
			Thread error = read(process.getErrorStream(), queue, false);
			Thread waiter = new Thread(() -> {
				try {
					// Joining both readers first puts every output chunk in the queue ahead of the
					// exit event.
					output.join();
					error.join();
					int code = process.waitFor();
					queue.add(() -> {
						onExit(code, "Command exited with code " + code + ".");
						// Set after onExit returns, which ends the raiser's loop.
						exited = true;
					});
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			waiter.setDaemon(true);
			waiter.start();
			// Raises the queued events in order until the exit; a reset session's events are dropped.
			raiser = new Thread(() -> {
				try {
					// Stops after the exit event or once reset has replaced the shared queue; take
					// blocks until an event arrives.
					while (!exited && events == queue) {
						Runnable event = queue.take();
						// Checked again under the queue's lock, the same lock reset takes, so no
						// event runs after its session has been reset.
						synchronized (queue) {
							if (events == queue) {
								event.run();
							}
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			raiser.setDaemon(true);
			raiser.start();
		}

		private Thread read(InputStream in, BlockingQueue<Runnable> queue, boolean isOutput) {
			Thread thread = new Thread(() -> {
				byte[] buffer = new byte[8192];
				try (in) {
					for (int n; (n = in.read(buffer)) != -1;) {
						// Copies only the n bytes just read, since the buffer is reused for the
						// next read.
						byte[] bytes = Arrays.copyOf(buffer, n);
						queue.add(() -> {
							if (isOutput && raiseOutput) {
								onOutput(bytes);
							} else if (!isOutput && raiseErrors) {
								onErrorOutput(bytes);
							}
						});
					}
				} catch (IOException e) {
					// A read failure ends this reader without an event; the exception is kept for
					// finish to report.
					failure = e;
				}
			});
			thread.setDaemon(true);
			thread.start();
			return thread;
		}

		/** Finishes the command; throws when its output could not be read in full. */
		public void finish() {
			// Only a reader's IOException is checked here; the exit code is not.
			if (failure != null) {
				throw new ProcessException(failure, 1002, "Reading the command's output failed: " + ExceptionUtil.getMessage(failure));
			}
		}
	}
}
