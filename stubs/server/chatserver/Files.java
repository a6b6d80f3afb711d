// The file store of the stand-in chat server: in-band uploads, offers to contacts, the users'
// media lists (voice messages among them) and in-band downloads.
package chatserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Files are uploaded in IBB chunks (XEP-0047 data/close) after a chatapp:iq:files "send", kept
 * in memory and listed per user; a download is an IBB open/data/close the server sends, one
 * stanza per answer of the client. Called under the server's lock.
 */
final class Files {
    static final String NS = "chatapp:iq:files";
    static final String NS_IBB = "http://jabber.org/protocol/ibb";
    static final int BLOCK = 4096;
    static final int MAX_SIZE = 4 * 1024 * 1024;

    private final ChatServer server;
    private final Map<String, Stored> stored = new LinkedHashMap<String, Stored>();
    /** Media lists by user: the files a user sent or was sent. */
    private final Map<String, List<Entry>> lists = new LinkedHashMap<String, List<Entry>>();
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();

    Files(ChatServer server) {
        this.server = server;
    }

    static final class Stored {
        String id;
        String owner;
        String name;
        String type;
        String note;
        byte[] data;
        long stamp;
    }

    static final class Entry {
        final Stored file;
        final String from;
        boolean accepted;

        Entry(Stored file, String from) {
            this.file = file;
            this.from = from;
        }
    }

    static final class Upload {
        Session session;
        String sid;
        String name;
        long size;
        String note;
        final List<String> recipients = new ArrayList<String>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int nextSeq;
    }

    /** An open download: the server waits for the client's answer to the iq lastId. */
    static final class Download {
        Stored file;
        String sid;
        String lastId;
        int offset;
        int seq;
        boolean closing;
    }

