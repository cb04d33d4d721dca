/*
 * Imitates an IMAP client component by driving Jakarta Mail's IMAP provider: setters and config
 * collect connection, mailbox, message-set and fetch settings, then login builds a Session from
 * them and connects a Store (a gimap store when Profile is gmail). Later calls act on the open
 * selected folder or, when none is open, on the store's default folder. Message operations resolve
 * the message set against the selected mailbox, and results reach the caller as ResultListener
 * events (onMailbox, onPart, onMessage) and as state read back through getters such as the address
 * list, the headers and the fetched bytes. The session's debug output is split into lines and
 * passed to onLog, and also appended to the RecordToFile file when one is set. Calls need login
 * first, and message operations need a selected mailbox; only fetchMessageInfo and search select
 * it themselves when it is closed or names another mailbox.
 */
package LordaLin;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import org.eclipse.angus.mail.iap.Literal;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;
import org.eclipse.angus.mail.imap.protocol.ListInfo;

/**
 * Stands in for the IMAP client component the connector was written against: a mailbox named by
 * setMailbox, a message set named by setMessageSet, operations on them, and events to a
 * ResultListener. Hands the protocol work to Jakarta Mail's IMAP provider (angus-mail).
 */
public class ImapClient implements ConnectionHelper.Configurable {
	private ResultListener listener;
	private String host;
	private int port;
	private String user;
	private String password;
	private int sslMode;
	private int authMechanism;
	private String authorizationIdentity;
	private int timeout;
	private int firewallType;
	private String firewallHost;
	private int firewallPort;
	private String firewallUser;
	private String firewallPassword;
	private boolean uidMode;
	private boolean peekMode;
	private String mailbox;
	private String messageSet;
	private String messageFlags;
	private String sortCriteria;
	private String localFile = "";
	private boolean overwrite;
	private boolean fetchAfterSearch = true;
	private String fetchOption = "";
	private boolean autoDecodeHeaders = true;
	private boolean fetchTextAndHeaders;
	private String charset = "UTF-8";
	private String recordFile;
	private boolean disposed;

	private Store store;
	private IMAPFolder selected;
	private final List<String> mailboxList = new ArrayList<String>();
	private int messageInfoCount;
	/** The message reported or fetched last; its addresses are read during onMessage. */
	private IMAPMessage current;
	private final List<Object[]> addresses = new ArrayList<Object[]>();
	private byte[] messageBytes = new byte[0];
	private String messageHeaders = "";
	private String textCharset;

	public ImapClient(ResultListener listener) {
		this.listener = listener;
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** 0 automatic (STARTTLS when offered), 1 implicit, 2 explicit (STARTTLS), 3 none. */
	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
	}

