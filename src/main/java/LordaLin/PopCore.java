/*
 * Reads mail from a POP server through a PopClient and writes message summaries, bodies and MIME
 * parts to the settings' ResultWriter. Each public operation calls connect() first and
 * disconnect() in a finally block. connect() either creates a new client or, with keepalive,
 * reuses one from a static pool shared by all instances; it then configures and connects the
 * client only if it is not connected yet. fetchByStartId turns the paging attributes into a
 * descending range of message numbers for fetchRange, and fetchAfterDate scans from the highest
 * message number down. writeMessageParts decodes each message recursively, using the partId,
 * partFileName and localFile fields that retrieveAttachmentPart sets. findMessageByUid depends on
 * onMessageListed to fill in its result.
 */
package LordaLin;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

public class PopCore extends BaseConnector implements MailEventListener {
	/**
	 * Read from "keepalive" in the constructor; it decides whether connect() uses the pool and
	 * whether disconnect() leaves the socket open.
	 */
	private boolean pooled;
	private static final Object poolLock = new Object();
	private PopClient popClient;
	/**
	 * Pool keys follow the sequence K, K1, K2, … where K comes from connectionKey(). Every access
	 * here is made while holding poolLock.
	 */
	private static Hashtable clientPool = new Hashtable();
	/**
	 * Set by fetchByStartId. A positive value is written as "nextpageindex" with each row, and -1
	 * or 0 writes nothing.
	 */
	private int nextPageIndex = 0;
	private boolean includeMessage = false;
	private boolean downloadAttachments = false;
	/**
	 * localFile, partFileName and partId are set only by retrieveAttachmentPart and select a
	 * single part in writeMessageParts.
	 */
	private String localFile = "";
	private String partFileName = "";
	private String partId = "";
	/**
	 * awaitingUid, targetUid and messageNumber are set by findMessageByUid and filled in by the
	 * onMessageListed callback; messageNumber 0 means no match.
	 */
	private boolean awaitingUid = false;
	private int messageNumber = 0;
	private String targetUid = "";

	public PopCore(ConnectionSettings connectionSettings)
			throws ConnectorException {
		settings = connectionSettings;
		pooled = StringUtil.toBoolean(settings.getValue("keepalive"), false);
	}

	// <summary>
	// Connect to the POP server and logon.
	// </summary>
	private void connect() throws ConnectorException {
		// Pooled clients are taken from or added to the shared table under poolLock, so two
		// connections with the same key cannot claim the same idle client at once.
		if (pooled) {
			String key = connectionKey();

			synchronized (poolLock) {
				reuseOrCreateClient(key);
			}
		} else {
			// Without keepalive each call gets a new, unconnected client, which is then configured
			// and connected below.
			popClient = new PopClient(this);
		}

		// Configuration and connect() run only when isConnected() returns false; a pooled client
		// for which isConnected() is true is used as it is.
		if (!popClient.isConnected()) {
			configureClient();

			try {
				// Any failure here is rethrown as a localized ConnectorException that carries the
				// original message.
				popClient.connect();
			} catch (Exception exception) {
				throw LocalizedException.create("POP Core",
						"Error while connecting to the POP server {0}",
						ExceptionUtil.getMessage(exception));
			}
		}
	}

	public void open() throws ConnectorException {
		connect();
	}

	/// <summary>
	/// Disconnect pooled POP clients of this connection key that report being idle.
	/// </summary>
	/// <returns>String describing which connections were disconnected.</returns>
	public String disconnectIdle() throws ConnectorException {
		// Probes the keys K, K1, K2, … and stops at the first key that is missing. Each idle
		// client found is disconnected and removed, and its host and user are added to the
		// returned text. Busy clients stay in the pool.
		PopClient client;
		String result;
		int i;
		String key;
		String connectionKey;

		key = connectionKey();
		connectionKey = key;
		result = "";
		i = 1;

		synchronized (poolLock) {
			while (clientPool.containsKey(connectionKey)) {
				client = (PopClient) clientPool.get(connectionKey);

				if (client.isIdle()) {
					// The client is given this instance as listener before disconnect(), so any
					// log events from the disconnect go through this instance's onLog.
					client.setListener(this);

					client.disconnect();

					// After the removal the loop still moves on to the next key, so later entries
					// in the sequence are still checked.
					clientPool.remove(connectionKey);
					result += "Disconnected: " + client.getHost() + " for user: "
							+ client.getUser() + " ";
				}

				connectionKey = key + i;
				i++;
			}
		}

		return result;
	}

