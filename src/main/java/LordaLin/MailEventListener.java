package LordaLin;

/**
 * Events of a mail client.
 */
public interface MailEventListener {
	/** One message of a UID listing: its number, UID and size in octets. */
	void onMessageListed(int messageNumber, String uidl, int octets);

	/** Progress of a transfer. */
	void onTransfer(int currentMessage, long totalMessages, int percentDone, byte[] data, boolean noMoreData);

	/** Status information. */
	void onStatus(String info, String isBusy);

	/** A log line: event 0 is a client line, 1 a server line, 2 a status line. */
	void onLog(int event, String message);
}
