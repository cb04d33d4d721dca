/*
 * Drives GmailImapConnector against an in-process GreenMail IMAP server, one feature per test. The
 * features are mailbox management, listing with paging and UID mode, searching across mailbox
 * patterns, body and attachment extraction, building and appending messages, moving, flagging and
 * deleting, kept-alive sessions, protocol logging and OAuth login. Each test seeds the store
 * directly through user or folder, and builds ConnectionSettings from defaults plus overrides with
 * settings. It then runs one connector call and reads the output rows with column or inspects the
 * server store. column and MIXED are also used by GmailExtensionsTest.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GmailImapConnectorTest {
	GreenMail mail;
	GreenMailUser user;

	@BeforeEach
	void start() {
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
		mail.start();
		// The user is kept so deliver and folder can reach its store directly, without going
		// through IMAP.
		user = mail.setUser("u@localhost", "u@localhost", "pw");
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	ConnectionSettings settings(String... pairs) {
		ConnectionSettings s = new ConnectionSettings();
		s.setInput("server", "127.0.0.1");
		s.setInput("port", "" + mail.getImap().getPort());
		s.setInput("email", "u@localhost");
		s.setInput("password", "pw");
		s.setInput("mailbox", "INBOX");
		for (int n = 0; n < pairs.length; n += 2) {
			s.setInput(pairs[n], pairs[n + 1]);
		}
		return s;
	}

	/**
	 * Takes the first value of the named key from every row, and null where a row lacks the key.
	 * This separates a missing column from an empty string; for example, rows without "messages"
	 * give [null].
	 */
	static List<String> column(ConnectionSettings s, String name) {
		List<String> values = new ArrayList<String>();
		for (Map<String, List<String>> row : s.getOutput().getRows()) {
			values.add(row.containsKey(name) ? row.get(name).get(0) : null);
		}
		return values;
	}

	void deliver(String subject, String... headersAndBody) throws Exception {
		String raw = "From: \"Ann\" <ann@x.org>\r\nTo: \"Bob\" <u@localhost>\r\nCc: cc@x.org\r\nSubject: " + subject + "\r\nMessage-ID: <" + subject.replace(' ', '.') + "@x.org>\r\n"
				+ (headersAndBody.length > 0 ? headersAndBody[0] : "\r\nbody of " + subject + "\r\n");
		user.deliver(GreenMailUtil.newMimeMessage(raw));
	}

	MailFolder folder(String name) {
		// Returns null for a mailbox that does not exist, which the assertNull checks rely on.
		return mail.getManagers().getImapHostManager().getFolder(user, name);
	}

	/**
	 * A multipart/mixed message whose first part is an alternative of plain text and HTML. Its
	 * second part is a base64 attachment a.txt with a Content-ID. The tests expect the part ids
	 * 1.1, 1.2 and 2, and they compare the attachment both encoded and decoded.
	 */
	static final String MIXED = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: multipart/alternative; boundary=\"b2\"\r\n\r\n"
			+ "--b2\r\nContent-Type: text/plain\r\n\r\nplain text\r\n--b2\r\nContent-Type: text/html\r\n\r\n<p>html text</p>\r\n--b2--\r\n--b1\r\nContent-Type: text/plain; name=\"a.txt\"\r\n"
			+ "Content-Disposition: attachment;\r\n filename=\"a.txt\"\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <img1@x>\r\n\r\nYXR0YWNoZWQ=\r\n--b1--\r\n";

	@TempDir
	Path dir;

	@Test
	void mailboxes() throws Exception {
		deliver("one");
		new GmailImapConnector(settings("mailbox", "INBOX.Work")).createMailbox();
		new GmailImapConnector(settings("mailbox", "INBOX.Work", "newname", "INBOX.Done")).renameMailbox();
		// A rename leaves nothing under the old name.
		assertNull(folder("INBOX.Work"));
		ConnectionSettings s = settings("mailbox", "INBOX.Done");
		new GmailImapConnector(s).getMailboxInfo();
		assertEquals(List.of("0"), column(s, "messagecount"));
		s = settings();
		new GmailImapConnector(s).listMailboxes();
		assertEquals(List.of("INBOX", "INBOX.Done"), column(s, "mailbox"));
		// Per-mailbox message counts: INBOX holds "one", and the new mailbox is empty.
		assertEquals(List.of("1", "0"), column(s, "messages"));
		s = settings("outputMailboxOnly", "true", "searchcriteria", "INBOX.*");
		new GmailImapConnector(s).listMailboxes();
		assertEquals(List.of("INBOX.Done"), column(s, "mailbox"));
		// outputMailboxOnly skips the counts, so the column is null. The pattern INBOX.* leaves
		// INBOX itself out of this listing.
		assertEquals(Arrays.asList((String) null), column(s, "messages"));
		mail.getManagers().getImapHostManager().subscribe(user, "INBOX.Done");
		s = settings("subscribedonly", "true");
		new GmailImapConnector(s).listMailboxes();
		assertEquals(List.of("INBOX.Done"), column(s, "mailbox"));
		new GmailImapConnector(settings("mailbox", "INBOX.Done")).deleteMailbox();
		assertNull(folder("INBOX.Done"));
		deliver("two");
		deliver("three");
		folder("INBOX").getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
		folder("INBOX").getMessages().get(1).setFlag(Flags.Flag.SEEN, true);
		s = settings();
		new GmailImapConnector(s).getMailboxInfo();
		// INBOX now holds one, two and three, with the first two marked seen, so one message
		// remains unread.
		assertEquals(List.of("1"), column(s, "unreadmessagecount"));
	}

	@Test
	void listMessages() throws Exception {
		deliver("one");
		deliver("two");
		deliver("three");
		ConnectionSettings s = settings("maxitems", "2");
		new GmailImapConnector(s).listMessages(false);
		// maxitems keeps the newest messages, listed newest first.
		assertEquals(List.of("three", "two"), column(s, "subject"));
		assertEquals("ann@x.org", column(s, "from").get(0));
		// fullto keeps the display name, while from and toemail give only the address.
		assertEquals("\"Bob\" <u@localhost>", column(s, "fullto").get(0));
		assertEquals("cc@x.org", column(s, "cc").get(0));
		assertEquals("u@localhost", column(s, "toemail").get(0));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		folder("INBOX").getMessages().get(2).getMimeMessage().writeTo(raw);
		// Index 2 in the store is "three", the first row listed. size must equal the byte length
		// of its raw MIME form.
		assertEquals("" + raw.size(), column(s, "size").get(0));
		s = settings("itemsperpage", "1", "startpageindex", "1");
		new GmailImapConnector(s).listMessages(false);
		assertEquals(List.of("two"), column(s, "subject"));
		// Pages count from 0 over newest-first rows, so page 1 of size 1 is "two", and the next
		// page index is 2.
		assertEquals(List.of("2"), column(s, "nextpageindex"));
		s = settings("uidmode", "true", "pagewisepush", "true", "maxitems", "2");
		GmailImapConnector imap = new GmailImapConnector(s);
		imap.setIncludeMsgId(true);
		imap.listMessages(false);
		// In UID mode with pagewisepush, the same two newest messages come in ascending order. The
		// id column then holds the server UID, and setIncludeMsgId adds msgid.
		assertEquals(List.of("two", "three"), column(s, "subject"));
		assertEquals("" + folder("INBOX").getMessages().get(2).getUid(), column(s, "id").get(1));
		assertEquals("<three@x.org>", column(s, "msgid").get(1));
		s = settings("usevectoritems", "true");
		new GmailImapConnector(s).listMessages(false);
		int subject = (Integer) s.getOutput().getColumnMap().get("subject");
		// Vector rows store values by position, and the column map gives each column name's index.
		assertEquals(List.of("three", "two", "one"), s.getOutput().getVectorRows().stream().map(v -> v.get(subject)).toList());
	}

	@Test
	void searchMailboxes() throws Exception {
		deliver("hello a1");
		deliver("other");
		deliver("hello a2");
		mail.getManagers().getImapHostManager().createMailbox(user, "INBOX.Sub");
		// putMessage appends raw data to the named mailbox, giving the sub mailbox one match.
		new GmailImapConnector(settings("mailbox", "INBOX.Sub", "data", "Subject: hello b\r\n\r\nb")).putMessage();
		ConnectionSettings s = settings("mailbox", "INBOX.*", "searchcriteria", "SUBJECT hello");
		new GmailImapConnector(s).searchMailboxes();
		assertEquals(List.of("hello a2", "hello a1", "hello b"), column(s, "subject"));
		// Results list INBOX matches newest first, then the sub mailbox, with location naming the
		// source of each.
		assertEquals(List.of("INBOX", "INBOX", "INBOX.Sub"), column(s, "location"));
		s = settings("searchcriteria", "SUBJECT hello", "itemsperpage", "1");
		new GmailImapConnector(s).searchMailboxes();
		assertEquals(List.of("hello a2"), column(s, "subject"));
		assertEquals(List.of("1"), column(s, "nextpageindex"));
		// The second page is requested by passing back the messagestolist value from the first
		// page's row with startpageindex 1.
		s = settings("searchcriteria", "SUBJECT hello", "itemsperpage", "1", "startpageindex", "1", "messagestolist", column(s, "messagestolist").get(0));
		new GmailImapConnector(s).searchMailboxes();
		assertEquals(List.of("hello a1"), column(s, "subject"));
		// Only INBOX is searched here, so its two matches fit on two pages and no next page index
		// is given.
		assertEquals(Arrays.asList((String) null), column(s, "nextpageindex"));
		s = settings("mailbox", "*", "searchcriteria", "ALL", "maxitems", "1");
		new GmailImapConnector(s).searchMailboxes();
		// With "*" and maxitems 1, one message comes from each mailbox: the newest in INBOX and
		// the only one in the sub mailbox.
		assertEquals(List.of("hello a2", "hello b"), column(s, "subject"));
	}

	@Test
	void messageContent() throws Exception {
		deliver("mixed", MIXED);
		ConnectionSettings s = settings("IncludeMessage", "true", "DownloadAttachments", "true", "AttachmentFolder", dir + "/att", "EMLFolder", dir + "/eml");
		GmailImapConnector imap = new GmailImapConnector(s);
		imap.listMessages(true);
		// Listing twice saves the attachment twice; the second copy gets a_1.txt instead of
		// overwriting a.txt.
		imap.listMessages(true);
		// With IncludeMessage, body takes the HTML alternative and contentids has its angle
		// brackets stripped.
		assertEquals(List.of("<p>html text</p>", "<p>html text</p>"), column(s, "body"));
		assertEquals("img1@x", column(s, "contentids").get(0));
		assertEquals("attached", Files.readString(dir.resolve("att/1/a.txt")));
		assertTrue(Files.exists(dir.resolve("att/1/a_1.txt")));
		assertTrue(Files.readString(dir.resolve("eml/1/1.eml")).contains("Subject: mixed\r\n"));
		ParameterList parameters = new ParameterList();
		parameters.add("IncludeMessage", "true");
		parameters.add("EMLFolder", dir + "/q");
		s = settings("DownloadAttachments", "true");
		s.setObject("query", new QueryRequest(parameters));
		new GmailImapConnector(s).listMessages(false);
		assertEquals("plain text", column(s, "body").get(0));
		assertTrue(Files.exists(dir.resolve("q/1/1.eml")));
		// Without IncludeMessage among the inputs, body is the plain part. Part ids come as
		// several values in one row, and attachmentdata lines up with them, so index 2 is part "2"
		// in base64.
		assertEquals(List.of("1.1", "1.2", "2"), s.getOutput().getRows().get(0).get("part:id"));
		assertEquals("YXR0YWNoZWQ=", s.getOutput().getRows().get(0).get("attachmentdata").get(2));
	}

	@Test
	void getMessagePart() throws Exception {
		deliver("mixed", MIXED);
		ConnectionSettings s = settings("id", "1", "partid", "2", "operation", "imapgetpart");
		new GmailImapConnector(s).getMessagePart();
		// With operation imapgetpart the part is returned still transfer-encoded; without it, the
		// content is decoded.
		assertEquals(List.of("YXR0YWNoZWQ="), column(s, "content"));
		s = settings("id", "1", "partid", "2");
		new GmailImapConnector(s).getMessagePart();
		assertEquals(List.of("attached"), column(s, "content"));
		// partfilename picks a part by its file name, and localfile writes the decoded content to
		// disk.
		new GmailImapConnector(settings("id", "1", "partfilename", "a.txt", "localfile", dir + "/p.txt")).getMessagePart();
		assertEquals("attached", Files.readString(dir.resolve("p.txt")));
		// Asking for a part with neither partid nor partfilename must fail.
		assertThrows(ConnectorException.class, () -> new GmailImapConnector(settings("id", "1")).getMessagePart());
	}

	@Test
	void putMessage() throws Exception {
		Files.writeString(dir.resolve("f.txt"), "file data");
		// Four ways of building a message: raw data, text with address fields, HTML, and text with
		// an attachment# file path.
		new GmailImapConnector(settings("data", "Subject: raw\r\n\r\nraw body")).putMessage();
		new GmailImapConnector(settings("to", "b@x.org", "from", "a@x.org", "cc", "c@x.org", "bcc", "d@x.org", "subject", "text", "text", "hello text")).putMessage();
		new GmailImapConnector(settings("to", "b@x.org", "subject", "html", "html", "<p>hello &amp; bye</p>")).putMessage();
		new GmailImapConnector(settings("to", "b@x.org", "subject", "att", "text", "see file", "attachment#", dir + "/f.txt")).putMessage();
		// The store keeps appended messages in call order, so indexes 0 to 3 match the four puts
		// above.
		List<MimeMessage> m = folder("INBOX").getMessages().stream().map(x -> x.getMimeMessage()).toList();
		assertEquals("raw body", m.get(0).getContent());
		assertEquals("b@x.org", m.get(1).getHeader("To", ","));
		assertEquals("d@x.org", m.get(1).getHeader("Bcc", ","));
		assertTrue(((String) m.get(1).getContent()).contains("hello text"));
		MimeMultipart alt = (MimeMultipart) m.get(2).getContent();
		// HTML input becomes multipart/alternative with a derived plain part in which &amp; is
		// unescaped to '&'.
		assertEquals("hello & bye", alt.getBodyPart(0).getContent());
		assertEquals("<p>hello &amp; bye</p>", alt.getBodyPart(1).getContent());
		MimeMultipart mixed = (MimeMultipart) m.get(3).getContent();
		assertEquals("see file", mixed.getBodyPart(0).getContent());
		assertEquals("f.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("file data", new String(mixed.getBodyPart(1).getInputStream().readAllBytes()));
	}

	@Test
	void moveDeleteAndFlags() throws Exception {
		deliver("one");
		deliver("two");
		mail.getManagers().getImapHostManager().createMailbox(user, "INBOX.Archive");
		new GmailImapConnector(settings("id", "1", "destination", "INBOX.Archive")).moveMessages();
		assertEquals(1, folder("INBOX.Archive").getMessageCount());
		// A move copies the message to the destination and removes it from the source.
		assertEquals(1, folder("INBOX").getMessageCount());
		new GmailImapConnector(settings("id", "1", "flags", "\\Flagged \\Answered")).addFlags();
		assertTrue(folder("INBOX").getMessages().get(0).isSet(Flags.Flag.FLAGGED));
		deliver("three");
		// INBOX now holds two and three, and the reversed range "2:1" must still cover both.
		new GmailImapConnector(settings("id", "2:1", "flags", "\\Draft")).addFlags();
		assertTrue(folder("INBOX").getMessages().stream().allMatch(m -> m.isSet(Flags.Flag.DRAFT)));
		new GmailImapConnector(settings("id", "1", "flags", "\\Seen")).setFlags();
		// setFlags replaces all flags, so the earlier Flagged, Answered and Draft are gone.
		assertEquals(new Flags(Flags.Flag.SEEN), folder("INBOX").getMessages().get(0).getFlags());
		new GmailImapConnector(settings("id", "1", "flags", "\\Seen")).removeFlags();
		assertFalse(folder("INBOX").getMessages().get(0).isSet(Flags.Flag.SEEN));
		new GmailImapConnector(settings("id", "1")).deleteMessage();
		// Deleting one of the two messages leaves one.
		assertEquals(1, folder("INBOX").getMessageCount());
	}

	@Test
	void keepAlive() throws Exception {
		new GmailImapConnector(settings("keepalive", "true")).listMailboxes();
		ConnectionSettings s = settings("keepalive", "true", "showlog", "true");
		GmailImapConnector imap = new GmailImapConnector(s);
		imap.listMailboxes();
		// The second connector with keepalive reuses the session left open by the first, so its
		// log has no LOGIN.
		assertFalse(String.join("\n", s.getOutput().getRows().get(0).get("log")).contains("LOGIN"));
		assertEquals("Disconnected: 127.0.0.1 for user: u@localhost ", imap.disconnect());
		// The first disconnect closes the kept session and reports it; the second finds nothing
		// open and returns "".
		assertEquals("", imap.disconnect());
		ConnectorException e = assertThrows(ConnectorException.class, () -> new GmailImapConnector(settings("keepalive", "true", "password", "bad")).listMailboxes());
		assertTrue(e.getMessage().contains("Invalid login/password"), e.getMessage());
		// A failed login keeps no session, so disconnect has nothing to close.
		assertEquals("", new GmailImapConnector(settings("keepalive", "true", "password", "bad")).disconnect());
	}

	@Test
	void logging() throws Exception {
		ConnectionSettings s = settings("showlog", "true");
		new GmailImapConnector(s).listMailboxes();
		List<String> log = s.getOutput().getRows().get(0).get("log");
		assertTrue(log.contains("IMAP Client: LOGIN *****"));
		assertTrue(log.contains("IMAP Server: * 0 EXISTS"));
		// Client and server lines are prefixed by direction, and the login arguments are masked,
		// so " pw" never appears.
		assertFalse(log.stream().anyMatch(l -> l.contains(" pw")));
		s = settings("showlog", "true", "logfile", dir + "/log.txt");
		s.setObject("logger", new ActivityLogger(dir + "/log.txt"));
		new GmailImapConnector(s).listMailboxes();
		// With an ActivityLogger in "logger", the same lines also reach the file, carrying the
		// prefix shown.
		assertTrue(Files.readString(dir.resolve("log.txt")).contains("3 [imap] IMAP Client: LOGIN *****"));
	}

	@Test
	void oauthLogin() throws Exception {
		deliver("one");
		// An empty password with an OAuthAccessToken switches login to AUTHENTICATE. The token
		// equals the account password so the server accepts it.
		ConnectionSettings s = settings("password", "", "OAuthAccessToken", "pw", "showlog", "true");
		new GmailImapConnector(s).listMessages(false);
		assertEquals(List.of("one"), column(s, "subject"));
		assertTrue(s.getOutput().getRows().get(0).get("log").contains("IMAP Client: AUTHENTICATE *****"));
	}
}
