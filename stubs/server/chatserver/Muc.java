// Chat rooms of the stand-in chat server (XEP-0045 on conference.<domain>), with the room
// directory and the rooms made for a contact group.
package chatserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rooms by bare jid. Occupants are sessions with a nick; affiliations are kept by bare user jid.
 * Rooms are not anonymous: every occupant item carries the real jid. Called under the server's
 * lock.
 */
final class Muc {
    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_USER = NS_MUC + "#user";
    static final String NS_ADMIN = NS_MUC + "#admin";
    static final String NS_OWNER = NS_MUC + "#owner";
    static final String NS_DATA = "jabber:x:data";

    private final ChatServer server;
    final Map<String, Room> rooms = new TreeMap<String, Room>();

    Muc(ChatServer server) {
        this.server = server;
    }

    static final class Occupant {
        final Session session;
        final String nick;
        String role;
        Xml presence;

        Occupant(Session session, String nick) {
            this.session = session;
            this.nick = nick;
        }
    }

    static final class Room {
        final String jid;
        String name;
        String category = "General";
        String description = "";
        String password;
        boolean publicRoom = true;
        boolean persistent;
        boolean membersOnly;
        boolean moderated;
        int maxUsers = 50;
        /** A new room stays locked until its owner configures or unlocks it. */
        boolean locked;
        String subject;
        /** Set for a room made for a contact group (chatapp:iq:group). */
        String groupId;
        /** Affiliations by bare jid: owner, admin, member, outcast. */
        final Map<String, String> affiliations = new LinkedHashMap<String, String>();
        final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
        final List<Xml> history = new ArrayList<Xml>();

        Room(String jid) {
            this.jid = jid;
            this.name = jid.substring(0, jid.indexOf('@'));
        }

        String affiliation(String bareJid) {
            String a = affiliations.get(bareJid);
            return a == null ? "none" : a;
        }

        Occupant occupant(Session s) {
            for (Occupant o : occupants.values()) {
                if (o.session == s) {
                    return o;
                }
            }
            return null;
        }

        Occupant byNick(String nick) {
            for (Occupant o : occupants.values()) {
                if (o.nick.equalsIgnoreCase(nick)) {
                    return o;
                }
            }
            return null;
        }
    }

    private static String defaultRole(String affiliation, Room room) {
        if (affiliation.equals("owner") || affiliation.equals("admin")) {
            return "moderator";
        }
        return room.moderated && affiliation.equals("none") ? "visitor" : "participant";
    }

    // ------------------------------------------------------------------ presence

