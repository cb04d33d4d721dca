package LordaLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeUtility;

import org.eclipse.angus.mail.pop3.POP3Folder;
import org.eclipse.angus.mail.pop3.POP3Message;

/**
 * Stands in for the POP3 client component the connector was written against. It hands the
 * protocol to Jakarta Mail's POP3 provider (angus-mail) and reports the protocol trace to the
 * MailEventListener: onLog(0, line) for client commands, onLog(1, line) for server lines, onLog(2, line) for
 * status lines (the provider leaves the login commands out of its trace). Message texts are the raw bytes, one character per byte.
 */
public class PopClient implements ConnectionHelper.Configurable {
	/** Commands whose +OK answer goes on until a line holding only "." */
	private static final String MULTILINE = "CAPA|UIDL|LIST|RETR .*|TOP .*";

	private MailEventListener listener;
	private String host;
	private int port = 110;
	private String user;
	private String password;
	private int sslMode = 3;
	private int timeout = 60;
	private String firewallHost;
	private int firewallType;
	private int firewallPort;
	private String firewallUser;
	private String firewallPassword;
	private final Properties config = new Properties();
	private int securityOption;
	private boolean busy;

	private Store store;
	private POP3Folder folder;
	private POP3Message message;
	/** The octets of each message as the server's LIST gives them; asked once a connection. */
	private int[] sizes;
	private String headers = "";
	private String text = "";

	public PopClient(MailEventListener listener) {
		this.listener = listener;
	}

	/** Routes later events to this listener. */
	public void setListener(MailEventListener listener) {
		this.listener = listener;
	}

	/** @return whether the client is connected and logged in */
	public boolean isConnected() {
		return store != null && store.isConnected() && folder != null && folder.isOpen();
	}

	/** @return whether no command is running */
	public synchronized boolean isIdle() {
		return !busy;
	}

	/** 1 implicit SSL (pop3s), 2 STARTTLS required, 3 none, 0 STARTTLS when offered. */
	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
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

	/** @param timeout seconds */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void resetFirewall() {
		firewallHost = null;
		firewallType = 0;
		firewallPort = 0;
		firewallUser = null;
		firewallPassword = null;
	}

	public void setFirewallHost(String firewallHost) {
		this.firewallHost = firewallHost;
	}

	/** 0 none, 1 tunnel (HTTP CONNECT proxy), 2 socks4, 3 socks5. */
	public void setFirewallType(int firewallType) {
		this.firewallType = firewallType;
	}

	public void setFirewallPort(int firewallPort) {
		this.firewallPort = firewallPort;
	}

	public void setFirewallUser(String firewallUser) {
		this.firewallUser = firewallUser;
	}

	public void setFirewallPassword(String firewallPassword) {
		this.firewallPassword = firewallPassword;
	}

	/**
	 * A "Name=value" setting. RecordToFile="path" appends the protocol trace to that file; the
	 * others are kept and have no effect on this provider.
	 */
	public String config(String setting) {
		int equals = setting.indexOf('=');
		config.setProperty(setting.substring(0, equals).trim().toLowerCase(),
				setting.substring(equals + 1).trim().replace("\"", ""));
		return "";
	}

	public void setSecurityOption(int securityOption) {
		this.securityOption = securityOption;
	}

