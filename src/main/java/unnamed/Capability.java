package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * The XMPP session. It owns the transport (mode 1: XmppConnection over ChatSession's socket, mode
 * 2: ChatSession's HTTP-bind session), opens it through ConnectTask, keeps it alive through
 * TickTask, is the stream callback of QueueWorker2, counts the traffic, and turns every request of
 * the client into a stanza. iq replies go to the registered NodeListener as onNodeAction(node,
 * type); presence, messages, roster pushes, files and calls go to the StateListener.
 *
 * The wire format of every request is written down once in the top comment of
 * stubs/server/chatserver/ChatServer.java; IqParser reads the replies described there.
 */
public class Capability {
    /** Caps ext tokens (PresenceStanza.setCaps); a resource has a feature when its ext contains it. */
    public static final String FEATURE_VOICE = "voice";
    public static final String FEATURE_VOIP = "voip";
    public static final String FEATURE_MOBILE = "mobile";
    public static final String FEATURE_MOBILE_CLIENT = "j2me";
    public static final String FEATURE_PC = "pc";
    public static final String FEATURE_DESKTOP = "desktop";
    public static final String FEATURE_WEB = "web";
    public static final String FEATURE_BROWSER = "browser";
    public static final String FEATURE_FILE_TRANSFER = "filetransfer";

    /** The resource of this client in its own jid. */
    public static String resource = "j2me";
    /** The caps ext this client sends by default (MainApp.capsExt starts from it). */
    public static String defaultExtensions = FEATURE_MOBILE + " " + FEATURE_MOBILE_CLIENT + " " + FEATURE_FILE_TRANSFER;
    /** Ext token added while the server has a notice for us. */
    public static String noticeTag = "notice";
    /** Ext token added while buzz is allowed. */
    public static String buzzTag = "buzz";

    private static final String NS_AUTH = "jabber:iq:auth";
    private static final String NS_REGISTER = "jabber:iq:register";
    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String NS_MUC = "http://jabber.org/protocol/muc";
    private static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    private static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String NS_DATA = "jabber:x:data";
    private static final String NS_IBB = "http://jabber.org/protocol/ibb";
    private static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";

    /** Set while a connection attempt or a session is running (ConnectTask). */
    private static boolean active;
    /** 0 no HTTP-bind session is set up; 1 one is being set up or runs. */
    private static int state;
    /** Watchdog runs since the last connect; reset once the roster is loaded (CleanupTask). */
    private static int watchdogRuns;

    private final StateListener listener;
    private final MainApp controller;
    private NodeListener nodeListener;
    private XmppConnection connection;
    private ChatSession session;
    /** A transport replaced by a forced reconnect; closed by CleanupTask. */
    private XmppConnection staleConnection;
    private ConnectTask connectTask;
    private Timer timer;
    private int mode;
    private String host;
    private String domain;
    private String user;
    private String password;
    private boolean registering;
    private boolean pending;
    private boolean streamOpen;
    private boolean loggedIn;
    /** Set once this side closed the transport, so the reader's end is not a failure. */
    private boolean closed = true;
    private int[] values;
    private int counter;
    /** Stanzas sent before ConnectTask handed the transport over. */
    private final Vector waiting = new Vector();
    private TickTask keepAlive;

    public Capability(StateListener listener, MainApp controller) {
        this.listener = listener;
        this.controller = controller;
        this.mode = 1;
        this.host = getProperty("Server-Host");
        this.domain = getProperty("Server-Domain");
        if (domain == null) {
            domain = host;
        }
    }

    /**
     * An application property of the MIDlet, "localhost" when the property or the MIDlet is
     * absent.
     */
    private static String getProperty(String name) {
        String value = null;
        if (Nimbuzz.getInstance() != null) {
            value = Nimbuzz.getInstance().getAppProperty(name);
        }
        if (value == null || value.trim().length() == 0) {
            return "localhost";
        }
        return value.trim();
    }

    // ------------------------------------------------------------------ accessors for ConnectTask, TickTask, CleanupTask, RefreshTask

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static int getState() {
        return state;
    }

    /** A new HTTP-bind session is being set up. */
    public static void setHttpBindStarting() {
        state = 1;
    }

    public static MainApp getApp() {
        return MainApp.getInstance();
    }

    /** TickTask reports each run's time here; nothing in the program reads it. */
    public static void setLastRunTime(long time) {
    }

    public static void setPending(Capability owner, boolean value) {
        owner.pending = value;
    }

    public static XmppConnection getConnection(Capability owner) {
        return owner.connection;
    }

    /**
     * A null connection drops the current one; the dropped transport is kept as stale until
     * CleanupTask closes it.
     */
    public static void setConnection(Capability owner, XmppConnection connection) {
        synchronized (owner.waiting) {
            if (owner.connection != null && connection != owner.connection) {
                owner.staleConnection = owner.connection;
            }
            owner.connection = connection;
        }
        // The server may answer the stream header before ConnectTask hands the connection over;
        // what was sent meanwhile goes out now.
        owner.flushWaiting();
    }

    public static void setSession(Capability owner, ChatSession session) {
        synchronized (owner.waiting) {
            owner.session = session;
        }
        owner.flushWaiting();
    }

    private void flushWaiting() {
        Vector nodes;
        synchronized (waiting) {
            if ((mode == 1 ? connection : session) == null) {
                return;
            }
            nodes = new Vector();
            for (int i = 0; i < waiting.size(); i++) {
                nodes.addElement(waiting.elementAt(i));
            }
            waiting.removeAllElements();
        }
        for (int i = 0; i < nodes.size(); i++) {
            send((XmlNode) nodes.elementAt(i));
        }
    }

    public static String resolveHost(Capability owner) {
        if (owner.host == null) {
            owner.host = getProperty("Server-Host");
        }
        return owner.host;
    }

    public String getServerHost() {
        return host;
    }

    public static int getMode(Capability owner) {
        return owner.mode;
    }

    public static StateListener getListener(Capability owner) {
        return owner.listener;
    }

    public static void setWatchdogRuns(int count) {
        watchdogRuns = count;
    }

    public static void countWatchdogRun() {
        watchdogRuns++;
    }

    public static void cancelTimer(Capability owner) {
        if (owner.timer != null) {
            owner.timer.cancel();
            owner.timer = null;
        }
        // The keep-alive goes on for as long as the session is logged in.
        if (owner.loggedIn) {
            owner.startKeepAlive();
        }
    }

    public static void closeStaleConnection(Capability owner) {
        if (owner.staleConnection != null) {
            owner.staleConnection.markClosed();
            owner.staleConnection.disconnect();
            owner.staleConnection = null;
        }
    }

    /**
     * The connect watchdog: a stream that is not open after the third run counts as a failed
     * connection.
     */
    public static void checkConnectTimeout(Capability owner) {
        if (!owner.streamOpen && watchdogRuns > 2) {
            if (owner.timer != null) {
                owner.timer.cancel();
                owner.timer = null;
            }
            owner.closeTransport();
            owner.listener.onConnectionError();
        }
    }

    /** HTTP-bind keep-alive step: a session the worker gave up on counts as a lost link. */
    public void keepAliveHttpBind() {
        if (session != null && !ChatSession.isAlive(session) && streamOpen) {
            handleError(null);
        }
    }

    /** Socket keep-alive step: one space between stanzas. */
    public void keepAliveSocket() {
        XmppConnection socket = connection;
        if (socket != null && streamOpen) {
            try {
                synchronized (socket) {
                    socket.writeText(" ");
                }
            } catch (IOException e) {
                handleError(e);
            }
        }
    }

    private void startKeepAlive() {
        if (timer == null) {
            timer = new Timer();
        }
        if (keepAlive != null) {
            keepAlive.cancel();
        }
        keepAlive = new TickTask(this, null);
        timer.schedule(keepAlive, 30000L, 30000L);
    }

    // ------------------------------------------------------------------ transport and lifecycle

    public void setListener(NodeListener listener) {
        this.nodeListener = listener;
    }

    public int getConnectionType() {
        return mode;
    }

    public void setConnectionMode(int mode) {
        this.mode = mode;
    }

    public String getDomain() {
        return domain;
    }

    /** The server choice of ServerConfig; [0] is the index of the server picked from the list. */
    public void setValues(int[] values) {
        this.values = values;
    }

    /**
     * Opens the transport of the current mode. Once the stream is open the session logs in with
     * the stored login record (MainApp.getLoginInfo()).
     */
    public void connect() {
        user = null;
        password = null;
        registering = false;
        open();
    }

    /** Opens the transport; login() and registerAndLogin() come here with their own credentials. */
    private void open() {
        // A failed attempt leaves ConnectTask's flag set; only an open session keeps it.
        if (!isConnected()) {
            active = false;
            // The connection type saved in the settings (1 socket, 2 HTTP) is the one each new
            // connection uses; 0 and 3 (Auto, decided by the test) keep the current one.
            DelayedAction settings = MainApp.getSettings();
            if (settings != null && (settings.connectionType == 1 || settings.connectionType == 2)) {
                mode = settings.connectionType;
            }
        }
        closed = false;
        streamOpen = false;
        loggedIn = false;
        if (connectTask == null) {
            connectTask = new ConnectTask(this, null);
        }
        if (timer != null) {
            timer.cancel();
        }
        watchdogRuns = 0;
        timer = new Timer();
        timer.schedule(new RefreshTask(this, null), 15000L, 15000L);
        connectTask.connectAsync(this);
    }

    /** A start that only resumes: an open session just restores the screen. */
    public void resume() {
        if (isConnected()) {
            listener.onConnectionEvent(2);
            return;
        }
        open();
    }

    public void login(String user, String password) {
        this.user = user;
        this.password = password;
        this.registering = false;
        if (isConnected()) {
            sendAuth();
            return;
        }
        open();
    }

    /**
     * Registers the account in-band (jabber:iq:register) and logs in once the server accepted it.
     * server is the alias of the login record; the host stays the MIDlet's.
     */
    public void registerAndLogin(String user, String password, String server) {
        this.user = user;
        this.password = password;
        this.registering = true;
        if (isConnected()) {
            sendRegister();
            return;
        }
        open();
    }

    public boolean isConnected() {
        if (!streamOpen) {
            return false;
        }
        if (mode == 1) {
            return connection != null;
        }
        return session != null && ChatSession.isAlive(session);
    }

    public void closeConnection() {
        closeTransport();
        listener.onDisconnected(false);
    }

    public void signOff() {
        if (isConnected()) {
            if (mode == 1) {
                PresenceStanza presence = new PresenceStanza();
                presence.setType(3);
                send(presence);
            } else {
                // The worker posts the terminate body and then ends the session itself.
                ChatSession ending = session;
                session = null;
                ending.terminate();
            }
        }
        closeTransport();
        listener.onDisconnected(false);
    }

    /** Stops the keep-alive and the connect watchdog. */
    public void stopTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Drops a transport opened while there is no login to make; the start goes on to the account form. */
    public void closeUnlessLoggedIn() {
        if (!loggedIn) {
            closeTransport();
            listener.onConnectionEvent(2);
        }
    }

    private void closeTransport() {
        synchronized (waiting) {
            closed = true;
            waiting.removeAllElements();
        }
        stopTask();
        streamOpen = false;
        loggedIn = false;
        active = false;
        state = 0;
        if (connection != null) {
            connection.markClosed();
            connection.disconnect();
            connection = null;
        }
        if (session != null) {
            session.stop();
            ChatSession.getResultQueue(session).halt();
            session = null;
        }
    }

    /**
     * Writes one stanza on the open transport. Not synchronized on the session: the HTTP-bind
     * worker calls back into the session while it holds its own queue.
     */
    public void send(XmlNode node) {
        XmppConnection socket;
        ChatSession bosh;
        synchronized (waiting) {
            socket = connection;
            bosh = session;
            if ((mode == 1 ? socket : bosh) == null) {
                if (!closed) {
                    waiting.addElement(node);
                }
                return;
            }
        }
        if (mode == 1) {
            try {
                synchronized (socket) {
                    socket.writeNode(node);
                }
            } catch (IOException e) {
                handleError(e);
            }
        } else {
            bosh.send(node);
        }
    }

    // ------------------------------------------------------------------ stream callback (QueueWorker2)

    public void addSentBytes(int bytes) {
        controller.addSentBytes(bytes);
    }

    /** Bytes received. */
    public void addReceivedBytes(int bytes) {
        controller.addReceivedBytes(bytes);
    }

    /**
     * The stream (socket) or the HTTP-bind session is open: log in. After connect() the login
     * record goes through MainApp.reconnect, which registers it first when the account form asked
     * for a new account.
     */
    public void handleStreamOpen(Hashtable attributes) {
        streamOpen = true;
        if (user == null && controller.getLoginInfo() != null) {
            controller.reconnect();
            return;
        }
        if (registering) {
            sendRegister();
        } else {
            sendAuth();
        }
    }

    /** The link failed after it was set up (reader end, HTTP error, IO error). */
    public void handleError(Exception e) {
        if (closed) {
            return;
        }
        boolean wasLoggedIn = loggedIn;
        closeTransport();
        if (wasLoggedIn) {
            listener.onConnectionEvent(1);
        } else {
            listener.onConnectionError();
        }
    }

    /** The HTTP-bind session could not be set up. */
    public void handleFailure(Exception e) {
        if (closed) {
            return;
        }
        closeTransport();
        listener.onConnectionError();
    }

    public void processNode(XmlNode node) {
        if (node instanceof IqStanza) {
            processIq((IqStanza) node);
        } else if (node instanceof PresenceStanza) {
            listener.onPresence((PresenceStanza) node);
        } else if (node instanceof MessageStanza) {
            processMessage((MessageStanza) node);
        } else if (node.getTagName().equals("stream:error")) {
            handleError(null);
        }
    }

    private void processIq(IqStanza iq) {
        int type = iq.getType();
        String id = iq.getId();
        if (type == 3 || type == 4) {
            // Taken first: MainApp.onRoster registers itself again as the listener.
            NodeListener target = nodeListener;
            if (type == 3 && (IqParser.isAuthResponse(iq) || IqParser.isSessionResponse(iq))) {
                loggedIn = true;
                startKeepAlive();
            } else if (IqParser.isAuthResponse(iq) || type == 4 && IqParser.isRegisterResponse(iq)) {
                // A refused login or registration ends the stream, so the next try opens a new one.
                closeTransport();
            }
            if (type == 3 && "Client_Roster".equals(id)) {
                listener.onRoster(IqParser.getRoster(iq));
            }
            if (target != null) {
                target.onNodeAction(iq, type);
            }
            return;
        }
        XmlNode query = iq.getQuery();
        String ns = query == null ? null : query.getAttribute("xmlns");
        if (type == 2 && NS_ROSTER.equals(ns)) {
            listener.updateRoster(IqParser.getRoster(iq));
            sendResult(iq);
        } else if (type == 2 && "chatapp:iq:location".equals(ns)) {
            listener.showLocation(iq);
            sendResult(iq);
        } else if (IqParser.isTransferOffer(iq) || IqParser.isChunkData(iq) || IqParser.isTransferEnd(iq)) {
            listener.onTransferIq(iq, 2);
        } else if (type == 1 && iq.getChild("ping") != null) {
            sendResult(iq);
        } else if (nodeListener != null) {
            nodeListener.onNodeAction(iq, type);
        }
    }

    private void processMessage(MessageStanza message) {
        String from = message.getAttribute("from");
        if (from == null || "error".equals(message.getAttribute("type"))) {
            return;
        }
        XmlNode call = IqParser.getExtension(message, "chatapp:x:call");
        if (call != null) {
            listener.onIncomingCall(call.getAttribute("from"), call.getAttribute("source"));
            return;
        }
        if (IqParser.getExtension(message, "chatapp:x:voicemail") != null) {
            listener.onVoicemail(message);
            return;
        }
        if (IqParser.getExtension(message, "chatapp:x:file") != null) {
            listener.onFileReceived(message);
            return;
        }
        String body = IqParser.getChildText(message, "body");
        long stamp = IqParser.getDelay(message);
        String time = MessageItem.formatTime(stamp == 0L ? System.currentTimeMillis() : stamp);
        String bare = IqParser.getRoomName(Account.bareJid(from));
        XmlNode invite = IqParser.getExtension(message, NS_MUC_USER);
        if (invite != null && invite.getChild("invite") != null) {
            String inviter = invite.getChild("invite").getAttribute("from");
            AccountList group = new AccountList(bare);
            group.setId(bare);
            listener.onGroupMessage(group, findContact(inviter == null ? bare : inviter));
            return;
        }
        if ("groupchat".equals(message.getAttribute("type"))) {
            Object room = findRoom(bare);
            String nick = from.indexOf('/') == -1 ? null : from.substring(from.indexOf('/') + 1);
            String subject = IqParser.getChildText(message, "subject");
            if (subject != null && room != null) {
                listener.addRoomInfo(room, subject);
            }
            // Our own messages come back from the room; the chat screen already shows them.
            if (room == null || nick == null || (user != null && nick.equalsIgnoreCase(user))) {
                return;
            }
            listener.onRoomMessage(room, findContact(nick + "@" + domain), body, time);
            return;
        }
        String type = message.getAttribute("type");
        if (body != null && ("normal".equals(type) || "headline".equals(type))) {
            Account sender = findContact(from);
            MessageItem entry = new MessageItem(0, sender.jid, sender.name, null, false);
            entry.timestamp = stamp == 0L ? System.currentTimeMillis() : stamp;
            MessageStore.addLogEntry(1, entry, body);
            controller.onNotification(3);
            if (controller.getContactScreen() != null) {
                controller.getContactScreen().updateNotifications();
            }
            controller.showUnreadSummary(true);
            return;
        }
        listener.onMessage(findContact(from), body, time, IqParser.getChatState(message));
    }

    private Account findContact(String jid) {
        Account account = controller.findAccount(jid);
        if (account == null) {
            account = new Account(jid, null, null, null, 0, null);
        }
        return account;
    }

    /** The open chat of a room name: a joined room or the room of a group chat. */
    private Object findRoom(String roomJid) {
        RosterEntry room = controller.getCurrentRoom();
        if (room != null && room.jid != null && room.jid.equalsIgnoreCase(roomJid)) {
            return room;
        }
        // The room lists exist once the roster is loaded.
        if (controller.getContactGroups() != null && controller.getRecentRooms() != null) {
            room = controller.getRecentRooms().findByName(roomJid);
            if (room != null) {
                return room;
            }
        }
        // A group chat is a conversation of the chat screen, not an entry of the contact tree.
        if (controller.getChatScreen() != null) {
            return controller.getChatScreen().findContact(roomJid);
        }
        return null;
    }

    // ------------------------------------------------------------------ stanza building

    private static String escape(String text) {
        if (text == null) {
            return null;
        }
        return MessageItem.escapeXml(text);
    }

    private static void attribute(XmlNode node, String name, String value) {
        node.setAttribute(name, escape(value));
    }

    private static XmlNode element(XmlNode parent, String name, String namespace) {
        XmlNode node = new XmlNode(name, parent, null);
        node.setAttribute("xmlns", namespace);
        if (parent != null) {
            parent.addChild(node);
        }
        return node;
    }

    private static XmlNode textElement(XmlNode parent, String name, String text) {
        XmlNode node = element(parent, name, null);
        if (text != null) {
            node.appendText(escape(text));
        }
        return node;
    }

    private static IqStanza iq(String type, String id, String to) {
        IqStanza iq = new IqStanza(null, null);
        iq.setAttribute("type", type);
        iq.setAttribute("id", id);
        attribute(iq, "to", to);
        return iq;
    }

    /** An iq with a query child of the namespace; returns the query. */
    private static XmlNode query(IqStanza iq, String namespace) {
        return element(iq, "query", namespace);
    }

    private String nextId(String prefix) {
        return prefix + "_" + (++counter);
    }

    /**
     * The client names rooms by their bare name ("myroom", a group chat's id); on the wire a room
     * is name@conference.domain.
     */
    private String roomAddress(String room) {
        if (room != null && room.indexOf('@') == -1) {
            return room + "@conference." + domain;
        }
        return room;
    }

    private String bareSelf() {
        return user + "@" + domain;
    }

    private void sendResult(IqStanza request) {
        IqStanza reply = iq("result", request.getId(), request.getFrom());
        send(reply);
    }

    private void sendAuth() {
        IqStanza iq = iq("set", "Client_Auth", null);
        XmlNode query = query(iq, NS_AUTH);
        textElement(query, "username", user);
        textElement(query, "password", password);
        textElement(query, "resource", resource);
        send(iq);
    }

    private void sendRegister() {
        IqStanza iq = iq("set", "Client_Register", null);
        XmlNode query = query(iq, NS_REGISTER);
        textElement(query, "username", user);
        textElement(query, "password", password);
        send(iq);
        // The register reply makes MainApp log in with the same credentials.
        registering = false;
    }

    // ------------------------------------------------------------------ login, account, roster, server

    public void requestSession() {
        IqStanza iq = iq("set", "Client_Session", null);
        element(iq, "session", "urn:ietf:params:xml:ns:xmpp-session");
        send(iq);
    }

    public void requestServices() {
        IqStanza iq = iq("get", "Client_Services", domain);
        query(iq, NS_DISCO_ITEMS);
        send(iq);
    }

    public void requestRoster() {
        IqStanza iq = iq("get", "Client_Roster", null);
        query(iq, NS_ROSTER);
        send(iq);
    }

    public void requestRosterVersion() {
        IqStanza iq = iq("get", "Client_RosterVersion", null);
        query(iq, "chatapp:iq:rosterversion");
        send(iq);
    }

    public void requestOfflineMessages() {
        IqStanza iq = iq("get", "Client_Offline", null);
        query(iq, "chatapp:iq:offline");
        send(iq);
    }

    public void acknowledgeMessage(String serverId) {
        IqStanza iq = iq("set", "Client_OfflineAck", null);
        attribute(element(query(iq, "chatapp:iq:offline"), "item", null), "id", serverId);
        send(iq);
    }

    public void requestNotice() {
        IqStanza iq = iq("get", "Client_Notice", null);
        query(iq, "chatapp:iq:notice");
        send(iq);
    }

    public void requestCallLog() {
        IqStanza iq = iq("get", "Client_CallLog", null);
        query(iq, "chatapp:iq:calllog");
        send(iq);
    }

    public void acknowledgeEntry(String entryId) {
        IqStanza iq = iq("set", "Client_CallLogAck", null);
        attribute(element(query(iq, "chatapp:iq:calllog"), "item", null), "id", entryId);
        send(iq);
    }

    public void requestUpgrade() {
        IqStanza iq = iq("get", "Client_Upgrade", null);
        attribute(query(iq, "chatapp:iq:upgrade"), "version", Nimbuzz.getVersion());
        send(iq);
    }

    /**
     * type "get" or "set". A key sets that one setting to value; without a key a value is the
     * settings' own value; extra goes along as an extra child.
     */
    public void requestSettings(String type, String value, String extra, String key) {
        IqStanza iq = iq(type, "Client_Settings", null);
        XmlNode query = query(iq, "chatapp:iq:settings");
        if (key != null) {
            XmlNode item = element(query, "item", null);
            attribute(item, "key", key);
            attribute(item, "value", value == null ? "" : value);
        } else if (value != null) {
            textElement(query, "value", value);
        }
        if (extra != null) {
            textElement(query, "extra", extra);
        }
        send(iq);
    }

    /** One setting (for example allowbuzz = True/False). */
    public void setProperty(String key, String value) {
        IqStanza iq = iq("set", "Client_Property", null);
        XmlNode item = element(query(iq, "chatapp:iq:settings"), "item", null);
        attribute(item, "key", key);
        attribute(item, "value", value);
        send(iq);
    }

    /** Registers user and password with the gateway service (XEP-0100 over jabber:iq:register). */
    public void registerGateway(String service, String user, String password) {
        IqStanza iq = iq("set", "Client_GatewayRegister", service);
        XmlNode query = query(iq, NS_REGISTER);
        textElement(query, "username", user);
        textElement(query, "password", password);
        send(iq);
    }

    public void requestInfo(String service) {
        IqStanza iq = iq("get", "Client_GatewayInfo", service);
        query(iq, NS_REGISTER);
        send(iq);
    }

    public void requestRemove(String service) {
        IqStanza iq = iq("set", "Client_GatewayRemove", service);
        element(query(iq, NS_REGISTER), "remove", null);
        send(iq);
    }

    /** A server-side setting by key whose reply carries the value stored (value). */
    public void saveSetting(String key, String value) {
        IqStanza iq = iq("set", "Client_Value", null);
        XmlNode query = query(iq, "chatapp:iq:value");
        attribute(query, "key", key);
        textElement(query, "value", value);
        send(iq);
    }

    /** The account's e-mail address; the reply is the account info's (Client_AccountInfo). */
    public void setEmail(String email) {
        IqStanza iq = iq("set", "Client_AccountInfo", null);
        textElement(query(iq, "chatapp:iq:account"), "email", email);
        send(iq);
    }

    /** The recipient list of a filter ("ALL"): label and value pairs. */
    public void requestRecipients(String filter) {
        IqStanza iq = iq("get", "Client_Recipients", null);
        attribute(query(iq, "chatapp:iq:recipients"), "filter", filter);
        send(iq);
    }

    public void requestAccountInfo() {
        IqStanza iq = iq("get", "Client_AccountInfo", null);
        query(iq, "chatapp:iq:account");
        send(iq);
    }

    public void requestCredit() {
        IqStanza iq = iq("get", "Client_Credit", null);
        query(iq, "chatapp:iq:credit");
        send(iq);
    }

    /** The reply id is the jid asked for, so the caller can match it. */
    public void requestContactDetails(String jid) {
        IqStanza iq = iq("get", jid, null);
        attribute(query(iq, "chatapp:iq:contact"), "jid", jid);
        send(iq);
    }

    public void sendSyncRequest() {
        IqStanza iq = iq("set", "Client_Sync", null);
        query(iq, "chatapp:iq:sync");
        send(iq);
    }

    /** Sends text as a notice to jid (a message of type headline). */
    public void sendNotice(String jid, String text) {
        MessageStanza message = new MessageStanza(null, null);
        attribute(message, "to", jid);
        message.setAttribute("type", "headline");
        textElement(message, "body", text);
        send(message);
    }

    /** A contact request of kind "call", "chat" or "message" to userId; label is its text. */
    public void sendContactRequest(String userId, String label, String action) {
        IqStanza iq = iq("set", "Client_Request", null);
        XmlNode query = query(iq, "chatapp:iq:request");
        attribute(query, "jid", userId);
        attribute(query, "action", action);
        textElement(query, "text", label);
        send(iq);
    }

    /** Invitations to the phone numbers, sent by the server as text messages in language. */
    public void sendInvitations(String[] numbers, String name, String language) {
        IqStanza iq = iq("set", "Client_Invite", null);
        XmlNode query = query(iq, "chatapp:iq:invite");
        attribute(query, "name", name);
        attribute(query, "lang", language);
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            textElement(query, "number", numbers[i]);
        }
        send(iq);
    }

    /** The invitation languages; state 14 (the phone contacts' invitation) asks for the list whose reply sets 15. */
    public void requestInviteLanguages(int state) {
        IqStanza iq = iq("get", state == 14 ? "Nimbuzz_Invite_Lang_PL" : "Nimbuzz_Invite_Lang", null);
        attribute(query(iq, "chatapp:iq:invite"), "list", "lang");
        send(iq);
    }

    /**
     * User search for term: mode 0 the first page, 1 the page after the nickname after (reply:
     * isSearchResult, getResults, getRange).
     */
    public void searchUsers(String term, int mode, String after) {
        IqStanza iq = iq("get", "Client_Search", null);
        XmlNode query = query(iq, "chatapp:iq:search");
        attribute(query, "term", term);
        if (mode == 1 && after != null) {
            attribute(query, "after", after);
        }
        send(iq);
    }

    /** Uploads phone-book entries (ChatSession's phone-book role) to the server's phone book. */
    public void addContacts(ChatSession[] entries) {
        sendPhonebook("Client_PhoneAdd", "add", entries);
    }

    private void sendPhonebook(String id, String action, ChatSession[] entries) {
        IqStanza iq = iq("set", id, null);
        XmlNode query = query(iq, "chatapp:iq:phonebook");
        query.setAttribute("action", action);
        for (int i = 0; entries != null && i < entries.length; i++) {
            XmlNode contact = element(query, "contact", null);
            attribute(contact, "first", entries[i].getCountry());
            attribute(contact, "last", entries[i].getLocality());
            String[] numbers = entries[i].getProtocols();
            int[] types = entries[i].getProtocolTypes();
            for (int n = 0; numbers != null && n < numbers.length; n++) {
                XmlNode number = textElement(contact, "number", numbers[n]);
                number.setAttribute("type", String.valueOf(types[n]));
            }
        }
        send(iq);
    }

    // ------------------------------------------------------------------ profiles

    /**
     * jid null asks for our own profile: type 8 at login, 9 for the wizard, others for editing.
     * Another user's profile: 6 from a search, 7 from a request, 8 from a chat room.
     */
    public void requestProfile(String jid, int type) {
        String id;
        if (jid == null) {
            id = type == 8 ? "Nimbuzz_ProfileLogin_Get" : type == 9 ? "Nimbuzz_ProfileWizard_Get" : "Nimbuzz_ProfileSettings_Get";
        } else {
            id = type == 6 ? "Nimbuzz_OtherProfileFromSearch" : type == 7 ? "Nimbuzz_OtherProfileFromRequest" : type == 8 ? "Nimbuzz_OtherProfileFromChatRoom" : "Nimbuzz_OtherProfile";
        }
        IqStanza iq = iq("get", id, null);
        attribute(query(iq, "chatapp:iq:profile"), "jid", jid == null ? bareSelf() : Account.bareJid(jid));
        send(iq);
    }

    /** step is the form page the profile was edited on. */
    public void saveProfile(ChatSession profile, int step) {
        IqStanza iq = iq("set", "Client_ProfileSave", null);
        XmlNode query = query(iq, "chatapp:iq:profile");
        attribute(query, "step", String.valueOf(step));
        textElement(query, "nickname", profile.nickname);
        textElement(query, "status", profile.status);
        textElement(query, "birth_dayofmonth", profile.birthDay);
        textElement(query, "birth_month", profile.sessionId);
        textElement(query, "birth_year", profile.features);
        textElement(query, "gender", profile.gender);
        textElement(query, "country", profile.country);
        textElement(query, "region", profile.resource);
        textElement(query, "locality", profile.address);
        if (profile.avatar != null) {
            textElement(query, "avatar", profile.avatar);
        }
        send(iq);
    }

    // ------------------------------------------------------------------ presence and roster

    /**
     * type as PresenceStanza (2 available, 3 unavailable, 5-8 subscriptions); show 1 chat, 2 away,
     * 3 xa, 4 dnd; extra is the avatar hash (vcard-temp:x:update photo).
     */
    public void sendPresence(int type, String to, String priority, int show, String status, String extra) {
        PresenceStanza presence = new PresenceStanza();
        attribute(presence, "to", to);
        presence.setType(type);
        if (type == 2) {
            presence.setShow(show);
            if (status != null && status.length() > 0) {
                presence.setStatus(escape(status));
            }
            if (priority != null) {
                presence.setPriority(priority);
            }
            String ext = MainApp.capsExt == null ? defaultExtensions : MainApp.capsExt;
            presence.setCaps(Nimbuzz.getVersion(), escape(ext));
            if (extra != null && extra.length() > 0) {
                textElement(element(presence, "x", "vcard-temp:x:update"), "photo", extra);
            }
        }
        send(presence);
    }

    /**
     * A subscription presence (5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed) to jid.
     * status is the request text when it is more than "0".
     */
    public void sendSubscription(int type, String jid, String status, int show) {
        PresenceStanza presence = new PresenceStanza();
        attribute(presence, "to", jid);
        presence.setType(type);
        if (status != null && status.length() > 0 && !status.equals("0")) {
            presence.setStatus(escape(status));
        }
        send(presence);
    }

    /** subscription 4 removes the item; name and groups may be null. */
    public void updateRosterItem(String jid, String name, int subscription, String[] groups) {
        IqStanza iq = iq("set", nextId("Client_RosterSet"), null);
        XmlNode query = query(iq, NS_ROSTER);
        rosterItem(query, jid, name, subscription, groups);
        send(iq);
    }

    private static void rosterItem(XmlNode query, String jid, String name, int subscription, String[] groups) {
        XmlNode item = element(query, "item", null);
        attribute(item, "jid", jid);
        if (subscription == 4) {
            item.setAttribute("subscription", "remove");
            return;
        }
        attribute(item, "name", name);
        for (int i = 0; groups != null && i < groups.length; i++) {
            if (groups[i] != null && groups[i].length() > 0) {
                textElement(item, "group", groups[i]);
            }
        }
    }

    public void updateContactGroups(String[] jids, String[] names, String[][] groups) {
        IqStanza iq = iq("set", nextId("Client_RosterSet"), null);
        XmlNode query = query(iq, NS_ROSTER);
        for (int i = 0; i < jids.length; i++) {
            rosterItem(query, jids[i], names == null ? null : names[i], 0, groups == null ? null : groups[i]);
        }
        send(iq);
    }

    /** Links the accounts (other networks' contacts) to one person, account. */
    public void linkAccounts(Account[] accounts, Account account) {
        IqStanza iq = iq("set", "Client_Link", null);
        XmlNode query = query(iq, "chatapp:iq:link");
        attribute(query, "jid", account.jid);
        for (int i = 0; i < accounts.length; i++) {
            attribute(element(query, "item", null), "jid", accounts[i].jid);
        }
        send(iq);
    }

    // ------------------------------------------------------------------ messages

    public void sendText(String jid, String text) {
        MessageStanza message = new MessageStanza(null, null);
        boolean room = isRoomJid(jid);
        attribute(message, "to", room ? roomAddress(jid) : jid);
        message.setAttribute("type", room ? "groupchat" : "normal");
        textElement(message, "body", text);
        send(message);
    }

    private boolean isRoomJid(String jid) {
        return jid != null && findRoom(IqParser.getRoomName(Account.bareJid(jid))) != null;
    }

    /**
     * A chat message to the contact's current resource. kind is the chat state sent along: 11
     * active (with the text), 12 composing, 13 paused, 14 inactive, 15 gone. A null text sends
     * the state alone; states go only when withState is set or there is no text.
     */
    public void sendMessage(Account contact, String text, int kind, boolean withState) {
        MessageStanza message = new MessageStanza(null, null);
        attribute(message, "to", contact.getFullJid());
        message.setAttribute("type", "chat");
        if (text != null) {
            textElement(message, "body", text);
        }
        String stateName = IqParser.getChatStateName(kind);
        if (stateName != null && (withState || text == null || kind == 11)) {
            element(message, stateName, NS_CHATSTATES);
        }
        send(message);
    }

    public void sendGroupMessage(String[] jids, String text) {
        for (int i = 0; i < jids.length; i++) {
            MessageStanza message = new MessageStanza(null, null);
            attribute(message, "to", jids[i]);
            message.setAttribute("type", "normal");
            textElement(message, "body", text);
            element(message, "x", "chatapp:x:group");
            send(message);
        }
    }

    // ------------------------------------------------------------------ rooms (MUC)

    /** Room info before joining (disco#info); the reply's features are the room codes. */
    public void requestRoomInfo(String roomJid) {
        IqStanza iq = iq("get", "Client_RoomInfo", roomAddress(roomJid));
        query(iq, NS_DISCO_INFO);
        send(iq);
    }

    public void joinRoom(String roomJid, String nick, boolean history, String password) {
        PresenceStanza presence = new PresenceStanza();
        attribute(presence, "to", roomAddress(roomJid) + "/" + nick);
        XmlNode x = element(presence, "x", NS_MUC);
        if (password != null && password.length() > 0) {
            textElement(x, "password", password);
        }
        if (!history) {
            element(x, "history", null).setAttribute("maxstanzas", "0");
        }
        send(presence);
    }

    public void sendLeave(String roomJid) {
        PresenceStanza presence = new PresenceStanza();
        attribute(presence, "to", roomAddress(roomJid) + "/" + user);
        presence.setType(3);
        send(presence);
    }

    /** The room screen that gets the configuration replies of configureRoom. */
    public void setRoomScreen(ChatRoomScreen screen) {
        setListener(screen);
    }

    /** Asks for the configuration form of a room we just created (reply: isRoomConfigResponse). */
    public void configureRoom(String roomJid) {
        IqStanza iq = iq("get", "Client_RoomConfig", roomAddress(roomJid));
        query(iq, NS_MUC_OWNER);
        send(iq);
    }

    /**
     * Submits the configuration of a created room: password protected with password, or public
     * when it is null (reply: isRoomConfigSubmitted).
     */
    public void submitRoomConfig(String roomJid, String password) {
        IqStanza iq = iq("set", "Client_RoomSubmit", roomAddress(roomJid));
        XmlNode form = element(query(iq, NS_MUC_OWNER), "x", NS_DATA);
        form.setAttribute("type", "submit");
        formField(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
        formField(form, "muc#roomconfig_persistentroom", "1");
        formField(form, "muc#roomconfig_publicroom", password == null ? "1" : "0");
        formField(form, "muc#roomconfig_passwordprotectedroom", password == null ? "0" : "1");
        if (password != null) {
            formField(form, "muc#roomconfig_roomsecret", password);
        }
        send(iq);
    }

    private static void formField(XmlNode form, String var, String value) {
        XmlNode field = element(form, "field", null);
        attribute(field, "var", var);
        textElement(field, "value", value);
    }

    /** Accepts the default configuration (instant room). */
    public void unlockRoom(String roomJid) {
        IqStanza iq = iq("set", "Client_RoomUnlock", roomAddress(roomJid));
        element(query(iq, NS_MUC_OWNER), "x", NS_DATA).setAttribute("type", "submit");
        send(iq);
    }

    public void destroyRoom(String roomJid) {
        IqStanza iq = iq("set", "Client_RoomDestroy", roomAddress(roomJid));
        element(query(iq, NS_MUC_OWNER), "destroy", null);
        send(iq);
    }

    /** Room directory: rooms matching search, max at a time from offset; mine = only my rooms. */
    public void searchRooms(String search, int max, int offset, boolean mine) {
        IqStanza iq = iq("get", "Client_RoomSearch", null);
        XmlNode query = query(iq, "chatapp:iq:rooms");
        attribute(query, "search", search == null ? "" : search);
        query.setAttribute("max", String.valueOf(max));
        query.setAttribute("offset", String.valueOf(offset));
        query.setAttribute("mine", mine ? "1" : "0");
        send(iq);
    }

    /** The occupants of a room (disco#items); reply: isOccupantsResponse / getOccupants. */
    public void requestOccupants(String roomJid) {
        IqStanza iq = iq("get", "Client_RoomOccupants", roomAddress(roomJid));
        query(iq, NS_DISCO_ITEMS);
        send(iq);
    }

    private void requestMucList(String roomJid, String id, String attribute, String value) {
        IqStanza iq = iq("get", id, roomAddress(roomJid));
        element(query(iq, NS_MUC_ADMIN), "item", null).setAttribute(attribute, value);
        send(iq);
    }

    public void requestModerators(String roomJid) {
        requestMucList(roomJid, "Client_MucModerators", "role", "moderator");
    }

    public void requestAdmins(String roomJid) {
        requestMucList(roomJid, "Client_MucAdmins", "affiliation", "admin");
    }

    public void requestMembers(String roomJid) {
        requestMucList(roomJid, "Client_MucMembers", "affiliation", "member");
    }

    public void requestOwners(String roomJid) {
        requestMucList(roomJid, "Client_MucOwners", "affiliation", "owner");
    }

    private void setMucItem(String roomJid, String attribute, String value, String key, String who) {
        IqStanza iq = iq("set", "Client_MucSet", roomAddress(roomJid));
        XmlNode item = element(query(iq, NS_MUC_ADMIN), "item", null);
        item.setAttribute(attribute, value);
        attribute(item, key, who);
        send(iq);
    }

    public void setModerator(String roomJid, String nick) {
        setMucItem(roomJid, "role", "moderator", "nick", nick);
    }

    public void setParticipant(String roomJid, String nick) {
        setMucItem(roomJid, "role", "participant", "nick", nick);
    }

    public void setAdmin(String roomJid, String jid) {
        setMucItem(roomJid, "affiliation", "admin", "jid", jid);
    }

    public void setOwner(String roomJid, String jid) {
        setMucItem(roomJid, "affiliation", "owner", "jid", jid);
    }

    public void setMember(String roomJid, String name) {
        setMucItem(roomJid, "affiliation", "member", "jid", name + "@" + domain);
    }

    public void kick(String roomJid, String nick) {
        setMucItem(roomJid, "role", "none", "nick", nick);
    }

    public void ban(String roomJid, String jid) {
        setMucItem(roomJid, "affiliation", "outcast", "jid", jid);
    }

    /** A group chat of a contact group: the server creates room id (reply: isGroupCreated). */
    public void createRoom(String id, String nick, boolean temporary, String password) {
        IqStanza iq = iq("set", "Client_GroupCreate", null);
        XmlNode query = query(iq, "chatapp:iq:group");
        attribute(query, "id", id);
        attribute(query, "nick", nick);
        query.setAttribute("temporary", temporary ? "1" : "0");
        attribute(query, "password", password);
        send(iq);
    }

    public void inviteToRoom(String id, String[] ids) {
        IqStanza iq = iq("set", "Client_GroupInvite", null);
        XmlNode query = query(iq, "chatapp:iq:group");
        attribute(query, "id", id);
        for (int i = 0; i < ids.length; i++) {
            attribute(element(query, "item", null), "jid", ids[i]);
        }
        send(iq);
    }

    // ------------------------------------------------------------------ calls

    public void requestCall(String jid, String protocol) {
        IqStanza iq = iq("set", "Client_Call", null);
        XmlNode query = query(iq, "chatapp:iq:call");
        query.setAttribute("action", "request");
        attribute(query, "jid", jid);
        attribute(query, "protocol", protocol);
        send(iq);
    }

    /** Tells the server that the incoming call of jid went unanswered (source as its notice said). */
    public void reportMissedCall(String jid, String source) {
        IqStanza iq = iq("set", "Client_Call", null);
        XmlNode query = query(iq, "chatapp:iq:call");
        query.setAttribute("action", "missed");
        attribute(query, "jid", jid);
        attribute(query, "source", source);
        send(iq);
    }

    /** Places the call the server offered: its url, resource, iq id, caller id and type. */
    public void placeCall(String url, String resource, String id, String callerId, String type) {
        IqStanza iq = iq("set", id == null ? "Client_Call" : id, null);
        XmlNode query = query(iq, "chatapp:iq:call");
        query.setAttribute("action", "place");
        attribute(query, "url", url);
        attribute(query, "resource", resource);
        attribute(query, "callerid", callerId);
        attribute(query, "type", type);
        send(iq);
    }

    public void inviteToCall(String[] names, String[] protocols) {
        IqStanza iq = iq("set", "Client_Call", null);
        XmlNode query = query(iq, "chatapp:iq:call");
        query.setAttribute("action", "conference");
        callParticipants(query, names, protocols);
        send(iq);
    }

    public void placeGroupCall(String url, String resource, String id, String[] names, String[] protocols) {
        IqStanza iq = iq("set", id == null ? "Client_Call" : id, null);
        XmlNode query = query(iq, "chatapp:iq:call");
        query.setAttribute("action", "place");
        query.setAttribute("conference", "1");
        attribute(query, "url", url);
        attribute(query, "resource", resource);
        callParticipants(query, names, protocols);
        send(iq);
    }

    private static void callParticipants(XmlNode query, String[] names, String[] protocols) {
        for (int i = 0; names != null && i < names.length; i++) {
            XmlNode item = element(query, "item", null);
            attribute(item, "jid", names[i]);
            attribute(item, "protocol", protocols == null ? null : protocols[i]);
        }
    }

    // ------------------------------------------------------------------ files

    /**
     * Offers a file to the contacts: the store opens an in-band session named transferId
     * (reply: isSessionStart with that transfer id). resume continues at offset bytes.
     */
    public void startFileTransfer(Account[] contacts, String name, String size, String note, String transferId, boolean resume, int offset) {
        IqStanza iq = iq("set", "Client_FT_Send", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "send");
        attribute(query, "sid", transferId);
        attribute(query, "name", name);
        attribute(query, "size", size);
        if (resume) {
            query.setAttribute("offset", String.valueOf(offset));
        }
        if (note != null && note.length() > 0) {
            textElement(query, "note", note);
        }
        for (int i = 0; contacts != null && i < contacts.length; i++) {
            attribute(element(query, "item", null), "jid", contacts[i].jid);
        }
        send(iq);
    }

    /** One base64 chunk of the open upload (IBB data), seq counting from 0. */
    public void sendChunk(String transferId, String data, int seq) {
        IqStanza iq = iq("set", nextId("Client_FT_Chunk"), null);
        XmlNode chunk = element(iq, "data", NS_IBB);
        attribute(chunk, "sid", transferId);
        chunk.setAttribute("seq", String.valueOf(seq & 0xFFFF));
        chunk.appendText(data);
        send(iq);
    }

    /** Ends the upload (IBB close); the store then notifies the contacts. */
    public void finishTransfer(String transferId, Account[] contacts) {
        IqStanza iq = iq("set", "Client_FT_Close", null);
        attribute(element(iq, "close", NS_IBB), "sid", transferId);
        send(iq);
    }

    public void cancelTransfer(String transferId) {
        IqStanza iq = iq("set", "Client_FT_Cancel", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "cancel");
        attribute(query, "sid", transferId);
        send(iq);
    }

    /** Asks the store to send the stored file fileId to us in-band (offer, data, close). */
    public void requestFile(String fileId) {
        IqStanza iq = iq("set", "Client_FT_GetIBBFile", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "get");
        attribute(query, "id", fileId);
        send(iq);
    }

    /** Accepts an incoming file offer (the store's notice) without downloading it now. */
    public void acceptFile(String fileId) {
        IqStanza iq = iq("set", "Client_FT_Accept", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "accept");
        attribute(query, "id", fileId);
        send(iq);
    }

    /** Result to the store's IBB open. */
    public void acceptTransfer(String id) {
        send(iq("result", id, null));
    }

    /** Result (or, with abort, a cancel error) to an IBB stanza of the store. */
    public void sendAck(String id, boolean abort) {
        if (abort) {
            IqStanza iq = iq("error", id, null);
            XmlNode error = element(iq, "error", null);
            error.setAttribute("type", "cancel");
            element(error, "not-acceptable", "urn:ietf:params:xml:ns:xmpp-stanzas");
            send(iq);
            return;
        }
        send(iq("result", id, null));
    }

    public void deleteFile(String fileId) {
        IqStanza iq = iq("set", "Client_FT_Delete", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "delete");
        attribute(query, "id", fileId);
        send(iq);
    }

    /** Forwards the stored file fileId to the contacts. */
    public void forwardFile(Account[] contacts, String fileId) {
        IqStanza iq = iq("set", "Client_FT_Forward", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "forward");
        attribute(query, "id", fileId);
        for (int i = 0; i < contacts.length; i++) {
            attribute(element(query, "item", null), "jid", contacts[i].jid);
        }
        send(iq);
    }

    /** The stored files of a kind: all, voicemessage, audio, video or image. */
    public void browseFiles(String filter) {
        IqStanza iq = iq("get", "Client_FT_List", null);
        XmlNode query = query(iq, "chatapp:iq:files");
        query.setAttribute("action", "list");
        attribute(query, "filter", filter);
        send(iq);
    }

    // ------------------------------------------------------------------ misc

    /** Predictive text in the text inputs: on unless the MIDlet property says "false". */
    public static boolean isPredictiveInput() {
        if (Nimbuzz.getInstance() == null) {
            return true;
        }
        String value = Nimbuzz.getInstance().getAppProperty("Predictive-Input");
        return value == null || !value.trim().equals("false");
    }
}
