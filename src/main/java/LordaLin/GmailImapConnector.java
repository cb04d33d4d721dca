/*
 * Runs IMAP mailbox and message operations for a connector framework, with optional Gmail label,
 * thread and message id support. Every input comes from ConnectionSettings values, and results go
 * back either as settings values or as vector output rows. Most operations call connect, drive the
 * ImapClient, release the client in a finally block, and only then report through emitResult. The
 * client calls back into this object as a ResultListener: onMailbox, onPart and onMessage fill
 * mailboxNames, partsList and messages while a list, search or fetch is running, and emitMessage
 * turns the collected MessageInfo objects into output. When keepalive is on, clients are pooled in
 * a static table keyed by endpoint and credentials, so later operations can reuse a logged-in
 * session.
 */
package LordaLin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IMAP implementation class.
 */
public class GmailImapConnector extends BaseConnector implements ResultListener {
    /**
     * Part id requested by getMessagePart. addPart overwrites it with the id of the part that
     * matched, so a lookup by file name ends up holding the real part id here before fetchPart
     * runs.
     */
    private String partId = null;

    /**
     * File name that getMessagePart can use instead of partId to pick a part; addPart compares it
     * case-insensitively with each reported part name.
     */
    private String partFileName = null;

    /**
     * Id of the last unnamed text/plain or text/html part reported to addPart.
     */
    private String textPartId = "";

    /**
     * Log file setting, read again on each logMessage call. When it is empty, log lines are added
     * as log# settings values instead of going to the logger.
     */
    private String logFile = "";

    /**
     * Comma separated UIDs of the whole search result from fetchMessagesIn. It is emitted with the
     * last message so that a caller can request further pages of the same set.
     */
    private String messagesToList = "";

    /**
     * When false and no fetch is running, addPart keeps only the part that matches partId or
     * partFileName. fetchMessages sets it true before it fetches bodies.
     */
    private boolean attachmentMode = false;

    /**
     * True while fetchMessages fetches headers and text one message at a time. onMessage events
     * raised by those fetches then add no new MessageInfo entries to the list being iterated.
     */
    private boolean inAttachmentFetch = false;

    /**
     * Counts the named parts seen by addPart.
     */
    private int partCount = 0;

    /**
     * Attachment names gathered by addPart for the message currently being reported. onMessage
     * copies the value into the MessageInfo and then resets it.
     */
    private String attachmentNames = "";

    /**
     * Highest sequence number from which listMessages counts down.
     */
    private int startMessageNumber = 0;

    /**
     * Upper bound on the number of messages. It persists between calls on the same instance, and
     * it also makes onMessage skip events once messageCount reaches it. Zero or less means no
     * bound.
     */
    private int maxItems = 0;

    /**
     * Number of onMessage events in the current fetch, skipped ones included. It also serves as
     * the index for the GmailId, GmailLabels and GmailThreadId config lookups.
     */
    private int messageCount = 0;

    /**
     * Page index to request next, or -1 when the current page is the last one; emitMessage outputs
     * it only for the last message.
     */
    private int nextPageIndex = 0;

    /**
     * Whether logMessage writes anything at all; taken from the showlog setting in the
     * constructor.
     */
    private boolean showLog = false;

    /**
     * Set by searchMailboxes for its duration so that emitMessage adds the selected mailbox as a
     * location value.
     */
    private boolean withLocation = false;

    /**
     * True while a search or fetch is running. During that time addPart records every part, not
     * only a requested one.
     */
    private boolean fetchingMessages = false;

    /**
     * Mailbox names appended by onMailbox while listMailboxes runs.
     */
    private Vector mailboxNames = new Vector();

    /**
     * When true, connect takes clients from connectionCache and releaseConnection leaves them
     * there logged in, instead of logging out after each operation.
     */
    private boolean keepAlive = false;

    /**
     * Gmail mode, set through setGmailExtensions. It is read by connect for the client profile and
     * UTF-8 setup, and by fetchMessages, onMessage and emitMessage for the X-GM values.
     */
    private boolean gmailExtensions = false;

    /**
     * Gmail output switches that fetchMessages resolves from query parameters or settings, each
     * defaulting to true. Each one adds its X-GM fetch item, its lookup in onMessage and its value
     * in emitMessage.
     */
    private boolean showLabels = false;

    private boolean showThreadId = false;

    private boolean showMsgId = false;

    /**
     * Adds the Message-ID header as msgid. onMessage applies it when showMsgId is off, and
     * emitMessage applies it when Gmail extensions are off.
     */
    private boolean includeMsgId = false;

    /**
     * When true, fetchMessages emits messages in fetch order. Otherwise it emits them in reverse
     * order.
     */
    private boolean pagewisePush = false;

    /**
     * True only while connect logs in. During that time logMessage masks LOGIN and AUTHENTICATE
     * lines sent by the client.
     */
    private boolean loggingIn = false;

    /**
     * Query whose statement parameters can override the IncludeMessage, showlabels, showthreadid,
     * showmsgid, AttachmentFolder and EMLFolder settings. It may be null.
     */
    private QueryRequest query;

    /**
     * Selects output as one vector per message with a shared column map, instead of separate
     * settings values for each field.
     */
    private boolean useVectorItems = false;

    /**
     * Maps each column name to its index. It is built from the first vector row and reused for
     * every later row of this instance.
     */
    private HashMap resultMap = null;

    /**
     * MessageInfo objects added by onMessage, in the order the client reports them.
     */
    private Vector messages = new Vector();

    /**
     * Parts reported since the previous onMessage. They are attached to the next message reported
     * and then cleared.
     */
    private Vector partsList = new Vector();

    /**
     * UIDs of the onMessage events that were skipped because of attachment fetching or the
     * maxItems limit.
     */
    private ArrayList<String> skippedUids = new ArrayList<String>();

    /** Reusable string buffers for part metadata */
    private StringBuilder contentTypesBuf = new StringBuilder();
    private StringBuilder partNamesBuf = new StringBuilder();
    private StringBuilder partIdsBuf = new StringBuilder();
    private StringBuilder partSizesBuf = new StringBuilder();
    private StringBuilder attachmentDataBuf = new StringBuilder();
    /**
     * FolderEntry objects recorded by onFolder.
     */
    private Vector folderList = new Vector();

    /** SSL mode used when no sslmode setting is given, -1 if none */
    private int sslMode = -1;

    /** Server host used when no server setting is given */
    private String serverHost = "";

    /** Server port used when no port setting is given, -1 if none */
    private int serverPort = -1;

    /**
     * Shared by all instances of this class. Keys come from buildConnectionKey, plus an optional
     * numeric suffix for duplicates, and every access in this class holds cacheLock.
     */
    private static Hashtable<String, ClientHolder> connectionCache = new Hashtable<String, ClientHolder>();

    /**
     * Monitor guarding the lookups, inserts and removals in connectionCache.
     */
    private static Object cacheLock = new Object();

    /**
     * Client for the current operation. connect sets it and releaseConnection clears it, so every
     * operation needs its own connect call.
     */
    private ImapClient imapClient = null;

    /**
     * Cache key, with any suffix, under which the current client is stored when keepalive is on.
     */
    private String cacheKey = null;

    /**
     * Constructor for the connector, sets up the parameters for connection.
     * 
     * @param connectionSettings ConnectionSettings object for all property info
     */
    public GmailImapConnector(ConnectionSettings connectionSettings) throws ConnectorException {
        // Flags that shape every later call are read once here. Connection details are read again
        // on each connect.
        settings = connectionSettings;
        if (!StringUtil.isEmpty(settings.getValue("showlog"))) {
            showLog = NumberParser.parseBoolean(settings.getValue("showlog"));
        }
        if (!StringUtil.isEmpty(settings.getValue("keepalive"))) {
            keepAlive = NumberParser.parseBoolean(settings.getValue("keepalive"));
        }
        if (StringUtil.toBoolean(settings.getValue("usevectoritems"), false)) {
            useVectorItems = true;
            // Switches the output to rows, so that emitMessage can add one vector per message.
            settings.getOutput().setVectorMode(true);
        }
        // May be null. fetchMessages then falls back to the plain settings values.
        query = (QueryRequest) settings.getObject("query");
    }

    /**
     * Connect to the IMAP server and authenticate
     * 
     * @throws ConnectorException if an error occurs
     */
    private void connect() throws ConnectorException {
        // With keepalive the client comes from the shared cache and may already be logged in.
        // Otherwise a fresh client is built on every call.
        if (keepAlive) {
            String connectionKey = buildConnectionKey();

            synchronized (cacheLock) {
                reuseCachedConnection(connectionKey);
            }
        } else {
            imapClient = new ImapClient(this);
        }

        // UID mode and peek mode are applied on every call, even to a reused client that is still
        // connected, so they always follow the current settings.
        if (settings.getValue("uidmode") != null) {
            imapClient.setUidMode(NumberParser.parseBoolean(settings.getValue("uidmode")));
        }

        if (settings.getValue("PeekMode") != null) {
            imapClient.setPeekMode(NumberParser.parseBoolean(settings.getValue("PeekMode")));
        }

        // The Gmail profile is applied before the connection check, so a reused client also gets
        // it.
        if (gmailExtensions) {
            imapClient.config("Profile=gmail");
        }

        // A reused client that is still connected skips configuration, login and charset setup
        // entirely.
        if (!imapClient.isConnected()) {
            configureClient(settings, imapClient);

            // Apply the shared connection settings
            //
            Connection conn = (Connection) settings.getObject("connection");
            ConnectionHelper.applyConnection(imapClient, conn);
            connectionInfo = ConnectionHelper.getConnectionInfo(conn);
            activeClient = imapClient;

            // Use the stored SSL mode if no sslmode is configured
            //
            if (StringUtil.isEmpty(settings.getValue("sslmode")) && sslMode != -1) {
                imapClient.setSslMode(sslMode);
            }

            // Use the stored host if no server is configured
            //
            if (StringUtil.isEmpty(settings.getValue("server")) && !StringUtil.isEmpty(serverHost)) {
                imapClient.setHost(serverHost);
            }

            // Use the stored port if no port is configured
            //
            if (StringUtil.isEmpty(settings.getValue("port")) && serverPort != -1) {
                imapClient.setPort(serverPort);
            }

            // The finally block clears loggingIn, so masking stops even when login fails.
            loggingIn = true;
            try {
                imapClient.login();

                // None leaves the client charset unchanged. UTF-8 defers to the charset setting,
                // and any other value is used directly, with UTF-8 when it is empty. Example:
                // MessageCharset UTF-8 with charset ISO-8859-1 gives Charset=ISO-8859-1.
                String messageCharset = settings.getValue("MessageCharset");
                if (!StringUtil.equalsIgnoreCase(messageCharset, "None")) {
                    if (StringUtil.equalsIgnoreCase(messageCharset, "UTF-8")) {
                        imapClient.config("Charset=" + StringUtil.defaultIfEmpty(settings.getValue("charset"), "UTF-8"));
                    } else {
                        imapClient.config("Charset=" + StringUtil.defaultIfEmpty(messageCharset, "UTF-8"));
                    }
                }
                // In Gmail mode the mailbox names are not converted to UTF-7, and the session is
                // asked to accept UTF-8.
                if (gmailExtensions) {
                    imapClient.config("UTF7MailboxNames=False");

                    // Ask the server to accept UTF-8
                    imapClient.sendCommand("ENABLE UTF8=ACCEPT");
                }

            } catch (Exception firstUseException) {

                // Drop the cached connections for this key before reporting the error
                int errorCode = 503;
                // Server errors keep their own code. Every other failure is reported with code
                // 503.
                if (firstUseException instanceof ImapServerException) {
                    errorCode = ((ImapServerException) firstUseException).getCode();
                }

                // disconnect logs out and removes every reusable cached client under this key and
                // its suffixed variants, not only the current one, before the error is thrown.
                disconnect();
                throw new ConnectorException(StringUtil.valueOf(errorCode), ExceptionUtil.getMessage(firstUseException));
            } finally {
                loggingIn = false;
            }
        }
    }

