/*
 * A mutable holder whose public fields are set directly while a test block is parsed. A line range
 * counts as present when either end is set. Request headers are the exception: they count only
 * when validateRequestHeaders is true, whatever their range says. Arrays start empty, not null, so
 * callers can loop over them without checks.
 */
package LordaLin;

/**
 * The directives parsed from one block of a test file. Line ranges hold 1-based line numbers of
 * {@link #lines}, -1 while unset.
 */
public class HttpOfflineTest {
	public String[] lines = new String[0];
	public int requestHeadersStart = -1;
	public int requestHeadersEnd = -1;
	public int requestLinesStart = -1;
	public int requestLinesEnd = -1;
	public int responseHeadersStart = -1;
	public int responseHeadersEnd = -1;
	public int responseLinesStart = -1;
	public int responseLinesEnd = -1;
	/**
	 * Empty rather than null until set.
	 */
	public String validateRequest = "";
	/**
	 * Defaults to true, while the other flags default to false.
	 */
	public boolean caseSensitive = true;
	public boolean ignoreOrder;
	public boolean validateRequestHeaders;
	public boolean encodeRequest;
	public boolean encodeResponse;
	public String statusCode;
	public String validateUrl;
	public boolean fireDisconnect;
	public boolean fireTimeout;
	public boolean normalizeNewlines;
	public boolean resetConnection;
	public boolean interrupted;
	public boolean incompleteResponse;
	public String[] skipHeaders = new String[0];
	public String[] skipUrlParameters = new String[0];
	public String[] skipRequestElements = new String[0];
	public String streamResponseFile;
	private String httpMethod;

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	/** The request headers are checked only when ValidateRequestHeaders is given. */
	public boolean hasRequestHeaders() {
		return validateRequestHeaders;
	}

	public boolean hasRequestLines() {
		return requestLinesStart != -1 || requestLinesEnd != -1;
	}

	public boolean hasResponseHeaders() {
		return responseHeadersStart != -1 || responseHeadersEnd != -1;
	}

	public boolean hasResponseLines() {
		return responseLinesStart != -1 || responseLinesEnd != -1;
	}
}
