/*
 * Answers a request offline: a new test reader built on the request's context replays the test
 * file for the given method into a fresh response writer, whose text is returned.
 */
package LordaLin;

/**
 * Sends a request by answering it from its context's current test file.
 */
public class RequestSender {
	/** @return the response body as text in the context's charset */
	public String send(RequestWrapper request, String method) throws ConnectorException {
		ReplayContext context = request.getContext();
		HttpOfflineTestReader reader = new HttpOfflineTestReader(context);
		HttpResponseWriter response = new HttpResponseWriter();
		reader.checkFileChanged();
		reader.runTest(response, method, null);
		return response.getText(1, context.getCharset());
	}
}