    /**
     * Without keepalive the client logs out if it is connected. With keepalive the session stays
     * connected in the cache. In both cases the field is cleared, so the next operation must call
     * connect again.
     */
    private void releaseConnection() {
        if (imapClient != null) {
            if (!keepAlive) {
                if (imapClient.isConnected()) {
                    imapClient.logout();
                }
            }
            imapClient = null;
        }
    }

    /**
     * Establishes or reuses the connection without running any command.
     */
    public void open() throws ConnectorException {
        connect();
    }

    /**
     * Disconnect from the server and remove the object containing connection
     * info from the cache.
     * 
     * @return Disconnect information
     */
    public String disconnect() throws ConnectorException {
        // Walks the keys K, K1, K2 and so on until one is missing. Example: if K and K1 both hold
        // reusable clients, both are logged out, disposed, removed and reported as 'Disconnected:
        // host for user: name '. Entries that are not reusable stay in the cache, and the walk
        // continues past them.
        String connectionKey = buildConnectionKey();
        StringBuilder sb = new StringBuilder();
        synchronized (cacheLock) {
            int count = 1;
            String keyToTest = connectionKey;
            while (connectionCache.containsKey(keyToTest)) {
                ClientHolder ci = connectionCache.get(keyToTest);
                ImapClient client = (ImapClient) ci.client;
                if (client.isReusable()) {
                    // Routes the logout events of the cached client to the logging of this
                    // instance.
                    client.setListener(this);
                    client.logout();
                    connectionCache.remove(keyToTest);

                    sb.append("Disconnected: ");
                    sb.append(client.getHost());
                    sb.append(" for user: ");
                    sb.append(client.getUser());
                    sb.append(" ");

                    client.dispose();
                }
                keyToTest = connectionKey + count; // Decouple keys in cache
                count++;
            }
        }
        return sb.toString();
    }

    /**
     * Attempt to recycle a cached connection based on the key.
     * 
     * @param key
     */
    private void reuseCachedConnection(String key) {
        // Runs with cacheLock held. The first reusable client found is adopted, and later reusable
        // ones under suffixed keys are logged out, disposed and removed. Example: with reusable
        // clients at K and K1, K is adopted and K1 is closed. If none is reusable, the walk ends
        // on the first free key and a new client is stored there.
        String keyToTest = key;
        int count = 1;
        while (connectionCache.containsKey(keyToTest)) {
            ClientHolder ci = connectionCache.get(keyToTest);
            ImapClient client = (ImapClient) ci.client;
            if (client.isReusable()) {
                if (imapClient == null) {
                    imapClient = client;
                    cacheKey = keyToTest;
                    imapClient.setListener(this); // Route events of the reused client here
                } else {

                    // If more than one connection exists for the same key,
                    // terminate the connection and remove it from the
                    // hashtable.
                    //
                    if (client.isConnected()) {
                        client.logout();
                    }
                    client.dispose();
                    connectionCache.remove(keyToTest);
                }
            }
            keyToTest = key + count; // Decouple keys in cache
            count++;
        }
        if (imapClient == null) {
            // connection doesn't exist, create it
            createCachedConnection(keyToTest);
        }
    }

    /**
     * Stores the new client under the given key. connect then configures it and logs it in,
     * because it is not yet connected.
     */
    private void createCachedConnection(String key) {
        imapClient = new ImapClient(this);
        ClientHolder ci = new ClientHolder(imapClient);
        connectionCache.put(key, ci);
        cacheKey = key;
    }

    /**
     * Construct a key for caching the connection from the connection id,
     * server, port, email, password and OAuth access token.
     * 
     * @return the cache key
     * @throws ConnectorException
     */
    private String buildConnectionKey() throws ConnectorException {
        // The key has six fields separated by '&': connection id, server, port, email, password
        // and access token. Each empty field becomes '*', and the key ends with '|'. Example: no
        // id, server host, port 993, email user, and no password or token give
        // '*&host&993&user&*&*|'. Server and port fall back to serverHost and serverPort the same
        // way connect does.
        StringBuilder keyBuilder = new StringBuilder();
        // Append all properties used for connection, replacing empty values with "*".
        if (!StringUtil.isEmpty(settings.getValue("connectionid"))) {
            keyBuilder.append(settings.getValue("connectionid"));
        } else {
            keyBuilder.append("*");
        }
        keyBuilder.append("&");

        if (!StringUtil.isEmpty(settings.getValue("server"))) {
            keyBuilder.append(settings.getValue("server"));
        } else if (!StringUtil.isEmpty(serverHost)) {
            keyBuilder.append(serverHost);
        } else {
            keyBuilder.append("*");
        }
        keyBuilder.append("&");

        if (!StringUtil.isEmpty(settings.getValue("port"))) {
            keyBuilder.append(settings.getValue("port"));
        } else if (serverPort != -1) {
            keyBuilder.append(serverPort);
        } else {
            keyBuilder.append("*");
        }

        keyBuilder.append("&");

        if (!StringUtil.isEmpty(settings.getValue("email"))) {
            keyBuilder.append(settings.getValue("email"));
        } else {
            keyBuilder.append("*");
        }
        keyBuilder.append("&");
        if (!StringUtil.isEmpty(settings.getValue("password"))) {
            keyBuilder.append(settings.getValue("password"));
        } else {
            keyBuilder.append("*");
        }
        keyBuilder.append("&");
        if (!StringUtil.isEmpty(settings.getValue("OAuthAccessToken"))) {
            keyBuilder.append(settings.getValue("OAuthAccessToken"));

        } else {
            keyBuilder.append("*");
        }

        // end with with delim
        keyBuilder.append("|");
        return keyBuilder.toString();
    }