    void handlePresence(Session s, Xml p) {
        String to = p.attr("to");
        String roomJid = ChatServer.bare(to);
        String nick = ChatServer.resourceOf(to);
        Room room = rooms.get(roomJid);
        Occupant me = room == null ? null : room.occupant(s);
        if ("unavailable".equals(p.attr("type"))) {
            if (me != null) {
                leave(room, me, null, p.childText("status"));
            }
            return;
        }
        if (p.attr("type") != null) {
            return;
        }
        if (me != null) {
            // a presence change inside the room (a nick change is not offered)
            me.presence = stripMuc(p);
            broadcastPresence(room, me, null);
            return;
        }
        if (nick == null || nick.length() == 0) {
            s.deliver(presenceError(p, "modify", "jid-malformed"));
            return;
        }
        if (!roomJid.endsWith("@" + server.conference)) {
            s.deliver(presenceError(p, "cancel", "item-not-found"));
            return;
        }
        Xml x = p.childNs(NS_MUC);
        String password = x == null ? null : x.childText("password");
        boolean created = false;
        if (room == null) {
            if ("0".equals(server.config.get("chatrooms"))) {
                s.deliver(presenceError(p, "cancel", "not-allowed"));
                return;
            }
            room = new Room(roomJid);
            room.affiliations.put(s.bareJid(), "owner");
            room.locked = true;
            rooms.put(roomJid, room);
            created = true;
        } else {
            String aff = room.affiliation(s.bareJid());
            if (aff.equals("outcast")) {
                s.deliver(presenceError(p, "auth", "forbidden"));
                return;
            }
            if (room.locked && !aff.equals("owner")) {
                s.deliver(presenceError(p, "cancel", "item-not-found"));
                return;
            }
            if (room.membersOnly && aff.equals("none")) {
                s.deliver(presenceError(p, "auth", "registration-required"));
                return;
            }
            if (room.password != null && !aff.equals("owner") && password == null) {
                // no password given: item-not-found makes the client ask for one
                s.deliver(presenceError(p, "cancel", "item-not-found"));
                return;
            }
            if (room.password != null && !aff.equals("owner") && !room.password.equals(password)) {
                s.deliver(presenceError(p, "auth", "not-authorized"));
                return;
            }
            Occupant taken = room.byNick(nick);
            if (taken != null && !taken.session.user.equals(s.user)) {
                s.deliver(presenceError(p, "cancel", "conflict"));
                return;
            }
            if (taken != null) {
                // the same user joins again from another connection: the old one leaves
                leave(room, taken, null, null);
            }
            if (room.occupants.size() >= room.maxUsers && !aff.equals("owner") && !aff.equals("admin")) {
                s.deliver(presenceError(p, "wait", "service-unavailable"));
                return;
            }
        }
        Occupant me2 = new Occupant(s, nick);
        me2.role = defaultRole(room.affiliation(s.bareJid()), room);
        me2.presence = stripMuc(p);
        // the others to the newcomer, then the newcomer to everyone
        for (Occupant o : room.occupants.values()) {
            s.deliver(occupantPresence(room, o, s, null));
        }
        room.occupants.put(nick.toLowerCase(Locale.ROOT), me2);
        for (Occupant o : room.occupants.values()) {
            Xml pres = occupantPresence(room, me2, o.session, null);
            // the client reads the first status code and treats a status-less own presence as
            // "joined", so the self-presence (110) code is not sent; a new room gets 201 alone
            if (o == me2 && created) {
                pres.childNs(NS_USER).add("status").attr("code", "201");
            }
            o.session.deliver(pres);
        }
        Xml history = x == null ? null : x.child("history");
        // Only maxstanzas="0" has an effect here: a positive maxstanzas, maxchars, seconds or
        // since is ignored, and the whole kept history (at most 20 messages) is replayed. XEP-0045
        // has the room apply those limits.
        boolean noHistory = history != null && "0".equals(history.attr("maxstanzas"));
        if (!noHistory) {
            for (Xml m : room.history) {
                s.deliver(m.copy().attr("to", s.fullJid()));
            }
        }
        if (room.subject != null) {
            Xml m = new Xml("message").attr("from", room.jid).attr("to", s.fullJid()).attr("type", "groupchat");
            m.addText("subject", room.subject);
            s.deliver(m);
        }
    }

    private static Xml stripMuc(Xml p) {
        Xml copy = p.copy();
        copy.attrs.remove("to");
        copy.attrs.remove("from");
        for (Iterator<Xml> it = copy.children.iterator(); it.hasNext();) {
            Xml c = it.next();
            if (NS_MUC.equals(c.ns()) || NS_USER.equals(c.ns())) {
                it.remove();
            }
        }
        return copy;
    }

    private Xml presenceError(Xml p, String type, String condition) {
        Xml r = new Xml("presence").attr("from", p.attr("to")).attr("type", "error");
        r.add("x", NS_MUC);
        Xml e = r.add("error").attr("type", type);
        e.add(condition, ChatServer.NS_STANZAS);
        return r;
    }

