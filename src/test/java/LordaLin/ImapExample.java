/*
 * Runs the connector end to end against an in-process GreenMail IMAP server. The server's port and
 * the user's credentials go into ConnectionSettings, the connector fills that same settings
 * object's output, and the loop prints the rows found there.
 */
package LordaLin;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.util.List;
import java.util.Map;

/**
 * The README example: starts an IMAP server on loopback, puts two messages into INBOX and lists
 * them with GmailImapConnector, one printed row per message.
 */
public class ImapExample {
	public static void main(String[] args) throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, so the real port is read back
		// from the running server when the settings are filled.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
		mail.start();
		try {
			GreenMailUser user = mail.setUser("me@localhost", "me@localhost", "secret");
			user.deliver(GreenMailUtil.createTextEmail("me@localhost", "ann@example.org", "Hello", "First message", mail.getImap().getServerSetup()));
			user.deliver(GreenMailUtil.createTextEmail("me@localhost", "bob@example.org", "Lunch?", "Second message", mail.getImap().getServerSetup()));

			ConnectionSettings settings = new ConnectionSettings();
			settings.setInput("server", "127.0.0.1");
			settings.setInput("port", String.valueOf(mail.getImap().getPort()));
			settings.setInput("email", "me@localhost");
			settings.setInput("password", "secret");
			settings.setInput("mailbox", "INBOX");
			new GmailImapConnector(settings).listMessages(false);
			// Each row maps a lowercase key to a list of values and get(0) takes the first; a row
			// lacking one of these keys would throw a NullPointerException.
			for (Map<String, List<String>> row : settings.getOutput().getRows()) {
				System.out.println(row.get("id").get(0) + "  " + row.get("from").get(0) + "  " + row.get("subject").get(0) + "  " + row.get("size").get(0) + " bytes");
			}
		} finally {
			// Stopping in finally shuts the server down even when connecting or listing throws.
			mail.stop();
		}
	}
}
