package LordaLin;

import jakarta.activation.FileTypeMap;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeUtility;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the MIME part of the MIME component the connector was written against: content,
 * type, transfer encoding, file name and disposition of one part to compose. Becomes a Jakarta
 * Mail MimeBodyPart (angus-mail) when built into a multipart.
 */
public class MimePart {
	/** Transfer encodings by number; 4 takes the content as already encoded. */
	private static final String[] ENCODINGS = { "7bit", "quoted-printable", "base64", "8bit", null };

	private byte[] content = new byte[0];
	private String contentType;
	private String contentTypeAttributes;
	private int encoding = 2;
	private String fileName;
	private String disposition;
	private String headers;

	public void setContent(byte[] content) {
		this.content = content;
	}

	/** Content given as text of one byte per character. */
	public void setContent(String content) {
		this.content = content.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setData(byte[] data) {
		setContent(data);
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentTypeAttributes(String attributes) {
		contentTypeAttributes = attributes;
	}

	/** 0 7bit, 1 quoted-printable, 2 base64 (the default), 3 8bit, 4 as given. */
	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	/** The file name, or a path whose last name is used. */
	public void setFileName(String fileName) {
		this.fileName = fileName == null ? null : new java.io.File(fileName).getName();
	}

	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	/** Header lines given as is, such as those of a nested multipart. */
	public void setHeaders(String headers) {
		this.headers = headers;
	}

	MimeBodyPart toBodyPart() throws MessagingException, IOException {
		InternetHeaders h = headers == null ? new InternetHeaders()
				: new InternetHeaders(new ByteArrayInputStream((headers + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
		String type = contentType != null ? contentType : headers == null ? FileTypeMap.getDefaultFileTypeMap().getContentType(fileName == null ? "" : fileName) : null;
		if (type != null) {
			ContentType ct = new ContentType(type + (StringUtil.isEmpty(contentTypeAttributes) ? "" : "; " + contentTypeAttributes));
			if (fileName != null) {
				ct.setParameter("name", fileName);
			}
			h.setHeader("Content-Type", ct.toString());
		}
		if (disposition != null) {
			ContentDisposition cd = new ContentDisposition(disposition);
			if (fileName != null) {
				cd.setParameter("filename", fileName);
			}
			h.setHeader("Content-Disposition", cd.toString());
		}
		String name = ENCODINGS[encoding];
		if (name == null) {
			return new MimeBodyPart(h, content);
		}
		h.setHeader("Content-Transfer-Encoding", name);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		try (OutputStream out = MimeUtility.encode(encoded, name)) {
			out.write(content);
		}
		return new MimeBodyPart(h, encoded.toByteArray());
	}
}