    /** The presence of occupant o as seen by session to; type null means available. */
    private Xml occupantPresence(Room room, Occupant o, Session to, String type) {
        Xml p = type == null ? o.presence.copy() : new Xml("presence").attr("type", type);
        p.attr("from", room.jid + "/" + o.nick).attr("to", to.fullJid());
        Xml x = p.add("x", NS_USER);
        x.add("item").attr("affiliation", room.affiliation(o.session.bareJid())).attr("role", type == null ? o.role : "none")
                .attr("jid", o.session.fullJid()).attr("nick", o.nick);
        return p;
    }

    private void broadcastPresence(Room room, Occupant o, String type) {
        for (Occupant other : room.occupants.values()) {
            other.session.deliver(occupantPresence(room, o, other.session, type));
        }
    }

    /** Occupant o leaves; code is 307 (kicked) or 301 (banned) or null. */
    private void leave(Room room, Occupant o, String code, String reason) {
        // No presence built here, whether on a kick (307), a ban (301) or a plain leave, carries
        // status 110 for the departing occupant itself, unlike XEP-0045, which marks an occupant's
        // own presence with 110.
        for (Occupant other : room.occupants.values()) {
            Xml pres = occupantPresence(room, o, other.session, "unavailable");
            Xml x = pres.childNs(NS_USER);
            if (code != null) {
                x.add("status").attr("code", code);
                if (reason != null) {
                    x.child("item").addText("reason", reason);
                }
            }
            other.session.deliver(pres);
        }
        room.occupants.remove(o.nick.toLowerCase(Locale.ROOT));
        if (room.occupants.isEmpty() && !room.persistent) {
            rooms.remove(room.jid);
        }
    }

    /** The session went offline: it leaves every room. */
    void leaveAll(Session s) {
        for (Room room : new ArrayList<Room>(rooms.values())) {
            Occupant o = room.occupant(s);
            if (o != null) {
                leave(room, o, null, null);
            }
        }
    }

    // ------------------------------------------------------------------ messages

    void handleMessage(Session s, Xml m) {
        String to = m.attr("to");
        Room room = rooms.get(ChatServer.bare(to));
        if (room == null) {
            s.deliver(ChatServer.error(m, 404, "cancel", "item-not-found", "No such room"));
            return;
        }
        Occupant me = room.occupant(s);
        Xml ux = m.childNs(NS_USER);
        if (ux != null && !ux.all("invite").isEmpty()) {
            for (Xml invite : ux.all("invite")) {
                invite(s, room, invite.attr("to"), invite.childText("reason"));
            }
            return;
        }
        String nick = ChatServer.resourceOf(to);
        if (me == null && room.groupId != null && !room.affiliation(s.bareJid()).equals("none") && !room.affiliation(s.bareJid()).equals("outcast")) {
            // a member of a group chat speaks without joining first: it joins with its user name
            me = new Occupant(s, room.byNick(s.user) == null ? s.user : s.resource + "-" + s.user);
            me.role = "participant";
            me.presence = new Xml("presence");
            room.occupants.put(me.nick.toLowerCase(Locale.ROOT), me);
            broadcastPresence(room, me, null);
        }
        if (me == null) {
            s.deliver(ChatServer.error(m, 406, "modify", "not-acceptable", "Join the room first"));
            return;
        }
        if (nick != null && !"groupchat".equals(m.attr("type"))) {
            Occupant target = room.byNick(nick);
            if (target == null) {
                s.deliver(ChatServer.error(m, 404, "cancel", "item-not-found", "No such occupant"));
                return;
            }
            Xml copy = m.copy().attr("from", room.jid + "/" + me.nick);
            copy.attrs.put("to", target.session.fullJid());
            copy.add("x", NS_USER);
            target.session.deliver(copy);
            return;
        }
        if (me.role.equals("visitor")) {
            s.deliver(ChatServer.error(m, 403, "auth", "forbidden", "Visitors may not speak"));
            return;
        }
        Xml copy = m.copy().attr("from", room.jid + "/" + me.nick).attr("type", "groupchat");
        // Any occupant that is not a visitor may set the subject. XEP-0045 ties this to a
        // muc#roomconfig_changesubject setting, which neither the configuration form built here
        // nor configure offers.
        if (m.child("subject") != null) {
            room.subject = m.childText("subject");
        }
        if (m.child("body") != null) {
            Xml kept = copy.copy();
            kept.add("delay", ChatServer.NS_DELAY).attr("from", room.jid).attr("stamp", ChatServer.stamp(System.currentTimeMillis()));
            room.history.add(kept);
            while (room.history.size() > 20) {
                room.history.remove(0);
            }
        }
        for (Occupant o : room.occupants.values()) {
            Xml out = copy.copy();
            out.attrs.put("to", o.session.fullJid());
            o.session.deliver(out);
        }
    }