    /**
     * Gets the address portion of each address in a ; delimited list of
     * addresses.
     * 
     * @param s String containing the addresses separated by semicolons,
     *        name <address> format.
     * 
     * @return address portion of addresses separated by semicolons
     */
    private String toDisplayNames(String s) {
        String[] flds = StringUtil.split(s, ";");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flds.length; i++) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(extractAddress(flds[i]));
        }
        return sb.toString();
    }

    private String getDisplayName(String addr) {
        if (addr.indexOf("<") >= 0) {
            return StringUtil.trim(addr.substring(0, addr.indexOf("<")));
        } else {
            return addr;
        }
    }

    /**
     * Write a string to the log-file
     * 
     * @param connectionSettings connection settings
     * @param iType type of log entry
     * @param sMsg message to log
     */
    private void logMessage(ConnectionSettings connectionSettings, int iType, String sMsg) {
        // The types come from onLog. Types 0, 1 and 2 label client, server and status lines, and
        // any other type gets no label.
        if (showLog) {
            String sVendor = "";
            if (iType == 0) {
                sVendor = "IMAP Client: ";
            } else if (iType == 1) {
                sVendor = "IMAP Server: ";
            } else if (iType == 2) {
                sVendor = "IMAP Status: ";
            }
            try {
                if (connectionSettings != null) {
                    logFile = connectionSettings.getValue("logfile");
                    // A connection id selects a log source for that connection. Otherwise the
                    // default source is used.
                    String connId = settings.getValue("connectionid");
                    LogSource src = LogSource.DEFAULT;
                    if (!StringUtil.isEmpty(connId)) {
                        src = LogSource.REGISTRY.forConnection(connId);
                    }

                    // Mask the credentials or access token sent while logging in
                    if (loggingIn && iType == 0 && sMsg != null && (sMsg.contains("LOGIN") || sMsg.contains("AUTHENTICATE"))) {
                        sMsg = sMsg.contains("LOGIN") ? "LOGIN *****" : "AUTHENTICATE *****";
                    }
                    // With a log file the logger receives level 2 for status lines and level 3 for
                    // all others. Without one, each line is added as another log# value. Any
                    // exception while logging is ignored.
                    if (!StringUtil.isEmpty(logFile)) {
                        ActivityLogger logger = (ActivityLogger) settings.getObject("logger");
                        logger.log((iType == 2) ? 2 : 3, src, sVendor + sMsg);
                    } else {
                        connectionSettings.setValue("log#", sVendor + sMsg);
                    }
                }
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    /**
     * Removes full name from full from address.
     * 
     * @param sFrom Address for sender
     * @return String from address
     */
    public String extractAddress(String sFrom) {
        if (sFrom.indexOf("<") >= 0) {
            sFrom = sFrom.substring(sFrom.indexOf("<") + 1);
            sFrom = sFrom.substring(0, sFrom.length() - 1);
        }
        return sFrom;
    }

    /**
     * Adds flags to a message.
     * 
     * @exception ConnectorException if command fails or invalid flag
     */
    public void addFlags() throws ConnectorException {
        // Follows the same shape as the other single-command operations. It connects, selects the
        // quoted mailbox, uses id as the message set, runs the command and sets success. The
        // client is released even on failure, and emitResult runs only when no exception was
        // thrown.
        try {
            connect();
            // The mailbox name is wrapped in double quotes so that it reaches the server as one
            // argument, even if it contains spaces.
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            imapClient.addMessageFlags(settings.getValue("flags"));
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }

        emitResult("Message flags added correctly.", null);
    }

    /**
     * Sets the flags for a message. This clears all the flags and then sets the
     * flags to only what is defined in the FLAGS property.
     * 
     * @exception ConnectorException if error occurs
     */
    public void setFlags() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // Clearing first makes the resulting flags exactly the given ones, not a union with
            // the flags already present.
            imapClient.clearMessageFlags();
            imapClient.addMessageFlags(settings.getValue("flags"));
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message flags set correctly.", null);
    }

    /**
     * Sets labels for a message. This clears all the labels and then sets the
     * labels to only what is defined in the Labels property.
     * 
     * @exception ConnectorException if error occurs
     */
    public void setLabels() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // The label list is emptied and reset before the new labels are added, so only the
            // given labels remain on the messages.
            imapClient.config("GmailMessageLabels=()");
            imapClient.config("GmailResetMessageLabels");
            imapClient.config("GmailAddMessageLabels=" + settings.getValue("labels"));
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message labels set correctly.", null);

    }

    /**
     * Adds labels for a message, leaving existing labels intact.
     * 
     * @exception ConnectorException if error occurs
     */
    public void addLabels() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // Only adds labels; existing labels stay as they are.
            imapClient.config("GmailAddMessageLabels=" + settings.getValue("labels"));
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message labels set correctly.", null);
    }

    /**
     * Delete specified message labels, leaving other existing labels intact.
     * 
     * @exception ConnectorException if error occurs
     */
    public void removeLabels() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // The labels are passed through the same GmailAddMessageLabels setting that addLabels
            // uses, and GmailUnsetMessageLabels is then issued.
            imapClient.config("GmailAddMessageLabels=" + settings.getValue("labels"));
            imapClient.config("GmailUnsetMessageLabels");
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message labels delete correctly.", null);
    }

    /**
     * Set gmailExtensions to allow/disallow gmail specific fields/functionality
     * 
     * @param setting true = enable gmail extensions, false = disable gmail
     *        extensions
     */
    public void setGmailExtensions(boolean setting) {
        // Read by connect and fetchMessages, so it affects only operations started after it is
        // set.
        gmailExtensions = setting;
    }

    /**
     * Set whether to include message header Message-ID in output items.
     * 
     * @param setting true = include message-id header, false = ignore
     *        message-id header
     */
    public void setIncludeMsgId(boolean setting) {
        // Takes effect when Gmail extensions are off or showMsgId is false.
        includeMsgId = setting;
    }

    /**
     * Creates a mailbox (folder) on the IMAP server.
     * 
     * @exception ConnectorException if command fails
     */
    public void createMailbox() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            // No mailbox is selected first; creating a mailbox only needs its name.
            imapClient.createMailbox();
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Mailbox created successfully.", null);
    }

    /**
     * Deletes a message.
     * 
     * @exception ConnectorException if operation fails
     */
    public void deleteMessage() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // Marking the messages deleted and then expunging removes them for good. Under IMAP
            // rules, expunge also removes any other message in this mailbox that is already
            // flagged as deleted.
            imapClient.markDeleted();
            imapClient.expunge();
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message Successfully Deleted", null);
    }

    /**
     * Deletes a mailbox on the IMAP server.
     * 
     * @exception ConnectorException if operation fails
     */
    public void deleteMailbox() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            // No mailbox is selected before the delete.
            imapClient.deleteMailbox();
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Mailbox deleted successfully.", null);
    }

    /**
     * Get information for a mailbox.
     * 
     * @exception ConnectorException if operation fails
     */
    public void getMailboxInfo() throws ConnectorException {
        try {
            connect();
            // Unlike most operations, the mailbox name is not quoted here. After the select, the
            // name the client reports replaces the mailbox setting.
            imapClient.setMailbox(settings.getValue("mailbox"));
            imapClient.selectMailbox();
            settings.setValue("mailbox", imapClient.getMailbox());
            settings.setValue("messagecount", "" + imapClient.getMessageCount());
            // The unread count is the number of messages an UNSEEN search reports.
            imapClient.config("FetchAfterSearch=False");
            imapClient.resetSearch();
            imapClient.search("UNSEEN");
            // The search returns a count only, and the unread count is how many message infos it
            // produced.
            settings.setValue("unreadmessagecount", "" + imapClient.getMessageInfoCount());
            settings.setValue("mailboxflags", imapClient.getMailboxFlags());
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        // The result text is the mailbox name.
        emitResult(settings.getValue("mailbox"), null);
    }

    /**
     * Return the contents of a message part to an output. The part is selected
     * by the PARTID or PARTFILENAME dataitem. If LOCALFILE is specified, the
     * part is saved to that file and the file name is returned as content.
     * 
     * @exception ConnectorException if operation fails
     */
    public void getMessagePart() throws ConnectorException {
        try {
            connect();
            // partId and partFileName are kept in fields because addPart reads them during
            // fetchMessageInfo to pick out the requested part.
            partId = settings.getValue("partid");
            partFileName = settings.getValue("partfilename");
            if ((StringUtil.isEmpty(partId)) && (StringUtil.isEmpty(partFileName))) {
                throw new ImapException("Either partid or partfilename must be defined.");
            }
            // With attachmentMode off and no fetch running, addPart records only the matching part
            // and stores its id in partId.
            attachmentMode = false;
            imapClient.setFetchStructure(true);
            imapClient.setUidMode(NumberParser.parseBoolean(settings.getValue("uidmode")));
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // onMessage refills this list during fetchMessageInfo.
            messages.clear();
            imapClient.fetchMessageInfo();
            // No message info means the id matched nothing in the selected mailbox.
            if (imapClient.getMessageInfoCount() == 0) {
                throw new ImapException("Email Id was not found.");
            }
            imapClient.setOverwrite(StringUtil.toBoolean(settings.getValue("overwrite"), false));
            // Message fields are emitted, as the last row, only when the id selected exactly one
            // message.
            if (messages.size() == 1) {
                MessageInfo mi = (MessageInfo) messages.get(0);
                emitMessage(mi, true);
            }
            if (!StringUtil.isEmpty(settings.getValue("localfile"))) {
                imapClient.setLocalFile(settings.getValue("localfile"));
            }
            // At this point partId holds the id of the matched part, so a lookup by file name also
            // fetches the right part.
            imapClient.fetchPart(partId);

            // With a local file the content is its path. For the imapgetpart operation it is the
            // part bytes in base64, and otherwise it is the part as text.
            if (!StringUtil.isEmpty(settings.getValue("localfile"))) {
                settings.setValue("content", settings.getValue("localfile"));
            } else {

                if ("imapgetpart".equalsIgnoreCase(settings.getOutput().getProperty("operation"))) {
                    settings.setValue("content", StringUtil.encodeBase64(imapClient.getMessageBytes()));
                } else {
                    settings.setValue("content", imapClient.getMessageText());
                }
            }

        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message Part " + settings.getValue("partid"), "Message part " + settings.getValue("partid"));
    }

    /**
     * List the mailboxes of a user account. Optional, set search criteria
     * pattern to control what mailboxes are returned.
     * 
     * @exception ConnectorException if operation fails
     */
    public void listMailboxes() throws ConnectorException {
        try {
            // The inner try turns IMAP errors into ImapException. The outer finally releases the
            // client even when emitting a row throws.
            try {
                connect();
                // onMailbox appends each name that the list command reports to this fresh vector.
                mailboxNames = new Vector();
                // searchcriteria is used as the mailbox name pattern for the list command.
                imapClient.setMailbox(settings.getValue("searchcriteria"));
                if (NumberParser.parseBoolean(settings.getValue("subscribedonly"))) {
                    imapClient.listSubscribedMailboxes();
                } else {
                    imapClient.listMailboxes();
                }
            } catch (Exception e) {
                throw new ImapException(e);
            }
            for (int i = 0; i < mailboxNames.size(); i++) {
                String s = (String) mailboxNames.get(i);
                settings.setValue("mailbox", s); // Always include "mailbox" name

                // Add the mailbox details unless only the names are wanted
                if (!StringUtil.toBoolean(settings.getValue("outputMailboxOnly"), false)) {
                    try {
                        // Each mailbox is selected in turn to read its counts and flags. A mailbox
                        // whose select fails still produces a row with its name.
                        imapClient.setMailbox(s);
                        imapClient.selectMailbox();
                        settings.setValue("messages", "" + imapClient.getMessageCount());
                        settings.setValue("recent", "" + imapClient.getRecentCount());
                        settings.setValue("flags", imapClient.getMailboxFlags());
                    } catch (Exception ignored) {
                        // Ignore any errors obtaining additional details.
                    }
                }
                emitResult(s, null);
            }
        } finally {
            releaseConnection();
        }

    }

    /**
     * Fetch a list of messages from a mailbox. The number of messages is
     * limited by the MaxItems query property.
     * 
     * @param msgOnly true to use the HTML body part, false for the plain text part
     * @exception ConnectorException if operation fails
     */
    public void listMessages(boolean msgOnly) throws ConnectorException {
        try {
            connect();

            // Read before connect changes anything, and reapplied below only when a select is
            // issued.
            boolean uidmode = NumberParser.parseBoolean(settings.getValue("uidmode"));

            if (!StringUtil.isEmpty(settings.getValue("startid"))) {
                // startid and maxitems update fields that persist on this instance. The paging
                // computation below always replaces startMessageNumber.
                startMessageNumber = StringUtil.getIntSetting(settings, "startid", "_imap:listmessages");
            }
            if (!StringUtil.isEmpty(settings.getValue("maxitems"))) {
                maxItems = StringUtil.getIntSetting(settings, "maxitems", "_imap:listmessages");
            }

            // Skip the select command when polling for next rows on a kept connection
            if (!keepAlive || StringUtil.isEmpty(settings.getValue("rows@next"))) {
                imapClient.setUidMode(uidmode);
                imapClient.setSortCriteria(settings.getValue("sortcriteria"));
                imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
                imapClient.selectMailbox();
            }

            int adjustMax = 0;
            // maxItems is clamped to the mailbox size, and zero or less means all messages.
            // Example: 50 messages with maxitems 80 gives 50.
            if (maxItems <= 0) {
                maxItems = imapClient.getMessageCount();
            } else if (maxItems > imapClient.getMessageCount()) {
                maxItems = imapClient.getMessageCount();
            }

            int msgsPerPage;

            // Paging counts down from the highest sequence number. Example: 50 messages, no
            // maxitems, itemsperpage 10 and startpageindex 2 give adjustMax 20, start 30 and
            // nextPageIndex 3; since 20+10 < 50 the page holds 10 numbers. With startpageindex 4,
            // 40+10 >= 50, so the page holds the last 10 numbers and nextPageIndex is -1.
            if (!StringUtil.isEmpty(settings.getValue("itemsperpage")) && StringUtil.parseInt(settings.getValue("itemsperpage")) > 0) {
                int itemsPerPage = StringUtil.parseInt(settings.getValue("itemsperpage"));
                if (!StringUtil.isEmpty(settings.getValue("startpageindex"))) {
                    adjustMax = StringUtil.parseInt(settings.getValue("startpageindex")) * itemsPerPage;
                    startMessageNumber = imapClient.getMessageCount() - adjustMax;
                    nextPageIndex = StringUtil.parseInt(settings.getValue("startpageindex")) + 1;
                } else {
                    startMessageNumber = imapClient.getMessageCount();
                    nextPageIndex = 1;
                }
                if (adjustMax + StringUtil.parseInt(settings.getValue("itemsperpage")) >= maxItems) {
                    msgsPerPage = maxItems - adjustMax; // page contains all the rest
                    nextPageIndex = -1; // no more pages
                } else {
                    msgsPerPage = StringUtil.parseInt(settings.getValue("itemsperpage"));
                }
            } else {
                startMessageNumber = imapClient.getMessageCount();
                nextPageIndex = -1; // no more pages
                msgsPerPage = maxItems;
            }

            // Builds a descending list such as '30,29,...,21'. It stops early after 1 when fewer
            // numbers remain.
            StringBuilder sb = new StringBuilder();
            int n = startMessageNumber;
            int count = 0;
            while (n > 0 && count < msgsPerPage) {
                if (count > 0) {
                    sb.append(",");
                }
                sb.append(n);
                n = n - 1;
                count++;
            }
            // msgOnly becomes the HTML or plain text choice for body parts in fetchMessages.
            fetchMessages(sb.toString(), msgOnly);
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Copy messages from one mailbox to the destination mailbox and then
     * expunge the original mailbox.
     * 
     * @exception ConnectorException if operation fails
     */
    public void moveMessages() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // The mailbox property now names the copy target, while the selected mailbox stays the
            // source, so markDeleted flags the originals in the source.
            imapClient.setMailbox("\"" + settings.getValue("destination") + "\"");
            imapClient.copyMessage();
            imapClient.markDeleted();

            // The mailbox property is set back to the source before expunge, so it no longer names
            // the destination.
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.expunge();
            settings.setValue("success", "true");

        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message(s) moved successfully.", null);
    }

    /**
     * Put a message in a mailbox. The message is taken from DATA or built
     * from the message dataitems.
     * 
     * @exception ConnectorException if operation fails
     */
    public void putMessage() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            // Flags are set before the append so that the stored message carries them.
            imapClient.setMessageFlags(settings.getValue("flags"));

            // Construct the MIME message sent, reading values from dataitem
            // properties.
            if (!StringUtil.isEmpty(settings.getValue("data"))) {
                // Raw data is appended exactly as given, with no headers added.
                imapClient.setMessageText(settings.getValue("data"));

            } else {
                String sDataMsg = "";
                String sBody = "";

                // Header lines come from this builder. Bcc and Subject are appended by hand after
                // them, each ending in CRLF.
                MessageHeaderBuilder messagebuilder = new MessageHeaderBuilder();
                Connection conn = (Connection) settings.getObject("connection");
                ConnectionHelper.applyConnection(messagebuilder, conn);
                connectionInfo = ConnectionHelper.getConnectionInfo(conn);
                messagebuilder.config("SSLIncludeCertChain=true");
                activeClient = messagebuilder;

                // "Importance"
                String importanceValue = StringUtil.defaultIfEmpty(settings.getValue("importance"), "UNSPECIFIED").toLowerCase();

                if (importanceValue.equals("unspecified")) {
                    messagebuilder.setImportance(0);
                } else if (importanceValue.equals("high")) {
                    messagebuilder.setImportance(1);
                } else if (importanceValue.equals("normal")) {
                    messagebuilder.setImportance(2);
                } else if (importanceValue.equals("low")) {
                    messagebuilder.setImportance(3);
                }

                // "Priority"
                String priorityValue = StringUtil.defaultIfEmpty(settings.getValue("priority"), "UNSPECIFIED").toLowerCase();

                if (priorityValue.equals("unspecified")) {
                    messagebuilder.setPriority(0);
                } else if (priorityValue.equals("normal")) {
                    messagebuilder.setPriority(1);
                } else if (priorityValue.equals("urgent")) {
                    messagebuilder.setPriority(2);
                } else if (priorityValue.equals("nonurgent")) {
                    messagebuilder.setPriority(3);
                }

                // "Sensitivity"
                String sensitivityValue = StringUtil.defaultIfEmpty(settings.getValue("sensitivity"), "UNSPECIFIED").toLowerCase();

                if (sensitivityValue.equals("unspecified")) {
                    messagebuilder.setSensitivity(0);
                } else if (sensitivityValue.equals("personal")) {
                    messagebuilder.setSensitivity(1);
                } else if (sensitivityValue.equals("private")) {
                    messagebuilder.setSensitivity(2);
                } else if (sensitivityValue.equals("companyconfidential")) {
                    messagebuilder.setSensitivity(3);
                }

                String sCc = settings.getValue("cc");
                if (!StringUtil.isEmpty(sCc))
                    messagebuilder.setCc(sCc);

                if (!StringUtil.isEmpty(settings.getValue("from"))) {
                    messagebuilder.setFrom(settings.getValue("from"));
                }

                if (!StringUtil.isEmpty(settings.getValue("to"))) {
                    messagebuilder.setSendTo(settings.getValue("to"));
                }

                sDataMsg = messagebuilder.getHeaders();
                String sTemp;
                if (!StringUtil.isEmpty(settings.getValue("bcc"))) {
                    sDataMsg += "Bcc: " + settings.getValue("bcc") + "\r\n";
                }

                sTemp = settings.getValue("subject");
                if (!StringUtil.isEmpty(sTemp)) {
                    sDataMsg += "Subject: " + sTemp + "\r\n";
                } else {
                    sDataMsg += "Subject:\r\n";

                }

                sBody = settings.getValue("text");
                String sBodyTextHtml = settings.getValue("html");
                /* Determine if message is complex or not */
                int iNumAttachments = settings.getCount("attachment");

                MimePart[] mimeParts = null;

                // html and text alternative parts
                if (!StringUtil.isEmpty(sBodyTextHtml)) {

                    MimePart[] altParts = new MimePart[2];

                    TextMimePart textPart = new TextMimePart();

                    // Derive the plain text alternative from the HTML
                    textPart.setHtml(sBodyTextHtml);

                    MimePart plainTextMimePart = altParts[0] = new MimePart();
                    plainTextMimePart.setContent(StringUtil.getBytes(textPart.getText(), "utf-8"));
                    plainTextMimePart.setContentType("text/plain");
                    plainTextMimePart.setEncoding(1);
                    plainTextMimePart.setContentTypeAttributes("charset=\"UTF-8\"");

                    MimePart htmlMimePart = altParts[1] = new MimePart();
                    htmlMimePart.setContent(StringUtil.getBytes(sBodyTextHtml, "utf-8"));
                    htmlMimePart.setContentType("text/html");
                    htmlMimePart.setEncoding(1);
                    htmlMimePart.setContentTypeAttributes("charset=\"UTF-8\"");

                    MimeMultipart bodyAlternativeParts = MimeMultipartBuilder.build(altParts, "multipart/alternative");
                    String part1Body = bodyAlternativeParts.getBody();
                    String part1Header = bodyAlternativeParts.getHeaders();

                    // Slot 0 holds the alternative part and slots 1 to N hold the attachments.
                    mimeParts = new MimePart[iNumAttachments + 1];
                    MimePart mimeMsg = mimeParts[0] = new MimePart();

                    // With attachments, the alternative part becomes the first part of the mixed
                    // body. Without them, its headers join the message headers and its body
                    // follows a MIME preamble line.
                    if (iNumAttachments > 0) {
                        mimeMsg.setContent(part1Body);
                        mimeMsg.setEncoding(4);
                        mimeMsg.setHeaders(part1Header);
                    } else {
                        sDataMsg += part1Header;
                        sBody = "This is a message encoded in MIME format.\r\n\r\n" + StringUtil.toText(part1Body, "utf-8");
                    }
                    // attachments with text part?
                } else if (iNumAttachments > 0 && !StringUtil.isEmpty(sBody)) {
                    // Plain text combined with attachments becomes the first part, as UTF-8 text.
                    mimeParts = new MimePart[iNumAttachments + 1];
                    MimePart mimeMsg = mimeParts[0] = new MimePart();
                    mimeMsg.setContent(StringUtil.getBytes(sBody, "utf-8"));
                    mimeMsg.setContentType("text/plain");
                    mimeMsg.setEncoding(1);
                    mimeMsg.setContentTypeAttributes("charset=\"UTF-8\"");
                }
                // With no text part the array holds only attachments, starting at index 0.
                // Example: HTML plus 2 attachments gives a 3-slot array, with slots 1 and 2 read
                // from attachment values 0 and 1.
                if (iNumAttachments > 0) {
                    int attInd = 0;

                    if (mimeParts == null) {
                        mimeParts = new MimePart[iNumAttachments];
                    } else {
                        attInd = 1;
                    }

                    int attId = 0;
                    while (attInd < mimeParts.length) {
                        MimePart bodyPart = mimeParts[attInd] = new MimePart();

                        // Each attachment value serves both as the file name and as the source
                        // passed to readAttachment.
                        bodyPart.setFileName(settings.getValueAt("attachment", attId));
                        bodyPart.setData(StringUtil.readAttachment(settings, settings.getValueAt("attachment", attId)));
                        bodyPart.setContent(StringUtil.readAttachment(settings, settings.getValueAt("attachment", attId)));
                        bodyPart.setDisposition("attachment");

                        attInd++;
                        attId++;
                    }

                    MimeMultipart multipart = MimeMultipartBuilder.buildMixed(mimeParts);

                    sDataMsg += multipart.getHeaders();
                    sBody = StringUtil.toText(multipart.getBody(), "utf-8");
                }
                // A blank line separates the headers from the body. Without HTML or attachments,
                // the body is the text value as given.
                sDataMsg += "\r\n\r\n" + sBody;
                imapClient.setMessageText(sDataMsg);
            }
            // Appends the message to the selected mailbox with the flags set above.
            imapClient.appendToMailbox();
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message successfully put to " + settings.getValue("mailbox"), null);
    }

    /**
     * Removes flags from a message.
     * 
     * @exception ConnectorException if operation fails
     */
    public void removeFlags() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            imapClient.selectMailbox();
            imapClient.setMessageSet(settings.getValue("id"));
            // Only the listed flags are removed; all other flags stay.
            imapClient.setMessageFlags(settings.getValue("flags"));

            imapClient.deleteMessageFlags();
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Message flags removed correctly.", null);
    }

    /**
     * Renames a mailbox (folder) on the IMAP server. The new name of the
     * mailbox is specified in NEWNAME.
     * 
     * @exception ConnectorException if command fails
     */
    public void renameMailbox() throws ConnectorException {
        try {
            connect();
            imapClient.setMailbox("\"" + settings.getValue("mailbox") + "\"");
            // The new name is passed as given, without quotes.
            imapClient.renameMailbox(settings.getValue("newname"));
            settings.setValue("success", "true");
        } catch (Exception e) {
            throw new ImapException(e);
        } finally {
            releaseConnection();
        }
        emitResult("Mailbox renamed successfully.", null);
    }

    /**
     * Search mailboxes for a message criteria. You can control which message(s)
     * to find by using the query property 'searchcriteria'. A mailbox of "*"
     * or ending with ".*" also searches the matching child folders.
     * 
     * @throws ConnectorException if the search fails
     */
    public void searchMailboxes() throws ConnectorException {
        // A name ending in '*' is a pattern, so it is not selected here. '*' itself, or a name
        // ending in '.*', makes every listed folder get searched.
        String mailbox = settings.getValue("mailbox");

        try {
            try {
                connect();
                // withLocation is reset in finally, so later operations on this instance leave out
                // the location.
                withLocation = true;
                imapClient.setMailbox(mailbox);
                if (!mailbox.endsWith("*")) {
                    imapClient.selectMailbox();
                }

                imapClient.setSortCriteria(settings.getValue("sortcriteria"));
            } catch (Exception e) {
                throw new ImapException(e);
            }

            if (mailbox.endsWith(".*") || mailbox.equalsIgnoreCase("*")) {
                listChildFolders(imapClient, mailbox);
            } else {
                fetchMessagesIn(imapClient.getMailbox());
            }
        } finally {
            withLocation = false;
            releaseConnection();

        }
    }

    /**
     * Applies searchMailbox to a folder and any child folders
     * 
     * @param client the IMAP client
     * @param sFolderName the IMAP folder or folder filter
     * @exception ConnectorException thrown on IMAP failure
     */
    private void listChildFolders(ImapClient client, String sFolderName) throws ConnectorException {
        // The list call fills the client's mailbox list for this pattern, and the loop below reads
        // that list by index.
        client.setMailbox("\"" + sFolderName + "\"");
        client.listMailboxes();

        // Search the parent folder itself
        if (sFolderName.endsWith(".*")) {
            // Example: 'Work.*' also searches 'Work' itself.
            fetchMessagesIn(sFolderName.substring(0, sFolderName.length() - 2));
        }

        for (int i = 0; i < client.getMailboxListCount(); i++) {
            fetchMessagesIn(client.getMailboxListName(i));
        }
    }

    private void fetchMessagesIn(String searchFolderName) throws ConnectorException {
        try {
            StringBuilder sUids = new StringBuilder(); // uids to fetch
            StringBuilder sbNewUids = new StringBuilder(); // full uid list
            // Each folder is selected by its quoted name before any search or fetch in it.
            imapClient.setMailbox("\"" + searchFolderName + "\"");
            imapClient.selectMailbox();

            // Is an explicit list of messages given?
            if (StringUtil.isEmpty(settings.getValue("messagestolist"))) {
                // While fetchingMessages is set, the onMessage and onPart events raised by the
                // search fill messages and their parts.
                imapClient.config("FetchAfterSearch=False");
                fetchingMessages = true;
                messages.clear();
                messageCount = 0;
                // Search and collect the matching messages
                imapClient.resetSearch();
                imapClient.search(settings.getValue("searchcriteria"));
                fetchingMessages = false;
                // The maxitems setting overrides the field. Zero or less falls back to the mailbox
                // message count.
                if (!StringUtil.isEmpty(settings.getValue("maxitems"))) {
                    maxItems = StringUtil.getIntSetting(settings, "maxitems", "imap:listmessages");
                }
                if (maxItems <= 0) {
                    maxItems = imapClient.getMessageCount();
                }
                int countMsgs = 0;
                // Walks the matches from last to first and keeps at most maxItems UIDs. Example:
                // matches with UIDs 10, 11 and 12 and maxitems 2 give '12,11'.
                for (int ii = messages.size() - 1; ii >= 0; ii--) {
                    if (countMsgs < maxItems || maxItems <= 0) {
                        sbNewUids.append(sbNewUids.length() == 0 ? "" : ",").append(((MessageInfo) messages.get(ii)).uid);
                        countMsgs++;
                    } else {
                        break;
                    }
                }
                // Kept so that the full list reaches the caller together with the last emitted
                // message.
                messagesToList = sbNewUids.toString();

            } else {
                // A list supplied by the caller, such as messagestolist from an earlier page,
                // skips the search.
                String s = settings.getValue("messagestolist");
                sbNewUids.append(s);
            }

            // Is paging enabled
            if (!StringUtil.isEmpty(settings.getValue("itemsperpage")) && StringUtil.parseInt(settings.getValue("itemsperpage")) > 0) {
                int msgsPerPage = StringUtil.parseInt(settings.getValue("itemsperpage"));
                int nextStart = 0;

                if (!StringUtil.isEmpty(settings.getValue("startpageindex"))) {
                    nextStart = (StringUtil.parseInt(settings.getValue("startpageindex")) * msgsPerPage);
                    nextPageIndex = StringUtil.parseInt(settings.getValue("startpageindex")) + 1;

                } else {
                    nextStart = 0;
                    nextPageIndex = 1;
                }
                // next index is bound to current overall uid set
                int nextEnd = nextStart + msgsPerPage;
                String[] uidSet = StringUtil.splitList(sbNewUids.toString(), ',');

                if (nextEnd >= uidSet.length) {
                    nextEnd = uidSet.length;
                    nextPageIndex = -1;
                }
                // Establish the new uid list for the next page
                for (int ii = nextStart; ii < nextEnd && ii < uidSet.length; ii++) {
                    sUids.append(sUids.length() == 0 ? "" : ",").append(uidSet[ii]);
                }
            } else {
                // No paging - take list as it is
                sUids = sbNewUids;
            }
            // The body choice comes from the IsHtml setting, with HTML as the default.
            boolean isHtml = StringUtil.toBoolean(settings.getValue("IsHtml"), true);
            fetchMessages(sUids.toString(), isHtml);

        } catch (Exception e) {
            throw new ImapException(e);

        }
    }

    /**
     * Get details for one or several messages and emit them as output.
     * 
     * @param msgList comma separated list of the IMAP messages
     * @param isHtml true to use the HTML body part, false for the plain text part
     * @throws ConnectorException thrown on failure of IMAP
     */
    public void fetchMessages(String msgList, boolean isHtml) throws ConnectorException {
        boolean downloadAttachments = StringUtil.toBoolean(settings.getValue("DownloadAttachments"), false);

        boolean overwrite = StringUtil.toBoolean(settings.getValue("Overwrite"), false);
        boolean includeMessage;

        // Query statement parameters take precedence over settings for IncludeMessage. The same
        // rule applies to the Gmail switches and the folder settings below.
        if (query == null || query.getStatement() == null || QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "IncludeMessage") == null) {
            includeMessage = StringUtil.toBoolean(settings.getValue("IncludeMessage"), false);
        } else {
            includeMessage = StringUtil.toBoolean(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "IncludeMessage"), false);
        }

        /* Fetch Flags, Internaldate, size, headers from server. */
        imapClient.config("FetchOption=(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)");
        imapClient.setMessageSet(msgList);

        // Each Gmail switch defaults to true, and each enabled one adds its X-GM item to the
        // fetch.
        if (gmailExtensions) {

            if (query == null || query.getStatement() == null || QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showlabels") == null) {
                showLabels = StringUtil.toBoolean(settings.getValue("showlabels"), true);
            } else {
                showLabels = StringUtil.toBoolean(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showlabels"), true);
            }

            if (query == null || query.getStatement() == null || QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showthreadid") == null) {
                showThreadId = StringUtil.toBoolean(settings.getValue("showthreadid"), true);
            } else {
                showThreadId = StringUtil.toBoolean(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showthreadid"), true);
            }
            if (query == null || query.getStatement() == null || QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showmsgid") == null) {
                showMsgId = StringUtil.toBoolean(settings.getValue("showmsgid"), true);
            } else {
                showMsgId = StringUtil.toBoolean(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "showmsgid"), true);
            }
            String fetchItems = "FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE";
            if (showLabels) {
                fetchItems += " X-GM-LABELS";
            }
            if (showThreadId) {
                fetchItems += " X-GM-THRID";
            }
            if (showMsgId) {
                fetchItems += " X-GM-MSGID";
            }
            imapClient.config("FetchOption=(" + fetchItems + ")");
        }
        // While set, onMessage builds MessageInfo objects and addPart records every part.
        fetchingMessages = true;

        messages.clear();
        messageCount = 0;
        // An empty list fetches nothing and leaves messages empty.
        if (!msgList.equals("")) {
            try {
                imapClient.resetMessageInfo();
                imapClient.fetchMessageInfo();
            } catch (Exception e) {

                // This specific BAD response is logged as a status line and swallowed, and the
                // method continues with whatever was collected. Any other error is rethrown.
                if (StringUtil.equalsText(ExceptionUtil.getMessage(e), "IMAP protocol error. 6 BAD Could not parse command.", true)) {
                    logMessage(settings, 2, ExceptionUtil.getMessage(e));
                } else
                    throw e;
            }
        }
        fetchingMessages = false;

        // if nothing returned for Gmail, get out early
        if (gmailExtensions && imapClient.getMessageInfoCount() == 0) {
            // Nothing is emitted in this case.
            return;
        }

        // Body text and attachments not wanted?
        if (!(includeMessage || downloadAttachments)) {
            // Without body or attachment download, only body-less messages get an attachment name,
            // taken from the client's current part content info.
            for (int ii = 0; ii < messages.size(); ii++) {
                MessageInfo mi = (MessageInfo) messages.get(ii);
                // is the message empty. It will be empty, if it consisted
                // of attachments only?
                String partId = findBodyPart(mi, isHtml);
                if (StringUtil.isEmpty(partId)) {
                    PartContentInfo info = PartContentInfo.from(imapClient);
                    if (info.isAttachment) {
                        mi.attachments = resolveAttachmentName(mi, info);
                    }
                }
            }
        } else {
            // The folder settings fall back to query parameters. Backslashes become slashes and a
            // trailing slash is added, so 'C:\out' becomes 'C:/out/'.
            String attachmentFolder = StringUtil.defaultIfEmpty(settings.getValue("AttachmentFolder"), "");
            if (StringUtil.isEmpty(attachmentFolder) && query != null && query.getStatement() != null) {
                attachmentFolder = StringUtil.defaultIfEmpty(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "AttachmentFolder"), "");
            }
            String emlFolder = StringUtil.defaultIfEmpty(settings.getValue("EMLFolder"), "");
            if (StringUtil.isEmpty(emlFolder) && query != null && query.getStatement() != null) {
                emlFolder = StringUtil.defaultIfEmpty(QueryParams.getValue((ParameterList) query.getStatement().getParameters(), "EMLFolder"), "");
            }
            if (attachmentFolder.contains("\\")) {
                attachmentFolder = attachmentFolder.replaceAll("\\\\", "/");
            }
            if (!StringUtil.isEmpty(attachmentFolder) && !attachmentFolder.endsWith("/")) {
                attachmentFolder = attachmentFolder + "/";
            }
            if (emlFolder.contains("\\")) {
                emlFolder = emlFolder.replaceAll("\\\\", "/");
            }
            if (!StringUtil.isEmpty(emlFolder) && !emlFolder.endsWith("/")) {
                emlFolder = emlFolder + "/";
            }
            // Keep raw headers when saving eml files or when header decoding is off
            if (!StringUtil.isEmpty(emlFolder) || !StringUtil.toBoolean(settings.getValue("AutoDecodeHeaders"), true)) {
                imapClient.config("AutoDecodeHeaders=False");
            }

            // Fetch text and headers when attachments are not written to a folder
            //
            if (StringUtil.isEmpty(attachmentFolder) && !downloadAttachments) {
                imapClient.config("FetchTextAndHeaders=true");
            }

            imapClient.setFetchStructure(true); // get message info structure
            imapClient.config("AutoDecodeText=False");

            // inAttachmentFetch makes onMessage ignore the events raised by the per-message
            // fetches below, so messages does not change while it is being iterated.
            attachmentMode = true;
            inAttachmentFetch = true;

            for (int ii = 0; ii < messages.size(); ii++) {
                MessageInfo mi = (MessageInfo) messages.get(ii);
                String folderName = "";

                // Subfolders are on by default. They are named after the Gmail message id when
                // there is one, otherwise after the UID, passed through toPathSegment. Example:
                // UID 42 gives '42/'.
                if (StringUtil.toBoolean(settings.getValue("OrganizeAttachmentsInSubfolders"), true)) {
                    if (messages.size() > 0) {
                        if (gmailExtensions) {
                            if (StringUtil.isEmpty(mi.msgId)) {
                                folderName = toPathSegment(mi.uid) + "/"; // use uid

                            } else {
                                folderName = toPathSegment(mi.msgId) + "/"; // use gmsgid
                            }
                        } else {
                            folderName = toPathSegment(mi.uid) + "/"; // use uid
                        }
                    }
                }

                // Base name of the EML file, chosen the same way as the subfolder.
                String eml = toPathSegment((gmailExtensions && !StringUtil.isEmpty(mi.msgId)) ? mi.msgId : mi.uid);

                imapClient.setOverwrite(overwrite);
                imapClient.setMessageSet(mi.uid);

                // Headers and text are fetched before saveEml, which writes the client's current
                // headers and bytes.
                imapClient.fetchMessageHeaders();
                imapClient.fetchMessageText();

                String localFile = null;

                // If emlFolder is set, then save message to it
                if (!StringUtil.isEmpty(emlFolder)) {
                    saveEml(emlFolder, folderName, eml, overwrite);
                }

                String header = imapClient.getMessageHeaders();

                // - Get message body (text or HTML)
                String body = imapClient.getMessageText();
                // An empty id means there is no text or HTML part. The whole text is then the
                // body, unless the message itself is an attachment, and base64 content is decoded
                // when possible.
                String localPartId = findBodyPart(mi, isHtml);
                PartContentInfo partInfo = null;
                // Single part containing message body?
                if (localPartId.equals("")) {
                    partInfo = PartContentInfo.from(imapClient);
                    if (partInfo.isAttachment) {
                        body = "";
                    } else if (partInfo.base64) {
                        try {
                            body = StringUtil.decodeBase64String(body);
                        } catch (ImapException e) {
                            // body not base 64, ignore.
                        }
                    }
                } else {
                    // Body is a MIME part, get it.
                    imapClient.fetchPart(localPartId);
                    // If the part comes back empty, the full message text stays as the body.
                    if (!imapClient.getMessageText().equals(""))
                        body = imapClient.getMessageText();
                }

                // mimeparts encoded in base64?
                if (StringUtil.toBoolean(settings.getValue("_decodebase64email"), false)) {
                    // if base64 decode message body

                    if (imapClient.getMessageHeaders().contains("Content-Transfer-Encoding: base64")) {
                        try {
                            body = StringUtil.decodeBase64String(body);
                        } catch (ImapException e) {
                            // body not base 64, ignore.
                        }
                    }
                }

                // Loop over all attachments and if download, write to the
                // attachment folder or set the part content, and append the
                // attachment header to the attachment headers

                StringBuilder attHeaders = new StringBuilder();

                if (downloadAttachments) {
                    int attCount = mi.parts.size();

                    // is the attachment saved as message part, get it
                    if (attCount == 0 && partInfo != null) {
                        // A message with no parts that is itself an attachment gets one synthetic
                        // part with id 0, holding either the content or the folder it was saved
                        // to.
                        if (partInfo.isAttachment) {
                            String fileName = resolveAttachmentName(mi, partInfo);

                            String content = null;
                            // Without a folder the content is returned inline: the part text when
                            // it is base64, otherwise the bytes encoded to base64. With a folder,
                            // the decoded bytes are written to disk and the content names the
                            // folder.
                            if (StringUtil.isEmpty(attachmentFolder)) {
                                if (partInfo.base64) {
                                    // only get the part content
                                    content = imapClient.getMessageText();

                                } else {
                                    // get the entire message content.
                                    content = StringUtil.encodeBase64(imapClient.getMessageBytes());
                                }
                            } else {
                                String attachmentFile = buildAttachmentPath(attachmentFolder, folderName, fileName, overwrite);
                                byte[] aBytes;
                                if (partInfo.base64) {
                                    aBytes = StringUtil.decodeBase64Bytes(imapClient.getMessageBytes());
                                } else {
                                    aBytes = imapClient.getMessageBytes();
                                }
                                StringUtil.writeFile(settings, aBytes, attachmentFile);
                                content = "Saved to: " + attachmentFolder;
                            }

                            if (!StringUtil.isEmpty(content)) {
                                mi.parts.add(new PartInfo("0", // id
                                        mi.size, // size
                                        partInfo.mimeType, // mimetype
                                        "attachment", // disposition
                                        fileName)); // optional filename
                                PartInfo atti = (PartInfo) mi.parts.get(0);
                                atti.setData(content);
                                mi.attachments = fileName;
                            }
                        }
                    }
                    // attCount was taken before the synthetic part was added, so that part is not
                    // processed again. Only parts whose disposition is exactly 'attachment' are
                    // handled.
                    for (int j = 0; j < attCount; j++) {
                        PartInfo attachment = (PartInfo) mi.parts.get(j);
                        if (!StringUtil.isEmpty(attachment.disposition) && attachment.disposition.equals("attachment")) {
                            String tempPartContent;
                            if (StringUtil.isEmpty(attachmentFolder)) {
                                imapClient.fetchPart(attachment.id);
                                tempPartContent = StringUtil.encodeBase64(imapClient.getMessageBytes());

                            } else {
                                String attachmentFile = buildAttachmentPath(attachmentFolder, folderName, attachment.fileName, overwrite);

                                imapClient.setLocalFile(attachmentFile);
                                // part content will be set to the folder name
                                tempPartContent = "Saved to: " + attachmentFolder;

                                // Download the part into the file, then clear
                                // the local file again
                                imapClient.fetchPart(attachment.id);
                                imapClient.setLocalFile("");
                            }

                            if (!StringUtil.isEmpty(tempPartContent)) {
                                attachment.setData(tempPartContent);
                            }

                            // Each part's headers are appended and followed by a blank line. The
                            // Content-ID scan below uses those blank lines to separate the header
                            // blocks.
                            imapClient.fetchPartHeaders(attachment.id);
                            attHeaders.append(imapClient.getMessageHeaders()).append("\n\n");
                        }
                    }
                }
                // Name the attachment of a message without body part
                else if (StringUtil.isEmpty(localPartId) && partInfo != null) {
                    if (partInfo.isAttachment) {
                        mi.attachments = resolveAttachmentName(mi, partInfo);
                    }
                }

                String contentIDs = "";
                String[] attachmentHeadersLines = StringUtil.split(StringUtil.asString(attHeaders), false, "\n");
                boolean isInHeader = false;
                boolean isFound = false;

                for (int i = 0; i < attachmentHeadersLines.length; i++) {
                    String line = attachmentHeadersLines[i];

                    if (StringUtil.isEmpty(line)) {
                        isInHeader = false;
                        isFound = false;
                    } else if (!isInHeader) {
                        isInHeader = true;
                    }

                    if (isInHeader && !isFound) {
                        String[] headerLine = StringUtil.split(line, false, ":");
                        String headerName = headerLine[0];
                        String headerValue = headerLine.length > 1 ? headerLine[1] : "";
                        String contentID;

                        if (headerName.equals("Content-ID")) {
                            contentID = headerValue.substring(headerValue.indexOf("<") + 1, headerValue.indexOf(">"));
                            contentIDs += (contentIDs.isEmpty() ? "" : "; ") + contentID;
                            isFound = true;
                        }
                    }
                }
                if (messages.isEmpty()) {
                    throw new ConnectorException("Error in IMAP.", "Id specified is not valid.");
                }
                ((MessageInfo) messages.get(ii)).setContent(new MessageContent(body, header, attHeaders.toString(), contentIDs));
            }
            inAttachmentFetch = false;
        }
        // Pagewise output keeps fetch order and marks the final message as last. Otherwise the
        // list is emitted in reverse, so index 0 is last and carries the paging values.
        pagewisePush = StringUtil.toBoolean(settings.getValue("pagewisepush"), false);
        if (pagewisePush) {
            for (int ii = 0; ii < messages.size(); ii++) {
                MessageInfo mi = (MessageInfo) messages.get(ii);
                emitMessage(mi, ii == (messages.size() - 1));
                emitResult(mi.subject, "Message id " + mi.uid + " (" + mi.subject + ")");
            }
        } else {
            for (int ii = messages.size() - 1; ii >= 0; ii--) {
                MessageInfo mi = (MessageInfo) messages.get(ii);
                emitMessage(mi, ii == 0);
                emitResult(mi.subject, "Message id " + mi.uid + " (" + mi.subject + ")");
            }
        }
    }

    /**
     * Helper for save the eml file out to specified location.
     * 
     * @param emlFolder target folder
     * @param folderName subfolder
     * @param eml name of eml file without extension
     * @param overwrite whether to overwrite existing files
     * @throws ConnectorException thrown if saving fails
     */
    private void saveEml(String emlFolder, String folderName, String eml, boolean overwrite) throws ConnectorException {
        // Writes nothing when emlFolder or eml is empty. Example: 'out/', '42/' and '42' give
        // out/42/42.eml, written only when overwrite is on or the file does not exist yet.
        if (!(StringUtil.isEmpty(emlFolder + folderName) || StringUtil.isEmpty(eml) || StringUtil.isEmpty(emlFolder))) {

            StringUtil.createDirectories(emlFolder + folderName);
            if (overwrite || !StringUtil.fileExists(emlFolder + folderName + eml + ".eml")) {
                EmlBuilder builder = new EmlBuilder();

                // add header string
                builder.append(StringUtil.getBytes(imapClient.getMessageHeaders() + "\r\n", "UTF-8"));

                // The headers plus a CRLF come first, followed by the client's message bytes.
                builder.append(imapClient.getMessageBytes());
                StringUtil.writeFile(settings, builder.toBytes(), emlFolder + folderName + eml + ".eml");

            }

        }
    }

    /**
     * Helper to build path and filename for attachment.
     * 
     * @param attachmentFolder top level folder for attachment
     * @param folderName subfolder for attachments
     * @param fileName name of attachment
     * @param overwrite whether to overwrite existing files
     * @return full path of file
     */
    private static String buildAttachmentPath(String attachmentFolder, String folderName, String fileName, boolean overwrite) throws ConnectorException {
        // Example: 'out/', '42/' and 'a/b.pdf' give out/42/a_b.pdf. When overwrite is off, the
        // name comes from uniqueFileName in that directory instead.
        String file = attachmentFolder + folderName;
        String tempFileName = toPathSegment(fileName);

        // slashes in the name would create additional directories
        StringUtil.createDirectories(file);
        String attachmentFile = file + tempFileName;
        if (!overwrite) {

            try {
                // Ensure that existing files are not overwritten.
                attachmentFile = StringUtil.uniqueFileName(tempFileName, file);
            } catch (IOException e) {
                throw new ConnectorException("IOException", ExceptionUtil.getMessage(e));
            }
        }
        return attachmentFile;
    }

    /**
     * Turns a name into a single path segment by replacing path separators
     * and relative directory names.
     * 
     * @param name the name to convert
     * @return the name usable as a single file or folder name
     */
    private static String toPathSegment(String name) {
        // Example: 'a/b\c' gives 'a_b_c', and '.' or '..' become '_'.
        String s = StringUtil.replace(name, "/", "_");
        s = StringUtil.replace(s, "\\", "_");
        if (".".equals(s) || "..".equals(s)) {
            s = "_";
        }
        return s;
    }

    /**
     * Helper function fetches the part id
     * 
     * @param mi message info
     * @param fetchHTML if true search for the HTML part, otherwise the text part
     * @return the part id or empty string if not found
     */
    private static String findBodyPart(MessageInfo mi, boolean fetchHTML) {
        String bodyPartId = "";
        // Returns the id of the first part whose content type matches, ignoring case, or an empty
        // string. Because && binds tighter than ||, each side of the test covers one mode.
        for (PartInfo part : (Vector<PartInfo>) mi.parts) {
            if (fetchHTML && StringUtil.equalsIgnoreCase(part.contentType, "text/html") || (!fetchHTML && StringUtil.equalsIgnoreCase(part.contentType, "text/plain"))) {
                bodyPartId = part.id;
                break;
            }
        }
        return bodyPartId;
    }

    /**
     * Determines the name of the attachment
     * 
     * @param mi current message
     * @param info part info
     * @return name of the attachment
     */
    private String resolveAttachmentName(MessageInfo mi, PartContentInfo info) {
        String fn = "";
        // The part's own file name wins. Otherwise Gmail messages get '<msgid>_1' and all others
        // get a name from newFileName.
        if (gmailExtensions && !StringUtil.isEmpty(mi.msgId)) {
            fn = StringUtil.defaultIfEmpty(info.fileName, mi.msgId + "_1");
        } else {
            fn = StringUtil.defaultIfEmpty(info.fileName, StringUtil.newFileName());
        }
        return fn;
    }

    private void putResult(Boolean newMap, Vector vector, String key, Object value) {
        // Empty strings are stored as null. Keys are mapped only while the first row is built, so
        // every row must add its columns in the same order.
        if (value instanceof String && value.equals("")) {
            value = null;
        }
        if (newMap) {
            resultMap.put(key, vector.size());
        }
        vector.add(value);
    }

    /**
     * Adds one message to the output.
     * 
     * @param mi the MessageInfo object
     * @param isLast true if last message in a set, then the paging values are
     *        added to the vector output
     */
    private void emitMessage(MessageInfo mi, boolean isLast) throws ConnectorException {
        // A null message produces no output.
        if (mi == null) {
            return;
        }
        String locationName = "";
        // The location is the selected mailbox name with its surrounding quotes removed, so
        // '"Work"' becomes 'Work'.
        if (withLocation) {
            locationName = imapClient.getMailbox();
            if (locationName != null && locationName.length() >= 2 && locationName.startsWith("\"") && locationName.endsWith("\"")) {
                // strip " from beginning and end of name
                locationName = locationName.substring(1, locationName.length() - 1);
            }
        }
        Vector vParts = mi.parts;
        // start new message, output all data
        if (useVectorItems) {
            // The first row builds resultMap and later rows reuse it, so the order of the
            // putResult calls below fixes the column layout.
            Boolean newMap = false;
            if (resultMap == null) {
                newMap = true;
                resultMap = new HashMap();
            }
            Vector vector = new Vector();
            putResult(newMap, vector, "id", mi.uid);
            putResult(newMap, vector, "from", toDisplayNames(mi.from));
            putResult(newMap, vector, "fullfrom", mi.from);
            putResult(newMap, vector, "to", toDisplayNames(mi.fullTo));
            putResult(newMap, vector, "fullto", mi.fullTo);
            putResult(newMap, vector, "cc", toDisplayNames(mi.fullCc));
            putResult(newMap, vector, "fullcc", mi.fullCc);
            putResult(newMap, vector, "bcc", toDisplayNames(mi.fullBcc));
            putResult(newMap, vector, "fullbcc", mi.fullBcc);
            putResult(newMap, vector, "location", locationName);
            putResult(newMap, vector, "subject", mi.subject);
            putResult(newMap, vector, "date", mi.date);
            putResult(newMap, vector, "size", "" + mi.size);
            putResult(newMap, vector, "flags", mi.flags);
            putResult(newMap, vector, "attachments", mi.attachments);
            putResult(newMap, vector, "labels", mi.labels);
            putResult(newMap, vector, "threadid", mi.threadId);
            putResult(newMap, vector, "msgid", mi.msgId);
            putResult(newMap, vector, "headers", mi.content.headers);
            putResult(newMap, vector, "attachmentheaders", mi.content.attachmentHeaders);
            putResult(newMap, vector, "contentids", mi.content.contentIds);
            putResult(newMap, vector, "messagebody", mi.content.body);

            // attachment metadata
            contentTypesBuf.setLength(0);
            // Part values are joined with ';' in part order, so position k in each list describes
            // the same part.
            partNamesBuf.setLength(0);
            partIdsBuf.setLength(0);
            partSizesBuf.setLength(0);
            attachmentDataBuf.setLength(0);

            for (int j = 0; j < vParts.size(); j++) {
                PartInfo p = (PartInfo) vParts.get(j);
                if (j > 0) {
                    contentTypesBuf.append(";");
                    partNamesBuf.append(";");
                    partIdsBuf.append(";");
                    partSizesBuf.append(";");
                    attachmentDataBuf.append(";");
                }
                contentTypesBuf.append(p.contentType);
                partNamesBuf.append(p.fileName);
                partIdsBuf.append(p.id);
                partSizesBuf.append(p.size);
                attachmentDataBuf.append(p.data);
            }

            putResult(newMap, vector, "partcontenttypes", contentTypesBuf.toString());
            putResult(newMap, vector, "partfilenames", partNamesBuf.toString());
            putResult(newMap, vector, "partids", partIdsBuf.toString());
            putResult(newMap, vector, "partsizes", partSizesBuf.toString());
            putResult(newMap, vector, "attachmentdata", attachmentDataBuf.toString());

            // Paging values go only on the row marked last; all other rows get null.
            putResult(newMap, vector, "messagestolist", isLast ? messagesToList : null);
            // nextpageindex is null when there are no more pages.
            putResult(newMap, vector, "nextpageindex", isLast ? nextPageIndex > -1 ? StringUtil.valueOf(nextPageIndex) : null : null);
            putResult(newMap, vector, "rss:title", "");

            settings.getOutput().addRow(vector);
            settings.getOutput().setColumnMap(resultMap);
        } else {
            // Without vector mode each field becomes a settings value. The full address fields are
            // set only when they are present.
            settings.setValue("id", mi.uid);
            settings.setValue("fromname", getDisplayName(mi.from));
            settings.setValue("fromemail", extractAddress(mi.from));

            settings.setValue("subject", mi.subject);
            settings.setValue("date", mi.date);
            settings.setValue("size", "" + mi.size);
            settings.setValue("flags", mi.flags);

            settings.setValue("toname", mi.toName);
            settings.setValue("toemail", mi.toEmail);

            settings.setValue("ccname", mi.ccName);
            settings.setValue("ccemail", mi.ccEmail);
            settings.setValue("attachments", mi.attachments);

            if (!StringUtil.isEmpty(mi.from)) {
                settings.setValue("from", toDisplayNames(mi.from));
                settings.setValue("fullfrom", mi.from);
            }
            if (!StringUtil.isEmpty(mi.fullTo)) {
                settings.setValue("to", toDisplayNames(mi.fullTo));
                settings.setValue("fullto", mi.fullTo);
            }
            if (!StringUtil.isEmpty(mi.fullCc)) {
                settings.setValue("cc", toDisplayNames(mi.fullCc));
                settings.setValue("fullcc", mi.fullCc);
            }
            if (!StringUtil.isEmpty(mi.fullBcc)) {
                settings.setValue("bcc", toDisplayNames(mi.fullBcc));
                settings.setValue("fullbcc", mi.fullBcc);
            }

            if (withLocation) {
                settings.setValue("location", locationName);
            }

            // Gmail values follow the show switches. Without Gmail mode, msgid is written only
            // when includeMsgId is on.
            if (gmailExtensions) {
                if (showLabels) {

                    settings.setValue("labels", mi.labels);
                }

                if (showThreadId) {
                    settings.setValue("threadid", mi.threadId);
                }

                if (showMsgId) {

                    settings.setValue("msgid", mi.msgId);
                }
            } else if (includeMsgId) {
                settings.setValue("msgid", mi.msgId);
            }

            if (!StringUtil.isEmpty(mi.content.headers)) {
                settings.setValue("headers", mi.content.headers);
            }

            if (!StringUtil.isEmpty(mi.content.attachmentHeaders)) {
                settings.setValue("attachmentheaders", mi.content.attachmentHeaders);
            }

            if (!StringUtil.isEmpty(mi.content.contentIds)) {
                settings.setValue("contentids", mi.content.contentIds);
            }
            if (!StringUtil.isEmpty(mi.content.body)) {
                settings.setValue("body", mi.content.body);
            }

            if (!StringUtil.isEmpty(messagesToList)) {
                settings.setValue("messagestolist", messagesToList);
            }
            // Written only when the page index is positive.
            if (nextPageIndex > 0) {
                settings.setValue("nextpageindex", StringUtil.valueOf(nextPageIndex));
            }
            // Part values use '#' keys, with one entry per part.
            for (int j = 0; j < vParts.size(); j++) {
                PartInfo p = (PartInfo) vParts.get(j);
                settings.setValue("part:contenttype#", p.contentType);
                settings.setValue("part:filename#", p.fileName);
                settings.setValue("part:id#", p.id);
                settings.setValue("part:size#", "" + p.size);
                settings.setValue("attachmentData#", p.data);
            }
        }
    }

    @Override
    public void onFolder(String folderName, String delimiter, String flags) {
        // Only the delimiter and the flags are stored for each folder.
        FolderEntry fd = new FolderEntry(delimiter, flags);
        folderList.add(fd);
    }

    @Override
    public void onMailbox(String mailboxName, String delimiter, String flags) {
        // Collects mailbox names for listMailboxes.
        mailboxNames.add(mailboxName);
    }

    @Override
    public void onMessage(String uid, String subject, String dateStr, String from, String flags, long size) {

        // Events during attachment fetches, or beyond maxItems, are recorded as skipped but still
        // counted, so messageCount always equals the number of events received.
        if (inAttachmentFetch || (maxItems > 0 && messageCount >= maxItems)) {
            skippedUids.add(uid);
            messageCount++;
            return;
        }

        // The collected parts are copied because partsList is cleared below for the next message.
        Vector parts = new Vector();
        for (int i = 0; i < partsList.size(); i++) {
            parts.add(partsList.get(i));
        }
        String toName = "";
        String toEmail = "";
        String ccName = "";
        String ccEmail = "";
        String fullTo = "";
        String fullCc = "";
        String fullBcc = "";

        for (int i = 0; i < imapClient.getAddressCount(); i++) {
            // Append delimiter between several addresses in the same item
            if (!toName.equals("") && imapClient.getAddressType(i) == 0) {
                toName = toName + ", ";
            }
            if (!toEmail.equals("") && imapClient.getAddressType(i) == 0) {
                toEmail = toEmail + ", ";
            }
            if (!ccName.equals("") && imapClient.getAddressType(i) == 1) {
                ccName = ccName + ", ";
            }
            if (!ccEmail.equals("") && imapClient.getAddressType(i) == 1) {
                ccEmail = ccEmail + ", ";
            }

            if (imapClient.getAddressType(i) == 0) { // to
                toName = toName + imapClient.getAddressName(i);
                toEmail = toEmail + imapClient.getAddressEmail(i);
            } else if (imapClient.getAddressType(i) == 1) { // cc
                ccName = ccName + imapClient.getAddressName(i);
                ccEmail = ccEmail + imapClient.getAddressEmail(i);
            }

            // Append addresses to ;-delimited lists.
            switch (imapClient.getAddressType(i)) {
            case 0: // to
                if (fullTo.length() > 0)
                    fullTo = fullTo + "; ";
                if (imapClient.getAddressName(i).length() > 0) {
                    fullTo = fullTo + "\"" + imapClient.getAddressName(i) + "\" <" + imapClient.getAddressEmail(i) + ">";
                } else {
                    fullTo = fullTo + imapClient.getAddressEmail(i);
                }
                break;
            case 1: // cc
                if (fullCc.length() > 0)
                    fullCc = fullCc + "; ";
                if (imapClient.getAddressName(i).length() > 0) {
                    fullCc = fullCc + "\"" + imapClient.getAddressName(i) + "\" <" + imapClient.getAddressEmail(i) + ">";
                } else {
                    fullCc = fullCc + imapClient.getAddressEmail(i);
                }
                break;
            case 2: // bcc
                if (fullBcc.length() > 0)
                    fullBcc = fullBcc + "; ";
                if (imapClient.getAddressName(i).length() > 0) {
                    fullBcc = fullBcc + "\"" + imapClient.getAddressName(i) + "\" <" + imapClient.getAddressEmail(i) + ">";
                } else {
                    fullBcc = fullBcc + imapClient.getAddressEmail(i);
                }
                break;
            }
        }
        MessageInfo mi = new MessageInfo(uid, subject, dateStr, from, flags, size, attachmentNames, parts, toName, toEmail, ccName, ccEmail, fullTo, fullCc, fullBcc);

        // Gmail values are read at the event count, which is this message's position in the
        // current fetch.
        if (showMsgId) {
            mi.setMsgId(imapClient.config("GmailId[" + messageCount + "]"));
        } else {
            if (includeMsgId) {
                mi.setMsgId(imapClient.getMessageId());
            }
        }
        if (showLabels) {
            mi.setLabels(imapClient.config("GmailLabels[" + messageCount + "]"));
        }

        if (showThreadId) {
            mi.setThreadId(imapClient.config("GmailThreadId[" + messageCount + "]"));
        }

        // The per-message accumulators are reset, so the parts and names of the next message start
        // empty.
        messages.add(mi);
        attachmentNames = "";
        partsList.clear();
        messageCount++;
    }

    @Override
    public void onPart(String id, long size, String type, String name, String encoding, String charset, String description, String extra, String disposition) {
        // The argument order differs: disposition moves ahead of name.
        addPart(id, size, type, disposition, name, encoding, charset, description);
    }

    @Override
    public void onResponse(String prefix, int ch, String text) {
    }

    @Override
    public void onCount(int count) {
    }

    @Override
    public void onNotice(int level, String text) {
    }

    @Override
    public void onHeader(String type, String content) {
    }

    @Override
    public void onFlags(String flagList, boolean[] filled) {
    }

    @Override
    public void onLog(int log, String text) {
        // The client's log level is passed as the type used by logMessage.
        logMessage(settings, log, text);
    }

    @Override
    public void onProgress(int amt) {
    }

    @Override
    public void onSize(int number, long total, int messageIndex, String uid) {
    }

    // Adds a part object to the list of parts provided the part matches the
    // Id to be fetched for attachment
    public void addPart(String partid, long size, String sMimeType, String disposition, String name, String encoding, String charset, String description) {

        // Outside a fetch, only the part matching partId or partFileName is kept, and partId then
        // takes the matched id.
        if (fetchingMessages || (attachmentMode == false && (partid.equalsIgnoreCase(partId) || name.equalsIgnoreCase(partFileName)))) {

            partId = partid;
            // When the disposition contains a quoted token, that token in lower case replaces it.
            // For example '"ATTACHMENT" (...)' gives 'attachment'.
            String[] flds = StringUtil.splitByChar(disposition, false, '"');
            if (flds.length > 1) {
                disposition = flds[1].toLowerCase();
            }

            PartInfo part = new PartInfo(partid, size, sMimeType, disposition, name);
            partsList.add(part);
            // Unnamed text parts update textPartId, and unnamed parts marked as attachments append
            // their id to attachmentNames. Named parts append their name, separated by '; '.
            if (name.equals("")) {
                if (sMimeType.toLowerCase().equals("text/plain")) {
                    textPartId = partid;
                } else if (sMimeType.toLowerCase().equals("text/html")) {
                    textPartId = partid;
                }
                if (disposition.equals("attachment")) {
                    attachmentNames = attachmentNames + partid;
                }
            } else {
                if (!attachmentNames.equals("")) {
                    attachmentNames = attachmentNames + "; ";
                }
                attachmentNames = attachmentNames + name;
                partCount++;
            }
        }
    }

    /**
     * Configure a client object based on the query settings.
     * 
     * @param dataItems the dataItems object
     * @param clientobject the client object
     * @throws ConnectorException thrown if a setting cannot be configured on
     *             the client
     */
    private static void configureClient(ConnectionSettings dataItems, ImapClient clientobject) throws ConnectorException {

        // Applies the settings to a client that is not yet connected, before login. Afterwards
        // connect can still override SSL mode, host and port with the stored values when those
        // settings are empty.
        clientobject.setSslMode(resolveSslMode(dataItems));
        clientobject.setHost(dataItems.getValue("server"));
        clientobject.setPort((int) NumberParser.parseNumber(dataItems.getValue("port")));
        clientobject.setFetchStructure(true);

        if (!StringUtil.isEmpty(dataItems.getValue("email"))) {
            clientobject.setUser(dataItems.getValue("email"));
        }

        if (!StringUtil.isEmpty(dataItems.getValue("password"))) {
            clientobject.setPassword(dataItems.getValue("password"));
        }

        // An access token sets a Bearer authorization identity and auth mechanism 7.
        if (!StringUtil.isEmpty(dataItems.getValue("OAuthAccessToken"))) {
            clientobject.config("AuthorizationIdentity=Bearer " + dataItems.getValue("OAuthAccessToken"));
            clientobject.setAuthMechanism(7);
        }

        // The timeout defaults to 60 when the setting is not given.
        clientobject.setTimeout(StringUtil.toInt(dataItems.getValue("timeout"), 60));
        // Firewall values apply only when a firewall server is given. The types none, tunnel,
        // socks4 and socks5 map to 0 through 3, and any other type leaves the firewall type as
        // reset.
        if (!StringUtil.isEmpty(dataItems.getValue("firewall_server"))) { // Firewall settings

            clientobject.resetFirewall();
            clientobject.setFirewallHost(dataItems.getValue("firewall_server"));
            if (dataItems.getValue("firewall_type").toLowerCase().equals("none")) {
                clientobject.setFirewallType(0);
            } else if (dataItems.getValue("firewall_type").toLowerCase().equals("tunnel")) {
                clientobject.setFirewallType(1);
            } else if (dataItems.getValue("firewall_type").toLowerCase().equals("socks4")) {
                clientobject.setFirewallType(2);
            } else if (dataItems.getValue("firewall_type").toLowerCase().equals("socks5")) {
                clientobject.setFirewallType(3);
            }
            if (!StringUtil.isEmpty(dataItems.getValue("firewall_port"))) {
                clientobject.setFirewallPort((int) NumberParser.parseNumber(dataItems.getValue("firewall_port")));
            }
            if (!StringUtil.isEmpty(dataItems.getValue("firewall_user"))) {
                clientobject.setFirewallUser(dataItems.getValue("firewall_user"));
            }
            if (!StringUtil.isEmpty(dataItems.getValue("firewall_password"))) {
                clientobject.setFirewallPassword(dataItems.getValue("firewall_password"));
            }
        }

        String sFileName = dataItems.getValue("recordtofile");
        if (!StringUtil.isEmpty(sFileName)) {
            clientobject.config("RecordToFile=\"" + sFileName + "\"");
        }

        // Each internalconfig value is passed to config unchanged.
        if (dataItems.getCount("internalconfig") > 0) {
            int iCount = dataItems.getDataItems().getCount("internalconfig");
            for (int i = 0; i < iCount; i++) {
                clientobject.config(dataItems.getValueAt("internalconfig", i));
            }
        }
        // Turn event synchronization off
        clientobject.config("SynchronizeEvents=false");

        // Include the certificate chain sent by the server
        clientobject.config("SSLIncludeCertChain=true");

        // Choose the security API used for SSL
        boolean done;
        // Security option 1 is set only when the managed security API is not used.
        if (StringUtil.toBoolean(dataItems.getValue("UseManagedSecurityAPI"), false)) {
            done = false;
            clientobject.config("UseManagedSecurityAPI=true");
        } else {
            done = true;
            clientobject.config("UseManagedSecurityAPI=false");
        }

        if (done) {
            clientobject.setSecurityOption(1);
        }
    }

    private static int resolveSslMode(ConnectionSettings dataItems) throws ConnectorException {
        // Port 993 returns 1 no matter what sslmode says. Otherwise a null sslmode or 'none' gives
        // 3, 'explicit' gives 2, 'implicit' gives 1, and any other value gives 0.
        int ssl = 0;

        String sslmode = dataItems.getValue("sslmode");
        
        String port = dataItems.getValue("port");
        if (port!=null && !port.equals("") && port.equals("993"))
        	return 1;
      
        if (sslmode == null) {
            ssl = 3;
        } else if (sslmode.toLowerCase().equals("explicit")) {
            ssl = 2;
        } else if (sslmode.toLowerCase().equals("implicit")) {
            ssl = 1;
        } else if (sslmode.toLowerCase().equals("none")) {
            ssl = 3;
        }
        return ssl;
    }
}