	/**
	 * Called under poolLock. The first idle client in the sequence is adopted, and every later
	 * idle one is disconnected if connected and then removed. For example, with K busy and K1 and
	 * K2 idle, K1 is used and K2 is dropped. If none is idle, a new client is registered under the
	 * first free key, such as K2 when K and K1 are busy. If popClient is already set on entry,
	 * every idle client is removed and none is registered.
	 */
	private void reuseOrCreateClient(String key) {
		PopClient client;
		int i;
		String connectionKey;

		connectionKey = key;
		i = 1;

		while (clientPool.containsKey(connectionKey)) {
			client = (PopClient) clientPool.get(connectionKey);

			if (client.isIdle()) {
				if (popClient == null) {
					popClient = client;

					popClient.setListener(this);
				} else {
					if (client.isConnected()) {
						client.disconnect();
					}

					clientPool.remove(connectionKey);
				}
			}

			connectionKey = key + i;
			i++;
		}

		if (popClient == null) {
			registerClient(connectionKey);
		}
	}

	/**
	 * The client is stored before it is configured or connected; connect() does both afterwards
	 * because the new client reports not connected.
	 */
	private void registerClient(String key) {
		popClient = new PopClient(this);

		clientPool.put(key, popClient);
	}

	/**
	 * A pooled client is left connected in the pool for reuse, and only a non-pooled client is
	 * disconnected. The reference is cleared in both cases, so the next operation has to call
	 * connect() again.
	 */
	private void disconnect() throws ConnectorException {
		if (popClient != null) {
			if (!pooled) {
				if (popClient.isConnected()) {
					try {
						popClient.disconnect();
					} catch (Exception exception) {
						throw LocalizedException.create("POP Core",
								"Error while disconnecting from the POP server {0}",
								ExceptionUtil.getMessage(exception));
					}
				}
			}
		}

		popClient = null;
	}

	// <summary>
	// Create connection key from attributes connectionid, server, port,
	// email or user and password. The parts are separated by "&" and the
	// key ends with "|" to ensure no partial matches.
	// </summary>
	private String connectionKey() throws ConnectorException {
		// Example: no connectionid, server "host1", no port, user "u1" and no password give
		// "*&host1&110&u1&*|". As in configureClient, email takes precedence over user.
		StringBuffer sb;

		sb = new StringBuffer();

		if (!StringUtil.isEmpty(settings.getValue("connectionid"))) {
			sb.append(settings.getValue("connectionid"));
		} else {
			sb.append("*");
		}

		sb.append("&");

		if (!StringUtil.isEmpty(settings.getValue("server"))) {
			sb.append(settings.getValue("server"));
		} else {
			sb.append("*");
		}

		sb.append("&");

		sb.append(StringUtil.defaultIfEmpty(settings.getValue("port"), "110"));

		sb.append("&");

		if (!StringUtil.isEmpty(settings.getValue("email"))) {
			sb.append(settings.getValue("email"));
		} else {
			if (!StringUtil.isEmpty(settings.getValue("user"))) {
				sb.append(settings.getValue("user"));
			} else {
				sb.append("*");
			}
		}

		sb.append("&");

		if (!StringUtil.isEmpty(settings.getValue("password"))) {
			sb.append(settings.getValue("password"));
		} else {
			sb.append("*");
		}

		// Make sure no partial length matches:
		sb.append("|");

		return sb.toString();
	}

