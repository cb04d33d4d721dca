package LordaLin;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

/**
 * Stands in for the message header builder of the MIME component the connector was written
 * against: From, To, Cc, Date, Message-ID, MIME-Version, Importance, Priority and Sensitivity
 * header lines, formatted by Jakarta Mail's MimeMessage (angus-mail).
 */
public class MessageHeaderBuilder implements ConnectionHelper.Configurable {
	private static final String[] IMPORTANCE = { null, "high", "normal", "low" };
	private static final String[] PRIORITY = { null, "normal", "urgent", "non-urgent" };
	private static final String[] SENSITIVITY = { null, "Personal", "Private", "Company-Confidential" };

	private int importance;
	private int priority;
	private int sensitivity;
	private String from;
	private String sendTo;
	private String cc;

	/** No setting changes the headers; each is answered with an empty value. */
	public String config(String setting) {
		return "";
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	/** The header lines, each ending in CRLF; addresses may be separated by commas or semicolons. */
	public String getHeaders() throws ConnectorException {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			if (from != null) {
				message.addFrom(InternetAddress.parse(from.replace(';', ',')));
			}
			if (sendTo != null) {
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sendTo.replace(';', ',')));
			}
			if (cc != null) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc.replace(';', ',')));
			}
			message.setSentDate(new Date());
			message.setHeader("Message-ID", "<" + UUID.randomUUID() + "@localhost>");
			message.setHeader("MIME-Version", "1.0");
			if (IMPORTANCE[importance] != null) {
				message.setHeader("Importance", IMPORTANCE[importance]);
			}
			if (PRIORITY[priority] != null) {
				message.setHeader("Priority", PRIORITY[priority]);
			}
			if (SENSITIVITY[sensitivity] != null) {
				message.setHeader("Sensitivity", SENSITIVITY[sensitivity]);
			}
			StringBuilder headers = new StringBuilder();
			for (Enumeration<String> lines = message.getAllHeaderLines(); lines.hasMoreElements();) {
				headers.append(lines.nextElement()).append("\r\n");
			}
			return headers.toString();
		} catch (Exception e) {
			throw new ImapException(e);
		}
	}
}
