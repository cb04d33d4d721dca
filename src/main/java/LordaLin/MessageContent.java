/*
 * An immutable set of four strings. MessageInfo starts with all of them empty and replaces the
 * whole object with setContent.
 */
package LordaLin;

/**
 * The body, headers, attachment headers and content ids fetched for one message.
 */
public class MessageContent {
	public final String body;
	public final String headers;
	public final String attachmentHeaders;
	public final String contentIds;

	public MessageContent(String body, String headers, String attachmentHeaders, String contentIds) {
		this.body = body;
		this.headers = headers;
		this.attachmentHeaders = attachmentHeaders;
		this.contentIds = contentIds;
	}
}