	// <summary>
	// Configure the POP client based on the attributes.
	// </summary>
	private void configureClient() throws ConnectorException {
		int sslMode;
		int timeout;
		String firewallType;
		Connection connection;

		// Configure the POP client:
		sslMode = resolveSslMode();
		// resolveSslMode may return a different mode from the one "sslmode" names, because port
		// 995 takes priority.
		popClient.setSslMode(sslMode);
		popClient.setHost(settings.getValue("server"));

		// Port 110 is used when "port" is empty or cannot be parsed.
		popClient.setPort(StringUtil.parseInt(settings.getValue("port"), 110));

		if (!StringUtil.isEmpty(settings.getValue("email"))) {
			popClient.setUser(settings.getValue("email"));
		} else {
			if (!StringUtil.isEmpty(settings.getValue("user"))) {
				popClient.setUser(settings.getValue("user"));
			}
		}

		if (!StringUtil.isEmpty(settings.getValue("password"))) {
			popClient.setPassword(settings.getValue("password"));
		}

		// Defaults to 60 when "timeout" is empty or cannot be parsed.
		timeout = StringUtil.parseInt(settings.getValue("timeout"), 60);
		popClient.setTimeout(timeout);

		// Firewall settings:
		if (!StringUtil.isEmpty(settings.getValue("firewall_server"))) {
			// The firewall is reset and configured only when "firewall_server" is set; with no
			// firewall server, none of the firewall setters is called.
			popClient.resetFirewall();
			popClient.setFirewallHost(settings.getValue("firewall_server"));

			// Lowercased, so the type is matched case-insensitively; an unrecognised type makes no
			// setFirewallType(...) call.
			firewallType = StringUtil.defaultIfEmpty(settings.getValue("firewall_type"), "none")
					.toLowerCase();
			if (firewallType.equals("none")) {
				popClient.setFirewallType(0);
			} else if (firewallType.equals("tunnel")) {
				popClient.setFirewallType(1);
			} else if (firewallType.equals("socks4")) {
				popClient.setFirewallType(2);
			} else if (firewallType.equals("socks5")) {
				popClient.setFirewallType(3);
			}

			if (!StringUtil.isEmpty(settings.getValue("firewall_port"))) {
				// NumberParser's result is cast to int, so any fractional part is dropped.
				popClient.setFirewallPort((int) NumberParser.parseNumber(settings.getValue("firewall_port")));
			}

			if (!StringUtil.isEmpty(settings.getValue("firewall_user"))) {
				popClient.setFirewallUser(settings.getValue("firewall_user"));
			}

			if (!StringUtil.isEmpty(settings.getValue("firewall_password"))) {
				popClient.setFirewallPassword(settings.getValue("firewall_password"));
			}
		}

		// Settings below are passed as "Name=value" strings through config(String).
		popClient.config("SynchronizeEvents=false");

		// The "connection" object is applied to the client, and the info derived from it is kept
		// in the inherited connectionInfo field.
		connection = (Connection) settings.getObject("connection");

		ConnectionHelper.applyConnection(popClient, connection);

		connectionInfo = ConnectionHelper.getConnectionInfo(connection);

		popClient.config("SSLIncludeCertChain=true");

		// Sets the inherited activeClient field to this client.
		activeClient = popClient;

		boolean managedSecurityApiOff = true;
		// setSecurityOption(1) runs only in the branch that sends UseManagedSecurityAPI=false.
		if (StringUtil.toBoolean(settings.getValue("UseManagedSecurityAPI"), false)) {
			popClient.config("UseManagedSecurityAPI=true");
			managedSecurityApiOff = false;
		} else {
			popClient.config("UseManagedSecurityAPI=false");
		}

		if (managedSecurityApiOff) {
			popClient.setSecurityOption(1);
		}

		String recordtofile = settings.getValue("recordtofile");

		if (!StringUtil.isEmpty(recordtofile)) {
			// The path is wrapped in double quotes inside the config string.
			popClient.config("RecordToFile=\"" + recordtofile + "\"");
		}
	}

	/**
	 * Port "995" returns 1 whatever "sslmode" says. Otherwise "explicit" gives 2, "implicit" gives
	 * 1 and "none" (also the value used when sslmode is empty) gives 3, compared without case. Any
	 * other text gives 0. For example, sslmode "TLS" on port 110 yields 0.
	 */
	private int resolveSslMode() throws ConnectorException {
		String sslMode;
		String port;

		sslMode = StringUtil.defaultIfEmpty(settings.getValue("sslmode"), "NONE");
		port = StringUtil.defaultIfEmpty(settings.getValue("port"), "110");

		if (port != null && !port.equals("")) {
			if (port.equals("995"))
				return 1;
		}

		if (sslMode != null) {
			if (sslMode.toLowerCase().equals("explicit")) {
				return 2;
			} else if (sslMode.toLowerCase().equals("implicit")) {
				return 1;
			} else if (sslMode.toLowerCase().equals("none")) {
				return 3;
			} else // default
			{
				return 0;
			}
		}

		// Reached only if sslMode is null.
		return 3;
	}

