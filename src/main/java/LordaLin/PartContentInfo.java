/*
 * Takes the disposition, encoding, file name and content type of the message an ImapClient fetched
 * last, and turns the first two into flags.
 */
package LordaLin;

/**
 * What a message without separate body part holds: attachment or not, base64 or not, its file
 * name and type, read from the message the client fetched last.
 */
public class PartContentInfo {
	public boolean isAttachment;
	public boolean base64;
	public String fileName;
	public String mimeType;

	public static PartContentInfo from(ImapClient client) {
		PartContentInfo info = new PartContentInfo();
		// A missing disposition counts as not an attachment, and "ATTACHMENT" counts as one
		// because case is ignored.
		info.isAttachment = StringUtil.equalsIgnoreCase(client.getMessageDisposition(), "attachment");
		info.base64 = StringUtil.equalsIgnoreCase(client.getMessageEncoding(), "base64");
		info.fileName = client.getMessageFileName();
		info.mimeType = client.getMessageContentType();
		return info;
	}
}
