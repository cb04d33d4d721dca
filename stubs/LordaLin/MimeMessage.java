package LordaLin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeUtility;

/**
 * Stands in for the MIME decoder component the connector was written against, handing the parsing
 * to Jakarta Mail (angus-mail). Given a message's headers and body as text (one character per
 * byte), splitParts() splits it into its parts; each part has its content type, full Content-Type, decoded
 * bytes, file name, headers and size.
 */
public class MimeMessage {
	private String headers = "";
	private String body = "";
	private final List<BodyPart> parts = new ArrayList<BodyPart>();
	private final List<byte[]> data = new ArrayList<byte[]>();

	public void setHeaders(String headers) {
		this.headers = headers == null ? "" : headers;
	}

	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	/** Splits the message into its parts; ImapServerException 282 when it is not multipart. */
	public void splitParts() throws ImapServerException {
		String head = headers.replaceAll("(\r?\n)+$", "");
		byte[] raw = ((head.isEmpty() ? "" : head + "\r\n") + "\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
		parts.clear();
		data.clear();
		try {
			jakarta.mail.internet.MimeMessage message = new jakarta.mail.internet.MimeMessage(
					Session.getInstance(System.getProperties()), new ByteArrayInputStream(raw));
			if (!message.isMimeType("multipart/*")) {
				throw new ImapServerException(282, "The message has no parts to split.");
			}
			Multipart multipart = (Multipart) message.getContent();
			for (int n = 0; n < multipart.getCount(); n++) {
				BodyPart part = multipart.getBodyPart(n);
				try (InputStream in = part.getInputStream()) {
					data.add(in.readAllBytes());
				}
				parts.add(part);
			}
		} catch (ImapServerException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new ImapServerException(283, "Could not decode the message: " + ExceptionUtil.getMessage(exception), exception);
		}
	}

	/** @return the number of parts */
	public int getPartCount() {
		return parts.size();
	}

	/** @return the part's content type without parameters, e.g. text/plain */
	public String getPartType(int index) {
		try {
			return new ContentType(getPartContentType(index)).getBaseType().toLowerCase();
		} catch (Exception exception) {
			return "text/plain";
		}
	}

	/** @return the part's full Content-Type, e.g. text/plain; charset="UTF-8" */
	public String getPartContentType(int index) {
		try {
			return MimeUtility.unfold(parts.get(index).getContentType());
		} catch (Exception exception) {
			return "text/plain";
		}
	}

	/** @return the part's decoded bytes */
	public byte[] getPartData(int index) {
		return data.get(index);
	}

	/** @return the part's file name, "" when it has none */
	public String getPartFileName(int index) {
		try {
			String name = parts.get(index).getFileName();
			return name == null ? "" : MimeUtility.decodeText(name);
		} catch (Exception exception) {
			return "";
		}
	}

	/** @return the part's header lines, ending with an empty line */
	public String getPartHeaders(int index) {
		StringBuilder sb = new StringBuilder();
		try {
			Enumeration<String> lines = ((MimeBodyPart) parts.get(index)).getAllHeaderLines();
			while (lines.hasMoreElements()) {
				sb.append(lines.nextElement()).append("\r\n");
			}
		} catch (Exception exception) {
			// a part without headers
		}
		return sb.append("\r\n").toString();
	}

	/** @return the size of the part's decoded bytes */
	public int getPartSize(int index) {
		return data.get(index).length;
	}
}