	/**
	 * Returns at once when "dateAfter" is empty. A whole number of 0 or less means the epoch. A
	 * positive number is read as a timestamp, and any other text is parsed as a date.
	 */
	public void fetchAfterDate() throws ConnectorException {
		String dateAfterInstr = settings.getValue("dateAfter");

		if (StringUtil.isEmpty(dateAfterInstr)) {
			return;
		}

		// maxitems and startid count as unset when they are empty or "0". itemsperpage and
		// startpageindex must be empty. Any other value raises an error, because this mode is not
		// combined with paging.
		if (!StringUtil.equalsText(StringUtil.defaultIfEmpty(settings.getValue("maxitems"),
				"0"), "0", false)
				|| !StringUtil.isEmpty(settings.getValue("itemsperpage"))
				|| !StringUtil.isEmpty(settings.getValue("startpageindex"))
				|| !StringUtil.equalsText(StringUtil.defaultIfEmpty(settings.getValue("startid"),
				"0"), "0", false)) {
			throw new ConnectorException("PopCore",
					"the maxitems, itemsperpage and startpageindex attributes must be empty when dateafter was been set");
		}

		int mailCount;
		DateTime dateAfter = null;
		try {
			if (StringUtil.isWholeNumber(dateAfterInstr)) {
				if (StringUtil.parseInt(dateAfterInstr, 0) <= 0) {
					dateAfter = new DateTime(0L);
				} else {
					dateAfter = DateTime.fromTimestamp(
							StringUtil.parseLong(dateAfterInstr, 0L), true);
				}
			} else {
				dateAfter = DateTime.fromText(dateAfterInstr);
			}
		} catch (Throwable e) {
			throw new ConnectorException("PopCore",
					"parse dateAfter error, please check whether dateAfter is set to a legal unix timeStamp or date format");
		}
		DateTime messageMonthYear = null;

		try {
			connect();

			includeMessage = StringUtil.toBoolean(settings
					.getValue("IncludeMessage"), false);
			downloadAttachments = StringUtil.toBoolean(settings.getValue("DownloadAttachments"), false);

			mailCount = popClient.getMessageCount();

			// Scans from the highest message number down. Each message dated after dateAfter
			// produces one result row. A message that is a year or more older than dateAfter ends
			// the scan, even if lower numbers follow, so the early stop assumes that higher
			// numbers are newer.
			for (int i = mailCount; i > 0; i--) {
				popClient.selectMessage(i);

				popClient.retrieveHeaders();
				messageMonthYear = DateTime.fromText(popClient
						.getDate());

				if (messageMonthYear.compareTo(dateAfter) > 0) {
					if (includeMessage) {
						popClient.retrieveMessage();

						writeMessageParts(settings.getOutput(), i, popClient.getHeaders(),
								popClient.getMessageText(), "");
						writeMessageSummary(settings.getOutput(), i);
					} else {
						// Headers are read again before the summary; the first read only supplied
						// the date for the comparison.
						popClient.retrieveHeaders();
						writeMessageSummary(settings.getOutput(), i);
					}

					emitResult(null, null);
				} else {
					if (dateAfter.unitsAfter(messageMonthYear, Calendar.YEAR) >= 1) {
						break;
					}
				}
			}
		} finally {
			disconnect();
		}
	}

	// <summary>
	// Process a sorted range based on startid, maxitems, itemsperpage and
	// startpageindex.
	// </summary>
	public void fetchByStartId() throws ConnectorException {
		int startIndex;
		int maxItems;
		int firstIndex;

		try {
			connect();

			// Assume that it is a normal index, if it fails, try a UID:
			startIndex = 0;
			try {
				// The UID lookup runs only when this parse throws and "uidmode" is true; otherwise
				// startIndex stays 0, which means start from the newest message.
				startIndex = StringUtil.parseInt(settings.getValue("startid"), 0);
			} catch (Exception exception) {
				if (StringUtil.toBoolean(settings.getValue("uidmode"), false)) {
					startIndex = findMessageByUid(StringUtil.defaultIfEmpty(
							settings.getValue("startid"),
							"0"));
				}
			}

			maxItems = StringUtil.parseInt(settings.getValue("maxitems"), 0);

			firstIndex = 0;

			if (startIndex > 0) {
				// A positive start caps maxItems at startIndex. For example, startid 30 with
				// maxitems 0 or 50 fetches at most 30 messages, from 30 down to 1.
				if (maxItems > startIndex || maxItems <= 0) {
					maxItems = startIndex;
				}
			}

			if (maxItems <= 0) {
				maxItems = popClient.getMessageCount();
			} else if (maxItems > popClient.getMessageCount()) {
				maxItems = popClient.getMessageCount();
			}

			if (!StringUtil.isEmpty(settings.getValue("itemsperpage"))
					&& StringUtil.parseInt(settings.getValue("itemsperpage")) > 0) {
				if (!StringUtil.isEmpty(settings.getValue("startpageindex"))) {
					firstIndex = (StringUtil.parseInt(settings
							.getValue("startpageindex")) * StringUtil
							.parseInt(settings.getValue("itemsperpage")));

					if (startIndex == 0) {
						startIndex = popClient.getMessageCount();
					}

					startIndex -= firstIndex;

					nextPageIndex = StringUtil
							.parseInt(settings.getValue("startpageindex")) + 1;
				} else {
					if (startIndex == 0) {
						startIndex = popClient.getMessageCount();
					}

					nextPageIndex = 1;
				}

				if (firstIndex
						+ StringUtil.parseInt(settings.getValue("itemsperpage")) >= maxItems) {
					maxItems -= firstIndex;

					nextPageIndex = -1;
				} else {
					maxItems = StringUtil.parseInt(settings.getValue("itemsperpage"));
				}
			} else {
				if (startIndex == 0) {
					startIndex = popClient.getMessageCount();
				}

				nextPageIndex = -1;
			}

			fetchRange(startIndex, startIndex - maxItems);
		} catch (Exception exception) {
			// Any failure, including ConnectorException, is rethrown wrapped in an ImapException.
			throw new ImapException(exception);
		} finally {
			disconnect();
		}
	}

