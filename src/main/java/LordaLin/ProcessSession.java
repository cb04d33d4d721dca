package LordaLin;

/// <summary>
/// Session with an <see cref="ProcessListener" /> which will be notified when asynchronous events happen.
/// </summary>
public class ProcessSession extends ProcessTask {
	/**
	 * Stays null when a non-ProcessListener was passed; every callback checks for null.
	 */
	private volatile ProcessListener listener = null;

	/// <summary>
	/// Create a new <see cref="ProcessSession" /> instance.
	/// </summary>
	/// <param name="listener">To receive event notifications.</param>
	/// <param name="eventSink">Passed on to the base session.</param>
	public ProcessSession(Object listener, Object eventSink) {
		super(listener, eventSink);

		if (listener instanceof ProcessListener) {
			this.listener = (ProcessListener) listener;
		}

		setRaiseOutput(true);
		setRaiseErrors(true);

		inheritStdIn = false;

		mergeErrors = false;
	}

	@Override
	public void reset() {
		super.reset();

		inheritStdIn = false;
	}

	/// <summary>
	/// Set (or replace) the current <see cref="ProcessListener" /> to receive event notifications.
 /// </summary>
 /// <param name="listener">The new event listener.</param>
 /// <remarks>
 ///	 <para>An object that is not a <see cref="ProcessListener" /> leaves
 ///	 the current listener unchanged.</para>
 /// </remarks>
	@Override
	public void setListener(Object listener) {
		if (listener instanceof ProcessListener) {
			this.listener = (ProcessListener) listener;
		}

		super.setListener(listener);
	}

	@Override
	protected String handleMessage(ControlMessage message) {
		if (message.hasName("CommandHasExited")) {
			// Replies with the boolean exited as text.
			return "" + exited;
		} else if (message.hasName("CloseStdIn")) {
			try {
				waitForExit();
			} finally {
				// release() runs even when waitForExit throws.
				release();
			}

			return "";
		} else {
			return super.handleMessage(message);
		}
	}

	// Wait for the process to exit and then clobber vars
	private void waitForExit() {
		// Holds exitLock until the wait finishes. runningCommand is cleared on every exit, and errors
		// from finish() are reported through onExit(code, message) instead of being rethrown.
		synchronized (exitLock) {
			while (!exited) {
				awaitEvents();

				if (exited) {
					break;
				}

				if (!isConnected()) {
					// the server has disconnected us
					if (runningCommand != null) {
						runningCommand = null;
					}

					throw new ProcessException(1001, "Command execution failed: server disconnected before the process exited.");
				}
			}

			try {
				if (runningCommand != null) {
					runningCommand.finish();
				}
			} catch (ProcessException ex) {
				onExit(ex.getCode(), ex.getMessage());
				return;
			} finally {
				runningCommand = null;
			}
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (listener != null) {
			listener.onError(errorCode, errorMessage);
		}
	}

	@Override
	public void onStart(int processId, String handle) {
		if (listener != null) {
			listener.onStart(processId, handle);
		}
	}

	@Override
	public void onExit(int exitCode, String summary) {
		if (listener != null) {
			listener.onExit(exitCode, summary);
		}
	}

	@Override
	public void onOutput(byte[] output) {
		if (listener != null) {
			listener.onOutput(output);
		}
	}

	@Override
	public void onErrorOutput(byte[] error) {
		if (listener != null) {
			listener.onErrorOutput(error);
		}
	}
}
