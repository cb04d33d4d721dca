package LordaLin;

/**
 * Stands in for the text part of the MIME component the connector was written against: derives
 * the plain text alternative of an HTML body.
 */
public class TextMimePart {
	private String html = "";

	public void setHtml(String html) {
		this.html = html;
	}

	/** The HTML without scripts, styles and tags; line and paragraph ends become line breaks. */
	public String getText() {
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
		text = text.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr)>", "\r\n").replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return text.trim();
	}
}