	/** 7 is XOAUTH2 with the token from AuthorizationIdentity; other values log in with the password. */
	public void setAuthMechanism(int authMechanism) {
		this.authMechanism = authMechanism;
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void setSecurityOption(int option) {
	}

	public void resetFirewall() {
		firewallType = 0;
		firewallHost = null;
		firewallPort = 0;
		firewallUser = null;
		firewallPassword = null;
	}

	/** 0 none, 1 tunnel (HTTP proxy), 2 SOCKS4, 3 SOCKS5. */
	public void setFirewallType(int type) {
		firewallType = type;
	}

	public void setFirewallHost(String host) {
		firewallHost = host;
	}

	public void setFirewallPort(int port) {
		firewallPort = port;
	}

	public void setFirewallUser(String user) {
		firewallUser = user;
	}

	public void setFirewallPassword(String password) {
		firewallPassword = password;
	}

	public void setUidMode(boolean uidMode) {
		this.uidMode = uidMode;
	}

	public void setPeekMode(boolean peekMode) {
		this.peekMode = peekMode;
	}

	/** The structure is always fetched with the message info. */
	public void setFetchStructure(boolean fetchStructure) {
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	public String getMailbox() {
		return mailbox;
	}

	public void setMessageSet(String messageSet) {
		this.messageSet = messageSet;
	}

	public void setMessageFlags(String flags) {
		messageFlags = flags;
	}

	public void setSortCriteria(String sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setMessageText(String text) {
		messageBytes = text.getBytes(java.nio.charset.Charset.forName(charset));
		textCharset = null;
	}

	/**
	 * Sets "Name=value" or, without "=", answers the value of Name. Settings a replacement cannot
	 * carry out are answered with an empty value.
	 */
	public String config(String setting) {
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim().toLowerCase();
		String value = eq < 0 ? null : unquote(setting.substring(eq + 1).trim());
		if (name.equals("profile") || name.startsWith("gmail")) {
			return gmail(name, eq < 0 ? null : setting.substring(eq + 1).trim());
		}
		switch (name) {
		case "fetchaftersearch":
			if (value != null) {
				fetchAfterSearch = NumberParser.parseBoolean(value);
			}
			return String.valueOf(fetchAfterSearch);
		case "fetchoption":
			if (value != null) {
				fetchOption = value;
			}
			return fetchOption;
		case "autodecodeheaders":
			if (value != null) {
				autoDecodeHeaders = NumberParser.parseBoolean(value);
			}
			return String.valueOf(autoDecodeHeaders);
		case "fetchtextandheaders":
			if (value != null) {
				fetchTextAndHeaders = NumberParser.parseBoolean(value);
			}
			return String.valueOf(fetchTextAndHeaders);
		case "charset":
			if (value != null) {
				charset = value;
			}
			return charset;
		case "recordtofile":
			if (value != null) {
				recordFile = value;
			}
			return recordFile;
		case "authorizationidentity":
			if (value != null) {
				authorizationIdentity = value;
			}
			return authorizationIdentity;
		default:
			return "";
		}
	}

	// Profile=gmail: Gmail's IMAP extensions (X-GM-EXT-1) through Jakarta Mail's gimap provider.
	private boolean gmail;
	private final List<IMAPMessage> fetched = new ArrayList<IMAPMessage>();
	private List<String> gmailLabels = new ArrayList<String>();

	/**
	 * GmailId[n], GmailThreadId[n] and GmailLabels[n] answer for the n-th message reported since the
	 * last reset; GmailMessageLabels sets the label list that GmailResetMessageLabels puts in place
	 * of the message set's labels, GmailAddMessageLabels (which also sets it) adds to them and
	 * GmailUnsetMessageLabels removes from them.
	 */
	private String gmail(String name, String value) {
		java.util.regex.Matcher item = java.util.regex.Pattern.compile("(gmailid|gmailthreadid|gmaillabels)\\[(\\d+)\\]").matcher(name);
		try {
			if (name.equals("profile")) {
				gmail = value != null ? value.equalsIgnoreCase("gmail") : gmail;
				return gmail ? "gmail" : "";
			} else if (item.matches()) {
				int n = Integer.parseInt(item.group(2));
				org.eclipse.angus.mail.gimap.GmailMessage m = n < fetched.size() && fetched.get(n) instanceof org.eclipse.angus.mail.gimap.GmailMessage
						? (org.eclipse.angus.mail.gimap.GmailMessage) fetched.get(n) : null;
				return m == null ? "" : item.group(1).equals("gmailid") ? Long.toUnsignedString(m.getMsgId())
						: item.group(1).equals("gmailthreadid") ? Long.toUnsignedString(m.getThrId()) : labelsText(Arrays.asList(m.getLabels()));
			} else if (value != null && (name.equals("gmailmessagelabels") || name.equals("gmailaddmessagelabels"))) {
				gmailLabels = new ArrayList<String>();
				java.util.regex.Matcher label = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|[^\\s()\"]+").matcher(value);
				while (label.find()) {
					gmailLabels.add(label.group(1) == null ? label.group() : label.group(1).replaceAll("\\\\(.)", "$1"));
				}
			}
			String op = name.equals("gmailresetmessagelabels") ? "" : name.equals("gmailaddmessagelabels") ? "+" : name.equals("gmailunsetmessagelabels") ? "-" : null;
			if (op != null) {
				org.eclipse.angus.mail.iap.Argument list = new org.eclipse.angus.mail.iap.Argument();
				for (String label : gmailLabels) {
					list.writeString(label, StandardCharsets.UTF_8);
				}
				command(p -> {
					Response[] responses = p.command((uidMode ? "UID " : "") + "STORE " + messageSet + " " + op + "X-GM-LABELS", new org.eclipse.angus.mail.iap.Argument().writeArgument(list));
					p.notifyResponseHandlers(responses);
					p.handleResult(responses[responses.length - 1]);
					return null;
				});
			}
		} catch (MessagingException | ConnectorException e) {
			log(2, ExceptionUtil.getMessage(e));
			throw new IllegalStateException(ExceptionUtil.getMessage(e), e);
		}
		return labelsText(gmailLabels);
	}

	/** Labels separated by spaces, quoted where they hold a space, quote or parenthesis. */
	private static String labelsText(List<String> labels) {
		StringBuilder text = new StringBuilder();
		for (String label : labels) {
			text.append(text.length() > 0 ? " " : "");
			text.append(label.matches(".*[\\s\"()].*") ? "\"" + label.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : label);
		}
		return text.toString();
	}

	/** The gimap store over the same socket settings as the imap or imaps store, so X-GM items can be fetched. */
	private Store gmailStore(Session session, String protocol) {
		boolean ssl = protocol.equals("imaps");
		return new org.eclipse.angus.mail.gimap.GmailStore(session, null, protocol, ssl) {
			@Override
			protected org.eclipse.angus.mail.imap.protocol.IMAPProtocol newIMAPProtocol(String host, int port) throws IOException, org.eclipse.angus.mail.iap.ProtocolException {
				return new org.eclipse.angus.mail.gimap.protocol.GmailProtocol(name, host, port, session.getProperties(), ssl, logger);
			}
		};
	}

	/** Asks the selected mailbox's connection when there is one, so no other connection is opened. */
	public boolean isConnected() {
		return selected != null && selected.isOpen() || store != null && store.isConnected();
	}

	/** A client stays reusable until it is disposed. */
	public boolean isReusable() {
		return !disposed;
	}

	public void login() throws ConnectorException {
		String protocol = sslMode == 1 ? "imaps" : "imap";
		String p = "mail." + protocol + ".";
		Properties props = new Properties();
		props.put(p + "starttls.enable", String.valueOf(sslMode == 0 || sslMode == 2));
		props.put(p + "starttls.required", String.valueOf(sslMode == 2));
		if (timeout > 0) {
			props.put(p + "connectiontimeout", String.valueOf(timeout * 1000));
			props.put(p + "timeout", String.valueOf(timeout * 1000));
		}
		if (firewallType == 1) {
			props.put(p + "proxy.host", firewallHost);
			props.put(p + "proxy.port", String.valueOf(firewallPort));
			if (firewallUser != null) {
				props.put(p + "proxy.user", firewallUser);
				props.put(p + "proxy.password", firewallPassword);
			}
		} else if (firewallType >= 2) {
			props.put(p + "socks.host", firewallHost);
			props.put(p + "socks.port", String.valueOf(firewallPort));
		}
		String secret = password;
		if (authMechanism == 7) {
			props.put(p + "auth.mechanisms", "XOAUTH2");
			secret = authorizationIdentity == null ? "" : authorizationIdentity.replaceFirst("^Bearer ", "");
		} else {
			// Log in with the LOGIN command.
			for (String mechanism : new String[] { "plain", "login", "ntlm", "xoauth2" }) {
				props.put(p + "auth." + mechanism + ".disable", "true");
			}
		}
		// The LOGIN or AUTHENTICATE line is traced so the listener sees it.
		props.put("mail.debug.auth", "true");
		Session session = Session.getInstance(props);
		session.setDebugOut(new PrintStream(new LogStream(), true, StandardCharsets.UTF_8));
		session.setDebug(true);
		try {
			store = gmail ? gmailStore(session, protocol) : session.getStore(protocol);
			store.connect(host, port, user, secret);
			props.put("mail.debug.auth", "false");
		} catch (MessagingException e) {
			store = null;
			throw error(e);
		}
	}

	public void logout() {
		try {
			if (selected != null && selected.isOpen()) {
				selected.close(false);
			}
			if (store != null) {
				store.close();
			}
		} catch (MessagingException e) {
			log(2, ExceptionUtil.getMessage(e));
		}
		selected = null;
		store = null;
	}

	public void dispose() {
		logout();
		disposed = true;
	}

	/** Sends a command to the server as is. */
	public void sendCommand(String command) throws ConnectorException {
		run(command);
	}

	public void selectMailbox() throws ConnectorException {
		try {
			if (selected != null && selected.isOpen()) {
				selected.close(false);
			}
			selected = folder(name(mailbox));
			selected.open(Folder.READ_WRITE);
		} catch (MessagingException e) {
			selected = null;
			throw error(e);
		}
	}

	public int getMessageCount() throws ConnectorException {
		try {
			return selected == null ? 0 : selected.getMessageCount();
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	public int getRecentCount() throws ConnectorException {
		try {
			return selected == null ? 0 : selected.getNewMessageCount();
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	public String getMailboxFlags() {
		return selected == null ? "" : flagsText(selected.getPermanentFlags());
	}

	public void createMailbox() throws ConnectorException {
		command(p -> {
			p.create(name(mailbox));
			return null;
		});
	}

	public void deleteMailbox() throws ConnectorException {
		closeIfSelected(name(mailbox));
		command(p -> {
			p.delete(name(mailbox));
			return null;
		});
	}

	public void renameMailbox(String newName) throws ConnectorException {
		closeIfSelected(name(mailbox));
		command(p -> {
			p.rename(name(mailbox), name(newName));
			return null;
		});
	}

	/** Lists the mailboxes matching the mailbox as a pattern (all when empty), firing onMailbox for each. */
	public void listMailboxes() throws ConnectorException {
		list(false);
	}

	public void listSubscribedMailboxes() throws ConnectorException {
		list(true);
	}

	public int getMailboxListCount() {
		return mailboxList.size();
	}

	public String getMailboxListName(int index) {
		return mailboxList.get(index);
	}

	public void resetMessageInfo() {
		messageInfoCount = 0;
		fetched.clear();
		current = null;
		addresses.clear();
	}

	public int getMessageInfoCount() {
		return messageInfoCount;
	}

	/**
	 * Fetches the info of each message in the message set, in mailbox order: onPart for each part
	 * of its structure, then onMessage.
	 */
	public void fetchMessageInfo() throws ConnectorException {
		try {
			ensureSelected();
			Message[] found = messages();
			selected.fetch(found, fetchProfile());
			for (Message m : found) {
				reportMessage((IMAPMessage) m, true);
			}
		} catch (MessagingException | IOException e) {
			throw error(e);
		}
	}

	public void resetSearch() {
		messageInfoCount = 0;
		fetched.clear();
	}

	/**
	 * Searches the mailbox for the IMAP search criteria; for each match onMessage fires, with its
	 * info and parts when FetchAfterSearch is on, else with its id only.
	 */
	public void search(String criteria) throws ConnectorException {
		try {
			ensureSelected();
			String command = (uidMode ? "UID " : "");
			String cs = criteria.chars().allMatch(c -> c < 128) ? "" : "CHARSET " + charset + " ";
			command += StringUtil.isEmpty(sortCriteria) ? "SEARCH " + cs + criteria : "SORT (" + sortCriteria + ") " + (cs.isEmpty() ? "UTF-8" : charset) + " " + criteria;
			List<Long> ids = run(command);
			if (!fetchAfterSearch) {
				current = null;
				addresses.clear();
				for (Long id : ids) {
					messageInfoCount++;
					listener.onMessage(String.valueOf(id), "", "", "", "", 0);
				}
				return;
			}
			Message[] found = new Message[ids.size()];
			for (int n = 0; n < found.length; n++) {
				found[n] = uidMode ? selected.getMessageByUID(ids.get(n)) : selected.getMessage(ids.get(n).intValue());
			}
			selected.fetch(found, fetchProfile());
			for (Message m : found) {
				reportMessage((IMAPMessage) m, false);
			}
		} catch (MessagingException | IOException e) {
			throw error(e);
		}
	}

	public int getAddressCount() {
		return addresses.size();
	}

	/** 0 to, 1 cc, 2 bcc. */
	public int getAddressType(int index) {
		return (Integer) addresses.get(index)[0];
	}

	public String getAddressName(int index) {
		String name = ((InternetAddress) addresses.get(index)[1]).getPersonal();
		return name == null ? "" : name;
	}

	public String getAddressEmail(int index) {
		return ((InternetAddress) addresses.get(index)[1]).getAddress();
	}

	public String getMessageId() {
		try {
			return current == null ? null : current.getMessageID();
		} catch (MessagingException e) {
			return null;
		}
	}

	/** Fetches the headers of the (first) message in the message set. */
	public void fetchMessageHeaders() throws ConnectorException {
		try {
			current = (IMAPMessage) messages()[0];
			messageHeaders = headersText(current.getAllHeaderLines(), false);
		} catch (MessagingException | ArrayIndexOutOfBoundsException e) {
			throw error(e);
		}
	}

	/** Fetches the text of the (first) message in the message set as sent, without decoding. */
	public void fetchMessageText() throws ConnectorException {
		try {
			current = (IMAPMessage) messages()[0];
			current.setPeek(peekMode);
			messageBytes = current.getRawInputStream().readAllBytes();
			textCharset = null;
		} catch (MessagingException | IOException | ArrayIndexOutOfBoundsException e) {
			throw error(e);
		}
	}

	/** Fetches the decoded content of a part of the (first) message in the message set, into LocalFile when set. */
	public void fetchPart(String partId) throws ConnectorException {
		try {
			current = (IMAPMessage) messages()[0];
			current.setPeek(peekMode);
			Part part = findPart(current, partId);
			messageBytes = part.getInputStream().readAllBytes();
			String type = part.getContentType();
			textCharset = type == null ? null : new ContentType(type).getParameter("charset");
			if (fetchTextAndHeaders) {
				messageHeaders = headersText(part.getAllHeaders(), true);
			}
			if (!StringUtil.isEmpty(localFile)) {
				if (!overwrite && new File(localFile).exists()) {
					throw new ImapException("File already exists: " + localFile);
				}
				try (OutputStream out = new FileOutputStream(localFile)) {
					out.write(messageBytes);
				}
			}
		} catch (MessagingException | IOException | ArrayIndexOutOfBoundsException e) {
			throw error(e);
		}
	}

	/** Fetches the MIME headers of a part of the (first) message in the message set. */
	public void fetchPartHeaders(String partId) throws ConnectorException {
		try {
			current = (IMAPMessage) messages()[0];
			messageHeaders = headersText(findPart(current, partId).getAllHeaders(), true);
		} catch (MessagingException | IOException | ArrayIndexOutOfBoundsException e) {
			throw error(e);
		}
	}

	public String getMessageHeaders() {
		return messageHeaders;
	}

	public byte[] getMessageBytes() {
		return messageBytes;
	}

	/** The bytes last fetched as text, in the part's charset or else the Charset setting. */
	public String getMessageText() {
		String cs = StringUtil.defaultIfEmpty(textCharset, charset);
		try {
			return new String(messageBytes, java.nio.charset.Charset.forName(MimeUtility.javaCharset(cs)));
		} catch (IllegalArgumentException e) {
			return new String(messageBytes, StandardCharsets.UTF_8);
		}
	}

	/** The disposition, transfer encoding, file name and type of the message fetched last. */
	public String getMessageDisposition() {
		return current == null ? null : tryGet(() -> current.getDisposition());
	}

	public String getMessageEncoding() {
		return current == null ? null : tryGet(() -> current.getEncoding());
	}

	public String getMessageFileName() {
		return current == null ? null : tryGet(() -> current.getFileName());
	}

	public String getMessageContentType() {
		return current == null ? null : tryGet(() -> new ContentType(current.getContentType()).getBaseType().toLowerCase());
	}

	public void addMessageFlags(String flags) throws ConnectorException {
		setFlags(parseFlags(flags), true);
	}

	public void deleteMessageFlags() throws ConnectorException {
		setFlags(parseFlags(messageFlags), false);
	}

	public void markDeleted() throws ConnectorException {
		setFlags(new Flags(Flags.Flag.DELETED), true);
	}

	public void clearMessageFlags() throws ConnectorException {
		try {
			for (Message m : messages()) {
				Flags flags = m.getFlags();
				flags.remove(Flags.Flag.RECENT);
				if (flags.getSystemFlags().length + flags.getUserFlags().length > 0) {
					m.setFlags(flags, false);
				}
			}
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	/** Copies the message set of the selected mailbox to the mailbox. */
	public void copyMessage() throws ConnectorException {
		try {
			selected.copyMessages(messages(), folder(name(mailbox)));
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	/** Removes the messages marked deleted from the selected mailbox. */
	public void expunge() throws ConnectorException {
		try {
			selected.expunge();
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	/** Appends the message text to the mailbox, with the message flags. */
	public void appendToMailbox() throws ConnectorException {
		byte[] data = messageBytes;
		Flags flags = StringUtil.isEmpty(messageFlags) ? null : parseFlags(messageFlags);
		command(p -> {
			p.append(name(mailbox), flags, null, new Literal() {
				public int size() {
					return data.length;
				}

				public void writeTo(OutputStream out) throws IOException {
					out.write(data);
				}
			});
			return null;
		});
	}

	private void list(boolean subscribed) throws ConnectorException {
		String pattern = StringUtil.defaultIfEmpty(name(mailbox), "*");
		ListInfo[] infos = (ListInfo[]) command(p -> subscribed ? p.lsub("", pattern) : p.list("", pattern));
		mailboxList.clear();
		for (ListInfo info : infos == null ? new ListInfo[0] : infos) {
			mailboxList.add(info.name);
			listener.onMailbox(info.name, String.valueOf(info.separator), String.join(" ", info.attrs));
		}
	}

	/** Runs a command on the selected mailbox's connection, or the store's when none is selected. */
	private Object command(IMAPFolder.ProtocolCommand command) throws ConnectorException {
		try {
			return (selected != null && selected.isOpen() ? selected : folder("")).doCommand(command);
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	private void reportMessage(IMAPMessage m, boolean counted) throws MessagingException, IOException {
		m.setPeek(peekMode);
		current = m;
		fetched.add(m);
		addresses.clear();
		Message.RecipientType[] types = { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC };
		for (int t = 0; t < types.length; t++) {
			jakarta.mail.Address[] list = m.getRecipients(types[t]);
			for (int n = 0; list != null && n < list.length; n++) {
				addresses.add(new Object[] { t, list[n] });
			}
		}
		if (m.isMimeType("multipart/*")) {
			reportParts((Multipart) m.getContent(), "");
		}
		StringBuilder from = new StringBuilder();
		for (jakarta.mail.Address a : m.getFrom() == null ? new jakarta.mail.Address[0] : m.getFrom()) {
			InternetAddress ia = (InternetAddress) a;
			from.append(from.length() > 0 ? "; " : "");
			from.append(ia.getPersonal() == null ? ia.getAddress() : "\"" + ia.getPersonal() + "\" <" + ia.getAddress() + ">");
		}
		java.util.Date date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
		String id = String.valueOf(uidMode ? selected.getUID(m) : m.getMessageNumber());
		messageInfoCount++;
		listener.onMessage(id, m.getSubject(), date == null ? "" : new MailDateFormat().format(date), from.toString(), flagsText(m.getFlags()), m.getSize());
	}

	/** Fires onPart for each leaf part, with ids like 1 and 2.1. */
	private void reportParts(Multipart multipart, String prefix) throws MessagingException, IOException {
		for (int n = 0; n < multipart.getCount(); n++) {
			Part part = multipart.getBodyPart(n);
			String id = prefix + (n + 1);
			if (part.isMimeType("multipart/*")) {
				reportParts((Multipart) part.getContent(), id + ".");
				continue;
			}
			ContentType type = new ContentType(part.getContentType());
			String name = StringUtil.defaultIfEmpty(part.getFileName(), "");
			String disposition = part.getDisposition() == null ? ""
					: "(\"" + part.getDisposition() + "\" " + (name.isEmpty() ? "NIL" : "(\"filename\" \"" + name + "\")") + ")";
			listener.onPart(id, part.getSize(), type.getBaseType().toLowerCase(), name, StringUtil.defaultIfEmpty(((jakarta.mail.internet.MimePart) part).getEncoding(), ""),
					StringUtil.defaultIfEmpty(type.getParameter("charset"), ""), StringUtil.defaultIfEmpty(part.getDescription(), ""), "", disposition);
		}
	}

	private Part findPart(Part part, String partId) throws MessagingException, IOException, ConnectorException {
		for (String index : partId.split("\\.")) {
			if (!part.isMimeType("multipart/*")) {
				if (index.equals("1")) {
					continue; // part 1 of a single part message is its body
				}
				throw new ImapException("No part " + partId);
			}
			part = ((Multipart) part.getContent()).getBodyPart(Integer.parseInt(index) - 1);
		}
		return part;
	}

	private FetchProfile fetchProfile() {
		FetchProfile profile = new FetchProfile();
		String items = StringUtil.isEmpty(fetchOption) ? "FLAGS ENVELOPE RFC822.SIZE BODYSTRUCTURE" : fetchOption.toUpperCase();
		if (items.contains("FLAGS")) {
			profile.add(FetchProfile.Item.FLAGS);
		}
		if (items.contains("ENVELOPE")) {
			profile.add(FetchProfile.Item.ENVELOPE);
		}
		if (items.contains("RFC822.SIZE")) {
			profile.add(FetchProfile.Item.SIZE);
		}
		if (items.contains("BODYSTRUCTURE")) {
			profile.add(FetchProfile.Item.CONTENT_INFO);
		}
		if (uidMode) {
			profile.add(UIDFolder.FetchProfileItem.UID);
		}
		if (gmail && items.contains("X-GM-LABELS")) {
			profile.add(org.eclipse.angus.mail.gimap.GmailFolder.FetchProfileItem.LABELS);
		}
		if (gmail && items.contains("X-GM-THRID")) {
			profile.add(org.eclipse.angus.mail.gimap.GmailFolder.FetchProfileItem.THRID);
		}
		if (gmail && items.contains("X-GM-MSGID")) {
			profile.add(org.eclipse.angus.mail.gimap.GmailFolder.FetchProfileItem.MSGID);
		}
		return profile;
	}

	/** The messages of the message set (n, n:m, n:* joined by commas), as sequence numbers or UIDs. */
	private Message[] messages() throws MessagingException {
		List<Message> found = new ArrayList<Message>();
		for (String range : StringUtil.defaultIfEmpty(messageSet, "").split(",")) {
			if (range.trim().isEmpty()) {
				continue;
			}
			String[] ends = range.trim().split(":");
			long first = ends[0].equals("*") ? -1 : Long.parseLong(ends[0]);
			long last = ends.length == 1 ? first : ends[1].equals("*") ? -1 : Long.parseLong(ends[1]);
			if (last >= 0 && (first < 0 || first > last)) {
				long end = first;
				first = last;
				last = end;
			}
			if (uidMode) {
				found.addAll(Arrays.asList(selected.getMessagesByUID(first < 0 ? UIDFolder.LASTUID : first, last < 0 ? UIDFolder.LASTUID : last)));
			} else {
				int count = selected.getMessageCount();
				for (long n = first < 0 ? count : first; n <= (last < 0 ? count : last); n++) {
					found.add(selected.getMessage((int) n));
				}
			}
		}
		found.removeIf(m -> m == null);
		found.sort((a, b) -> Integer.compare(a.getMessageNumber(), b.getMessageNumber()));
		return found.toArray(new Message[0]);
	}

	private void setFlags(Flags flags, boolean set) throws ConnectorException {
		try {
			selected.setFlags(messages(), flags, set);
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	/** Sends a command, returning the numbers of its SEARCH or SORT responses. */
	@SuppressWarnings("unchecked")
	private List<Long> run(String text) throws ConnectorException {
		return (List<Long>) command(p -> {
				Response[] responses = p.command(text, null);
				List<Long> numbers = new ArrayList<Long>();
				for (int n = 0; n < responses.length; n++) {
					if (responses[n] instanceof IMAPResponse && (((IMAPResponse) responses[n]).keyEquals("SEARCH") || ((IMAPResponse) responses[n]).keyEquals("SORT"))) {
						for (long number; (number = responses[n].readLong()) != -1;) {
							numbers.add(number);
						}
						responses[n] = null;
					}
				}
				p.notifyResponseHandlers(responses);
				p.handleResult(responses[responses.length - 1]);
				return numbers;
			});
	}

	private void ensureSelected() throws ConnectorException {
		if (selected == null || !selected.isOpen() || !selected.getFullName().equals(name(mailbox))) {
			selectMailbox();
		}
	}

	private void closeIfSelected(String name) throws ConnectorException {
		try {
			if (selected != null && selected.isOpen() && selected.getFullName().equals(name)) {
				selected.close(false);
				selected = null;
			}
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	private IMAPFolder folder(String name) throws ConnectorException {
		if (store == null) {
			throw new ImapException("Not connected.");
		}
		try {
			return (IMAPFolder) (name.isEmpty() ? store.getDefaultFolder() : store.getFolder(name));
		} catch (MessagingException e) {
			throw error(e);
		}
	}

	/** The mailbox name without the quotes the connector puts around it. */
	private static String name(String mailbox) {
		return mailbox == null ? "" : unquote(mailbox);
	}

	private static String unquote(String text) {
		return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
	}

	private String headersText(Enumeration<?> lines, boolean unfold) throws MessagingException {
		StringBuilder text = new StringBuilder();
		while (lines.hasMoreElements()) {
			Object line = lines.nextElement();
			String s = line instanceof jakarta.mail.Header ? ((jakarta.mail.Header) line).getName() + ": " + ((jakarta.mail.Header) line).getValue() : (String) line;
			if (unfold) {
				s = s.replaceAll("\r?\n[ \t]+", " ");
			}
			if (autoDecodeHeaders) {
				try {
					s = MimeUtility.decodeText(s);
				} catch (IOException e) {
					// keep the line as sent
				}
			}
			text.append(s).append("\r\n");
		}
		return text.toString();
	}

	private static Flags parseFlags(String text) {
		Flags flags = new Flags();
		for (String name : StringUtil.defaultIfEmpty(text, "").replace("(", " ").replace(")", " ").trim().split("\\s+")) {
			switch (name.toLowerCase()) {
			case "":
				break;
			case "\\seen":
				flags.add(Flags.Flag.SEEN);
				break;
			case "\\answered":
				flags.add(Flags.Flag.ANSWERED);
				break;
			case "\\flagged":
				flags.add(Flags.Flag.FLAGGED);
				break;
			case "\\deleted":
				flags.add(Flags.Flag.DELETED);
				break;
			case "\\draft":
				flags.add(Flags.Flag.DRAFT);
				break;
			default:
				flags.add(name);
			}
		}
		return flags;
	}

	private static String flagsText(Flags flags) {
		StringBuilder text = new StringBuilder();
		for (Flags.Flag flag : flags.getSystemFlags()) {
			String name = flag == Flags.Flag.SEEN ? "\\Seen" : flag == Flags.Flag.ANSWERED ? "\\Answered" : flag == Flags.Flag.FLAGGED ? "\\Flagged"
					: flag == Flags.Flag.DELETED ? "\\Deleted" : flag == Flags.Flag.DRAFT ? "\\Draft" : flag == Flags.Flag.RECENT ? "\\Recent" : "\\*";
			text.append(text.length() > 0 ? " " : "").append(name);
		}
		for (String name : flags.getUserFlags()) {
			text.append(text.length() > 0 ? " " : "").append(name);
		}
		return text.toString();
	}

	private interface Getter {
		String get() throws Exception;
	}

	private static String tryGet(Getter getter) {
		try {
			return getter.get();
		} catch (Exception e) {
			return null;
		}
	}

	private static ImapException error(Exception e) {
		return e instanceof ImapException ? (ImapException) e : new ImapException("IMAP protocol error. " + ExceptionUtil.getMessage(e));
	}

	/** Sends a line to the listener: 0 client, 1 server, 2 status; and to RecordToFile when set. */
	private void log(int type, String line) {
		if (listener != null) {
			listener.onLog(type, line);
		}
		if (!StringUtil.isEmpty(recordFile)) {
			try {
				Files.write(Paths.get(recordFile), (line + "\r\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				// recording must not fail the operation
			}
		}
	}

	/** Splits the protocol trace into lines: tagged commands are client lines, DEBUG lines status, the rest server lines. */
	private class LogStream extends OutputStream {
		private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

		@Override
		public void write(int b) {
			if (b == '\n') {
				String text = line.toString(StandardCharsets.UTF_8).replace("\r", "");
				line.reset();
				if (!text.isEmpty()) {
					log(text.startsWith("DEBUG") ? 2 : text.matches("[A-Z]+\\d+ (?!OK |NO |BAD ).*") ? 0 : 1, text);
				}
			} else {
				line.write(b);
			}
		}
	}
}
