package LordaLin;

/**
 * Receives the events of a {@link ProcessSession}.
 */
public interface ProcessListener {
	/** An error with its code and message. */
	void onError(int code, String message);

	/** The command has started with the given process id; handle is the command line it runs. */
	void onStart(int processId, String handle);

	/** The command has exited with the given exit code. */
	void onExit(int exitCode, String summary);

	/** Bytes the command wrote to its standard output. */
	void onOutput(byte[] output);

	/** Bytes the command wrote to its standard error. */
	void onErrorOutput(byte[] error);
}
