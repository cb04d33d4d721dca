/*
 * Checks how MailSearchRequest turns a QueryContext into a request. Where-clause filters, query
 * text and insert values become a URL, a search string, a raw MIME draft or a JSON body. The
 * helpers build a messages table whose column properties decide which filters are sent, reported
 * or dropped. url decodes the result so that expected strings can show quotes and spaces
 * literally. Filters the server can't fully apply are collected in the request's errors list.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Base64;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

public class MailSearchRequestTest {
	static final String BASE = "https://gmail.googleapis.com/gmail/v1";

	/**
	 * Every column is filterable, and only a column named Id gets both boolean FieldMeta flags
	 * set. Extra properties come as key/value pairs, so an odd count would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static FieldMeta column(String name, int type, String... props) {
		FieldMeta meta = new FieldMeta(name, type, name.equals("Id"), name.equals("Id"));
		meta.setProperty("other:filterable", "true");
		for (int i = 0; i < props.length; i += 2) {
			meta.setProperty(props[i], props[i + 1]);
		}
		return meta;
	}

	/**
	 * The table's INBOX label is why every list URL starts with labelIds=INBOX. The email flag
	 * makes From and To send only the address part. Subject accepts just = and LIKE, Snippet is a
	 * partial filter, and Date lists its own operators.
	 */
	static QueryContext messages(QueryValue where) {
		return new QueryContext("Messages", Mode.SELECT).setProperty("other:labelId", "INBOX").setWhere(where)
				.addColumn(column("Id", Types.VARCHAR)).addColumn(column("LabelIds", Types.VARCHAR))
				.addColumn(column("From", Types.VARCHAR, "other:queryFilter", "true", "other:isEmail", "true", "other:filterName", "from"))
				.addColumn(column("To", Types.VARCHAR, "other:queryFilter", "true", "other:isEmail", "true", "other:filterName", "to"))
				.addColumn(column("Subject", Types.VARCHAR, "other:queryFilter", "true", "other:supportedoperators", "=,LIKE"))
				.addColumn(column("Snippet", Types.VARCHAR, "other:queryFilter", "true", "other:isPartialFilter", "true"))
				.addColumn(column("Date", Types.TIMESTAMP, "other:queryFilter", "true", "other:supportedoperators", "=,>,>=,<"));
	}

	static QueryValue cmp(String column, Operator op, String value) {
		return new QueryValue(new FilterField(column), op, value);
	}

	static String url(MailSearchRequest request) throws Exception {
		// URLDecoder also turns plus signs into spaces, so expected strings are compared against
		// the fully decoded form.
		return URLDecoder.decode(request.buildRequestUrl(), StandardCharsets.UTF_8);
	}

	static String url(QueryValue where) throws Exception {
		return url(new MailSearchRequest(new SearchConfig(BASE), messages(where)));
	}

	@Test
	public void filtersBecomeRequestUrl() throws Exception {
		// An equality on Id puts the id into the path and leaves out the label and query
		// parameters.
		assertEquals(BASE + "/users/me/messages/abc", url(cmp("Id", Operator.EQUAL, "abc")));
		// A comma list becomes one labelIds parameter per label, placed after the table's own
		// label.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&labelIds=STARRED&labelIds=UNREAD",
				url(cmp("LabelIds", Operator.EQUAL, "STARRED,UNREAD")));
		// AND joins terms with one space, and the display name is stripped from the email value
		// before it is quoted.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=from:\"ann@x.org\" to:\"bob@y.org\"",
				url(new CompoundValue(cmp("From", Operator.EQUAL, "Ann <ann@x.org>"), Connector.And, cmp("To", Operator.EQUAL, "bob@y.org"))));
		// OR wraps each side in parentheses and joins the two with two spaces and OR.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=(from:\"ann@x.org\")  OR (to:\"bob@y.org\")",
				url(new CompoundValue(cmp("From", Operator.EQUAL, "ann@x.org"), Connector.Or, cmp("To", Operator.EQUAL, "bob@y.org"))));
		CompoundValue fromOrTo = new CompoundValue(cmp("From", Operator.EQUAL, "ann@x.org"), Connector.Or, cmp("To", Operator.EQUAL, "bob@y.org"));
		// An AND of two OR groups places the rendered groups side by side. Subject has no
		// filterName, so its column name is used instead.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=(from:\"ann@x.org\")  OR (to:\"bob@y.org\") (Subject:\"hi\")  OR (from:\"cy@x.org\")",
				url(new CompoundValue(fromOrTo, Connector.And, new CompoundValue(cmp("Subject", Operator.EQUAL, "hi"), Connector.Or, cmp("From", Operator.EQUAL, "cy@x.org")))));
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=(from:\"ann@x.org\")  OR (to:\"bob@y.org\") Subject:\"hi\"",
				url(new CompoundValue(fromOrTo, Connector.And, cmp("Subject", Operator.EQUAL, "hi"))));
		// BIGGER on a day gives after: the previous day, and SMALLER on a day with a time gives
		// before: the following day, so the time part drops out.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=after:2024/01/09 before:2024/01/21",
				url(new CompoundValue(cmp("Date", Operator.BIGGER, "2024-01-10"), Connector.And, cmp("Date", Operator.SMALLER, "2024-01-20 08:30"))));
	}

	@Test
	public void dateFiltersGiveCalendarDayBounds() throws Exception {
		// Day bounds are computed in the default zone, so the test fixes the zone and restores the
		// JVM-wide setting in finally for later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// EQUAL on one day widens to after the day before and before the day after.
			assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=after:2025/03/14 before:2025/03/16",
					url(cmp("Date", Operator.EQUAL, "2025-03-15")));
			// The date bounds come first, ahead of the other AND term.
			assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=after:2025/03/14 before:2025/03/16 from:\"ann@x.org\"",
					url(new CompoundValue(cmp("Date", Operator.EQUAL, "2025-03-15"), Connector.And, cmp("From", Operator.EQUAL, "ann@x.org"))));
			// across the change to summer time
			assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=after:2025/03/30",
					url(cmp("Date", Operator.BIGGER_EQUAL, "2025-03-31")));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void queryTextGivesPageTokenOrId() throws Exception {
		MailSearchRequest request = new MailSearchRequest(new SearchConfig(BASE), messages(null));
		// Plain query text is sent as a page token after the label parameter.
		request.setQueryText("page2");
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&pageToken=page2", url(request));
		request = new MailSearchRequest(new SearchConfig(BASE), messages(null));
		// An id= prefix switches to the single-message path and marks the id filter as set.
		request.setQueryText("id=m42");
		assertEquals(BASE + "/users/me/messages/m42", url(request));
		assertTrue(request.isIdFilterSet());
	}

	@Test
	public void partialFiltersAreReported() throws Exception {
		// a partial filter still narrows the request; the caller applies it to the results
		MailSearchRequest request = new MailSearchRequest(new SearchConfig(BASE), messages(cmp("Snippet", Operator.EQUAL, "hi")));
		// The partial Snippet filter is still sent under its column name, and it is also reported
		// as UNSUPPORTED_FILTER.
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX&q=Snippet:\"hi\"", url(request));
		assertEquals(ErrorCode.UNSUPPORTED_FILTER, request.errors.get(0).getCode());
		// a LIKE in an OR group makes the whole group unusable
		request = new MailSearchRequest(new SearchConfig(BASE), messages(
				new CompoundValue(cmp("Subject", Operator.LIKE, "%hi%"), Connector.Or, cmp("From", Operator.EQUAL, "a@x.org"))));
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX", url(request));
		// The group yields one error rather than one per term.
		assertEquals(1, request.errors.size());
		// an operator the column doesn't list is left out unreported
		request = new MailSearchRequest(new SearchConfig(BASE), messages(cmp("From", Operator.LIKE, "%a%")));
		assertEquals(BASE + "/users/me/messages?labelIds=INBOX", url(request));
		assertTrue(request.errors.isEmpty());
	}

	/**
	 * Every draft column is a plain VARCHAR without key flags. The non-ASCII subject and body
	 * check that encoding survives the MIME round trip, and AttachmentPath may name a folder or a
	 * single file.
	 */
	static QueryContext drafts(String attachmentPath) {
		QueryContext drafts = new QueryContext("Drafts", Mode.INSERT);
		for (String name : new String[] { "To", "From", "Cc", "Bcc", "Subject", "Content", "AttachmentPath" }) {
			drafts.addColumn(new FieldMeta(name, Types.VARCHAR, false, false));
		}
		return drafts.setInsertValue("To", "bob@y.org").setInsertValue("From", "ann@x.org").setInsertValue("Cc", "cc@y.org")
				.setInsertValue("Bcc", "bcc@y.org").setInsertValue("Subject", "Grüße").setInsertValue("Content", "Grüß dich, Bob")
				.setInsertValue("AttachmentPath", attachmentPath);
	}

	@Test
	public void draftIsRawMimeMessage(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.txt"), "first");
		Files.writeString(dir.resolve("b.txt"), "second");
		MailSearchRequest request = new MailSearchRequest(new SearchConfig(BASE), drafts(dir.toString()));
		// An insert into Drafts posts to the drafts collection, with no query parameters.
		assertEquals(BASE + "/users/me/drafts", request.buildRequestUrl());
		// With true, buildRawMessage returns JSON whose raw member holds the message in base64,
		// which the basic decoder reads back into a MimeMessage.
		JsonObject json = JsonParser.parseString(request.buildRawMessage(true)).getAsJsonObject();
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(Base64.getDecoder().decode(json.get("raw").getAsString())));
		assertEquals("Grüße", mime.getSubject());
		assertEquals("bob@y.org", mime.getHeader("To", ","));
		assertEquals("ann@x.org", mime.getHeader("From", ","));
		assertEquals("cc@y.org", mime.getHeader("Cc", ","));
		assertEquals("bcc@y.org", mime.getHeader("Bcc", ","));
		Multipart parts = (Multipart) mime.getContent();
		// The message holds one text part plus one part for each file in the folder.
		assertEquals(3, parts.getCount());
		assertEquals("Grüß dich, Bob", parts.getBodyPart(0).getContent().toString().trim());
		String attached = "";
		for (int i = 1; i < 3; i++) {
			attached += parts.getBodyPart(i).getFileName() + "=" + new String(parts.getBodyPart(i).getInputStream().readAllBytes()) + ";";
		}
		// Folder listing order is not fixed, so both attachment orders pass.
		assertTrue(attached.equals("a.txt=first;b.txt=second;") || attached.equals("b.txt=second;a.txt=first;"), attached);
	}

	@Test
	public void attachmentsOver25MbFail(@TempDir Path dir) throws Exception {
		Path big = dir.resolve("big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
			// The file is one byte over 25 * 1024 * 1024 bytes, and setLength sizes it without
			// writing its contents.
			file.setLength(25 * 1024 * 1024 + 1);
		}
		MailSearchRequest request = new MailSearchRequest(new SearchConfig(BASE), drafts(big.toString()));
		ConnectorException e = assertThrows(ConnectorException.class, () -> request.buildRawMessage(true));
		// The failure carries its code as the string 500.
		assertEquals("500", e.getCode());
	}

	@Test
	public void insertValuesBecomeJson() throws Exception {
		QueryContext labels = new QueryContext("Labels", Mode.INSERT)
				.addColumn(new FieldMeta("Id", Types.VARCHAR, true, true))
				.addColumn(new FieldMeta("Name", Types.VARCHAR, false, false))
				.addColumn(new FieldMeta("Visibility", Types.VARCHAR, false, false).setProperty("other:insertName", "labelListVisibility"))
				.setInsertValue("Id", "x").setInsertValue("Name", "Work").setInsertValue("Visibility", "labelShow");
		// The Id column is left out and Name becomes name, while other:insertName replaces the key
		// for Visibility; members follow column order.
		assertEquals("{\"name\":\"Work\",\"labelListVisibility\":\"labelShow\"}",
				new MailSearchRequest(new SearchConfig(BASE), labels).buildRawMessage(false));
		// wrapJsonRaw puts the given string unchanged into a raw member.
		assertEquals("{\"raw\":\"YQ==\"}", MailSearchRequest.wrapJsonRaw("YQ=="));
	}
}
