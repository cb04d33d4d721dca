/*
 * The callbacks an ImapClient calls while it lists folders, fetches or searches messages;
 * implementers collect results, protocol log lines and progress from them.
 */
package LordaLin;

/**
 * Receives the events an ImapClient fires during its list, fetch and search calls.
 */
public interface ResultListener {
	/**
	 * One listed folder with its hierarchy delimiter and flags.
	 */
	void onFolder(String folderName, String delimiter, String flags);

	/** One listed mailbox. */
	void onMailbox(String mailboxName, String delimiter, String flags);

	/** One fetched or found message; the parts of its structure are reported before it. */
	void onMessage(String uid, String subject, String dateStr, String from, String flags, long size);

	/** One part of a fetched message's structure, with an id such as 1 or 2.1. */
	void onPart(String id, long size, String type, String name, String encoding, String charset, String description, String extra, String disposition);

	void onResponse(String prefix, int ch, String text);

	void onCount(int count);

	void onNotice(int level, String text);

	void onHeader(String type, String content);

	void onFlags(String flagList, boolean[] filled);

	/** A protocol line: 0 client, 1 server, 2 status. */
	void onLog(int log, String text);

	void onProgress(int amt);

	void onSize(int number, long total, int messageIndex, String uid);
}
