/*
 * Tests HttpOfflineTestReader, which answers a request from a recorded test file. The file's first
 * line holds '|'-separated directives, and ranges such as ResponseLines=3,4 name lines counted
 * from 1 after that line, both ends included. Each test writes such a file with file and wraps it
 * in a ReplayContext. It then runs a fresh reader with run, which collects the status line,
 * headers, cookies, texts and notices in an HttpResponseWriter. fails checks the exception type
 * and a fragment of its message. Most tests also check how a mismatch between the request and the
 * recording is reported.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class HttpOfflineTestReaderTest {
	@TempDir
	Path dir;

	private String file(String name, String... lines) throws Exception {
		Path path = dir.resolve(name);
		// Lines are joined with CRLF and given no trailing line break.
		Files.writeString(path, String.join("\r\n", lines));
		return path.toString();
	}

	/**
	 * A new reader is made per run, so only the context carries over between runs.
	 */
	private static HttpResponseWriter run(ReplayContext context, String method, Object body) throws ConnectorException {
		HttpResponseWriter writer = new HttpResponseWriter();
		new HttpOfflineTestReader(context).runTest(writer, method, body);
		return writer;
	}

	private static <T extends ConnectorException> T fails(Class<T> type, String message, Executable call) {
		T e = assertThrows(type, call);
		// The real message is passed as the assertion message, so a failed check shows what was
		// thrown.
		assertTrue(e.getMessage().contains(message), e.getMessage());
		return e;
	}

	@Test
	void getReplaysStatusHeadersCookieAndBody() throws Exception {
		ReplayContext context = new ReplayContext(file("get.txt", "StatusCode=201|ResponseHeaders=1,2|ResponseLines=3,4",
			"Content-Type: text/plain", "Set-Cookie: sid=abc=1", "hello", "world"));
		// A buffer of 4 is shorter than every line, so each line has to be read across several
		// fills.
		context.setReaderBufferSize(4);
		HttpResponseWriter writer = run(context, "GET", null);
		// The status line carries no reason phrase, only a trailing space.
		assertEquals("HTTP/1.1 201 ", writer.getStatusLine());
		assertEquals(List.of("state 0", "state 1"), writer.getNotices());
		assertEquals("text/plain", writer.getValues().get("HttpOfflineTestResponseHeaders:content-type"));
		// Header names are lowercased under a fixed prefix. The cookie is split at the first '=',
		// so "sid=abc=1" gives sid with value abc=1.
		assertEquals("sid=abc=1", writer.getValues().get("HttpOfflineTestResponseHeaders:set-cookie"));
		assertEquals("abc=1", writer.getCookies().get("sid"));
		// Text 1 is the response body, with CRLF after every line including the last; text 0 holds
		// the request side.
		assertEquals("hello\r\nworld\r\n", writer.getText(1, "UTF-8"));
		assertTrue(writer.isEnded(1));
	}

	static Stream<Arguments> postBodies() {
		// Each case gives a validation type with options, the recorded request lines, a matching
		// body, a mismatching body and the expected message fragment. The matching bodies differ
		// on purpose, by parameter order, encoding, element order or case, and the text case
		// passes a byte array.
		return Stream.of(
			Arguments.of("url", new String[] { "a=1&b=x%20y" }, "b=x+y&a=1", "a=1&b=z", "Missing parameters include b=x y"),
			Arguments.of("xml|IgnoreOrder", new String[] { "<r x=\"1\">", " <a>1</a>", " <b>2</b>", "</r>" },
				"<r x=\"1\"><b>2</b><a>1</a></r>", "<r x=\"1\"><a>1</a><b>3</b></r>", "Expected element b to have value 2, but instead found 3"),
			Arguments.of("json|IgnoreOrder", new String[] { "{\"a\":{\"d\":1},\"b\":2,\"c\":[\"x\"]}" }, "{\"b\":2,\"a\":{\"d\":1},\"c\":[\"x\"]}",
				"{\"a\":{\"d\":1},\"b\":2,\"c\":[\"y\"]}", "to have value \"x\", but instead found \"y\""),
			Arguments.of("ndjson", new String[] { "{\"a\":1}", "{\"b\":2}" }, "{\"a\":1}\n{\"b\":2}\n", "{\"a\":1}\n{\"b\":3}", "Index: 1."),
			Arguments.of("text|CaseInsensitive", new String[] { "Hello World" }, "hello world".getBytes(StandardCharsets.UTF_8),
				"Hello", "does not match the expected request text"));
	}

	@ParameterizedTest
	@MethodSource("postBodies")
	void postIsValidatedByType(String type, String[] expected, Object good, Object bad, String message) throws Exception {
		String[] lines = new String[expected.length + 2];
		lines[0] = "ValidateRequest=" + type + "|RequestLines=1," + expected.length + "|ResponseLines=" + (expected.length + 1) + ","
			+ (expected.length + 1);
		System.arraycopy(expected, 0, lines, 1, expected.length);
		lines[expected.length + 1] = "ok";
		ReplayContext context = new ReplayContext(file("post.txt", lines));
		HttpResponseWriter writer = run(context, "POST", good);
		assertEquals(String.join("\r\n", expected) + "\r\n", writer.getText(0, "UTF-8"));
		assertEquals("ok\r\n", writer.getText(1, "UTF-8"));
		fails(ConnectorException.class, message, () -> run(context, "POST", bad));
		// A POST without a body must fail whatever the validation type.
		fails(ConnectorException.class, "failed to submit postdata", () -> run(context, "POST", null));
	}

	@Test
	void urlMethodAndHeadersAreValidated() throws Exception {
		// RequestHeaders=1,4 spans the request line and three headers, and SkipHeaders leaves
		// X-Trace out of the comparison.
		String[] lines = { "ValidateUrl=http://h/p?a=1&b=2|ValidateHttpMethod=POST|ValidateRequestHeaders|RequestHeaders=1,4"
			+ "|SkipHeaders=x-trace", "POST /p HTTP/1.1", "Host: h", "X-Trace: 1", "X-Api-Key: k1" };
		ReplayContext context = new ReplayContext(file("check.txt", lines));
		// Query parameters in another order still match the recorded URL.
		context.setRequestUrl("http://h/p?b=2&a=1");
		context.getRequestHeaders().put("X-Api-Key", "k1");
		// Submitted headers are echoed in the writer under a prefix, with lowercased names.
		assertEquals("k1", run(context, "POST", null).getValues().get("HttpOfflineTestRequestHeaders:x-api-key"));
		fails(ImapException.class, "Submitted GET. Expected POST.", () -> run(context, "GET", null));
		context.getRequestHeaders().put("X-Api-Key", "k2");
		fails(ImapException.class, "(X-Api-Key) value does not match", () -> run(context, "POST", null));
		context.getRequestHeaders().clear();
		fails(ImapException.class, "make sure all the RequestHeaders", () -> run(context, "POST", null));
		context.setRequestUrl("http://h/q?a=1&b=2");
		fails(ImapException.class, "submitted url does not match", () -> run(context, "POST", null));

		// Without ValidateRequestHeaders the headers are not compared.
		lines[0] = lines[0].replace("|ValidateRequestHeaders", "").replace("/p?", "/q?");
		context.setTestFile(file("check.txt", lines));
		run(context, "POST", null);
	}

	@Test
	void encodedAndStreamedResponses() throws Exception {
		ReplayContext encoded = new ReplayContext(file("enc.txt", "EncodeResponse|ResponseLines=1,2", "aGVsbG8g", "d29ybGQ="));
		// The response lines are base64, and the writer receives the decoded text with no line
		// breaks between them.
		assertEquals("hello world", run(encoded, "GET", null).getText(1, "UTF-8"));

		Files.writeString(dir.resolve("Body.bin"), "streamed body");
		// StreamResponse names a file beside the test file. Its bytes go to the context's output
		// stream, while the writer's text stays empty but is ended.
		ReplayContext streamed = new ReplayContext(file("stream.txt", "StreamResponse=Body.bin", ""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		streamed.setOutputStream(out);
		HttpResponseWriter writer = run(streamed, "GET", null);
		assertEquals("streamed body", out.toString(StandardCharsets.UTF_8));
		assertEquals("", writer.getText(1, "UTF-8"));
		assertTrue(writer.isEnded(1));
	}

	@Test
	void failureDirectives() throws Exception {
		HttpResponseWriter writer = new HttpResponseWriter();
		ReplayContext disconnect = new ReplayContext(file("d.txt", "StatusCode=200|FireDisconnect", ""));
		fails(ImapException.class, "Disconnect error", () -> new HttpOfflineTestReader(disconnect).runTest(writer, "GET", null));
		// The writer is kept outside the call so its notices can be checked after the throw.
		assertEquals(List.of("state 0", "error 1: Disconnect error"), writer.getNotices());
		fails(ImapException.class, "Timeout", () -> run(new ReplayContext(file("t.txt", "FireTimeout", "")), "GET", null));

		HttpResponseWriter partial = new HttpResponseWriter();
		ReplayContext incomplete = new ReplayContext(file("i.txt", "IncompleteResponse|ResponseLines=1,1", "part"));
		fails(IncompleteResponseException.class, "incomplete", () -> new HttpOfflineTestReader(incomplete).runTest(partial, "GET", null));
		// Lines delivered before the incomplete response is reported stay in the writer.
		assertEquals("part\r\n", partial.getText(1, "UTF-8"));

		ReplayContext interrupted = new ReplayContext(file("n.txt", "Interrupted|ResponseLines=1,1", "x"));
		// The Interrupted directive fails unless interrupt() was called during the run.
		fails(ConnectorException.class, "interrupt() was not called", () -> run(interrupted, "GET", null));
		HttpOfflineTestReader reader = new HttpOfflineTestReader(interrupted);
		// Every block written calls interrupt() and drops the data, so the run ends with
		// "Interrupted.".
		interrupted.setOutputStream(new ByteArrayOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				reader.interrupt();
			}
		});
		fails(ImapException.class, "Interrupted.", () -> reader.runTest(new HttpResponseWriter(), "GET", null));
	}

	@Test
	void nextDataBlocksAnswerSuccessiveRuns() throws Exception {
		ReplayContext context = new ReplayContext(file("next.txt", "NextData=3|ResponseLines=1,1", "first", "",
			"NextData=2|ValidateHttpMethod=POST|ResponseLines=1,1", "second", "ResponseLines=1,1", "third"));
		RequestWrapper request = new RequestWrapper(context);
		RequestSender sender = new RequestSender();
		for (String expected : new String[] { "first", "second", "third", "first" })
			assertEquals(expected + "\r\n", sender.send(request, "POST"));
		// A failure starts the sequence again.
		fails(ImapException.class, "Submitted GET", () -> sender.send(request, "GET"));
		assertEquals("first\r\n", sender.send(request, "POST"));
	}

	@Test
	void compareUrls() throws Exception {
		// An encoded space in the path matches a literal one, and parameter order is ignored.
		HttpOfflineTestReader.compareUrls(null, "http://h/a%20b?x=1&y=2", "http://h/a b?y=2&x=1");
		fails(ImapException.class, "Missing parameters include y=2", () -> HttpOfflineTestReader.compareUrls(null, "http://h/p?x=1&y=2",
			"http://h/p?x=1&z=2"));
		// One parameter against two fails on the count before any names are compared.
		fails(ImapException.class, "number of submitted parameters", () -> HttpOfflineTestReader.compareUrls(null, "http://h/p?x=1",
			"http://h/p?x=1&y=2"));
		HttpOfflineTest info = new HttpOfflineTest();
		info.skipUrlParameters = new String[] { "sig" };
		// Skipping "sig" must let both "sig=a" and "SIGNATURE=b" differ, and the empty pairs from
		// the trailing "&&" must not count.
		HttpOfflineTestReader.compareUrls(info, "http://h/p?x=1&sig=a", "http://h/p?SIGNATURE=b&x=1&&");
	}

	@Test
	void getVerifierChecksHostAndPort() throws Exception {
		String callback = file("callback.txt", "StatusCode=200|ResponseLines=1,1",
			"{\"LocalHost\":\"localhost\",\"localport\":\"8080\",\"verifier\":\"v123\"}");
		ReplayContext context = new ReplayContext(file("other.txt", ""));
		assertEquals("v123", HttpOfflineTestReader.getVerifier(context, callback, "127.0.0.1", 8080));
		assertEquals(callback, context.getTestFile());
		fails(ConnectorException.class, "A different port was expected",
			() -> HttpOfflineTestReader.getVerifier(context, callback, "localhost", 8081));
		fails(ConnectorException.class, "A different localhost was expected",
			() -> HttpOfflineTestReader.getVerifier(context, callback, "otherhost", 8080));
		String noPort = file("noport.txt", "StatusCode=200|ResponseLines=1,1", "{\"localhost\":\"localhost\",\"localport\":\"abc\"}");
		// A port that is not a number is reported the same way as a wrong one.
		fails(ConnectorException.class, "A different port was expected",
			() -> HttpOfflineTestReader.getVerifier(context, noPort, "localhost", 8080));
	}
}
