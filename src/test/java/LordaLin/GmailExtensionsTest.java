/*
 * Runs GmailImapConnector with its Gmail extensions switched on against a local GreenMail IMAP
 * server, reached through a GmailImapProxy. Each test gets a fresh server and proxy, and stop
 * closes the proxy before the server. The tests seed messages straight into the server store, then
 * drive the connector through ConnectionSettings built by settings. They read results with the
 * column helper shared with GmailImapConnectorTest, covering labels, non-ASCII mailbox names,
 * message and thread ids, and attachment saving.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GmailExtensionsTest {
	GreenMail mail;
	GmailImapProxy gmail;

	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		// Port 0 with dynamicPort binds a free port, and the proxy is given the port the server
		// actually bound.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
		mail.start();
		mail.setUser("u@localhost", "u@localhost", "pw");
		gmail = new GmailImapProxy("127.0.0.1", mail.getImap().getPort());
	}

	@AfterEach
	void stop() throws Exception {
		gmail.close();
		mail.stop();
	}

	void deliver(String id, String headersAndBody) throws Exception {
		mail.getManagers().getUserManager().getUser("u@localhost").deliver(GreenMailUtil.newMimeMessage(
				"From: ann@x.org\r\nTo: u@localhost\r\nSubject: " + id + "\r\nMessage-ID: <" + id + "@x.org>\r\n" + headersAndBody));
	}

	ConnectionSettings settings(String... pairs) {
		ConnectionSettings s = new ConnectionSettings();
		s.setInput("server", "127.0.0.1");
		// The proxy's port is used instead of the server's, so all connector traffic passes
		// through the proxy.
		s.setInput("port", "" + gmail.getPort());
		s.setInput("email", "u@localhost");
		s.setInput("password", "pw");
		s.setInput("mailbox", "INBOX");
		// Pairs are read as name and value after the defaults, so a pair can override a default
		// such as "mailbox". An odd count makes pairs[n + 1] throw.
		for (int n = 0; n < pairs.length; n += 2) {
			s.setInput(pairs[n], pairs[n + 1]);
		}
		return s;
	}

	static GmailImapConnector imap(ConnectionSettings s) throws Exception {
		GmailImapConnector imap = new GmailImapConnector(s);
		imap.setGmailExtensions(true);
		return imap;
	}

	ConnectionSettings list(String... pairs) throws Exception {
		ConnectionSettings s = settings(pairs);
		imap(s).listMessages(false);
		return s;
	}

	static List<String> column(ConnectionSettings s, String name) {
		return GmailImapConnectorTest.column(s, name);
	}

	@Test
	void labels() throws Exception {
		deliver("one", "\r\n1");
		deliver("two", "\r\n2");
		deliver("three", "\r\n3");
		// "1:2" is a range of message numbers. The quoted label "Big Plan" has to stay one label
		// next to "Work".
		imap(settings("id", "1:2", "labels", "Work \"Big Plan\"")).addLabels();
		// Listings come newest first, so the labels row order below is three, two, one.
		assertEquals(List.of("three", "two", "one"), column(list(), "subject"));
		assertEquals(List.of("", "Work \"Big Plan\"", "Work \"Big Plan\""), column(list(), "labels"));
		imap(settings("id", "3", "labels", "Home")).addLabels();
		imap(settings("id", "1,2", "labels", "Work")).removeLabels();
		imap(settings("id", "2", "labels", "(Home Todo)")).setLabels();
		assertEquals(List.of("Home", "Home Todo", "\"Big Plan\""), column(list(), "labels"));
		imap(settings("id", "1:3", "labels", "Done")).setLabels();
		imap(settings("id", "2", "labels", "Done")).removeLabels();
		// Setting Done on all three and then removing it from two leaves two with no labels.
		assertEquals(List.of("Done", "", "Done"), column(list(), "labels"));
	}

	@Test
	void nonAsciiMailboxNames() throws Exception {
		// The umlauts and the '&' must survive create, rename, info, list and delete, which IMAP
		// carries in its modified UTF-7 mailbox encoding.
		imap(settings("mailbox", "INBOX.Gr\u00f6\u00dfe")).createMailbox();
		imap(settings("mailbox", "INBOX.Gr\u00f6\u00dfe", "newname", "INBOX.S\u00fc\u00df & gut")).renameMailbox();
		ConnectionSettings s = settings("mailbox", "INBOX.S\u00fc\u00df & gut");
		imap(s).getMailboxInfo();
		assertEquals(List.of("0"), column(s, "messagecount"));
		s = settings();
		imap(s).listMailboxes();
		assertEquals(List.of("INBOX", "INBOX.S\u00fc\u00df & gut"), column(s, "mailbox"));
		imap(settings("mailbox", "INBOX.S\u00fc\u00df & gut")).deleteMailbox();
		s = settings();
		imap(s).listMailboxes();
		assertEquals(List.of("INBOX"), column(s, "mailbox"));
	}

	@Test
	void listAndSearch() throws Exception {
		deliver("one", "\r\n1");
		deliver("reply", "In-Reply-To: <one@x.org>\r\n\r\n2");
		ConnectionSettings s = list();
		List<String> msgIds = column(s, "msgid");
		List<String> threadIds = column(s, "threadid");
		assertNotEquals(msgIds.get(0), msgIds.get(1));
		// Rows are newest first, so index 1 is "one", and both messages carry the msgid of "one"
		// as their thread id.
		assertEquals(List.of(msgIds.get(1), msgIds.get(1)), threadIds);
		assertEquals(List.of("", ""), column(s, "labels"));

		s = list("showlabels", "false", "showthreadid", "false");
		assertEquals(msgIds, column(s, "msgid"));
		// Switching these options off drops the columns from the row entirely, rather than leaving
		// them empty.
		assertFalse(s.getOutput().getRows().get(0).containsKey("labels") || s.getOutput().getRows().get(0).containsKey("threadid"));
		ParameterList parameters = new ParameterList();
		parameters.add("showmsgid", "false");
		s = settings("searchcriteria", "SUBJECT reply");
		// Parameters can also arrive through a QueryRequest stored under "query"; here it switches
		// the msgid column off for a search.
		s.setObject("query", new QueryRequest(parameters));
		imap(s).searchMailboxes();
		assertEquals(List.of("reply"), column(s, "subject"));
		assertFalse(s.getOutput().getRows().get(0).containsKey("msgid"));
		assertEquals(List.of(msgIds.get(1)), column(s, "threadid"));

		deliver("mixed", GmailImapConnectorTest.MIXED);
		// With maxitems 1 only the newest message, the multipart one, is listed. Its attachment is
		// saved in a subfolder named after its msgid.
		s = list("maxitems", "1", "DownloadAttachments", "true", "AttachmentFolder", dir.toString());
		assertEquals("attached", Files.readString(dir.resolve(column(s, "msgid").get(0) + "/a.txt")));
	}
}