	// <summary>
	// Map a unique POP mail message UID to an index.
	// </summary>
	public int findMessageByUid(String messageUid) throws ImapException {
		awaitingUid = true;
		targetUid = messageUid;

		// Scan for the UID:
		popClient.listUids();

		if (messageNumber == 0) {
			throw new ImapException("MessageUID (" + messageUid
					+ ") not found.");
		}

		return messageNumber;
	}

	// <summary>
	// Process a range of message numbers.
	// </summary>
	public void fetchRange(int startIndex, int lastIndex)
			throws ConnectorException {
		int i;

		includeMessage = StringUtil.toBoolean(settings
				.getValue("IncludeMessage"), false);
		downloadAttachments = StringUtil.toBoolean(settings.getValue("DownloadAttachments"), false);

		// Counts down; lastIndex itself is not fetched. A retrieveMessage() failure is logged as status event 2
		// and ends the loop, keeping rows already written.
		for (i = startIndex; i > lastIndex; i--) {
			popClient.selectMessage(i);

			if (includeMessage) {
				try {
					popClient.retrieveMessage();
				} catch (Exception exception) {
					onLog(2, ExceptionUtil
							.getMessage(exception));
					return;
				}
				writeMessageParts(settings.getOutput(), i, popClient.getHeaders(),
						popClient.getMessageText(), "");
				writeMessageSummary(settings.getOutput(), i);
			} else {
				popClient.retrieveHeaders();
				writeMessageSummary(settings.getOutput(), i);
			}

			writeNextPageIndex(settings.getOutput());

			emitResult(null, null);
		}
	}

	// <summary>
	// Write fetched message headers.
	// </summary>
	public void writeMessageSummary(ResultWriter output, int itemIndex)
			throws ConnectorException {
		// In uidmode the Id column holds the server UID, otherwise the message number.
		// retrieveAttachmentPart output passes 0 here, which shows as Id "0" outside uidmode.
		if (StringUtil.toBoolean(settings.getValue("uidmode"), false)) {
			output.setValue("Id", popClient.getMessageUid());
		} else {
			output.setValue("Id", StringUtil.valueOf(itemIndex));
		}

		output.setValue("Size", StringUtil.valueOf(popClient.getMessageSize()));
		output.setValue("Subject", popClient.getSubject());
		output.setValue("Date", popClient.getDate());
		output.setValue("From", popClient.getFrom());
		output.setValue("To", popClient.getTo());
		output.setValue("CC", popClient.getCc());

		if (this.includeMessage) {
			output.setValue("Headers", popClient.getHeaders());
		}
	}

