/*
 * Replays an HTTP exchange from a test file in place of a network call. runTest reads the file,
 * and findWorkingLines picks a directive line. parseDirectives turns that line's pipe-separated
 * settings into an HttpOfflineTest. The run then checks the submitted URL, method, headers and
 * body against line ranges of the file, and writes the status, headers and body to an
 * HttpResponseWriter. The static nextDataCount is shared by every instance and picks which block
 * of a NextData chain the next run uses; it advances after a run that lands on a chained block,
 * and resets when the block does not chain further, on a ConnectorException, or when
 * checkFileChanged sees a new file. getVerifier separately reads OAuth callback data from a test
 * file and returns its verifier.
 */
package LordaLin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class HttpOfflineTestReader {
	/**
	 * Number of NextData hops findWorkingLines makes before it stops; being static, it carries
	 * from one run and one instance to the next, so repeated runs on a chained file walk its
	 * blocks in turn.
	 */
	private static int nextDataCount = 0;
	/**
	 * Index of the directive line chosen by the latest findWorkingLines call; parseDirectives adds
	 * lineIndex + 1 to each range so ranges count from the line after it.
	 */
	private int lineIndex;
	/**
	 * Set by interrupt() and cleared when each runTest starts; only the Interrupted directive
	 * check reads it.
	 */
	private boolean interrupted;
	/**
	 * Static, so checkFileChanged compares against the file of whichever instance called it last.
	 */
	private static String previousFilePath = "";
	private final ReplayContext context;
	private final String filePath;
	/**
	 * Reported and thrown for FireDisconnect or FireTimeout; the FireTimeout directive replaces it
	 * with "Timeout", and nothing sets it back for later runs of this instance.
	 */
	private String errorMessage = "Disconnect error";

	public HttpOfflineTestReader(ReplayContext context) {
		this.context = context;
		// The path is read once here and the field is final, so a later setTestFile on the context
		// does not change this reader's file.
		this.filePath = context.getTestFile();
	}

	/**
	 * Resets the chain counter only when the path differs from the one seen by the previous call,
	 * so a new file starts at its first block; two calls with the same path in a row leave the
	 * counter alone.
	 */
	public void checkFileChanged() {
		if (!filePath.equals(previousFilePath))
			resetNextDataCount();

		// Recorded on every call, changed or not.
		previousFilePath = filePath;
	}

	/**
	 * Points the given context at the callback test file, passes a RequestWrapper over it to
	 * RequestSender.send with "POST", and reads the reply's top-level children into a table keyed
	 * by lowercased name. The file's localhost and localport must match the caller's host and
	 * port; then its verifier value is returned, or null when the file has no verifier entry.
	 */
	public static String getVerifier(ReplayContext benchContext, String oauthCallbackTestFile, String localHost, int localPort)
		throws ConnectorException {
		try {
			// This changes the caller's context, so later uses of benchContext see the callback
			// file as their test file.
			benchContext.setTestFile(oauthCallbackTestFile);
			RequestWrapper request = new RequestWrapper(benchContext);
			String response = new RequestSender().send(request, "POST");
			TreeDocument xml = new TreeDocument();
			xml.load(response);
			xml.setXPath("/");

			// A reply with no children under the root is treated as a broken test file.
			if (xml.getChildCount() == 0)
				throw new ConnectorException("", "There is a problem with the test file.");

			Hashtable<String, String> callbackTestData = new Hashtable<String, String>();
			for (int i = 0; i < xml.getChildCount(); ++i) {
				// Double quotes are stripped from each value; with duplicate names the later child
				// replaces the earlier one in the table.
				callbackTestData.put(xml.getChildName(i).toLowerCase(), StringUtil.replace(xml
					.getChildValue(i), "\"", ""));
			}

			String callbackHost = callbackTestData.get("localhost");
			int callbackPort = StringUtil.toInt(callbackTestData.get("localport"), 0);

			if ("localhost".equals(localHost)) {
				localHost = "127.0.0.1";
			}

			if ("localhost".equals(callbackHost)) {
				callbackHost = "127.0.0.1";
			}

			// A file without a localhost entry leaves callbackHost null, and this comparison
			// fails.
			if (!localHost.equals(callbackHost)) {
				throw new ConnectorException("", "A different localhost was expected");
			}

			if (localPort != callbackPort) {
				throw new ConnectorException("", "A different port was expected");
			}

			return callbackTestData.get("verifier");
		} catch (ConnectorException e) {
			// Every failure here, including the checks above, resets the chain counter and is
			// rethrown with only its message.
			resetNextDataCount();
			throw new ConnectorException("", ExceptionUtil.getMessage(e));
		}
	}

	/**
	 * Sends the next run of any reader back to the first block of a chain.
	 */
	public static void resetNextDataCount() {
		nextDataCount = 0;
	}

	public void interrupt() {
		interrupted = true;
	}

	/**
	 * Order matters. Directives, URL, method and request headers are checked before anything is
	 * written. Then, when a StatusCode is set, state 0 is notified, and simulated disconnect,
	 * timeout or reset directives fail the run. After that the status and response headers are
	 * written, state 1 is notified, and the request body is validated and streamed. The response
	 * body is streamed next, and only then do the IncompleteResponse and Interrupted directives
	 * end the run with an exception.
	 */
	public void runTest(HttpResponseWriter response, String requestMethod, Object requestEntityBody) throws ConnectorException {
		interrupted = false;
		String charset = context.getCharset();
		String fileData = StringUtil.startsWith(filePath, "base64://", true) ? StringUtil.decodeBase64String(filePath
			.substring(9)) : StringUtil.readFile(filePath, "utf-8");
		// Raw mode always splits on CRLF; otherwise CRLF is used if the data has one, else LF if
		// present, else no separator, e.g. a file whose only breaks are "\n" is split on "\n".
		String newLine = "\r\n";

		if (!context.isRawMode() && !fileData.contains("\r\n")) {
			if (fileData.contains("\n"))
				newLine = "\n";
			else
				newLine = "";
		}

		HttpOfflineTest localHttpOfflineTest = new HttpOfflineTest();
		// The split lines stay on the test object, where the range methods below index into them.
		localHttpOfflineTest.lines = StringUtil.splitLines(fileData, false, newLine, false);

		try {
			// With no separator the file is one line with no directive line, so no directives are
			// parsed and the HttpOfflineTest keeps its initial settings.
			if (newLine.length() > 0)
				this.parseDirectives(localHttpOfflineTest, findWorkingLines(localHttpOfflineTest.lines));

			// Receives the expected request body text from RequestLines; staying empty means no
			// body is validated or streamed.
			String headerText = "";
			String bodyText = "";
			// Set only when the response comes from a StreamResponse file; streamContent or the
			// catch below closes it.
			FileInputStream responseStream = null;

			if (!StringUtil.isEmpty(localHttpOfflineTest.validateUrl))
				validateUrl(localHttpOfflineTest);

			String userMethodUpper = localHttpOfflineTest.getHttpMethod();

			// An empty expected method skips this check; otherwise the submitted method must match
			// ignoring case, e.g. "post" against "POST" passes.
			if (!StringUtil.isEmpty(userMethodUpper) && !userMethodUpper.equalsIgnoreCase(requestMethod)) {
				// The "Lines" part reports the request and response line starts as shifted by
				// parseDirectives.
				throw new ImapException("The submitted method does not match the expected method. Submitted " + requestMethod + ". Expected "
					+ userMethodUpper
					+ ".\r\nLines: " + localHttpOfflineTest.requestLinesStart + "-" + localHttpOfflineTest.responseLinesStart);
			}

			// Header lines are also published on the writer through putValue during this check.
			if (localHttpOfflineTest.hasRequestHeaders())
				this.validateRequestHeaders(localHttpOfflineTest, response);

			if (localHttpOfflineTest.hasRequestLines())
				headerText = this.extractRequestLines(localHttpOfflineTest);

			// Notified whenever a StatusCode is set, even if a disconnect, timeout or reset
			// directive then fails the run.
			if (!StringUtil.isEmpty(localHttpOfflineTest.statusCode))
				response.notifyState(0);

			// The error goes to the writer through notifyError(1, ...) and is also thrown, so the
			// caller sees it both ways.
			if (localHttpOfflineTest.fireDisconnect || localHttpOfflineTest.fireTimeout) {
				response.notifyError(1, errorMessage);
				throw new ImapException(errorMessage);
			}

			// A reset fails the run without notifying the writer of an error.
			if (localHttpOfflineTest.resetConnection)
				throw new ImapException("Cannot conclude ssl handshake. " + "Cause: Connection reset.");

			// The status is written with version "1.1" and an empty reason, with 200 as toInt's
			// second argument.
			if (!StringUtil.isEmpty(localHttpOfflineTest.statusCode))
				response.writeStatus("1.1", StringUtil.toInt(localHttpOfflineTest.statusCode, 200), "");

			if (localHttpOfflineTest.hasResponseHeaders())
				this.writeResponseHeaders(localHttpOfflineTest, response);

			if (!StringUtil.isEmpty(localHttpOfflineTest.statusCode))
				response.notifyState(1);

			// Inline ResponseLines win over StreamResponse; the response file is opened only when
			// the file gives no response lines.
			if (localHttpOfflineTest.hasResponseLines()) {
				bodyText = this.extractResponseLines(localHttpOfflineTest);
			} else if (!StringUtil.isEmpty(localHttpOfflineTest.streamResponseFile)) {
				try {
					responseStream = new FileInputStream(
						localHttpOfflineTest.streamResponseFile);
				} catch (Exception e) {
					// An unreadable response file ends the run here, after the status and headers
					// were already written.
					throw new ConnectorException("HttpOfflineTestReader", "Could not access "
						+ localHttpOfflineTest.streamResponseFile
						+ ": " + ExceptionUtil.getMessage(e), e);
				}
			}

			try {
				// Request body validation runs only when RequestLines produced text, and before
				// those bytes are streamed, so a mismatch stops the run before any request data
				// reaches the writer.
				if (!StringUtil.isEmpty(headerText)) {
					this.validatePostData(headerText, requestEntityBody, localHttpOfflineTest);
					// The request text goes to channel 0 with no output stream, so it always
					// passes through writeData; with EncodeRequest the file text is base64-decoded
					// to bytes first.
					this.streamBytes(response, localHttpOfflineTest.encodeRequest ? StringUtil
						.decodeBase64Bytes(headerText) : StringUtil.getBytes(headerText, charset), null, 0,
						context.getReaderBufferSize());
				}

				// The response body goes to channel 1 and, when the context supplies an output
				// stream, to that stream instead of writeData; streamContent closes that stream
				// afterwards.
				if (responseStream == null)
					this.streamBytes(response, localHttpOfflineTest.encodeResponse ? StringUtil
						.decodeBase64Bytes(bodyText) : StringUtil.getBytes(bodyText, charset), context.getOutputStream(),
						1, context.getReaderBufferSize());
				else
					this.streamContent(response, responseStream, context.getOutputStream(), 1, context
						.getReaderBufferSize());
			} catch (Exception e) {
				// A response file not yet streamed, and so not yet closed, is closed here.
				try {
					if (responseStream != null)
						responseStream.close();
				} catch (IOException closeException) {
					// The failure above is the one reported.
				}
				// Every validation or streaming failure is rewrapped with this class's name.
				throw new ConnectorException("HttpOfflineTestReader", ExceptionUtil.getMessage(e), e);
			}

			// Checked only after the full body was streamed, so the caller has the data and still
			// gets the exception.
			if (localHttpOfflineTest.incompleteResponse)
				throw new IncompleteResponseException("Http response data is incomplete.");

			// The Interrupted directive passes only if interrupt() was called during this run,
			// since the flag is cleared when each run starts. Either way the run ends with an
			// exception.
			if (localHttpOfflineTest.interrupted) {
				if (!interrupted)
					throw new ConnectorException("HttpOfflineTestReader", "Expected the connection to be interrupted, but interrupt() was not called");

				throw new ImapException("Interrupted.");
			}
		} catch (IncompleteResponseException incompleteResponseException) {
			// Caught ahead of the ConnectorException handler so it is rethrown without resetting
			// the chain counter.
			throw incompleteResponseException;
		} catch (ConnectorException localHttpOfflineTestException) {
			// Resetting here makes the next run start from the chain's first block.
			resetNextDataCount();
			throw localHttpOfflineTestException;
		}
	}

	private String[] findWorkingLines(String[] lines) throws ConnectorException {
		int nextDataIndex = 0;
		lineIndex = 0;
		String[] settings;

		while (true) {
			// An offset that runs past the end of the file fails here.
			if (lineIndex >= lines.length) {
				throw new ImapException("The working line: " + lineIndex + " is greater than file lines.");
			}

			settings = StringUtil.tokenize(lines[lineIndex], "|");

			for (int i = 0; i < settings.length; ++i) {
				settings[i] = StringUtil.replace(settings[i], "%7C", "|");
				settings[i] = StringUtil.replace(settings[i], " =", "=");
			}

			// Stops on the current line when no hops are wanted, when the wanted number was made,
			// or when the line has no NextData setting.
			if (nextDataCount <= 0 || nextDataIndex == nextDataCount
				|| !lines[lineIndex].toLowerCase().contains("nextdata=")) {
				break;
			}

			// jump forward by the NextData offset to the next data block
			for (String setting : settings) {
				if (setting.toLowerCase().startsWith("nextdata=")) {
					// The offset is relative to the current line, and the substring skips the 9
					// characters of "nextdata=".
					lineIndex += StringUtil.parseInt(setting.substring(9));
					++nextDataIndex;

					break;
				}
			}
		}

		if (nextDataIndex == nextDataCount
			&& lines[lineIndex].toLowerCase().contains("nextdata=")) {
			++nextDataCount;
		} else {
			resetNextDataCount();
		}

		return settings;
	}

	private void parseDirectives(HttpOfflineTest offlineTestObject, String[] settings)
		throws ConnectorException {
		for (String setting : settings) {
			setting = setting.trim();
			String settingLowerCase = setting.toLowerCase();

			if (settingLowerCase.startsWith("requestheaders=")) {
				setting = setting.substring("requestheaders=".length());

				// A value without a comma, or starting with one, is ignored and the range keeps
				// its initial values.
				if (setting.indexOf(",") > 0) {
					offlineTestObject.requestHeadersStart = StringUtil.parseInt(setting.substring(0, setting
						.indexOf(",")).trim());

					if (offlineTestObject.requestHeadersStart != -1
						&& offlineTestObject.requestHeadersStart + lineIndex + 1 > 0) {
						offlineTestObject.requestHeadersStart += lineIndex + 1;
					}

					offlineTestObject.requestHeadersEnd = StringUtil.parseInt(setting
						.substring(setting.indexOf(",") + 1).trim());

					if (offlineTestObject.requestHeadersEnd != -1
						&& offlineTestObject.requestHeadersEnd + lineIndex + 1 > 0) {
						offlineTestObject.requestHeadersEnd += lineIndex + 1;
					}
				}
			} else if (settingLowerCase.startsWith("requestlines=")) {
				setting = setting.substring("requestlines=".length());

				if (setting.indexOf(",") > 0) {
					offlineTestObject.requestLinesStart = StringUtil.parseInt(setting.substring(0, setting
						.indexOf(",")).trim());

					if (offlineTestObject.requestLinesStart != -1
						&& offlineTestObject.requestLinesStart + lineIndex + 1 > 0) {
						offlineTestObject.requestLinesStart += lineIndex + 1;
					}

					offlineTestObject.requestLinesEnd = StringUtil.parseInt(setting.substring(setting
						.indexOf(",") + 1).trim());

					if (offlineTestObject.requestLinesEnd != -1
						&& offlineTestObject.requestLinesEnd + lineIndex + 1 > 0) {
						offlineTestObject.requestLinesEnd += lineIndex + 1;
					}
				}
			} else if (settingLowerCase.startsWith("responselines=")) {
				setting = setting.substring("responselines=".length());

				if (setting.indexOf(",") > 0) {
					offlineTestObject.responseLinesStart = StringUtil.parseInt(setting.substring(0, setting
						.indexOf(",")).trim());

					if (offlineTestObject.responseLinesStart != -1
						&& offlineTestObject.responseLinesStart + lineIndex + 1 > 0) {
						offlineTestObject.responseLinesStart += lineIndex + 1;
					}

					offlineTestObject.responseLinesEnd = StringUtil.parseInt(setting.substring(setting
						.indexOf(",") + 1).trim());

					if (offlineTestObject.responseLinesEnd != -1
						&& offlineTestObject.responseLinesEnd + lineIndex + 1 > 0) {
						offlineTestObject.responseLinesEnd += lineIndex + 1;
					}
				}
			} else if (settingLowerCase.startsWith("responseheaders=")) {
				setting = setting.substring("responseheaders=".length());

				if (setting.indexOf(",") > 0) {
					offlineTestObject.responseHeadersStart = StringUtil.parseInt(setting.substring(0, setting
						.indexOf(",")).trim());

					if (offlineTestObject.responseHeadersStart != -1
						&& offlineTestObject.responseHeadersStart + lineIndex + 1 > 0) {
						offlineTestObject.responseHeadersStart += lineIndex + 1;
					}

					offlineTestObject.responseHeadersEnd = StringUtil.parseInt(setting.substring(setting
						.indexOf(",") + 1).trim());

					if (offlineTestObject.responseHeadersEnd != -1
						&& offlineTestObject.responseHeadersEnd + lineIndex + 1 > 0) {
						offlineTestObject.responseHeadersEnd += lineIndex + 1;
					}
				}
			} else if (settingLowerCase.startsWith("validaterequest=")) {
				setting = setting.substring("validaterequest=".length());
				// The type name keeps its case here; validatePostData lowercases it before
				// matching.
				offlineTestObject.validateRequest = setting.trim();
			} else if (settingLowerCase.equals("caseinsensitive")) {
				offlineTestObject.caseSensitive = false;
			} else if (settingLowerCase.equals("ignoreorder")) {
				offlineTestObject.ignoreOrder = true;
			} else if (settingLowerCase.equals("validaterequestheaders")) {
				offlineTestObject.validateRequestHeaders = true;
			} else if (settingLowerCase.equals("encoderequest")) {
				offlineTestObject.encodeRequest = true;
			} else if (settingLowerCase.equals("encoderesponse")) {
				offlineTestObject.encodeResponse = true;
			} else if (settingLowerCase.startsWith("statuscode=")) {
				// The offsets 11, 12 and 19 here and below are the lengths of "statuscode=",
				// "validateurl=" and "validatehttpmethod=", cut from the original-case setting so
				// the values keep their case.
				offlineTestObject.statusCode = setting.substring(11).trim();
			} else if (settingLowerCase.startsWith("validateurl=")) {
				offlineTestObject.validateUrl = setting.substring(12).trim();
			} else if (settingLowerCase.startsWith("validatehttpmethod=")) {
				offlineTestObject.setHttpMethod(setting.substring(19).trim());
			} else if (settingLowerCase.equals("firedisconnect")) {
				offlineTestObject.fireDisconnect = true;
			} else if (settingLowerCase.equals("firetimeout")) {
				offlineTestObject.fireTimeout = true;
				// Changes this instance's message, used for both FireDisconnect and FireTimeout.
				this.errorMessage = "Timeout";
			} else if (settingLowerCase.equals("normalizenewlines")) {
				offlineTestObject.normalizeNewlines = true;
			} else if (settingLowerCase.equals("ressetconnection")) {
				offlineTestObject.resetConnection = true;
			} else if (settingLowerCase.equals("interrupted")) {
				offlineTestObject.interrupted = true;
			} else if (settingLowerCase.equals("incompleteresponse")) {
				offlineTestObject.incompleteResponse = true;
			} else if (settingLowerCase.startsWith("skipheaders=")) {
				// Skip lists are cut from the lowercased setting, so their patterns are lowercase;
				// headers are split on "," while URL parameters and request elements are split on
				// "+".
				offlineTestObject.skipHeaders = StringUtil.tokenize(settingLowerCase.substring(12), ",");
			} else if (settingLowerCase.startsWith("skipurlparameters=")) {
				offlineTestObject.skipUrlParameters = StringUtil.tokenize(settingLowerCase.substring(18), "+");
			} else if (settingLowerCase.startsWith("skiprequestelements=")) {
				offlineTestObject.skipRequestElements = StringUtil.tokenize(settingLowerCase.substring(20), "+");
			} else if (settingLowerCase.startsWith("streamresponse=")) {
				// The streamed file path is resolved against the directory of the test file; the
				// 15 characters skipped are "streamresponse=".
				offlineTestObject.streamResponseFile = StringUtil.combinePath(StringUtil.getDirectory(filePath), setting
					.substring(15));
			}
		}
	}

	private void validateUrl(HttpOfflineTest offlineTestObject) throws ConnectorException {
		compareUrls(offlineTestObject, offlineTestObject.validateUrl, context.getRequestUrl());
	}

	public static void compareUrls(Object info, String expectedURL, String providedURL)
		throws ConnectorException {
		HttpOfflineTest parseInfo = (HttpOfflineTest) info;
		Vector<String> expectedParameters = new Vector<String>();
		Vector<String> actualParameters = new Vector<String>();
		String querylessExpectedURL = expectedURL;
		String querylessProvidedURL = providedURL;

		// A '?' at position 0 is not taken as a query start, so such a URL is compared whole.
		if (expectedURL.indexOf('?') > 0 && expectedURL.length() > expectedURL.indexOf('?')) {
			expectedParameters = StringUtil.toVector(StringUtil.tokenize(expectedURL.substring(expectedURL
				.indexOf('?') + 1), "&"));

			for (int i = 0; i < expectedParameters.size(); ++i) {
				// Skip patterns are tested against the still-encoded parameter, before decoding.
				if (StringUtil.isEmpty(expectedParameters.get(i))
					|| parseInfo != null && matchesAnyPattern(parseInfo.skipUrlParameters, expectedParameters.get(i))) {
					// Decrementing i re-examines the element that shifted into slot i after the
					// removal.
					expectedParameters.remove(i);
					--i;
				} else {
					expectedParameters.set(i, StringUtil.decodeUrl((expectedParameters.get(i))));
				}
			}

			querylessExpectedURL = expectedURL
				.substring(0, expectedURL.indexOf('?'));
		}

		if (providedURL.indexOf('?') > 0 && providedURL.length() > providedURL.indexOf('?')) {
			actualParameters = StringUtil.toVector(StringUtil.tokenize(providedURL.substring(providedURL
				.indexOf('?') + 1), "&"));

			for (int i = 0; i < actualParameters.size(); ++i) {
				if (StringUtil.isEmpty((actualParameters.get(i)))
					|| parseInfo != null && matchesAnyPattern(parseInfo.skipUrlParameters, actualParameters.get(i))) {
					actualParameters.remove(i);
					--i;
				} else {
					actualParameters.set(i, StringUtil.decodeUrl(actualParameters.get(i)));
				}
			}

			querylessProvidedURL = providedURL
				.substring(0, providedURL.indexOf('?'));
		}

		// Bases are compared after URL-decoding, so an encoded and a plain spelling of the same
		// path match.
		if (!StringUtil.decodeUrl(querylessProvidedURL).equals(
			StringUtil.decodeUrl(querylessExpectedURL))) {
			throw new ImapException("The submitted url does not match the expected url.\r\n"
				+ "Submitted " + providedURL
				+ ".\r\nExpected " + expectedURL + (parseInfo != null ? ".\r\nLines: " + parseInfo.requestLinesStart
				+ "-" + parseInfo.responseLinesStart : ""));
		}

		// Counts are compared after skipped and empty parameters were removed from both sides.
		if (!(expectedParameters.size() == actualParameters.size())) {
			throw new ImapException("The number of submitted parameters does not match the expected parameters.\r\n"
				+ "Submitted " + providedURL
				+ (parseInfo != null ? ".\r\nExpected " + expectedURL + ".\r\nLines: " + parseInfo.requestLinesStart
				+ "-" + parseInfo.responseLinesStart : ""));
		}

		StringBuilder missingItems = new StringBuilder();

		// Each expected parameter is looked up with contains, and all missing ones are joined with
		// "&" into one message.
		for (String expectedParam : expectedParameters) {
			if (!actualParameters.contains(expectedParam))
				missingItems.append(missingItems.length() > 0 ? "&" : "").append(expectedParam);
		}

		if (missingItems.length() > 0) {
			throw new ImapException("The submitted parameters do not match the expected parameters.\r\n"
				+ "Missing parameters include " + missingItems.toString() + (parseInfo != null ? ".\r\nLines: "
				+ parseInfo.requestLinesStart + "-" + parseInfo.responseLinesStart : ""));
		}
	}

	/**
	 * True when value starts with any pattern, using the same startsWith call as the base64 prefix
	 * check; an empty array gives false.
	 */
	private static boolean matchesAnyPattern(String[] patterns, String value) {
		for (String pattern : patterns) {
			if (StringUtil.startsWith(value, pattern, true)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The range must start at 1 or later, end within the file and not end before its start. Lines
	 * beginning with ':' are passed over, lines without ':' must contain "HTTP", and other lines
	 * add to baseNFound when they match. The run fails unless baseNFound reaches lineCount, which
	 * is end minus start, e.g. 2 for the range 2..4 that spans three lines.
	 */
	private void validateRequestHeaders(HttpOfflineTest parseInfo, HttpResponseWriter chunkedWriter)
		throws ConnectorException {
		if (parseInfo.requestHeadersEnd <= parseInfo.requestHeadersStart - 1 || parseInfo.requestHeadersStart - 1 <= -1
			|| parseInfo.requestHeadersEnd > parseInfo.lines.length) {
			throw new ImapException("There is a problem with the test. Please make sure the RequestHeaders are set properly.");
		}

		Hashtable<String, String> userHeaders = context.getRequestHeaders();
		int baseNFound = 0;
		int lineCount = parseInfo.requestHeadersEnd - parseInfo.requestHeadersStart;

		for (int index = parseInfo.requestHeadersStart - 1; index < parseInfo.requestHeadersEnd; ++index) {
			// lineCount starts at zero for a one-line range, and skipped headers lower it, so the
			// check ends early once it reaches zero.
			if (lineCount == 0)
				return;

			String line = parseInfo.lines[index];

			if (line.startsWith(":"))
				continue;

			if (line.indexOf(':') >= 0) {
				String header = line.substring(0, line.indexOf(":"));
				String headerValue = line.substring(line.indexOf(":") + 1).trim();
				// Every header line is published under its lowercased name before any comparison,
				// skipped ones included.
				chunkedWriter.putValue("HttpOfflineTestRequestHeaders:" + header.toLowerCase(), headerValue);

				// A skipped header lowers the required count instead of being compared.
				if (StringUtil.contains(parseInfo.skipHeaders, header.toLowerCase())) {
					--lineCount;
				} else if (StringUtil.equalsIgnoreCase(header, "Host")
					|| StringUtil.equalsIgnoreCase(header, "User-Agent") || StringUtil.equalsIgnoreCase(header, "Content-Length")) {
					// Host, User-Agent and Content-Length count as found without comparing their
					// values.
					++baseNFound;
				} else if (StringUtil.equalsIgnoreCase(header, "Accept-Encoding")
					&& StringUtil.equalsIgnoreCase(headerValue, "gzip, deflate")) {
					// Accept-Encoding counts only with the value "gzip, deflate", ignoring case;
					// any other value goes on to the checks below.
					++baseNFound;
				} else if (userHeaders.containsKey(header)) {
					// Reached only when the context has this header under the file's exact name; a
					// header missing from the table is neither counted nor rejected, and can only
					// fail the count at the end.
					String userHeaderValue = userHeaders.get(header);

					// An OAuth Authorization header is compared after normalizeOAuth on both
					// values, so differing timestamps, nonces and signatures still match.
					if (header.equals("Authorization") && headerValue.contains("OAuth")) {
						headerValue = this
							.normalizeOAuth(headerValue);
						userHeaderValue = this.normalizeOAuth(userHeaderValue);
					} else if (StringUtil.equalsIgnoreCase(userHeaders.get("Authorization"), headerValue)) {
						// Any other header whose file value equals the context's Authorization
						// value, ignoring case, is counted without further comparison.
						++baseNFound;
						continue;
					}

					// Here the file value is reported as Expected and the context value as Actual;
					// the comparison is case-sensitive.
					if (!userHeaderValue.equals(headerValue)) {
						throw new ImapException("The request header (" + header
							+ ") value does not match: \r\nExpected: " + headerValue
							+ "\r\n" + "Actual: " + userHeaderValue);
					}

					++baseNFound;
				}
			} else if (!line.contains("HTTP")) {
				throw new ImapException("The request header (" + line + ") is not valid.");
			}
		}

		if (baseNFound < lineCount) {
			throw new ImapException("There is a problem with the test. Please make sure all the RequestHeaders are set properly.");
		}
	}

	/**
	 * Joins the RequestLines range into the expected request body, adding CRLF after each line
	 * outside raw mode, e.g. lines "a" and "b" give "a\r\nb\r\n"; the range check is the same as
	 * for request headers.
	 */
	private String extractRequestLines(HttpOfflineTest parseInfo)
		throws ConnectorException {
		StringBuilder requestLines = new StringBuilder();

		if (parseInfo.requestLinesEnd <= parseInfo.requestLinesStart - 1 || parseInfo.requestLinesStart - 1 <= -1
			|| parseInfo.requestLinesEnd > parseInfo.lines.length) {
			throw new ImapException("There is a problem with the test. Please make sure the RequestLines are set properly.");
		}

		for (int index = parseInfo.requestLinesStart - 1; index < parseInfo.requestLinesEnd; ++index) {
			requestLines.append(parseInfo.lines[index]);

			if (!context.isRawMode()) {
				requestLines.append("\r\n");
			}
		}

		return requestLines.toString();
	}

	/**
	 * Writes the ResponseHeaders range to the writer as named values, splitting each line at the
	 * first separator. Example: "Content-Type: text/xml" gives "Content-Type" and "text/xml".
	 * After a ':' line, "X-A:1" gives "X-A" and "1", whereas under the default ": " it has no
	 * separator and fails.
	 */
	private void writeResponseHeaders(HttpOfflineTest parseInfo, HttpResponseWriter chunkedWriter)
		throws ConnectorException {
		String headerSeparator = ": ";

		if (parseInfo.responseHeadersEnd <= parseInfo.responseHeadersStart - 1 || parseInfo.responseHeadersStart - 1 <= -1
			|| parseInfo.responseHeadersEnd > parseInfo.lines.length) {
			throw new ImapException("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
		}

		for (int index = parseInfo.responseHeadersStart - 1; index < parseInfo.responseHeadersEnd; ++index) {
			String line = parseInfo.lines[index];

			// a line starting with ':' switches to a separator without the trailing space
			if (line.startsWith(":")) {
				headerSeparator = ":";
				continue;
			}

			try {
				// A line without the separator makes indexOf return -1 and substring throw, which
				// the catch turns into the generic test error.
				String headerName = line.substring(0, line.indexOf(headerSeparator));
				String headerValue = line.substring(line.indexOf(headerSeparator)
					+ headerSeparator.length());

				if (StringUtil.equalsIgnoreCase(headerName, "Set-Cookie")) {
					// A Set-Cookie value is split at its first '=', e.g. "sid=abc; Path=/" adds
					// cookie "sid" with value "abc; Path=/"; without '=' the substring throws and
					// the line fails.
					int cookieValueStartIndex = headerValue.indexOf("=");
					chunkedWriter.addCookie(headerValue.substring(0, cookieValueStartIndex), headerValue
						.substring(cookieValueStartIndex + 1), null, null, null, false);
				}

				// Set-Cookie lines are also stored here as plain values, after the cookie is
				// added.
				chunkedWriter.putValue("HttpOfflineTestResponseHeaders:" + headerName.toLowerCase(), headerValue);
			} catch (Exception e) {
				throw new ImapException("There is a problem with the test. "
					+ "Please make sure the ResponseHeaders are specified properly.");
			}
		}
	}

	/**
	 * Same join as extractRequestLines over the ResponseLines range; the result is the inline
	 * response body.
	 */
	private String extractResponseLines(HttpOfflineTest parseInfo)
		throws ConnectorException {
		StringBuilder responseLines = new StringBuilder();

		if (parseInfo.responseLinesEnd <= parseInfo.responseLinesStart - 1 || parseInfo.responseLinesStart - 1 <= -1
			|| parseInfo.responseLinesEnd > parseInfo.lines.length) {
			throw new ImapException("There is a problem with the test. Please make sure the ResponseLines are set properly.");
		}

		for (int index = parseInfo.responseLinesStart - 1; index < parseInfo.responseLinesEnd; ++index) {
			responseLines.append(parseInfo.lines[index]);

			if (!context.isRawMode()) {
				responseLines.append("\r\n");
			}
		}

		return responseLines.toString();
	}

	/**
	 * Compares the submitted body with the expected RequestLines text in the format named by
	 * ValidateRequest; a byte array is turned into text first. URL mode prefixes both sides with
	 * "URL?" so compareUrls sees equal bases and compares only the form parameters. XML and JSON
	 * load both sides into trees and compare them recursively, and the NDJSON variants split on
	 * "\n" and compare line by line. XML, JSON and NDJSON failures are rethrown with the test's
	 * line span, plus the line index for NDJSON.
	 */
	private void validatePostData(String expectedData, Object userData, HttpOfflineTest parseInfo)
		throws ConnectorException {
		if (userData == null) {
			throw new ImapException("Component failed to submit postdata when postdata was expected.");
		}

		byte[] binstr = (userData instanceof byte[]) ? (byte[]) userData : null;
		String str = (userData instanceof String) ? (String) userData : StringUtil.toText(binstr);
		// Lowercased so "XML", "Xml" and "xml" select the same mode.
		String validateRequest = parseInfo.validateRequest.toLowerCase();

		if (validateRequest.equals("url")) {
			// With EncodeRequest the expected text is base64-decoded first; both sides are
			// trimmed.
			compareUrls(parseInfo, "URL?"
				+ (parseInfo.encodeRequest ? StringUtil
					.decodeBase64String(expectedData)
					.trim() : expectedData.trim()), "URL?"
				+ str.trim());
		} else if (validateRequest.equals("xml")) {
			XmlElement submitted = new XmlElement();
			XmlElement expected = new XmlElement();
			submitted.config("ResolveXPathOnSet=false");
			expected.config("ResolveXPathOnSet=false");
			submitted.load(str);
			expected.load(expectedData);
			// "/[1]" puts each cursor on the first root element before the recursive compare.
			submitted.setXPath("/[1]");
			expected.setXPath("/[1]");

			try {
				validateXmlElement(submitted, expected, parseInfo.caseSensitive, parseInfo.ignoreOrder, parseInfo.skipRequestElements);
			} catch (ConnectorException e) {
				throw new ConnectorException("", e.getMessage() + " Lines: "
					+ parseInfo.requestLinesStart + "-" + parseInfo.responseLinesStart + ".");
			}
		} else if (validateRequest.equals("json")) {
			TreeDocument submitted = new TreeDocument();
			TreeDocument expected = new TreeDocument();
			submitted.load(str);
			expected.load(expectedData);
			submitted.setXPath("/");
			expected.setXPath("/");

			try {
				validateJsonElement(submitted, expected, parseInfo.caseSensitive, parseInfo.ignoreOrder, parseInfo.skipRequestElements);
			} catch (ConnectorException e) {
				throw new ConnectorException("", e.getMessage() + " Lines: "
					+ parseInfo.requestLinesStart + "-" + parseInfo.responseLinesStart + ".");
			}
		} else if (validateRequest.equals("ndjson") || validateRequest.equals("ldjson")
			|| validateRequest.equals("jsonlines") || validateRequest.equals("jsonl")) {
			int i = 0;
			String[] jsonLines = StringUtil.split(str, true, "\n");
			String[] expectedLines = StringUtil.split(expectedData, true,
				"\n");

			// The line counts must match before any line is compared.
			if (jsonLines.length != expectedLines.length) {
				throw new ImapException("Unable to validate " + parseInfo.validateRequest
					+ " request.  The number of submitted lines does not match the number of lines in the file.");
			}

			while (i < jsonLines.length) {
				TreeDocument submitted = new TreeDocument();
				TreeDocument expected = new TreeDocument();
				submitted.load(jsonLines[i]);
				expected.load(expectedLines[i]);
				submitted.setXPath("/");
				expected.setXPath("/");

				try {
					this.validateJsonElement(submitted, expected, parseInfo.caseSensitive, parseInfo.ignoreOrder, parseInfo.skipRequestElements);
				} catch (ConnectorException e) {
					throw new ConnectorException("", e.getMessage() + " Lines: "
						+ parseInfo.requestLinesStart + "-" + parseInfo.responseLinesStart + "; Index: " + i + ".");
				}

				++i;
			}
		} else if (validateRequest.equals("text")) {
			boolean valid = false;
			String expectedParsedData = null;
			// With EncodeRequest the submitted data is base64-encoded (the bytes as given, or the
			// trimmed string), so it is compared with the still-encoded file text. Otherwise byte
			// data decoded with the context charset is used when that gives non-empty text, else
			// the trimmed string.
			str = parseInfo.encodeRequest ? (binstr != null ? StringUtil.encodeBase64(binstr)
				: StringUtil.encodeBase64String(str.trim())) :
				StringUtil.isEmpty(expectedParsedData = StringUtil.toText(binstr,
					context.getCharset())) ? str.trim() : expectedParsedData;
			String expectedText = expectedData;

			// Outside raw mode the trailing CRLF added by extractRequestLines is trimmed away; raw
			// mode compares the text as joined.
			if (!context.isRawMode()) {
				expectedText = expectedText.trim();
			}

			// CRLF becomes LF on both sides and the submitted text is trimmed again, so
			// "a\r\nb\r\n" and "a\nb" match.
			if (parseInfo.normalizeNewlines) {
				str = str.replace("\r\n", "\n");
				expectedText = expectedText.replace("\r\n", "\n");
				str = str.trim();
			}

			// The CaseInsensitive directive switches this to a comparison that ignores case.
			valid = parseInfo.caseSensitive ? expectedText.equals(str) : StringUtil.equalsIgnoreCase(expectedText,
				str);

			if (!valid) {
				throw new ImapException("The submitted request text does not "
					+ "match the expected request text.\r\n" + "Submitted: "
					+ str + ".\r\nExpected: " + expectedData.trim());
			}
		} else {
			// Any other type, an empty one included, fails the request.
			throw new ImapException("Unable to validate a request of type " + parseInfo.validateRequest
				+ ". Only XML, JSON, NDJSON, URL and TEXT are currently supported.");
		}
	}

	/**
	 * Recursively compares the element under each cursor, with the expected side from the file and
	 * the written side from the request. Names and prefixes follow the case flag, and child and
	 * attribute counts must be equal. Attributes are paired by name and prefix ignoring case, and
	 * their values must match exactly. An element value is not compared when its name starts with
	 * a skip pattern or the expected value is "*". Each child is then visited by moving both
	 * cursors to it and back.
	 */
	private void validateXmlElement(XmlElement writtenElem, XmlElement testElem,
		boolean isCaseSensitive, boolean ignoreOrder, String[] skipItems)
		throws ConnectorException {
		if ((!isCaseSensitive && !testElem.getElementName().toLowerCase().equals(writtenElem.getElementName()
			.toLowerCase())) ||
			(isCaseSensitive && !testElem.getElementName().equals(writtenElem.getElementName()))) {
			throw new ImapException("Element names do not match. Expected " + testElem.getElementName()
				+ " but found " + writtenElem.getElementName());
		}

		if ((!isCaseSensitive && !testElem.getPrefix().toLowerCase().equals(writtenElem.getPrefix()
			.toLowerCase())) ||
			(isCaseSensitive && !testElem.getPrefix().equals(writtenElem.getPrefix()))) {
			throw new ImapException("Prefixes do not match. For element " + testElem.getElementName()
				+ " expected prefix "
				+ testElem.getPrefix() + " but found " + writtenElem.getPrefix());
		}

		if (testElem.getChildCount() != writtenElem.getChildCount()) {
			throw new ImapException("Children count does not match for element " + testElem.getElementName() + ".");
		}

		if (testElem.getAttributeCount() != writtenElem.getAttributeCount()) {
			throw new ImapException("Attribute count does not match for element " + testElem.getElementName() + ".");
		}

		for (int i = 0; i < testElem.getAttributeCount(); ++i) {
			String attrName = testElem.getAttributeName(i);
			String attrPrefix = testElem.getAttributePrefix(i);
			String attrValue = testElem.getAttributeValue(i);
			String attrName_w = null;
			String attrPrefix_w = null;
			String attrValue_w = null;

			// The written attribute is found by name and prefix ignoring case, so attribute order
			// does not matter; the case-sensitive checks follow.
			for (int j = 0; j < writtenElem.getAttributeCount(); ++j) {
				if (StringUtil.equalsIgnoreCase(attrName, writtenElem.getAttributeName(j))
					&& StringUtil.equalsIgnoreCase(attrPrefix, writtenElem.getAttributePrefix(j))) {
					attrName_w = writtenElem.getAttributeName(j);
					attrPrefix_w = writtenElem.getAttributePrefix(j);
					attrValue_w = writtenElem.getAttributeValue(j);
					break;
				}
			}

			if (attrName_w == null) {
				throw new ImapException("Provider missing attribute [" + attrName + "] for element ["
					+ testElem.getElementName() + "]");
			}

			if (isCaseSensitive && !attrName.equals(attrName_w)) {
				throw new ImapException("Attributes do not match for element " + testElem.getElementName()
					+ ". Expected attribute named " + testElem.getAttributeName(i)
					+ " but instead found " + writtenElem.getAttributeName(i) + ".");
			}

			if ((isCaseSensitive && !attrPrefix.equals(attrPrefix_w)) ||
				(!isCaseSensitive && !StringUtil.equalsIgnoreCase(attrPrefix, attrPrefix_w))) {
				throw new ImapException("Attribute prefixes do not match for element " + testElem.getElementName()
					+ " attribute " + testElem.getAttributeName(i)
					+ ". Expected prefix " + testElem.getAttributePrefix(i)
					+ " but instead found " + writtenElem.getAttributePrefix(i) + ".");
			}

			// Attribute values are compared exactly, whatever the CaseInsensitive setting.
			if (!attrValue.equals(attrValue_w)) {
				throw new ImapException("Attribute values do not match for element " + testElem.getElementName()
					+ " attribute " + testElem.getAttributeName(i)
					+ ". Expected value " + testElem.getAttributeValue(i)
					+ " but instead found " + writtenElem.getAttributeValue(i) + ".");
			}
		}

		// An expected value of "*" accepts any written value, e.g. an expected id element with
		// value "*" matches a written one with value "42".
		if (!matchesAnyPattern(skipItems, testElem.getElementName())
			&& !testElem.getValue().equals("*")
			&& !testElem.getValue().equals(writtenElem.getValue())) {
			throw new ImapException("Element values do not match. Expected element " + testElem.getElementName()
				+ " to have value " + testElem.getValue()
				+ ", but instead found " + writtenElem.getValue() + ".");
		}

		int childCount = testElem.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			String originalXPath = testElem.getXPath();
			String writtenElemPath = writtenElem.getXPath();

			testElem.setXPath(originalXPath + "/[" + (i + 1) + "]");
			// Read while the written cursor is still on the parent, since after the move below it
			// would give the child's count.
			int writtenElemChildCount = writtenElem.getChildCount();
			writtenElem.setXPath(writtenElemPath + "/[" + (i + 1) + "]");

			// With IgnoreOrder, a name mismatch at the same position triggers a search of all
			// written children; the first with the expected name, ignoring case, is then compared.
			if (ignoreOrder &&
				!StringUtil.equalsIgnoreCase(writtenElem.getElementName(), testElem.getElementName())) {
				boolean found = false;

				for (int j = 0; j < writtenElemChildCount; ++j) {
					writtenElem.setXPath(writtenElemPath + "/[" + (j + 1) + "]");

					if (StringUtil.equalsIgnoreCase(writtenElem.getElementName(), testElem.getElementName())) {
						found = true;
						break;
					}
				}

				if (!found) {
					throw new ImapException("Element name not found in submitted xml. Expected "
						+ testElem.getElementName()
						+ " but could not find it.");
				}
			}

			validateXmlElement(writtenElem, testElem, isCaseSensitive, ignoreOrder, skipItems);

			// Restoring both cursors puts them back on the parents for the next child; the
			// recursion depends on this shared cursor state.
			testElem.setXPath(originalXPath);
			writtenElem.setXPath(writtenElemPath);
		}
	}

	/**
	 * Same recursive walk for JSON trees: names follow the case flag, child counts must be equal,
	 * and values are compared unless the name starts with a skip pattern; there is no "*" wildcard
	 * here.
	 */
	private void validateJsonElement(TreeDocument writtenElem, TreeDocument testElem,
		boolean isCaseSensitive, boolean ignoreOrder, String[] skipItems)
		throws ConnectorException {
		if ((!isCaseSensitive && !testElem.getElementName().toLowerCase().equals(writtenElem.getElementName()
			.toLowerCase())) ||
			(isCaseSensitive && !testElem.getElementName().equals(writtenElem.getElementName()))) {
			throw new ImapException("Element names do not match. Expected " + testElem.getElementName() + " but found " + writtenElem.getElementName());
		}

		if (testElem.getChildCount() != writtenElem.getChildCount()) {
			throw new ImapException("Children count does not match for element " + testElem.getElementName() + ".");
		}

		if (!matchesAnyPattern(skipItems, testElem.getElementName())
			&& !testElem.getValue().equals(writtenElem.getValue())) {
			throw new ImapException("Element values do not match. Expected element " + testElem.getElementName()
				+ " to have value " + testElem.getValue()
				+ ", but instead found " + writtenElem.getValue() + ".");
		}

		int childCount = testElem.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			String originalXPath = testElem.getXPath();
			String writtenElemPath = writtenElem.getXPath();
			testElem.setXPath(originalXPath + "/[" + (i + 1) + "]");
			writtenElem.setXPath(writtenElemPath + "/[" + (i + 1) + "]");

			// With IgnoreOrder the search runs when names differ at this position, or when both
			// children are unnamed and their values differ ignoring case.
			if (ignoreOrder &&
				(!writtenElem.getElementName().equalsIgnoreCase(testElem.getElementName())
					|| (writtenElem.getElementName().equals("") && testElem.getElementName().equals("")
					&& !StringUtil.equalsIgnoreCase(writtenElem.getValue(), testElem.getValue())))) {
				writtenElem.setXPath(writtenElemPath);
				int writtenElemChildCount = writtenElem.getChildCount();
				boolean found = false;

				// Finds the first written child with the expected name ignoring case; for unnamed
				// children that is the first unnamed one. The cursor is reset after each miss, so
				// if nothing is found it rests on the parent and the recursive call below compares
				// the expected child against that parent.
				for (int j = 0; j < writtenElemChildCount; ++j) {
					writtenElem.setXPath(writtenElemPath + "/[" + (j + 1) + "]");

					if (writtenElem.getElementName().equalsIgnoreCase(testElem.getElementName())) {
						found = true;
						break;
					}

					writtenElem.setXPath(writtenElemPath);
				}

				// A found child has its value checked here ignoring case, before the full
				// recursive comparison.
				if (found && !matchesAnyPattern(skipItems, testElem.getElementName())
					&& !StringUtil.equalsIgnoreCase(writtenElem.getValue(), testElem.getValue())) {
					throw new ImapException("Element values do not match. Expected element "
						+ testElem.getElementName() + " to "
						+ "have value " + testElem.getValue() + ", but instead found "
						+ writtenElem.getValue() + ".");
				}
			}

			validateJsonElement(writtenElem, testElem, isCaseSensitive, ignoreOrder, skipItems);
			testElem.setXPath(originalXPath);
			writtenElem.setXPath(writtenElemPath);
		}
	}

	// replaces the volatile OAuth values so that two Authorization headers can be compared
	private String normalizeOAuth(String actual) {
		// Each volatile value is replaced by a fixed placeholder, e.g. oauth_nonce="a1b2" becomes
		// oauth_nonce="NONCE"; the lazy patterns stop at the first closing quote, and the
		// timestamp pattern matches only digits.
		actual = StringUtil.replaceRegex(actual, "oauth_timestamp=\"\\d*?\"",
			"oauth_timestamp=\"TIMESTAMP\"");
		actual = StringUtil.replaceRegex(actual, "oauth_nonce=\".*?\"",
			"oauth_nonce=\"NONCE\"");
		actual = StringUtil.replaceRegex(actual,
			"oauth_signature=\".*?\"",
			"oauth_signature=\"CONSTANT_SIGNATURE\"");

		return actual;
	}

	/**
	 * Wraps the bytes in a stream for streamContent; null data skips reading and only ends the
	 * data on that channel.
	 */
	private void streamBytes(HttpResponseWriter chunkedWriter, byte[] data,
		OutputStream fileDownloadStream, int toOutputStream, int readerBufferSize)
		throws Exception {
		if (data == null) {
			streamContent(chunkedWriter, null, fileDownloadStream,
				toOutputStream, readerBufferSize);
		} else {
			streamContent(chunkedWriter, new ByteArrayInputStream(data), fileDownloadStream, toOutputStream, readerBufferSize);
		}
	}

	/**
	 * Copies the input in chunks to the output stream when one is given, otherwise to the writer's
	 * channel, then ends that channel and closes both streams even on failure.
	 */
	private void streamContent(HttpResponseWriter chunkedWriter, InputStream responseStream,
		OutputStream outputStream, int toOutputStream, int readerBufferSize)
		throws Exception {
		try {
			if (responseStream != null) {
				// A size below 1 falls back to 100 * 1024 = 102400 bytes.
				if (readerBufferSize < 1) {
					readerBufferSize = 100 * 1024;
				}

				int readBytes = 0;
				byte[] buffer = new byte[readerBufferSize];

				while ((readBytes = responseStream.read(buffer)) != -1) {
					if (outputStream != null) {
						outputStream.write(buffer, 0, readBytes);
					} else {
						byte[] temp = buffer;

						// A short read is copied into an exact-length array, e.g. 250 bytes read
						// into a 102400-byte buffer are passed as a 250-byte array; a full read
						// passes the buffer itself.
						if (readBytes < buffer.length) {
							temp = new byte[readBytes];
							System.arraycopy(buffer, 0, temp, 0, readBytes);
						}

						chunkedWriter.writeData(toOutputStream, readBytes, 0xA, temp);
					}
				}
			}

			// endData is called even with no input stream, and also when the bytes went to the
			// output stream.
			chunkedWriter.endData(toOutputStream);
		} finally {
			if (responseStream != null) {
				responseStream.close();
			}

			// The passed output stream, which runTest takes from the context for the response
			// body, is closed here after the body.
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
}
