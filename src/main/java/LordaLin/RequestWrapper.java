/*
 * Carries only the ReplayContext from which RequestSender takes the test file and the charset.
 */
package LordaLin;

/**
 * A request to be answered from the test file of its context.
 */
public class RequestWrapper {
	private final ReplayContext context;

	public RequestWrapper(ReplayContext context) {
		this.context = context;
	}

	public ReplayContext getContext() {
		return context;
	}
}