	// <summary>
	// Recursively write mail message parts to the result.
	// </summary>
	public void writeMessageParts(ResultWriter resultWriter, int id,
			String headers, String message, String partPrefix)
			throws ConnectorException {
		MimeMessage mimeMessage;
		int i;
		String writeFile;
		String attachmentFolder;
		String emailFolder;
		String saveSubFolder;

		mimeMessage = new MimeMessage();
		mimeMessage.setHeaders(headers);
		mimeMessage.setBody(message);

		attachmentFolder = StringUtil.defaultIfEmpty(settings
				.getValue("AttachmentFolder"), "");
		emailFolder = StringUtil.defaultIfEmpty(settings.getValue("EMLFolder"),
				"");

		saveSubFolder = "";
		// Backslashes become "/" and a trailing "/" is added, so "C:\mail" becomes "C:/mail/".
		// This lets the folder be joined directly with file names.
		if (attachmentFolder.contains("\\")) {
			attachmentFolder = attachmentFolder.replaceAll("\\\\", "/");
		}

		if (!StringUtil.isEmpty(attachmentFolder)) {
			if (!attachmentFolder.endsWith("/"))
				attachmentFolder = attachmentFolder + "/";
		}

		if (emailFolder.contains("\\")) {
			emailFolder = emailFolder.replaceAll("\\\\", "/");
		}

		if (!StringUtil.isEmpty(emailFolder)) {
			if (!emailFolder.endsWith("/"))
				emailFolder = emailFolder + "/";
		}

		// saveSubFolder is "<id>/" only when popClient.getMessageCount() exceeds 1.
		if (popClient.getMessageCount() > 1) {
			saveSubFolder = id + "/";
		}

		boolean overwrite = StringUtil.toBoolean(settings.getValue("Overwrite"), false);

		// The EML file of the whole message needs DownloadAttachments on and an EMLFolder.
		if (downloadAttachments && !StringUtil.isEmpty(emailFolder) && StringUtil.isEmpty(partPrefix)) {
			if (overwrite
					|| !StringUtil.fileExists(emailFolder + saveSubFolder
					+ id + ".eml")) {
				StringUtil.writeText(settings, headers,
						emailFolder + saveSubFolder + id + ".eml");
				StringUtil.writeText(settings, message,
						emailFolder + saveSubFolder + id + ".eml", true);
			}
		}

		try {
			mimeMessage.splitParts();
		} catch (ImapServerException exception) {
			// The message could not be split into parts: return it whole as the body.
			if (exception.getCode() == 282) {
				resultWriter.setValue("part:contenttype#", "");
				resultWriter.setValue("part:filename#", "");
				resultWriter.setValue("part:id#", "");
				resultWriter.setValue("part:size#", "");
				resultWriter.setValue("body", message);
				return;
			} else {
				throw LocalizedException.create("POP Core",
						"Could not decode MimeMessage for index id: {0} {1}",
						id, ExceptionUtil.getMessage(exception));
			}
		} catch (Exception exception) {
			throw LocalizedException.create("POP Core",
					"Could not decode MimeMessage for index id: {0} {1}", id,
					ExceptionUtil.getMessage(exception));
		}

		boolean getMainTextWithStyle = false;

		for (i = 0; i < mimeMessage.getPartCount(); i++) {
			if (mimeMessage.getPartType(i).toLowerCase().startsWith("multipart")) {
				writeMessageParts(resultWriter, id, mimeMessage.getPartHeaders(i),
						StringUtil.toLatin1Text(mimeMessage.getPartData(i)), partPrefix + (i + 1) + ".");
			} else {
				String mtype = mimeMessage.getPartType(i);
				// getMainTextWithStyle is local to each recursive call, so it is the writer-wide
				// "body" count that keeps a nested call from setting a second body. Text parts
				// with a file name are treated as attachments, not as the body.
				if (resultWriter.getCount("body") == 0
						&& mimeMessage.getPartFileName(i).equals("")
						&& (mtype.equalsIgnoreCase("text/plain")
						|| mtype.equalsIgnoreCase("text/html"))
						&& getMainTextWithStyle == false) {
					getMainTextWithStyle = true;
					String ct = mimeMessage.getPartContentType(i).toLowerCase();
					int charsetIndex = ct.indexOf("charset=");
					if (charsetIndex == -1) {
						resultWriter.setValue("body", StringUtil.toLatin1Text(mimeMessage.getPartData(i)));
					} else {
						// Example: "text/plain; charset=\"utf-8\"; format=flowed" is reduced to
						// utf-8, which is then used to decode the part. Without a charset the part
						// is read as Latin-1.
						ct = ct.substring(charsetIndex + "charset=".length());
						int position = ct.indexOf(';');
						if (position != -1) {
							ct = ct.substring(0, position);
						}
						ct = ct.replaceAll("\"", "");
						ct = ct.trim();
						resultWriter.setValue("body", StringUtil.toText(mimeMessage.getPartData(i), ct));
					}
				} else if (downloadAttachments
						&& !StringUtil.isEmpty(mimeMessage.getPartFileName(i))) {
					String attachmentName = mimeMessage.getPartFileName(i);
					if (!StringUtil.isEmpty(attachmentFolder)) {
						StringUtil.createDirectories(attachmentFolder
								+ saveSubFolder);
						writeFile = attachmentFolder + saveSubFolder
								+ mimeMessage.getPartFileName(i);

						// With Overwrite the part's own name is the target. Otherwise the path
						// comes from StringUtil.uniqueFileName, and the reported name is taken from that path.
						if (!overwrite) {
							try {
								writeFile = StringUtil.uniqueFileName(mimeMessage
										.getPartFileName(i),
										attachmentFolder + saveSubFolder);
								attachmentName = FileUtil.getFileName(writeFile);
							} catch (IOException ioe) {
								throw new ConnectorException("IOException",
										ExceptionUtil.getMessage(ioe));
							}
						}
						// Runs for both the part's own name and the name from uniqueFileName, so a
						// file name containing "../" cannot be written outside the attachment
						// folder.
						checkInsideFolder(attachmentFolder + saveSubFolder,
								writeFile);
						StringUtil.writeFile(settings, mimeMessage.getPartData(i),
								writeFile);

						// Records the folder, not the full path of the saved file; the file name
						// goes into Attachments#.
						resultWriter.setValue("AttachmentData#",
								"Saved to: " + attachmentFolder);
					} else if (StringUtil.isEmpty(attachmentFolder)) {
						// With no attachment folder the attachment is returned inline as Base64
						// instead of being saved.
						resultWriter.setValue("AttachmentData#",
								StringUtil.encodeBase64(mimeMessage
										.getPartData(i)));
					}
					resultWriter.setValue("Attachments#", attachmentName);
				}

				if (!StringUtil.isEmpty(partId)) {
					if (!partId.equals(partPrefix + (i + 1))) {
						// The continue also skips the part columns below, so when a part is
						// selected only the matching part gets a part:* row.
						continue;
					}
					if (!StringUtil.isEmpty(localFile)) {
						StringUtil.writeFile(settings, mimeMessage.getPartData(i),
								localFile);
						resultWriter.setValue("content", localFile);
					} else {
						if (!StringUtil.isEmpty(resultWriter
								.getProperty("operation"))
								&& resultWriter
								.getProperty("operation").toLowerCase()
								.equals("popgetpart")) {
							// For the popgetpart operation the content is Base64-encoded; other
							// operations get the raw bytes as Latin-1 text.
							resultWriter.setValue(
									"content",
									StringUtil.toLatin1Text(StringUtil
											.encodeBase64Bytes(mimeMessage
													.getPartData(i))));
						} else {
							resultWriter.setValue(
									"content",
									StringUtil.toLatin1Text(mimeMessage.getPartData(i)));
						}
					}
				} else if (!StringUtil.isEmpty(partFileName)) {
					if (!partFileName.equals(StringUtil.defaultIfEmpty(mimeMessage
							.getPartFileName(i), ""))) {
						continue;
					}
					if (!StringUtil.isEmpty(localFile)) {
						StringUtil.writeFile(settings, mimeMessage.getPartData(i),
								localFile);
						resultWriter.setValue("content", localFile);
					} else {
						if (!StringUtil.isEmpty(resultWriter
								.getProperty("operation"))
								&& resultWriter
								.getProperty("operation").toLowerCase()
								.equals("popgetpart")) {
							resultWriter.setValue(
									"content",
									StringUtil.toLatin1Text(StringUtil
											.encodeBase64Bytes(mimeMessage
													.getPartData(i))));
						} else {
							resultWriter.setValue(
									"content",
									StringUtil.toLatin1Text(mimeMessage.getPartData(i)));
						}
					}
				}

				if (!StringUtil.isEmpty(resultWriter
						.getProperty("operation"))
						&& resultWriter.getProperty("operation")
						.toLowerCase().equals("popgetpart")) {
					writeMessageSummary(resultWriter, 0);
				}

				resultWriter.setValue("part:contenttype#", StringUtil.defaultIfEmpty(
						mimeMessage.getPartType(i), ""));
				resultWriter.setValue("part:filename#", StringUtil.defaultIfEmpty(mimeMessage
						.getPartFileName(i), ""));
				resultWriter.setValue("part:id#", partPrefix + (i + 1));
				resultWriter.setValue("part:size#", StringUtil.valueOf(mimeMessage
						.getPartSize(i)));
			}
		}

		// Covers messages with no suitable text part, such as attachments only; the unsplit
		// message text becomes the body.
		if (!getMainTextWithStyle && resultWriter.getCount("body") == 0) {
			resultWriter.setValue("body", message);
		}
	}