    /** The bytes of an AMR-NB storage frame, header included, by its frame type (15 = no data). */
    private static final int[] AMR_FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.lastIndexOf('.') == -1 ? "" : n.substring(n.lastIndexOf('.') + 1);
        if (n.startsWith("vm") && ext.equals("amr")) {
            return "voicemessage";
        }
        if (ext.matches("jpe?g|png|gif|bmp")) {
            return "image";
        }
        if (ext.matches("amr|wav|mp3|midi?|aac|ogg")) {
            return "audio";
        }
        if (ext.matches("3gp|mp4|avi|mpe?g|mov")) {
            return "video";
        }
        return "file";
    }

    /** The content type of a file by its name. */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.lastIndexOf('.') == -1 ? "" : n.substring(n.lastIndexOf('.') + 1);
        String[][] types = { { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" }, { "bmp", "image/bmp" },
                { "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "mp3", "audio/mpeg" }, { "mid", "audio/midi" }, { "midi", "audio/midi" },
                { "aac", "audio/aac" }, { "ogg", "audio/ogg" }, { "3gp", "video/3gpp" }, { "mp4", "video/mp4" }, { "avi", "video/x-msvideo" },
                { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }, { "mov", "video/quicktime" }, { "txt", "text/plain" } };
        for (String[] t : types) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    private List<Entry> list(String user) {
        List<Entry> l = lists.get(user);
        if (l == null) {
            l = new ArrayList<Entry>();
            lists.put(user, l);
        }
        return l;
    }

    private Entry entry(String user, String id) {
        for (Entry e : list(user)) {
            if (e.file.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    private String key(Session s, String sid) {
        return s.user + "/" + sid;
    }

    private static Xml reply(Session s, Xml iq) {
        return ChatServer.resultQuery(s, iq, NS);
    }

    void handle(Session s, Xml iq, Xml query) {
        String action = query.attr("action") == null ? "" : query.attr("action");
        String id = query.attr("id");
        if (action.equals("send")) {
            String sid = query.attr("sid");
            String name = query.attr("name");
            if (sid == null || name == null || name.length() == 0) {
                s.deliver(ChatServer.error(iq, 1, "modify", "bad-request", "A transfer id and a file name are needed"));
                return;
            }
            long size;
            try {
                size = Long.parseLong(query.attr("size") == null ? "0" : query.attr("size").trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
            if (size > MAX_SIZE) {
                reply(s, iq).attr("sid", sid).attr("status", "forbidden");
                return;
            }
            List<String> recipients = new ArrayList<String>();
            for (Xml item : query.all("item")) {
                ChatServer.User u = server.userOf(item.attr("jid"));
                if (u == null) {
                    s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "No such user " + item.attr("jid")));
                    return;
                }
                recipients.add(u.name);
            }
            Upload up = uploads.get(key(s, sid));
            int offset = query.attr("offset") == null ? 0 : Integer.parseInt(query.attr("offset").trim());
            if (up == null || offset == 0) {
                up = new Upload();
                uploads.put(key(s, sid), up);
            } else {
                // resume: keep what came before the offset
                byte[] kept = up.data.toByteArray();
                up.data.reset();
                up.data.write(kept, 0, Math.min(offset, kept.length));
                up.nextSeq = 0;
            }
            up.session = s;
            up.sid = sid;
            up.name = name;
            up.size = size;
            up.note = query.childText("note");
            up.recipients.clear();
            up.recipients.addAll(recipients);
            reply(s, iq).attr("sid", sid).attr("status", "open").attr("offset", String.valueOf(up.data.size()));
        } else if (action.equals("cancel")) {
            String sid = query.attr("sid");
            Upload up = sid == null ? null : uploads.remove(key(s, sid));
            if (up == null) {
                s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "No such transfer"));
                return;
            }
            reply(s, iq).attr("sid", sid).attr("status", "cancelled");
        } else if (action.equals("list")) {
            String filter = query.attr("filter") == null ? "all" : query.attr("filter");
            Xml q = reply(s, iq).attr("filter", filter);
            for (Entry e : list(s.user)) {
                if (filter.equals("all") || filter.equals(e.file.type)) {
                    Xml f = q.add("file").attr("id", e.file.id).attr("name", e.file.name).attr("size", String.valueOf(e.file.data.length))
                            .attr("type", mime(e.file.name)).attr("kind", e.file.type).attr("from", e.from).attr("stamp", ChatServer.stampMillis(e.file.stamp))
                            .attr("accepted", e.accepted ? "1" : "0").attr("duration", duration(e.file));
                    if (e.file.note != null) {
                        f.attr("note", e.file.note);
                    }
                }
            }
        } else {
            Entry e = id == null ? null : entry(s.user, id);
            if (e == null) {
                s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "No such file"));
                return;
            }
            if (action.equals("accept")) {
                e.accepted = true;
                reply(s, iq).attr("id", id).attr("status", "accepted");
            } else if (action.equals("delete")) {
                list(s.user).remove(e);
                forgetIfUnused(e.file);
                reply(s, iq).attr("id", id).attr("status", "deleted");
            } else if (action.equals("forward")) {
                List<ChatServer.User> targets = new ArrayList<ChatServer.User>();
                for (Xml item : query.all("item")) {
                    ChatServer.User u = server.userOf(item.attr("jid"));
                    if (u == null) {
                        s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "No such user " + item.attr("jid")));
                        return;
                    }
                    targets.add(u);
                }
                for (ChatServer.User u : targets) {
                    offer(s, e.file, u);
                }
                reply(s, iq).attr("id", id).attr("status", "created").attr("count", String.valueOf(targets.size()));
            } else if (action.equals("get")) {
                e.accepted = true;
                reply(s, iq).attr("id", id).attr("size", String.valueOf(e.file.data.length));
                Download d = new Download();
                d.file = e.file;
                d.sid = e.file.id;
                d.lastId = server.newId("ibb");
                s.downloads.add(d);
                Xml open = new Xml("iq").attr("type", "set").attr("id", d.lastId).attr("from", server.domain).attr("to", s.fullJid());
                open.add("open", NS_IBB).attr("sid", d.sid).attr("block-size", String.valueOf(BLOCK)).attr("size", String.valueOf(e.file.data.length))
                        .attr("name", e.file.name).attr("stanza", "iq");
                s.deliver(open);
            } else {
                s.deliver(ChatServer.error(iq, 1, "modify", "bad-request", "Unknown action " + action));
            }
        }
    }

    /** IBB data and close of an upload (the client's chunks). */
    void ibb(Session s, Xml iq, Xml element) {
        String sid = element.attr("sid");
        Upload up = sid == null ? null : uploads.get(key(s, sid));
        if (up == null) {
            s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "No such transfer"));
            return;
        }
        if (element.name.equals("data")) {
            int seq = element.attr("seq") == null ? -1 : Integer.parseInt(element.attr("seq").trim());
            if (seq != (up.nextSeq & 0xFFFF)) {
                uploads.remove(key(s, sid));
                s.deliver(ChatServer.error(iq, 1, "cancel", "unexpected-request", "Chunk " + seq + " came instead of " + up.nextSeq));
                return;
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(element.text().trim());
            } catch (IllegalArgumentException e) {
                uploads.remove(key(s, sid));
                s.deliver(ChatServer.error(iq, 1, "cancel", "bad-request", "The chunk is not base64"));
                return;
            }
            if (up.data.size() + bytes.length > MAX_SIZE) {
                uploads.remove(key(s, sid));
                s.deliver(ChatServer.error(iq, 1, "cancel", "resource-constraint", "The file is too big"));
                return;
            }
            up.data.write(bytes, 0, bytes.length);
            up.nextSeq++;
            s.deliver(ChatServer.result(iq));
        } else if (element.name.equals("close")) {
            uploads.remove(key(s, sid));
            Stored f = new Stored();
            // The client shows a file's id as its name, so the id is the name, made unique.
            f.id = up.name;
            for (int n = 2; stored.containsKey(f.id); n++) {
                f.id = n + "-" + up.name;
            }
            f.owner = s.user;
            f.name = up.name;
            f.type = typeOf(up.name);
            f.note = up.note;
            f.data = up.data.toByteArray();
            f.stamp = System.currentTimeMillis();
            stored.put(f.id, f);
            Entry own = new Entry(f, s.bareJid());
            own.accepted = true;
            list(s.user).add(own);
            for (String r : up.recipients) {
                ChatServer.User u = server.users.get(r);
                if (u != null) {
                    offer(s, f, u);
                }
            }
            ChatServer.resultQuery(s, iq, NS).attr("sid", sid).attr("id", f.id).attr("status", "created").attr("size", String.valueOf(f.data.length));
        } else {
            s.deliver(ChatServer.error(iq, 501, "cancel", "feature-not-implemented", null));
        }
    }

    /** Puts the file in the user's list and tells the user (a file or voicemail notice message). */
    private void offer(Session from, Stored f, ChatServer.User to) {
        if (entry(to.name, f.id) == null) {
            list(to.name).add(new Entry(f, from.bareJid()));
        }
        boolean voice = f.type.equals("voicemessage");
        Xml m = new Xml("message").attr("from", from.fullJid()).attr("type", "normal");
        m.addText("body", f.note != null && f.note.length() > 0 ? f.note : f.name);
        m.add("x", voice ? "chatapp:x:voicemail" : "chatapp:x:file").attr("id", f.id).attr("name", f.name).attr("size", String.valueOf(f.data.length))
                .attr("type", mime(f.name)).attr("from", from.bareJid()).attr("stamp", ChatServer.stamp(f.stamp)).attr("duration", duration(f)).attr("note", f.note);
        server.notify(to, m);
    }

    /** A voice message's length in whole seconds, at least 1: its AMR-NB frames of 20 ms each; null for other files. */
    private static String duration(Stored f) {
        if (!f.type.equals("voicemessage")) {
            return null;
        }
        int frames = 0;
        for (int i = 6; i < f.data.length; frames++) {
            i += AMR_FRAME_SIZES[(f.data[i] >> 3) & 15];
        }
        return String.valueOf(Math.max(1, (frames * 20 + 999) / 1000));
    }

    private void forgetIfUnused(Stored f) {
        for (List<Entry> l : lists.values()) {
            for (Entry e : l) {
                if (e.file == f) {
                    return;
                }
            }
        }
        stored.remove(f.id);
    }

    /** A notice acknowledged through the offline-messages ack (its id is the file id). */
    void acknowledge(ChatServer.User u, String id) {
        Entry e = id == null ? null : entry(u.name, id);
        if (e != null) {
            e.accepted = true;
        }
    }

    /** A result or error of the client to the server: the next step of a download. */
    void answer(Session s, Xml iq) {
        String id = iq.attr("id");
        Download d = null;
        for (Download x : s.downloads) {
            if (x.lastId.equals(id)) {
                d = x;
            }
        }
        if (d == null) {
            return;
        }
        if ("error".equals(iq.attr("type")) || d.closing) {
            s.downloads.remove(d);
            return;
        }
        d.lastId = server.newId("ibb");
        Xml next = new Xml("iq").attr("type", "set").attr("id", d.lastId).attr("from", server.domain).attr("to", s.fullJid());
        if (d.offset >= d.file.data.length) {
            d.closing = true;
            next.add("close", NS_IBB).attr("sid", d.sid);
        } else {
            int n = Math.min(BLOCK, d.file.data.length - d.offset);
            byte[] chunk = new byte[n];
            System.arraycopy(d.file.data, d.offset, chunk, 0, n);
            d.offset += n;
            next.add("data", NS_IBB).attr("sid", d.sid).attr("seq", String.valueOf(d.seq++ & 0xFFFF)).text(Base64.getEncoder().encodeToString(chunk));
        }
        s.deliver(next);
    }

    /** The session ended: its uploads and downloads are dropped. */
    void drop(Session s) {
        for (Iterator<Upload> it = uploads.values().iterator(); it.hasNext();) {
            if (it.next().session == s) {
                it.remove();
            }
        }
        s.downloads.clear();
    }
}
