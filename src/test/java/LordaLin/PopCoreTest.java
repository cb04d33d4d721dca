/*
 * Runs PopCore operations against an in-process GreenMail POP3 server that starts each test with
 * three messages. run fills ConnectionSettings with the server, port and credentials plus extra
 * input pairs, then calls one operation on a new PopCore. It returns the rows that operation left
 * in the settings' output, and column flattens one key of those rows for comparison. The tests
 * cover newest-first paging, date filtering, MIME part walking, attachment and EML files, part
 * retrieval, deletion, idle connection reuse and logging.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopCoreTest {
	/**
	 * Lets tests pass either a method reference such as PopCore::fetchByStartId or a lambda, and
	 * either one may throw.
	 */
	interface Op {
		void run(PopCore pop) throws Exception;
	}

	private GreenMail greenMail;
	private GreenMailUser user;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		// With dynamicPort the server's real port can differ from 3110, so run reads it back from
		// the POP3 service.
		greenMail = new GreenMail(new ServerSetup(3110, "127.0.0.1", "pop3").dynamicPort());
		greenMail.start();
		// The login bob, not the email address, is what run sends as the user.
		user = greenMail.setUser("bob@localhost", "bob", "pw-secret");
		deliver("Subject: one\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\nFrom: Ann <ann@localhost>\r\n"
				+ "To: bob@localhost\r\nCc: cy@localhost\r\n\r\nfirst\r\n");
		deliver("Subject: two\r\nDate: Mon, 1 Jun 2026 10:00:00 +0000\r\n\r\nsecond\r\n");
		// Delivery order gives the messages numbers 1 to 3. The third nests its parts:
		// quoted-printable ISO-8859-1 text, an alternative holding plain text and a related HTML
		// part, and a base64 attachment.
		deliver("Subject: three\r\nDate: Wed, 1 Jul 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"m\"\r\n\r\n"
				+ "--m\r\nContent-Type: text/plain; charset=\"ISO-8859-1\"; format=flowed\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\nGr=FC=DFe\r\n"
				+ "--m\r\nContent-Type: multipart/alternative; boundary=\"a\"\r\n\r\n"
				+ "--a\r\nContent-Type: text/plain\r\n\r\nalt\r\n"
				+ "--a\r\nContent-Type: multipart/related; boundary=\"r\"\r\n\r\n"
				+ "--r\r\nContent-Type: text/html\r\n\r\n<b>alt</b>\r\n--r--\r\n--a--\r\n"
				+ "--m\r\nContent-Type: text/plain; name=\"a.txt\"\r\nContent-Disposition: attachment; filename=\"a.txt\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\naGVsbG8=\r\n--m--\r\n");
	}

	@AfterEach
	void stop() {
		greenMail.stop();
	}

	private void deliver(String raw) throws Exception {
		// ISO-8859-1 maps each char to one byte, so the raw text reaches the parser unchanged.
		user.deliver(new jakarta.mail.internet.MimeMessage(null, new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
	}

	private List<Map<String, List<String>>> run(Op op, String... inputs) throws Exception {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setInput("server", "127.0.0.1");
		settings.setInput("port", "" + greenMail.getPop3().getPort());
		settings.setInput("user", "bob");
		settings.setInput("password", "pw-secret");
		// Extra inputs come as name/value pairs and are set after the defaults, so they can
		// replace them.
		for (int n = 0; n < inputs.length; n += 2) {
			settings.setInput(inputs[n], inputs[n + 1]);
		}
		op.run(new PopCore(settings));
		return settings.getOutput().getRows();
	}

	private static List<String> column(List<Map<String, List<String>>> rows, String name) {
		List<String> values = new ArrayList<String>();
		for (Map<String, List<String>> row : rows) {
			// A missing key gives a null entry, so absent values keep their row position; multiple
			// values are joined with commas.
			values.add(row.containsKey(name) ? String.join(",", row.get(name)) : null);
		}
		return values;
	}

	@Test
	void fetchByStartIdPagesNewestFirst() throws Exception {
		List<Map<String, List<String>>> rows = run(PopCore::fetchByStartId);
		// Without paging inputs all three messages come back, highest number first, so rows.get(2)
		// is the first message.
		assertEquals(List.of("3", "2", "1"), column(rows, "Id"));
		Map<String, List<String>> first = rows.get(2);
		assertEquals(List.of("one"), first.get("Subject"));
		assertEquals(List.of("Ann <ann@localhost>"), first.get("From"));
		assertEquals(List.of("bob@localhost"), first.get("To"));
		assertEquals(List.of("cy@localhost"), first.get("CC"));
		assertEquals(List.of("Mon, 1 Jan 2024 10:00:00 +0000"), first.get("Date"));
		assertEquals(List.of("7"), first.get("Size")); // as LIST reports it

		assertEquals(List.of("3", "2"), column(run(PopCore::fetchByStartId, "maxitems", "2"), "Id"));
		rows = run(PopCore::fetchByStartId, "itemsperpage", "2");
		assertEquals(List.of("3", "2"), column(rows, "Id"));
		// Every row of a page carries the next page index, and the last page carries none.
		assertEquals(List.of("1", "1"), column(rows, "nextpageindex"));
		rows = run(PopCore::fetchByStartId, "itemsperpage", "2", "startpageindex", "1");
		assertEquals(List.of("1"), column(rows, "Id"));
		assertNull(rows.get(0).get("nextpageindex"));

		// In uidmode, startid names a UID and listing starts there and goes down; an unknown UID
		// fails with ImapException.
		assertEquals(List.of("2", "1"), column(run(PopCore::fetchByStartId, "uidmode", "true", "startid", "2"), "Id"));
		ImapException unknown = assertThrows(ImapException.class, () -> run(PopCore::fetchByStartId, "uidmode", "true", "startid", "nope"));
		assertTrue(unknown.getMessage().contains("MessageUID (nope) not found."), unknown.getMessage());
	}

	@Test
	void fetchAfterDateKeepsLaterMessages() throws Exception {
		assertEquals(List.of("3", "2"), column(run(PopCore::fetchAfterDate, "dateAfter", "2026-05-01"), "Id"));
		// A numeric dateAfter is accepted too, and here it leaves only message 3.
		assertEquals(List.of("3"), column(run(PopCore::fetchAfterDate, "dateAfter", "1781481600"), "Id"));
		// dateAfter can't be combined with paging.
		ConnectorException paging = assertThrows(ConnectorException.class,
				() -> run(PopCore::fetchAfterDate, "dateAfter", "2026-05-01", "itemsperpage", "2"));
		assertTrue(paging.getMessage().contains("must be empty"));
	}

	@Test
	void includeMessageWritesBodyPartsAndFiles() throws Exception {
		String att = dir.resolve("att").toString(), eml = dir.resolve("eml").toString();
		// The inputs start at message 3, take one message, and ask for the body, the attachment
		// files and an EML copy.
		String[] inputs = {"startid", "3", "maxitems", "1", "IncludeMessage", "true", "DownloadAttachments", "true",
				"AttachmentFolder", att, "EMLFolder", eml};
		Map<String, List<String>> row = run(PopCore::fetchByStartId, inputs).get(0);
		assertEquals(List.of("Gr\u00fc\u00dfe"), row.get("body"));
		// Leaf parts get dotted ids by position: 2.1 is the plain part inside the alternative, and
		// 2.2.1 is the HTML inside the related part.
		assertEquals(List.of("1", "2.1", "2.2.1", "3"), row.get("part:id"));
		assertEquals(List.of("text/plain", "text/plain", "text/html", "text/plain"), row.get("part:contenttype"));
		assertEquals(List.of("a.txt"), row.get("Attachments"));
		// Files go into a subfolder named after the message id.
		assertEquals("hello", Files.readString(dir.resolve("att/3/a.txt")));
		assertTrue(Files.readString(dir.resolve("eml/3/3.eml")).startsWith("Subject: three"));

		Files.writeString(dir.resolve("att/3/a.txt"), "kept");
		// An existing file is kept and the new one gets a _1 suffix before the extension; with
		// Overwrite true the file is replaced instead.
		assertEquals(List.of("a_1.txt"), run(PopCore::fetchByStartId, inputs).get(0).get("Attachments"));
		assertEquals("kept", Files.readString(dir.resolve("att/3/a.txt")));
		String[] overwrite = java.util.Arrays.copyOf(inputs, inputs.length + 2);
		overwrite[inputs.length] = "Overwrite";
		overwrite[inputs.length + 1] = "true";
		assertEquals(List.of("a.txt"), run(PopCore::fetchByStartId, overwrite).get(0).get("Attachments"));
		assertEquals("hello", Files.readString(dir.resolve("att/3/a.txt")));
		assertTrue(Files.readString(dir.resolve("eml/3/3.eml")).startsWith("Subject: three"));

		// Without a folder, the attachment comes back in the row as base64.
		assertEquals(List.of("aGVsbG8="), run(PopCore::fetchByStartId, "startid", "3", "maxitems", "1",
				"IncludeMessage", "true", "DownloadAttachments", "true").get(0).get("AttachmentData"));
		deliver("Subject: four\r\nContent-Type: multipart/mixed; boundary=\"m\"\r\n\r\n--m\r\nContent-Type: text/plain\r\n\r\nx\r\n"
				+ "--m\r\nContent-Disposition: attachment; filename=\"../x\"\r\n\r\nevil\r\n--m--\r\n");
		// inputs[1] is the startid value, so this reruns the same inputs on message 4. That
		// message's attachment name points to the parent folder, and nothing may be written there.
		inputs[1] = "4";
		ConnectorException outside = assertThrows(ConnectorException.class, () -> run(PopCore::fetchByStartId, inputs));
		assertTrue(outside.getMessage().contains("outside the attachment folder"), outside.getMessage());
		assertFalse(Files.exists(dir.resolve("att/x")));
	}

	@Test
	void retrieveAttachmentPartByIdOrName() throws Exception {
		assertEquals(List.of("hello"), run(PopCore::retrieveAttachmentPart, "id", "3", "partid", "3").get(0).get("content"));
		// By default the decoded text comes back, while the popgetpart operation returns base64
		// instead.
		assertEquals(List.of("aGVsbG8="),
				run(PopCore::retrieveAttachmentPart, "id", "3", "partid", "3", "operation", "popgetpart").get(0).get("content"));
		String local = dir.resolve("part.txt").toString();
		// With localfile the part is written to that file, and its path is returned as the
		// content.
		assertEquals(List.of(local), run(PopCore::retrieveAttachmentPart, "id", "3", "partfilename", "a.txt", "localfile", local)
				.get(0).get("content"));
		assertEquals("hello", Files.readString(dir.resolve("part.txt")));
		String log = dir.resolve("part.log").toString();
		run(PopCore::retrieveAttachmentPart, "id", "3", "partid", "3", "logfile", log, "verbosity", "3");
		// Verbosity 3 logs the protocol exchange all the way through QUIT.
		assertTrue(Files.readString(Path.of(log)).contains("POP Client: QUIT"));
		assertEquals("Id must be specified.", assertThrows(ConnectorException.class,
				() -> run(PopCore::retrieveAttachmentPart, "partid", "3")).getMessage());
		assertEquals("PartId or PartFileName must be specified.", assertThrows(ConnectorException.class,
				() -> run(PopCore::retrieveAttachmentPart, "id", "3")).getMessage());
		assertEquals("The requested attachment part or file could not be found.", assertThrows(ConnectorException.class,
				() -> run(PopCore::retrieveAttachmentPart, "id", "3", "partid", "9")).getMessage());
	}

	@Test
	void deleteMessageRemovesItFromTheServer() throws Exception {
		// After message 1 is deleted, the remaining messages are renumbered while their UIDs stay
		// 3 and 2, so UID 3 maps to message number 2.
		run(PopCore::deleteMessage, "Id", "1");
		assertEquals(List.of("three", "two"), column(run(PopCore::fetchByStartId), "Subject"));
		assertEquals(List.of("3", "2"), column(run(PopCore::fetchByStartId, "uidmode", "true"), "Id"));
		run(pop -> {
			pop.open();
			assertEquals(2, pop.findMessageByUid("3"));
		});
	}

	@Test
	void keepaliveReusesTheIdleClient() throws Exception {
		String log = dir.resolve("pool.log").toString();
		// disconnectIdle describes the pooled connection it closes, and it returns an empty string
		// when none is left.
		Op disconnect = pop -> assertEquals("Disconnected: 127.0.0.1 for user: bob ", pop.disconnectIdle());
		for (int n = 0; n < 2; n++) {
			assertEquals(3, run(PopCore::fetchByStartId, "keepalive", "true", "logfile", log, "verbosity", "3").size());
		}
		// split with -1 keeps trailing empty strings, so length minus one counts the occurrences.
		// One connect over two runs shows the idle client was reused.
		assertEquals(1, Files.readString(Path.of(log)).split("connecting to host", -1).length - 1);
		run(disconnect, "keepalive", "true");
		run(pop -> assertEquals("", pop.disconnectIdle()), "keepalive", "true");
	}

	@Test
	void logfileGetsClientAndServerLinesWithoutPassword() throws Exception {
		String log = dir.resolve("pop.log").toString();
		run(PopCore::fetchByStartId, "logfile", log, "verbosity", "3", "IncludeMessage", "true");
		String text = Files.readString(Path.of(log));
		assertTrue(text.contains("POP Client: RETR 3") && text.contains("POP Server: +OK 3 "), text);
		// The password never appears in the log.
		assertFalse(text.contains("pw-secret"));
	}
}
