package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record stores of the application. Every method is static; records are written with
 * DataOutputStream. A failing store reads as empty and a failing write returns false or does
 * nothing, so a full or missing store never stops the application.
 *
 * Stores: "settings", "login", "device", "servers" and "client" hold one record; "roster" one
 * record with the cached roster; "rooms" the recent rooms; "phonebook" one record per phone
 * contact (its id is ContactInfo.recordId); "queue" the stanzas left unsent; "accounts" one record per
 * community account; "templates" one record per Preset; "log1" ... "log7" one record per log entry
 * (logs: 1 messages, 2 sent, 3 call log (calls and requests), 4 incoming calls, 5 notices, 6 files, 7 voicemail).
 */
public class MessageStore {
    private static final String SETTINGS = "settings";
    private static final String LOGIN = "login";
    private static final String DEVICE = "device";
    private static final String SERVERS = "servers";
    private static final String CLIENT = "client";
    private static final String ROSTER = "roster";
    private static final String ROOMS = "rooms";
    private static final String PHONEBOOK = "phonebook";
    private static final String QUEUE = "queue";
    private static final String ACCOUNTS = "accounts";
    private static final String TEMPLATES = "templates";

    /** Log of server notices. */
    public static final int LOG_NOTICES = 5;
    /** Entries kept per log; the oldest goes first. */
    public static final int MAX_LOG_ENTRIES = 30;

    // ------------------------------------------------------------ record helpers

    private static String logName(int type) {
        return "log" + type;
    }

    /** Opens per store: MicroEmulator's store keeps no count, so one thread's close ends all others' use. */
    private static final Hashtable opened = new Hashtable();

