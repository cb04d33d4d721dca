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

		o(true);
		n(true);

		bp = false;

		ax = false;
	}

	@Override
	public void b() {
		super.b();

		bp = false;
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
	public void a(Object listener) {
		if (listener instanceof ProcessListener) {
			this.listener = (ProcessListener) listener;
		}

		super.a(listener);
	}

	@Override
	protected String a(ControlMessage message) {
		if (message.a("CommandHasExited")) {
			// Replies with the boolean aG as text.
			return "" + aG;
		} else if (message.a("CloseStdIn")) {
			try {
				waitForExit();
			} finally {
				// av() runs even when waitForExit throws.
				av();
			}

			return "";
		} else {
			return super.a(message);
		}
	}

	// Wait for the process to exit and then clobber vars
	private void waitForExit() {
		// Holds bM until the wait finishes. aC is cleared on every exit, and errors from y() are
		// reported through a(code, message) instead of being rethrown.
		synchronized (bM) {
			while (!aG) {
				aG();

				if (aG) {
					break;
				}

				if (!B()) {
					// the server has disconnected us
					if (aC != null) {
						aC = null;
					}

					throw new ProcessException(1001, "Command execution failed: server disconnected before the process exited.");
				}
			}

			try {
				if (aC != null) {
					aC.y();
				}
			} catch (ProcessException ex) {
				a(ex.a(), ex.getMessage());
				return;
			} finally {
				aC = null;
			}
		}
	}

	@Override
	public void b(int ErrorCode, String ErrorMessage) {
		if (listener != null) {
			// Callback names do not line up: b forwards to a, c to b, and a to c.
			listener.a(ErrorCode, ErrorMessage);
		}
	}

	@Override
	public void c(int ProcessID, String Handle) {
		if (listener != null) {
			listener.b(ProcessID, Handle);
		}
	}

	@Override
	public void a(int ExitCode, String Summary) {
		if (listener != null) {
			listener.c(ExitCode, Summary);
		}
	}

	@Override
	public void r(byte[] StdInOut) {
		if (listener != null) {
			listener.a(StdInOut);
		}
	}

	@Override
	public void s(byte[] StdErr) {
		if (listener != null) {
			listener.b(StdErr);
		}
	}
}
