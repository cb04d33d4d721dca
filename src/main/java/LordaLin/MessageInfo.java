/*
 * Envelope fields are final, while attachments, msgId, labels, threadId and content can change
 * after construction. parts is a raw Vector kept by reference, so changes its creator makes to it
 * show here.
 */
package LordaLin;

import java.util.Vector;

/**
 * One message reported by the IMAP client, with its parts and, once fetched, its content.
 */
public class MessageInfo {
	public final String uid;
	public final String subject;
	public final String date;
	public final String from;
	public final String flags;
	public final long size;
	public String attachments;
	/**
	 * Raw Vector: its elements are untyped, so readers must cast them.
	 */
	public final Vector parts;
	public final String toName;
	public final String toEmail;
	public final String ccName;
	public final String ccEmail;
	public final String fullTo;
	public final String fullCc;
	public final String fullBcc;
	/**
	 * msgId, labels and threadId stay null until their setters run.
	 */
	public String msgId;
	public String labels;
	public String threadId;
	/** Empty until the message's content is fetched. */
	public MessageContent content = new MessageContent("", "", "", "");

	public MessageInfo(String uid, String subject, String date, String from, String flags, long size, String attachments, Vector parts,
			String toName, String toEmail, String ccName, String ccEmail, String fullTo, String fullCc, String fullBcc) {
		this.uid = uid;
		this.subject = subject;
		this.date = date;
		this.from = from;
		this.flags = flags;
		this.size = size;
		this.attachments = attachments;
		this.parts = parts;
		this.toName = toName;
		this.toEmail = toEmail;
		this.ccName = ccName;
		this.ccEmail = ccEmail;
		this.fullTo = fullTo;
		this.fullCc = fullCc;
		this.fullBcc = fullBcc;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}
}
