/*
 * Pairs an error code with its place in the query; both are fixed at construction and only read
 * afterwards.
 */
package LordaLin;

/**
 * A problem found while a query is turned into a request: what it is and where in the query it stands.
 */
public class ParseError {
	private final ErrorCode code;
	private final ErrorLocation location;

	public ParseError(ErrorCode code, ErrorLocation location) {
		this.code = code;
		this.location = location;
	}

	public ErrorCode getCode() {
		return code;
	}

	public ErrorLocation getLocation() {
		return location;
	}
}