	/** Connects, logs in and opens the mailbox. */
	public void connect() throws ImapException {
		String protocol = sslMode == 1 ? "pop3s" : "pop3";
		Properties props = new Properties();
		props.setProperty("mail." + protocol + ".timeout", String.valueOf(timeout * 1000));
		props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(timeout * 1000));
		if (sslMode == 0 || sslMode == 2) {
			props.setProperty("mail.pop3.starttls.enable", "true");
			props.setProperty("mail.pop3.starttls.required", String.valueOf(sslMode == 2));
		}
		if (!StringUtil.isEmpty(firewallHost) && firewallType > 0) {
			String kind = firewallType == 1 ? "proxy" : "socks";
			props.setProperty("mail." + protocol + "." + kind + ".host", firewallHost);
			if (firewallPort > 0) {
				props.setProperty("mail." + protocol + "." + kind + ".port", String.valueOf(firewallPort));
			}
			if (firewallType == 1 && firewallUser != null) {
				props.setProperty("mail." + protocol + ".proxy.user", firewallUser);
				props.setProperty("mail." + protocol + ".proxy.password", StringUtil.defaultIfEmpty(firewallPassword, ""));
			}
		}
		Session session = Session.getInstance(props);
		session.setDebugOut(new PrintStream(new TraceStream(), true, StandardCharsets.ISO_8859_1));
		session.setDebug(true);
		run(() -> {
			store = session.getStore(protocol);
			store.connect(host, port, user, password);
			folder = (POP3Folder) store.getFolder("INBOX");
			folder.open(Folder.READ_WRITE);
			sizes = null;
			return null;
		});
	}

	/** Sends QUIT, which removes the messages marked deleted, and closes the connection. */
	public void disconnect() {
		try {
			run(() -> {
				if (folder != null && folder.isOpen()) {
					folder.close(true);
				}
				if (store != null) {
					store.close();
				}
				return null;
			});
		} catch (ImapException exception) {
			throw new IllegalStateException(exception.getMessage(), exception);
		} finally {
			folder = null;
			store = null;
			message = null;
		}
	}

	public int getMessageCount() throws ImapException {
		return run(() -> folder.getMessageCount());
	}

	/** Selects a message by number. */
	public void selectMessage(int number) throws ImapException {
		message = run(() -> (POP3Message) folder.getMessage(number));
		headers = "";
		text = "";
	}

	/** Retrieves the headers of the selected message (TOP n 0). */
	public void retrieveHeaders() throws ImapException {
		headers = run(() -> read(message.top(0)));
		text = "";
	}

	/** Retrieves the whole selected message (RETR): getHeaders() gives its headers, getMessageText() its body. */
	public void retrieveMessage() throws ImapException {
		String whole = run(() -> read(message.getMimeStream()));
		int end = whole.indexOf("\r\n\r\n");
		end = end < 0 ? whole.length() : end + 4;
		headers = whole.substring(0, end);
		text = whole.substring(end);
	}

	/** Lists the UIDs (UIDL), firing onMessageListed(number, uid, size) on the listener for each message. */
	public void listUids() throws ImapException {
		run(() -> {
			Message[] messages = folder.getMessages();
			FetchProfile profile = new FetchProfile();
			profile.add(UIDFolder.FetchProfileItem.UID);
			folder.fetch(messages, profile);
			for (Message each : messages) {
				listener.onMessageListed(each.getMessageNumber(), folder.getUID(each), sizes()[each.getMessageNumber() - 1]);
			}
			return null;
		});
	}

	/** Marks the selected message deleted; the server removes it at QUIT. */
	public void markDeleted() throws ImapException {
		run(() -> {
			message.setFlag(Flags.Flag.DELETED, true);
			return null;
		});
	}

	public String getHeaders() {
		return headers;
	}

	public String getMessageText() {
		return text;
	}

	public int getMessageSize() throws ImapException {
		return run(() -> sizes()[message.getMessageNumber() - 1]);
	}

	private int[] sizes() throws MessagingException {
		if (sizes == null) {
			sizes = folder.getSizes();
		}
		return sizes;
	}

	public String getMessageUid() throws ImapException {
		return run(() -> folder.getUID(message));
	}

	public String getDate() {
		return header("Date");
	}

	public String getFrom() {
		return header("From");
	}

	public String getTo() {
		return header("To");
	}

	public String getCc() {
		return header("Cc");
	}

	public String getSubject() {
		return header("Subject");
	}

	/** @return the decoded value of a header of the retrieved headers, "" when absent */
	private String header(String name) {
		try {
			InternetHeaders fields = new InternetHeaders(new ByteArrayInputStream(headers.getBytes(StandardCharsets.ISO_8859_1)));
			String value = fields.getHeader(name, ", ");
			return value == null ? "" : MimeUtility.decodeText(MimeUtility.unfold(value));
		} catch (Exception exception) {
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	private <T> T run(Call<T> call) throws ImapException {
		synchronized (this) {
			busy = true;
		}
		try {
			return call.run();
		} catch (Exception exception) {
			throw new ImapException(exception);
		} finally {
			synchronized (this) {
				busy = false;
			}
		}
	}

	/** Splits the provider's trace into lines for the listener and the RecordToFile file. */
	private class TraceStream extends OutputStream {
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			if (b == '\n') {
				String text = line.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
				line.reset();
				trace(text);
			} else {
				line.write(b);
			}
		}

		private boolean multiline;
		private String command = "";

		private void trace(String text) {
			int event = 0;
			if (text.startsWith("DEBUG")) {
				event = 2;
			} else if (multiline) {
				multiline = !text.equals(".");
				event = 1;
			} else if (text.startsWith("+") || text.startsWith("-ERR")) {
				multiline = text.startsWith("+OK") && command.matches(MULTILINE);
				event = 1;
			} else {
				command = text;
			}
			if (listener != null) {
				listener.onLog(event, text);
			}
			String file = config.getProperty("recordtofile");
			if (!StringUtil.isEmpty(file)) {
				try (FileWriter writer = new FileWriter(file, true)) {
					writer.write(text + "\r\n");
				} catch (IOException ignored) {
					// Recording must not fail the session.
				}
			}
		}
	}
}