    /** A room invitation from s to the jid (a member of members-only rooms from then on). */
    private void invite(Session s, Room room, String jid, String reason) {
        ChatServer.User target = server.userOf(jid);
        if (target == null) {
            s.deliver(ChatServer.error(new Xml("message").attr("to", room.jid), 404, "cancel", "item-not-found", "No such user " + jid));
            return;
        }
        // The invitee becomes a member of any room it is invited to, open rooms included. XEP-0045
        // speaks of adding invitees to the member list only for members-only rooms.
        if (room.affiliation(target.name + "@" + server.domain).equals("none")) {
            room.affiliations.put(target.name + "@" + server.domain, "member");
        }
        Xml m = new Xml("message").attr("from", room.jid);
        Xml x = m.add("x", NS_USER);
        x.add("invite").attr("from", s.bareJid()).addText("reason", reason);
        x.addText("password", room.password);
        // a room of picked contacts has a number for its name, so a contact group's room is called a group chat
        m.addText("body", s.user + " invites you to " + (room.groupId != null ? "a group chat" : room.name) + (reason == null ? "" : ": " + reason));
        server.notify(target, m);
        // the invitee's client opens a group chat without a join: it is in the room at once
        for (Session t : room.groupId == null ? new ArrayList<Session>() : server.availableSessionsOf(target.name)) {
            if (room.occupant(t) == null && room.byNick(target.name) == null) {
                Occupant o = new Occupant(t, target.name);
                o.role = "participant";
                o.presence = new Xml("presence");
                room.occupants.put(target.name.toLowerCase(Locale.ROOT), o);
                broadcastPresence(room, o, null);
            }
        }
    }

    // ------------------------------------------------------------------ iq