	// <summary>
	// Make sure a file path resolves to a location inside the given folder.
	// </summary>
	private static void checkInsideFolder(String folder, String path)
			throws ConnectorException {
		// Canonical paths resolve ".." segments before the comparison. Path.startsWith compares
		// whole name elements, so "/data/att2/x" is not inside "/data/att". The folder itself is
		// rejected too, because a file cannot take the folder's own path. Example: folder
		// "/data/att/" with part name "../x" resolves to "/data/x" and throws.
		File base;
		File target;

		try {
			base = new File(folder).getCanonicalFile();
			target = new File(path).getCanonicalFile();
		} catch (IOException ioe) {
			throw new ConnectorException("IOException", ExceptionUtil.getMessage(ioe));
		}

		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new ConnectorException("POP Core",
					"Attachment file name resolves outside the attachment folder: "
							+ path);
		}
	}

	// <summary>
	// Retrieve a decoded MIME part to a file.
	// </summary>
	public void retrieveAttachmentPart() throws ConnectorException {
		int index = 0;

		try {
			connect();

			if (StringUtil.isEmpty(settings.getValue("id"))) {
				throw LocalizedException.create("POP Core",
						"Id must be specified.", new Object[0]);
			}

			if (StringUtil.isEmpty(settings.getValue("partid"))
					&& StringUtil.isEmpty(settings.getValue("partfilename"))) {
				throw LocalizedException.create("POP Core",
						"PartId or PartFileName must be specified.",
						new Object[0]);
			}

			if (!StringUtil.isEmpty(settings.getValue("partid"))) {
				partId = settings.getValue("partid");
			} else if (!StringUtil.isEmpty(settings.getValue("partfilename"))) {
				partFileName = settings.getValue("partfilename");
			}

			if (!StringUtil.isEmpty(settings.getValue("localfile"))) {
				localFile = settings.getValue("localfile");
			}

			downloadAttachments = false;
			index = StringUtil.parseInt(settings.getValue("id"));
			popClient.selectMessage(index);

			popClient.retrieveMessage();

			writeMessageParts(settings.getOutput(), index, popClient.getHeaders(), popClient.getMessageText(), "");

			if (settings.getOutput().getProperty("content") == null) {
				throw LocalizedException
						.create("POP Core",
								"The requested attachment part or file could not be found.",
								new Object[0]);
			}

			emitResult(null, null);
		} finally {
			disconnect();
		}
	}

	// <summary>
	// Write the next page index if we are fetching sequential pages
	// </summary>
	public void writeNextPageIndex(ResultWriter resultWriter)
			throws ConnectorException {
		// Only a positive value is written, so 0 before paging and -1 on the last page write
		// nothing.
		if (nextPageIndex > 0) {
			resultWriter.setValue("nextpageindex", StringUtil
					.valueOf(nextPageIndex));
		}
	}

	// <summary>
	// DELETE a mail message.
	// </summary>
	public void deleteMessage() throws ConnectorException {
		try {
			connect();

			// Marks the message with the given "Id" as deleted; any failure in connect, select or
			// mark is reported as a localized deletion error.
			popClient.selectMessage(StringUtil.parseInt(settings.getValue("Id")));
			popClient.markDeleted();
		} catch (Exception exception) {
			throw LocalizedException.create("POP Core",
					"Error deleting POP message. {0}", ExceptionUtil
							.getMessage(exception));
		} finally {
			disconnect();
		}
	}

	@Override
	public void onMessageListed(int messageNumber, String uidl, int octets) {
		if (awaitingUid && targetUid.equals(uidl)) {
			this.messageNumber = messageNumber;
			awaitingUid = false;
		}
	}

	@Override
	public void onTransfer(int currentMessage, long totalMessages,
			int percentDone, byte[] data, boolean noMoreData) {
	}

	@Override
	public void onStatus(String info, String isBusy) {
	}

	@Override
	public void onLog(int event, String message) {
		String prefix;

		prefix = "";

		if (event == 0) {
			prefix = "POP Client: ";
		} else if (event == 1) {
			prefix = "POP Server: ";
		} else if (event == 2) {
			prefix = "POP Status: ";
		}

		try {
			if (settings != null) {
				String logFileName = settings.getValue("logfile");
				int verbosity = StringUtil.parseInt(settings
						.getValue("verbosity"), 0);
				String logConnectionId = settings
						.getValue("connectionid");

				if (!StringUtil.isEmpty(logConnectionId)) {
					prefix = StringUtil
							.format("[Connection: {0}]\t{1}",
									new String[]{
											logConnectionId,
											prefix});
				}

				LogFile logFile = LogFile.forName(logFileName);

				// Never log the password sent by the client
				if (event == 0 && message.contains("PASS")) {
					// The whole client line is replaced, so the text after PASS is not written to
					// the log.
					message = "PASS *****";
				}

				if (logFile != null) {
					if ((verbosity == 2 && (event == 2))
							|| verbosity > 2) {
						logFile.write((event == 2 ? 2 : 3),
								"{0}{1}", new String[]{prefix,
										message});
					}
				}
			}
		} catch (Exception exc) {
			// Logging errors are ignored
		}
	}
}
