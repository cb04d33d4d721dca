package LordaLin;

/**
 * Stands in for the built multipart of the MIME component the connector was written against: the
 * header lines naming its type and boundary, and its body of one byte per character.
 */
public class MimeMultipart {
	private final String headers;
	private final String body;

	MimeMultipart(String headers, String body) {
		this.headers = headers;
		this.body = body;
	}

	/** The Content-Type header line, without a final line break. */
	public String getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}
}