    /** Opens the store, or returns null when it cannot be opened or created. */
    private static synchronized RecordStore open(String name, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            Integer count = (Integer) opened.get(store);
            opened.put(store, new Integer(count == null ? 1 : count.intValue() + 1));
            return store;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static synchronized void close(RecordStore store) {
        Integer count = store == null ? null : (Integer) opened.remove(store);
        if (count != null && count.intValue() > 1) {
            opened.put(store, new Integer(count.intValue() - 1));
        } else if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /** The record ids of the store in ascending order (the order they were added in). */
    private static int[] recordIds(RecordStore store) throws RecordStoreException {
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        int[] ids = new int[e.numRecords()];
        int n = 0;
        while (e.hasNextElement()) {
            ids[n++] = e.nextRecordId();
        }
        e.destroy();
        // Insertion sort: enumeration order is not defined by the specification.
        for (int i = 1; i < n; i++) {
            int id = ids[i];
            int j = i - 1;
            while (j >= 0 && ids[j] > id) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
        return ids;
    }

    /** The first record of a single-record store, or null. */
    private static DataInputStream readSingle(String name) {
        RecordStore store = open(name, false);
        if (store == null)
            return null;
        try {
            int[] ids = recordIds(store);
            if (ids.length == 0)
                return null;
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[0])));
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Replaces the content of a single-record store. */
    private static boolean writeSingle(String name, ByteArrayOutputStream bytes) {
        RecordStore store = open(name, true);
        if (store == null)
            return false;
        try {
            byte[] data = bytes.toByteArray();
            int[] ids = recordIds(store);
            if (ids.length == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(ids[0], data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** Adds a record and returns its id, or -1. */
    private static int addRecord(String name, ByteArrayOutputStream bytes) {
        RecordStore store = open(name, true);
        if (store == null)
            return -1;
        try {
            byte[] data = bytes.toByteArray();
            return store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            close(store);
        }
    }

    private static boolean setRecord(String name, int id, ByteArrayOutputStream bytes) {
        RecordStore store = open(name, false);
        if (store == null)
            return false;
        try {
            byte[] data = bytes.toByteArray();
            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static DataInputStream getRecord(String name, int id) {
        RecordStore store = open(name, false);
        if (store == null)
            return null;
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void deleteRecord(String name, int id) {
        RecordStore store = open(name, false);
        if (store == null)
            return;
        try {
            store.deleteRecord(id);
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
    }

    /** Writes a String that may be null. */
    private static void writeText(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            return in.readUTF();
        }
        return null;
    }

    private static void writeTexts(DataOutputStream out, String[] a) throws IOException {
        out.writeInt(a == null ? -1 : a.length);
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                writeText(out, a[i]);
            }
        }
    }

    private static String[] readTexts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0)
            return null;
        String[] a = new String[n];
        for (int i = 0; i < n; i++) {
            a[i] = readText(in);
        }
        return a;
    }

    // ------------------------------------------------------------ settings, login, device

    /** The stored settings, or null when none are stored. Fields in DelayedAction ctor order, then introShown. */
    public static DelayedAction loadSettings() {
        DataInputStream in = readSingle(SETTINGS);
        if (in == null)
            return null;
        try {
            DelayedAction s = new DelayedAction(in.readBoolean(), in.readBoolean(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    readText(in), readText(in), in.readBoolean(), in.readBoolean(),
                    readText(in), in.readBoolean(), in.readBoolean(), readText(in),
                    in.readInt(), in.readInt(), in.readInt(), in.readBoolean(),
                    in.readBoolean(), readText(in), in.readBoolean(), in.readBoolean(),
                    in.readBoolean(), readText(in), in.readBoolean(), in.readBoolean(),
                    in.readBoolean(), in.readBoolean());
            s.introShown = in.readBoolean(); // the intro has been shown
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveSettings(DelayedAction s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(s.sortByStatus);
            out.writeBoolean(s.showOffline);
            out.writeInt(s.callToneVolume);
            out.writeInt(s.callToneLength);
            out.writeInt(s.chatToneVolume);
            out.writeInt(s.chatToneLength);
            out.writeInt(s.delayMs);
            out.writeInt(s.mode);
            writeText(out, s.statusText);
            writeText(out, s.userName);
            out.writeBoolean(s.vibrate);
            out.writeBoolean(s.enabled);
            writeText(out, s.title);
            out.writeBoolean(s.flagE);
            out.writeBoolean(s.syncContacts);
            writeText(out, s.rosterVersion);
            out.writeInt(s.connectionType);
            out.writeInt(s.listFontSize);
            out.writeInt(s.chatFontSize);
            out.writeBoolean(s.connectionChosen);
            out.writeBoolean(s.skipCallPrompt);
            writeText(out, s.version);
            out.writeBoolean(s.cameraNoticeShown);
            out.writeBoolean(s.hideChatRooms);
            out.writeBoolean(s.hidePhoneContacts);
            writeText(out, s.snapshotEncoding);
            out.writeBoolean(s.uploadWarningShown);
            out.writeBoolean(s.recordingAsked);
            out.writeBoolean(s.recordingAllowed);
            out.writeBoolean(s.chatRoomsEnabled);
            out.writeBoolean(s.introShown);
        } catch (IOException e) {
            return false;
        }
        return writeSingle(SETTINGS, bytes);
    }

    /** The stored login, or null. */
    public static LoginInfo loadLogin() {
        DataInputStream in = readSingle(LOGIN);
        if (in == null)
            return null;
        try {
            LoginInfo login = new LoginInfo(readText(in), readText(in), readText(in), in.readBoolean());
            login.accountType = in.readInt();
            login.status = in.readInt();
            login.statusMessage = readText(in);
            login.nickname = readText(in);
            login.avatar = readText(in);
            return login;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveLogin(LoginInfo login) {
        if (login == null) {
            deleteStore(LOGIN);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeText(out, login.userName);
            writeText(out, login.password);
            writeText(out, login.server);
            out.writeBoolean(login.rememberPassword);
            out.writeInt(login.accountType);
            out.writeInt(login.status);
            writeText(out, login.statusMessage);
            writeText(out, login.nickname);
            writeText(out, login.avatar);
        } catch (IOException e) {
            return;
        }
        writeSingle(LOGIN, bytes);
    }

    /** The id created for this installation, or null before the first login. */
    public static String getDeviceId() {
        DataInputStream in = readSingle(DEVICE);
        if (in == null)
            return null;
        try {
            return in.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** Creates and stores a random 16-digit hexadecimal id, and returns it. */
    public static String createDeviceId() {
        Random random = new Random(System.currentTimeMillis());
        StringBuffer sb = new StringBuffer(16);
        String hex = "0123456789abcdef";
        for (int i = 0; i < 16; i++) {
            sb.append(hex.charAt((random.nextInt() >>> 1) % 16));
        }
        String id = sb.toString();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(id);
        } catch (IOException e) {
            return id;
        }
        writeSingle(DEVICE, bytes);
        return id;
    }

    // ------------------------------------------------------------ servers

    /** The stored server configuration; a new empty one when none is stored. */
    public static ServerConfig loadServerConfig() {
        ServerConfig config = new ServerConfig();
        DataInputStream in = readSingle(SERVERS);
        if (in == null)
            return config;
        try {
            config.values[0] = in.readInt();
            config.values[1] = in.readInt();
            int n = in.readInt();
            config.addresses = new String[n];
            config.priorities = new int[n];
            config.weights = new int[n];
            for (int i = 0; i < n; i++) {
                config.addresses[i] = in.readUTF();
                config.priorities[i] = in.readInt();
                config.weights[i] = in.readInt();
            }
        } catch (IOException e) {
            return new ServerConfig();
        }
        return config;
    }

    /** Writes the configuration (ServerConfig calls this when it changes). */
    static boolean saveConfig(ServerConfig config) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(config.values[0]);
            out.writeInt(config.values[1]);
            out.writeInt(config.addresses.length);
            for (int i = 0; i < config.addresses.length; i++) {
                out.writeUTF(config.addresses[i]);
                out.writeInt(config.priorities[i]);
                out.writeInt(config.weights[i]);
            }
        } catch (IOException e) {
            return false;
        }
        return writeSingle(SERVERS, bytes);
    }

    /**
     * Replaces the stored server list with the ListItem entries and returns the 1-based index of
     * the best one (lowest priority, then highest weight, as SRV records rank), or 0 for none.
     */
    public static int saveServers(Vector servers) {
        ServerConfig config = MainApp.getInstance().getServerConfig();
        int n = servers == null ? 0 : servers.size();
        config.addresses = new String[n];
        config.priorities = new int[n];
        config.weights = new int[n];
        int best = 0;
        for (int i = 0; i < n; i++) {
            ListItem server = (ListItem) servers.elementAt(i);
            config.addresses[i] = server.address;
            config.priorities[i] = server.priority;
            config.weights[i] = server.weight;
            if (best == 0 || server.priority < config.priorities[best - 1]
                    || server.priority == config.priorities[best - 1] && server.weight > config.weights[best - 1]) {
                best = i + 1;
            }
        }
        if (config.values[0] > n) {
            config.values[0] = 0;
        }
        saveConfig(config);
        return best;
    }

    /**
     * Selects a stored server: by 1-based index when index is above 0, otherwise by address
     * (an address not in the list changes nothing).
     */
    public static void selectServer(int index, String address) {
        ServerConfig config = MainApp.getInstance().getServerConfig();
        if (index > 0) {
            if (index > config.addresses.length)
                return;
            config.values[0] = index;
        } else {
            int found = -1;
            for (int i = 0; i < config.addresses.length; i++) {
                if (config.addresses[i].equals(address)) {
                    found = i;
                    break;
                }
            }
            if (found == -1)
                return;
            config.values[0] = found + 1;
        }
        saveConfig(config);
    }

    // ------------------------------------------------------------ roster, rooms, queue

    /**
     * Caches the roster (jid, names, subscription, ask and groups of each contact). Returns true
     * when it was written.
     */
    public static boolean saveRoster(Account[] contacts) {
        if (contacts == null)
            return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(contacts.length);
            for (int i = 0; i < contacts.length; i++) {
                Account a = contacts[i];
                out.writeUTF(a.jid);
                writeText(out, a.getRosterName());
                writeText(out, a.nickname);
                out.writeInt(a.subscription);
                out.writeInt(a.ask);
                writeTexts(out, a.groups);
            }
        } catch (IOException e) {
            return false;
        }
        return writeSingle(ROSTER, bytes);
    }

    /** The cached roster with every contact offline, or null when none is cached. */
    public static Account[] loadCachedRoster() {
        DataInputStream in = readSingle(ROSTER);
        if (in == null)
            return null;
        try {
            Account[] contacts = new Account[in.readInt()];
            for (int i = 0; i < contacts.length; i++) {
                Account a = new Account(in.readUTF(), readText(in), null, null, 3, null);
                a.setPresenceNickname(readText(in));
                a.subscription = in.readInt();
                a.ask = in.readInt();
                a.groups = readTexts(in);
                contacts[i] = a;
            }
            return contacts;
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the recent rooms (RosterEntry), newest first as RecentItemList.toArray gives them. */
    public static void saveRecentRooms(Object[] rooms) {
        if (rooms == null) {
            deleteStore(ROOMS);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(rooms.length);
            for (int i = 0; i < rooms.length; i++) {
                out.writeUTF(((RosterEntry) rooms[i]).jid);
            }
        } catch (IOException e) {
            return;
        }
        writeSingle(ROOMS, bytes);
    }

    /**
     * The recent rooms oldest first, the order RecentItemList.setItems expects (it puts each one
     * in front), or null when none are stored.
     */
    public static RosterEntry[] loadRecentRooms() {
        DataInputStream in = readSingle(ROOMS);
        if (in == null)
            return null;
        try {
            int n = in.readInt();
            if (n <= 0)
                return null;
            RosterEntry[] rooms = new RosterEntry[n];
            for (int i = n - 1; i >= 0; i--) {
                rooms[i] = new RosterEntry(in.readUTF());
            }
            return rooms;
        } catch (IOException e) {
            return null;
        }
    }

    /** Forgets the recent group chat rooms. */
    public static void clearRecentRooms() {
        deleteStore(ROOMS);
    }

    /**
     * Takes the stanzas left unsent in the queue store (one String per record, oldest first) and
     * empties it. Returns an empty Vector when nothing is queued.
     */
    public static Vector loadOfflineQueue() {
        Vector queued = new Vector();
        RecordStore store = open(QUEUE, false);
        if (store == null)
            return queued;
        try {
            int[] ids = recordIds(store);
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
                queued.addElement(in.readUTF());
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(store);
        }
        deleteStore(QUEUE);
        return queued;
    }

    /** The counters record of the client (MainApp.getTrafficStats), or null. */
    public static MessageItem loadTrafficStats() {
        DataInputStream in = readSingle(CLIENT);
        if (in == null)
            return null;
        try {
            MessageItem client = new MessageItem();
            client.timestamp = in.readLong();
            client.sentBytes = in.readInt();
            client.receivedBytes = in.readInt();
            return client;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveTrafficStats(MessageItem client) {
        if (client == null)
            return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(client.timestamp);
            out.writeInt(client.sentBytes);
            out.writeInt(client.receivedBytes);
        } catch (IOException e) {
            return;
        }
        writeSingle(CLIENT, bytes);
    }

    // ------------------------------------------------------------ phone contacts

    /** The stored phone contacts, each with its record id in recordId, or null when none. */
    public static ContactInfo[] loadContactInfo() {
        RecordStore store = open(PHONEBOOK, false);
        if (store == null)
            return null;
        try {
            int[] ids = recordIds(store);
            if (ids.length == 0)
                return null;
            ContactInfo[] contacts = new ContactInfo[ids.length];
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
                String displayName = readText(in);
                String nickname = readText(in);
                String[] aliases = readTexts(in);
                int n = in.readInt();
                int[] types = n < 0 ? null : new int[n];
                for (int j = 0; j < n; j++) {
                    types[j] = in.readInt();
                }
                contacts[i] = new ContactInfo(displayName, nickname, aliases, types);
                contacts[i].recordId = ids[i];
            }
            return contacts;
        } catch (RecordStoreException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Adds the contact (recordId 0; recordId then holds its record id) or rewrites it (recordId above 0). */
    public static void saveContact(ContactInfo contact) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeText(out, contact.getFirstName());
            writeText(out, contact.getLastName());
            writeTexts(out, contact.getNumbers());
            int[] types = contact.getNumberTypes();
            out.writeInt(types == null ? -1 : types.length);
            if (types != null) {
                for (int i = 0; i < types.length; i++) {
                    out.writeInt(types[i]);
                }
            }
        } catch (IOException e) {
            return;
        }
        if (contact.recordId > 0 && setRecord(PHONEBOOK, contact.recordId, bytes))
            return;
        int id = addRecord(PHONEBOOK, bytes);
        if (id > 0) {
            contact.recordId = id;
        }
    }

    /** Deletes the phone contact with this record id. */
    public static void deleteContact(int id) {
        deleteRecord(PHONEBOOK, id);
    }

    // ------------------------------------------------------------ logs

    /**
     * Log entry layout: kind, sender, address, text, timeText, displayText, detail, subtitle,
     * entryId (nullable Strings), timestamp, composing (read/handled), lineHeight (count).
     */
    private static ByteArrayOutputStream writeEntry(MessageItem e) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(e.kind);
        writeText(out, e.sender);
        writeText(out, e.address);
        writeText(out, e.text);
        writeText(out, e.timeText);
        writeText(out, e.displayText);
        writeText(out, e.detail);
        writeText(out, e.subtitle);
        writeText(out, e.entryId);
        out.writeLong(e.timestamp);
        out.writeBoolean(e.composing);
        out.writeInt(e.lineHeight);
        return bytes;
    }

    private static MessageItem readEntry(DataInputStream in, int id) throws IOException {
        MessageItem e = new MessageItem();
        e.kind = in.readInt();
        e.sender = readText(in);
        e.address = readText(in);
        e.text = readText(in);
        e.timeText = readText(in);
        e.displayText = readText(in);
        e.detail = readText(in);
        e.subtitle = readText(in);
        e.entryId = readText(in);
        e.timestamp = in.readLong();
        e.composing = in.readBoolean();
        e.lineHeight = in.readInt();
        e.top = id;
        return e;
    }

    /** The entries of a log, newest first, each with its record id in top; never null. */
    public static Vector getLog(int type, boolean unreadOnly) {
        Vector entries = new Vector();
        RecordStore store = open(logName(type), false);
        if (store == null)
            return entries;
        try {
            int[] ids = recordIds(store);
            for (int i = ids.length - 1; i >= 0; i--) {
                byte[] data = store.getRecord(ids[i]);
                MessageItem e = readEntry(new DataInputStream(new ByteArrayInputStream(data)), ids[i]);
                if (!unreadOnly || !e.composing) {
                    entries.addElement(e);
                }
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(store);
        }
        return entries;
    }

    /** The server notices, newest first. */
    public static Vector getNotices() {
        return getLog(LOG_NOTICES, false);
    }

    /** Entries of the log not yet read. */
    public static int getUnreadCount(int type) {
        return getLog(type, true).size();
    }

    /** Senders (bare jid in lower case) with unread entries in the log, mapped to their count. */
    public static Hashtable getUnreadSenders(int type) {
        Hashtable senders = new Hashtable();
        Vector unread = getLog(type, true);
        int size = unread.size();
        for (int i = 0; i < size; i++) {
            MessageItem e = (MessageItem) unread.elementAt(i);
            if (e.sender == null)
                continue;
            String key = Account.normalizeJid(e.sender);
            Integer count = (Integer) senders.get(key);
            senders.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
        }
        return senders;
    }

    /**
     * Adds the entry to the log; extra (the message text, link or note) goes to detail when not
     * null, the entry takes the log type as its kind (what the inbox row opens, marks read and
     * deletes it in), and top receives the record id. A full log drops its oldest entry first.
     */
    public static void addLogEntry(int type, MessageItem entry, String extra) {
        if (extra != null) {
            entry.detail = extra;
        }
        entry.kind = type;
        RecordStore store = open(logName(type), true);
        if (store == null)
            return;
        try {
            int[] ids = recordIds(store);
            for (int i = 0; i <= ids.length - MAX_LOG_ENTRIES; i++) {
                store.deleteRecord(ids[i]);
            }
            byte[] data = writeEntry(entry).toByteArray();
            entry.top = store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(store);
        }
    }

    private static MessageItem readLogEntry(int type, int id) {
        DataInputStream in = getRecord(logName(type), id);
        if (in == null)
            return null;
        try {
            return readEntry(in, id);
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeLogEntry(int type, MessageItem entry) {
        try {
            setRecord(logName(type), entry.top, writeEntry(entry));
        } catch (IOException e) {
        }
    }

    /** Marks the entry read or unread. */
    public static void setRead(int type, int id, boolean read) {
        MessageItem entry = readLogEntry(type, id);
        if (entry == null)
            return;
        entry.composing = read;
        writeLogEntry(type, entry);
    }

    /**
     * Updates an entry for a repeated event: the read mark, addCount added to its count, and
     * unless keepTime the time set to now.
     */
    public static void updateLogEntry(int type, int id, boolean read, int addCount, boolean keepTime) {
        MessageItem entry = readLogEntry(type, id);
        if (entry == null)
            return;
        entry.composing = read;
        entry.lineHeight += addCount;
        if (!keepTime) {
            long now = System.currentTimeMillis();
            entry.timestamp = now;
            entry.text = MessageItem.formatDate(now);
            entry.timeText = MessageItem.formatTime(now);
        }
        writeLogEntry(type, entry);
    }

    /** The text stored with the entry (its detail), or null. */
    public static String getMessageText(int type, int id) {
        MessageItem entry = readLogEntry(type, id);
        return entry == null ? null : entry.detail;
    }

    /** Removes a declined request (or any entry) from the log. */
    public static void deleteLogEntry(int type, int id) {
        deleteRecord(logName(type), id);
    }

    // ------------------------------------------------------------ templates

    /** The stored templates in the order they were added; never null. */
    public static Vector loadTemplates() {
        Vector presets = new Vector();
        RecordStore store = open(TEMPLATES, false);
        if (store == null)
            return presets;
        try {
            int[] ids = recordIds(store);
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
                presets.addElement(new Preset(String.valueOf(ids[i]), in.readUTF()));
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(store);
        }
        return presets;
    }

    /** Adds a new template (id "", then set to its record id) or rewrites a stored one. */
    public static void saveTemplate(Preset preset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(preset.name);
        } catch (IOException e) {
            return;
        }
        if (preset.id != null && preset.id.length() > 0) {
            setRecord(TEMPLATES, Integer.parseInt(preset.id), bytes);
            return;
        }
        int id = addRecord(TEMPLATES, bytes);
        if (id > 0) {
            preset.id = String.valueOf(id);
        }
    }

    public static void removeTemplate(Preset preset) {
        if (preset.id != null && preset.id.length() > 0) {
            deleteRecord(TEMPLATES, Integer.parseInt(preset.id));
        }
    }

    public static void removeTemplates() {
        deleteStore(TEMPLATES);
    }

    // ------------------------------------------------------------ community accounts

    /** Account record layout: jid, network, accountName (nullable Strings). */
    private static Vector loadAccounts() {
        Vector accounts = new Vector();
        RecordStore store = open(ACCOUNTS, false);
        if (store == null)
            return accounts;
        try {
            int[] ids = recordIds(store);
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
                Account a = new Account(readText(in), null, null, null, 3, null);
                a.network = readText(in);
                a.accountName = readText(in);
                accounts.addElement(a);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(store);
        }
        return accounts;
    }

    private static ByteArrayOutputStream writeAccount(Account a) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeText(out, a.jid);
        writeText(out, a.network);
        writeText(out, a.accountName);
        return bytes;
    }

    /** Replaces the stored community accounts; null clears them. */
    public static void saveAccounts(Account[] accounts) {
        deleteStore(ACCOUNTS);
        if (accounts == null)
            return;
        for (int i = 0; i < accounts.length; i++) {
            try {
                addRecord(ACCOUNTS, writeAccount(accounts[i]));
            } catch (IOException e) {
            }
        }
    }

    /** Stores one community account, replacing the stored one with the same jid. */
    public static void saveAccount(Account account) {
        Vector accounts = loadAccounts();
        Account[] all = new Account[accounts.size()];
        accounts.copyInto(all);
        boolean replaced = false;
        for (int i = 0; i < all.length; i++) {
            // A record without jid (the settings account) replaces the stored one without jid.
            if (all[i].jid == null ? account.jid == null : all[i].isSame(account)) {
                all[i] = account;
                replaced = true;
            }
        }
        if (!replaced) {
            Account[] grown = new Account[all.length + 1];
            System.arraycopy(all, 0, grown, 0, all.length);
            grown[all.length] = account;
            all = grown;
        }
        saveAccounts(all);
    }

    /** Drops the stored community accounts of this network ("yahoo"). */
    public static void removeAccounts(String network) {
        Vector accounts = loadAccounts();
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (network.equals(((Account) accounts.elementAt(i)).network)) {
                accounts.removeElementAt(i);
            }
        }
        Account[] all = new Account[accounts.size()];
        accounts.copyInto(all);
        saveAccounts(all);
    }

    /** The stored accounts to list; without includeNative the native ones are left out. */
    private static Vector listedAccounts(boolean includeNative) {
        Vector accounts = loadAccounts();
        if (!includeNative) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                if (((Account) accounts.elementAt(i)).isNative()) {
                    accounts.removeElementAt(i);
                }
            }
        }
        return accounts;
    }

    /** The ids (jids) of the stored community accounts, in stored order. */
    public static Vector getEntryIds(boolean includeNative) {
        Vector accounts = listedAccounts(includeNative);
        Vector ids = new Vector(accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            ids.addElement(((Account) accounts.elementAt(i)).jid);
        }
        return ids;
    }

    /**
     * Entry index of getEntryIds(false) as { label, icon key }: "ann@hotmail.com (MSN)" and
     * "msnonline". Null when there is no such entry.
     */
    public static String[] getEntry(int index) {
        Vector accounts = listedAccounts(false);
        if (index < 0 || index >= accounts.size())
            return null;
        Account a = (Account) accounts.elementAt(index);
        String label = a.accountName == null ? a.jid : a.accountName;
        return new String[] { label + " (" + Account.getCommunityLabel(a.network) + ")", a.network + "online" };
    }

    /** The icon "/key.png" from the resources, or null when it is missing. */
    public static Image getIcon(String key) {
        try {
            return Image.createImage("/" + key + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