    void handleIq(Session s, Xml iq, Xml query) {
        String to = ChatServer.bare(iq.attr("to"));
        String ns = query == null ? null : query.ns();
        boolean get = "get".equals(iq.attr("type"));
        if (to.equals(server.conference)) {
            if (ChatServer.NS_DISCO_ITEMS.equals(ns)) {
                Xml q = reply(s, iq, ChatServer.NS_DISCO_ITEMS);
                for (Room r : rooms.values()) {
                    if (r.publicRoom && !r.locked) {
                        q.add("item").attr("jid", r.jid).attr("name", r.name + " (" + r.occupants.size() + ")");
                    }
                }
            } else if (ChatServer.NS_DISCO_INFO.equals(ns)) {
                Xml q = reply(s, iq, ChatServer.NS_DISCO_INFO);
                q.add("identity").attr("category", "conference").attr("type", "text").attr("name", "Chat rooms");
                q.add("feature").attr("var", NS_MUC);
            } else {
                s.deliver(ChatServer.error(iq, 501, "cancel", "feature-not-implemented", null));
            }
            return;
        }
        Room room = rooms.get(to);
        if (ChatServer.NS_DISCO_INFO.equals(ns)) {
            Xml q = reply(s, iq, ChatServer.NS_DISCO_INFO);
            if (room == null) {
                // a free name: the client joins it next, which creates the room
                q.add("feature").attr("var", NS_MUC);
                return;
            }
            q.add("identity").attr("category", "conference").attr("type", "text").attr("name", room.name);
            q.add("feature").attr("var", NS_MUC);
            q.add("feature").attr("var", room.password != null ? "muc_passwordprotected" : "muc_unsecured");
            q.add("feature").attr("var", room.publicRoom ? "muc_public" : "muc_hidden");
            q.add("feature").attr("var", room.persistent ? "muc_persistent" : "muc_temporary");
            q.add("feature").attr("var", room.membersOnly ? "muc_membersonly" : "muc_open");
            q.add("feature").attr("var", room.moderated ? "muc_moderated" : "muc_unmoderated");
            q.add("feature").attr("var", "muc_nonanonymous");
            Xml form = q.add("x", NS_DATA).attr("type", "result");
            field(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roominfo");
            field(form, "muc#roominfo_description", room.description);
            field(form, "muc#roominfo_occupants", String.valueOf(room.occupants.size()));
            field(form, "muc#roominfo_subject", room.subject);
            field(form, "muc#roominfo_category", room.category);
            return;
        }
        if (room == null) {
            s.deliver(ChatServer.error(iq, 404, "cancel", "item-not-found", "No such room"));
            return;
        }
        String aff = room.affiliation(s.bareJid());
        if (ChatServer.NS_DISCO_ITEMS.equals(ns)) {
            if (room.occupant(s) == null && !room.publicRoom) {
                s.deliver(ChatServer.error(iq, 403, "auth", "forbidden", null));
                return;
            }
            Xml q = reply(s, iq, ChatServer.NS_DISCO_ITEMS);
            for (Occupant o : room.occupants.values()) {
                q.add("item").attr("jid", room.jid + "/" + o.nick).attr("name", o.nick);
            }
        } else if (NS_ADMIN.equals(ns)) {
            admin(s, iq, query, room, get);
        } else if (NS_OWNER.equals(ns)) {
            if (!aff.equals("owner")) {
                s.deliver(ChatServer.error(iq, 403, "auth", "forbidden", "Only an owner may do this"));
                return;
            }
            if (query.child("destroy") != null) {
                Xml reason = query.child("destroy");
                for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
                    Xml p = new Xml("presence").attr("from", room.jid + "/" + o.nick).attr("to", o.session.fullJid()).attr("type", "unavailable");
                    Xml x = p.add("x", NS_USER);
                    x.add("item").attr("affiliation", "none").attr("role", "none");
                    x.add("destroy").addText("reason", reason.childText("reason"));
                    o.session.deliver(p);
                }
                rooms.remove(room.jid);
                s.deliver(ChatServer.result(iq));
            } else if (get) {
                Xml q = reply(s, iq, NS_OWNER);
                Xml form = q.add("x", NS_DATA).attr("type", "form");
                form.addText("title", "Configuration of " + room.name);
                field(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
                field(form, "muc#roomconfig_roomname", room.name);
                field(form, "muc#roomconfig_roomdesc", room.description);
                field(form, "muc#roomconfig_persistentroom", room.persistent ? "1" : "0");
                field(form, "muc#roomconfig_publicroom", room.publicRoom ? "1" : "0");
                field(form, "muc#roomconfig_membersonly", room.membersOnly ? "1" : "0");
                field(form, "muc#roomconfig_moderatedroom", room.moderated ? "1" : "0");
                field(form, "muc#roomconfig_passwordprotectedroom", room.password != null ? "1" : "0");
                field(form, "muc#roomconfig_roomsecret", room.password == null ? "" : room.password);
                field(form, "muc#roomconfig_maxusers", String.valueOf(room.maxUsers));
                field(form, "muc#roomconfig_category", room.category);
            } else {
                Xml form = query.childNs(NS_DATA);
                if (form != null && "submit".equals(form.attr("type"))) {
                    Map<String, String> values = new LinkedHashMap<String, String>();
                    for (Xml f : form.all("field")) {
                        values.put(f.attr("var"), f.childText("value") == null ? "" : f.childText("value"));
                    }
                    configure(room, values);
                }
                // Any owner set without a destroy child unlocks the room, even one whose form has
                // type cancel. XEP-0045 instead has the room destroyed when its owner cancels the
                // initial configuration.
                room.locked = false;
                reply(s, iq, NS_OWNER);
            }
        } else {
            s.deliver(ChatServer.error(iq, 501, "cancel", "feature-not-implemented", null));
        }
    }

    private static void configure(Room room, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            String key = e.getKey();
            String v = e.getValue();
            boolean on = v.equals("1") || v.equalsIgnoreCase("true");
            if (key.equals("muc#roomconfig_roomname") && v.length() > 0) {
                room.name = v;
            } else if (key.equals("muc#roomconfig_roomdesc")) {
                room.description = v;
            } else if (key.equals("muc#roomconfig_persistentroom")) {
                room.persistent = on;
            } else if (key.equals("muc#roomconfig_publicroom")) {
                room.publicRoom = on;
            } else if (key.equals("muc#roomconfig_membersonly")) {
                room.membersOnly = on;
            } else if (key.equals("muc#roomconfig_moderatedroom")) {
                room.moderated = on;
            } else if (key.equals("muc#roomconfig_maxusers")) {
                try {
                    room.maxUsers = Integer.parseInt(v);
                } catch (NumberFormatException ex) {
                    // keep
                }
            } else if (key.equals("muc#roomconfig_category") && v.length() > 0) {
                room.category = v;
            }
        }
        boolean protect = "1".equals(values.get("muc#roomconfig_passwordprotectedroom")) || "true".equals(values.get("muc#roomconfig_passwordprotectedroom"));
        if (values.containsKey("muc#roomconfig_passwordprotectedroom")) {
            String secret = values.get("muc#roomconfig_roomsecret");
            room.password = protect && secret != null && secret.length() > 0 ? secret : null;
        }
    }

