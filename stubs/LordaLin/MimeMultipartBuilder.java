package LordaLin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the multipart builder of the MIME component the connector was written against:
 * joins parts into a multipart with Jakarta Mail's MimeMultipart (angus-mail).
 */
public class MimeMultipartBuilder {
	/** @param contentType such as multipart/alternative */
	public static MimeMultipart build(MimePart[] parts, String contentType) throws ConnectorException {
		try {
			jakarta.mail.internet.MimeMultipart multipart = new jakarta.mail.internet.MimeMultipart(contentType.substring(contentType.indexOf('/') + 1));
			for (MimePart part : parts) {
				multipart.addBodyPart(part.toBodyPart());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.writeTo(body);
			return new MimeMultipart("Content-Type: " + multipart.getContentType(), body.toString(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			throw new ImapException(e);
		}
	}

	public static MimeMultipart buildMixed(MimePart[] parts) throws ConnectorException {
		return build(parts, "multipart/mixed");
	}
}