    private static void field(Xml form, String var, String value) {
        Xml f = form.add("field").attr("var", var);
        if (value != null) {
            f.addText("value", value);
        }
    }

    private static Xml reply(Session s, Xml iq, String ns) {
        Xml r = ChatServer.result(iq).attr("from", iq.attr("to"));
        Xml q = r.add("query", ns);
        s.reply(r);
        return q;
    }

    private static int rank(String affiliation) {
        return affiliation.equals("owner") ? 3 : affiliation.equals("admin") ? 2 : affiliation.equals("member") ? 1 : 0;
    }

    /** muc#admin: the role and affiliation lists and their changes (kick, ban, grant, revoke). */
    private void admin(Session s, Xml iq, Xml query, Room room, boolean get) {
        String aff = room.affiliation(s.bareJid());
        Occupant me = room.occupant(s);
        List<Xml> items = query.all("item");
        if (items.isEmpty()) {
            s.deliver(ChatServer.error(iq, 400, "modify", "bad-request", null));
            return;
        }
        if (get) {
            Xml item = items.get(0);
            // A moderator who is neither admin nor owner may fetch affiliation lists (member,
            // outcast, admin, owner) as well as role lists. XEP-0045 leaves the affiliation lists
            // to admins and owners.
            boolean allowed = rank(aff) >= 2 || (me != null && me.role.equals("moderator"));
            if (!allowed) {
                s.deliver(ChatServer.error(iq, 403, "auth", "forbidden", "Only a moderator may see this list"));
                return;
            }
            Xml q = reply(s, iq, NS_ADMIN);
            if (item.attr("role") != null) {
                for (Occupant o : room.occupants.values()) {
                    if (o.role.equals(item.attr("role"))) {
                        q.add("item").attr("nick", o.nick).attr("role", o.role).attr("jid", o.session.bareJid())
                                .attr("affiliation", room.affiliation(o.session.bareJid()));
                    }
                }
            } else {
                String wanted = item.attr("affiliation");
                for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
                    if (e.getValue().equals(wanted)) {
                        q.add("item").attr("jid", e.getKey()).attr("affiliation", e.getValue());
                    }
                }
            }
            return;
        }
        // check every change before doing any
        for (Xml item : items) {
            String role = item.attr("role");
            String newAff = item.attr("affiliation");
            Occupant target = item.attr("nick") != null ? room.byNick(item.attr("nick")) : null;
            String targetJid = item.attr("jid") != null ? ChatServer.bare(item.attr("jid")) : target == null ? null : target.session.bareJid();
            if (targetJid == null) {
                s.deliver(ChatServer.error(iq, 404, "cancel", "item-not-found", "No such occupant"));
                return;
            }
            String targetAff = room.affiliation(targetJid);
            if (role != null) {
                if (target == null) {
                    s.deliver(ChatServer.error(iq, 404, "cancel", "item-not-found", "No such occupant"));
                    return;
                }
                boolean moderator = me != null && me.role.equals("moderator") || rank(aff) >= 2;
                if (!moderator || rank(targetAff) > rank(aff) || (role.equals("none") && rank(targetAff) >= 2 && rank(aff) < 3)
                        || (role.equals("moderator") || (target.role.equals("moderator") && !role.equals("none"))) && rank(aff) < 2) {
                    s.deliver(ChatServer.error(iq, 405, "cancel", "not-allowed", "Not allowed"));
                    return;
                }
            } else if (newAff != null) {
                boolean ok = rank(aff) == 3 || (rank(aff) == 2 && rank(targetAff) < 2 && !newAff.equals("owner") && !newAff.equals("admin"));
                if (!ok || (targetJid.equals(s.bareJid()) && aff.equals("owner") && countOwners(room) == 1 && !newAff.equals("owner"))) {
                    s.deliver(ChatServer.error(iq, 405, "cancel", "not-allowed", "Not allowed"));
                    return;
                }
            } else {
                s.deliver(ChatServer.error(iq, 400, "modify", "bad-request", null));
                return;
            }
        }
        s.deliver(ChatServer.result(iq).attr("from", room.jid));
        for (Xml item : items) {
            String reason = item.childText("reason");
            String role = item.attr("role");
            if (role != null) {
                Occupant target = room.byNick(item.attr("nick"));
                if (role.equals("none")) {
                    leave(room, target, "307", reason);
                } else {
                    target.role = role;
                    broadcastPresence(room, target, null);
                }
                continue;
            }
            String newAff = item.attr("affiliation");
            String targetJid = item.attr("jid") != null ? ChatServer.bare(item.attr("jid")) : room.byNick(item.attr("nick")).session.bareJid();
            if (newAff.equals("none")) {
                room.affiliations.remove(targetJid);
            } else {
                room.affiliations.put(targetJid, newAff);
            }
            for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
                if (!o.session.bareJid().equals(targetJid)) {
                    continue;
                }
                if (newAff.equals("outcast")) {
                    leave(room, o, "301", reason);
                } else if (room.membersOnly && newAff.equals("none")) {
                    leave(room, o, "321", reason);
                } else {
                    o.role = defaultRole(newAff, room);
                    broadcastPresence(room, o, null);
                }
            }
        }
    }

    private static int countOwners(Room room) {
        int n = 0;
        for (String a : room.affiliations.values()) {
            n += a.equals("owner") ? 1 : 0;
        }
        return n;
    }

    // ------------------------------------------------------------------ the server's own room exchanges

    /** Room directory: public rooms whose name or category contains search, a page at a time. */
    void directory(Session s, Xml iq, Xml query) {
        String search = query.attr("search") == null ? "" : query.attr("search").toLowerCase(Locale.ROOT);
        String category = query.attr("category");
        int max = parse(query.attr("max"), 10);
        int offset = parse(query.attr("offset"), 0);
        boolean mine = "1".equals(query.attr("mine"));
        List<Room> found = new ArrayList<Room>();
        for (Room r : rooms.values()) {
            if (r.locked || r.groupId != null) {
                continue;
            }
            if (mine ? !r.affiliation(s.bareJid()).equals("owner") : !r.publicRoom) {
                continue;
            }
            if (category != null && category.length() > 0 && !r.category.equalsIgnoreCase(category)) {
                continue;
            }
            if (r.name.toLowerCase(Locale.ROOT).contains(search) || r.category.toLowerCase(Locale.ROOT).contains(search)) {
                found.add(r);
            }
        }
        Xml q = ChatServer.resultQuery(s, iq, "chatapp:iq:rooms").attr("total", String.valueOf(found.size())).attr("offset", String.valueOf(offset));
        for (int i = offset; i < found.size() && i < offset + max; i++) {
            Room r = found.get(i);
            q.add("room").attr("jid", r.jid).attr("name", r.name).attr("category", r.category).attr("users", String.valueOf(r.occupants.size()))
                    .attr("max", String.valueOf(r.maxUsers)).attr("locked", r.password != null ? "true" : "false");
        }
    }

    private static int parse(String v, int fallback) {
        try {
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The room of a contact group: create (id, nick, temporary, password) makes
     * <user>-<id>@conference owned by the user; items invite the group's contacts.
     */
    void group(Session s, Xml iq, Xml query) {
        String id = query.attr("id");
        if (id == null || id.length() == 0) {
            s.deliver(ChatServer.error(iq, 400, "modify", "bad-request", "A group id is needed"));
            return;
        }
        String local = id.toLowerCase(Locale.ROOT).replace('@', '_').replace('/', '_');
        String jid = local + "@" + server.conference;
        Room room = rooms.get(jid);
        if (room != null && room.affiliation(s.bareJid()).equals("none") || room != null && room.affiliation(s.bareJid()).equals("outcast")) {
            s.deliver(ChatServer.error(iq, 8, "cancel", "conflict", "This group chat name is taken"));
            return;
        }
        List<Xml> items = query.all("item");
        if (items.isEmpty()) {
            if (room == null) {
                room = new Room(jid);
                room.name = id;
                room.groupId = id;
                room.publicRoom = false;
                room.membersOnly = true;
                room.persistent = !"1".equals(query.attr("temporary"));
                String password = query.attr("password");
                room.password = password == null || password.length() == 0 ? null : password;
                rooms.put(jid, room);
            }
            room.affiliations.put(s.bareJid(), "owner");
            // the creator is in the room at once (the client opens the chat without a join)
            String nick = query.attr("nick") == null || query.attr("nick").length() == 0 ? s.user : query.attr("nick");
            if (room.occupant(s) == null && room.byNick(nick) == null) {
                Occupant me = new Occupant(s, nick);
                me.role = "moderator";
                me.presence = new Xml("presence");
                room.occupants.put(nick.toLowerCase(Locale.ROOT), me);
            }
            ChatServer.resultQuery(s, iq, "chatapp:iq:group").attr("id", id).attr("jid", jid).attr("status", "created");
            return;
        }
        if (room == null) {
            s.deliver(ChatServer.error(iq, 10, "cancel", "item-not-found", "Create the group chat first"));
            return;
        }
        int invited = 0;
        for (Xml item : items) {
            String target = item.attr("jid");
            if (target != null && target.indexOf('@') == -1) {
                target = target + "@" + server.domain;
            }
            if (server.userOf(target) != null) {
                invite(s, room, target, null);
                invited++;
            }
        }
        ChatServer.resultQuery(s, iq, "chatapp:iq:group").attr("id", id).attr("jid", jid).attr("invited", String.valueOf(invited));
    }
}
