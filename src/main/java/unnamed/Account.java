package unnamed;

import java.util.Vector;

/**
 * A roster contact: its jid, names, network, groups, subscription and the presence of each of its
 * resources (ChatSession objects in their resource role).
 *
 * Presence types are those of PresenceStanza.getType(): 2 available, 3 unavailable. Show codes
 * kept per resource in presenceMode, as the contact details read them: 0 none, 1 chat,
 * 2 away, 3 dnd, 4 xa. Subscription: 0 none,
 * 1 to, 2 from, 3 both, 4 remove. Ask: 0 none, 1 subscribe, 2 unsubscribe.
 */
public class Account {
    /** Network key of contacts on the server's own domain. */
    public static final String NATIVE = "nimbuzz";

    /** Bare jid, for example "bob@example.com" or "ann%hotmail.com@msn.example.com". */
    public String jid;
    /** The id used for logs, invites and actions; the bare jid. */
    public String userId;
    /** The name shown for the contact, as displayName (the screens read either). */
    public String name;
    /** The roster name: given in the roster or set in the contact details; null when there is none. */
    private String rosterName;
    /** The contact's own nickname, from its presence. */
    public String nickname;
    /** The text shown for the contact: the roster name, else the nickname, else the address. */
    public String displayName;
    /** NATIVE (the home network) for the server's own domain, the gateway key ("msn", "yahoo"...), or "xmpp". */
    public String network;
    /** The address on its network: "ann@hotmail.com" for the gateway jid above, "bob" natively. */
    public String accountName;
    /** Full name from a profile or a search result; never null. */
    public String fullName = "";
    public String avatar;
    public String[] groups;
    /** Last presence type: 2 when some resource is available, otherwise 3 (or the ctor value). */
    public int presence;
    public int subscription;
    public int ask;

    /** ChatSession entries, one per resource. */
    private Vector resources = new Vector();
    /** The resource chosen for the next call or message; null means the bare jid. */
    private String resource;

    /**
     * subscription is the roster attribute text ("none", "to", "from", "both", "remove"), ask the
     * ask attribute ("subscribe", "unsubscribe"), presence the initial presence type and group a
     * single group name. Any of the Strings may be null.
     */
    public Account(String jid, String name, String ask, String subscription, int presence, String group) {
        this.jid = jid == null ? null : bareJid(jid);
        this.userId = this.jid;
        this.name = name;
        this.rosterName = name;
        this.ask = parseAsk(ask);
        this.subscription = parseSubscription(subscription);
        this.presence = presence;
        if (group != null && group.length() > 0) {
            this.groups = new String[] { group };
        }
        setNetwork();
        updateDisplayName();
    }

    private static int parseSubscription(String s) {
        if (s == null)
            return 0;
        if (s.equals("to"))
            return 1;
        if (s.equals("from"))
            return 2;
        if (s.equals("both"))
            return 3;
        if (s.equals("remove"))
            return 4;
        return 0;
    }

    private static int parseAsk(String s) {
        if (s == null)
            return 0;
        if (s.equals("subscribe"))
            return 1;
        if (s.equals("unsubscribe"))
            return 2;
        return 0;
    }

    /**
     * "ann%hotmail.com@msn.example.com" on domain "example.com" gives network "msn" and account
     * name "ann@hotmail.com". "bob@example.com" gives NATIVE and "bob". A jid of another
     * server is "xmpp" with the whole jid as account name.
     */
    private void setNetwork() {
        network = NATIVE;
        accountName = jid;
        if (jid == null)
            return;
        int at = jid.indexOf('@');
        String user = at == -1 ? jid : jid.substring(0, at);
        String host = at == -1 ? jid : jid.substring(at + 1);
        String domain = MainApp.getDomain();
        if (domain != null && host.endsWith("." + domain)) {
            network = host.substring(0, host.length() - domain.length() - 1);
            accountName = user.replace('%', '@');
            return;
        }
        // Before the session knows its domain, a "%" in the user part marks a gateway jid.
        if (domain == null && user.indexOf('%') != -1 && host.indexOf('.') != -1) {
            network = host.substring(0, host.indexOf('.'));
            accountName = user.replace('%', '@');
            return;
        }
        if (domain == null || host.equals(domain)) {
            accountName = user;
            return;
        }
        network = "xmpp";
    }

    private void updateDisplayName() {
        if (rosterName != null && rosterName.length() > 0) {
            displayName = rosterName;
        } else if (nickname != null && nickname.length() > 0) {
            displayName = nickname;
        } else if (accountName != null) {
            displayName = accountName;
        } else {
            displayName = jid;
        }
        name = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The roster name, which the contact details edit and each roster change sends. */
    public String getRosterName() {
        return rosterName;
    }

    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
        updateDisplayName();
    }

    public void setPresenceNickname(String nickname) {
        this.nickname = nickname;
        updateDisplayName();
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    // ------------------------------------------------------------ resources

    public Vector getResources() {
        return resources;
    }

    private static String resourceOf(String fullJid) {
        if (fullJid == null)
            return "";
        int slash = fullJid.indexOf('/');
        return slash == -1 ? "" : fullJid.substring(slash + 1);
    }

    private ChatSession findResource(String name) {
        int size = resources.size();
        for (int i = 0; i < size; i++) {
            ChatSession session = (ChatSession) resources.elementAt(i);
            if (session.matchesResource(name)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Records a presence from the full jid: type 2 adds or refreshes that resource, any other
     * type marks it with that state. The contact's presence is then 2 while any resource is
     * available, otherwise 3.
     */
    public void updatePresence(String from, int type, String show, String status) {
        String res = resourceOf(from);
        ChatSession session = findResource(res);
        if (session == null) {
            if (type != 2)
                return;
            session = new ChatSession(this, res);
            resources.addElement(session);
        }
        session.state = type;
        session.presenceMode = parseShow(show);
        session.status = status;
        refreshPresence();
    }

    /** "chat"/"c" 1, "away"/"a" 2, "dnd"/"d" 3, "xa"/"x" 4, anything else 0. */
    private static int parseShow(String show) {
        if (show == null)
            return 0;
        if (show.equals("chat") || show.equals("c"))
            return 1;
        if (show.equals("away") || show.equals("a"))
            return 2;
        if (show.equals("xa") || show.equals("x"))
            return 4;
        if (show.equals("dnd") || show.equals("d"))
            return 3;
        return 0;
    }

    private void refreshPresence() {
        int size = resources.size();
        for (int i = 0; i < size; i++) {
            if (((ChatSession) resources.elementAt(i)).state == 2) {
                presence = 2;
                return;
            }
        }
        presence = 3;
    }

    /** Drops the resource of the full jid; a chosen resource of that name is cleared too. */
    public void removeResource(String from) {
        String res = resourceOf(from);
        ChatSession session = findResource(res);
        if (session != null) {
            resources.removeElement(session);
        }
        if (resource != null && resource.equals(res)) {
            resource = null;
        }
        refreshPresence();
    }

    /** Stores the caps extensions of the resource of the full jid. */
    public void setCapabilities(String from, String ext) {
        ChatSession session = findResource(resourceOf(from));
        if (session != null) {
            session.features = ext == null ? "" : ext;
        }
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /** "/res" for a chosen resource, otherwise "". */
    public String getResource() {
        if (resource == null || resource.length() == 0)
            return "";
        return "/" + resource;
    }

    public String getFullJid() {
        return jid + getResource();
    }

    /** True when some available resource announces the feature (a caps extension). */
    public boolean hasFeature(String feature) {
        int size = resources.size();
        for (int i = 0; i < size; i++) {
            ChatSession session = (ChatSession) resources.elementAt(i);
            if (session.state == 2 && session.hasFeature(feature)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ state

    /**
     * The show code of the best available resource (0 none, 1 chat, 2 away, 3 dnd, 4 xa), or 5
     * when the contact is offline.
     */
    public int getStatus() {
        if (presence != 2)
            return 5;
        int best = 5;
        int size = resources.size();
        for (int i = 0; i < size; i++) {
            ChatSession session = (ChatSession) resources.elementAt(i);
            if (session.state == 2 && session.presenceMode < best) {
                best = session.presenceMode;
            }
        }
        return best == 5 ? 0 : best;
    }

    /** The presence shown in the contact details: 0 offline, 1 online, 2 away, 3 busy, 4 away long. */
    public int getPresence() {
        switch (getStatus()) {
            case 0:
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
        }
        return 0;
    }

    public boolean isOnline() {
        return presence == 2;
    }

    public boolean isNative() {
        return NATIVE.equals(network);
    }

    /** A message reaches the contact now, or later through the server's offline storage. */
    public boolean isReachable() {
        return isOnline() || isNative();
    }

    /** As isReachable(), or true when a chat with the contact is already open. */
    public boolean isReachable(boolean chatOpen) {
        return chatOpen || isReachable();
    }

    /** Our subscription request is waiting for the contact's answer. */
    public boolean isPending() {
        return ask == 1;
    }

    /** We do not see the contact's presence yet, so an authorization request can be sent. */
    public boolean isAwaitingAuthorization() {
        return subscription == 0 || subscription == 2;
    }

    /** Native contacts can be added to group chats. */
    public boolean isGroupTarget() {
        return isNative() && jid != null && jid.indexOf('@') != -1;
    }

    /** Service and gateway entries (no user part) cannot be removed. */
    public boolean isPermanent() {
        return jid == null || jid.indexOf('@') == -1;
    }

    /** Groups and name cannot be edited for permanent entries or ones being removed. */
    public boolean isReadOnly() {
        return isPermanent() || subscription == 4;
    }

    public boolean canManage() {
        return !isReadOnly();
    }

    /** Profiles exist only on the server's own network. */
    public boolean canRequestInfo() {
        return isNative() && !isPermanent();
    }

    /** Offline (stored) text messages go to native contacts only. */
    public boolean canSendMessage() {
        return isNative() && !isPermanent();
    }

    public boolean canStartChat(boolean chatOpen) {
        return chatOpen || (isReachable() && !isPermanent());
    }

    /** Calls need an available resource with voice or VoIP, except on skype. */
    public boolean canVoiceCall() {
        if ("skype".equals(network))
            return true;
        return isOnline() && (hasFeature(Capability.FEATURE_VOICE) || hasFeature(Capability.FEATURE_VOIP));
    }

    public boolean canBlock() {
        return isNative() && !isPermanent();
    }

    public boolean canMute() {
        return !isPermanent();
    }

    /** Removing from a chat is always allowed; adding needs a reachable contact. */
    public boolean canToggle(boolean inChat) {
        return inChat || isReachable();
    }

    /** Contacts and files are shared with native contacts that see our presence. */
    public boolean isShareable() {
        return isNative() && (subscription == 3 || subscription == 2);
    }

    // ------------------------------------------------------------ matching

    public boolean matchesJid(String other) {
        return other != null && jid != null && normalizeJid(other).equals(jid.toLowerCase());
    }

    public boolean isSame(Account other) {
        return other != null && matchesJid(other.jid);
    }

    /** Compares the digits of the account name with those of the number, ignoring "+" or "00". */
    public boolean matchesPhone(String phone) {
        if (phone == null || accountName == null)
            return false;
        String mine = digits(accountName);
        String theirs = digits(phone);
        return mine.length() > 0 && mine.equals(theirs);
    }

    private static String digits(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        String d = sb.toString();
        while (d.startsWith("0")) {
            d = d.substring(1);
        }
        return d;
    }

    // ------------------------------------------------------------ statics

    /** "a@b/c" gives "a@b". */
    public static String bareJid(String jid) {
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    /** The bare jid in lower case. */
    public static String normalizeJid(String jid) {
        return bareJid(jid).toLowerCase();
    }

    /** The label of a network key: "msn" gives "MSN", "gtalk" "Google Talk", the home network (NATIVE) the program's own name. */
    public static String getCommunityLabel(String network) {
        if (network == null)
            return "";
        if (network.equals("msn") || network.equals("live"))
            return "MSN";
        if (network.equals("gtalk"))
            return "Google Talk";
        if (network.equals("yahoo"))
            return "Yahoo!";
        if (network.equals("aim"))
            return "AIM";
        if (network.equals("icq"))
            return "ICQ";
        if (network.equals("xmpp"))
            return "Jabber";
        if (network.equals("myspace"))
            return "MySpace";
        if (network.equals("studivz"))
            return "studiVZ";
        if (network.equals("schuelervz"))
            return "schuelerVZ";
        if (network.equals("gadugadu"))
            return "Gadu-Gadu";
        if (network.equals(NATIVE))
            return MainApp.getText(Strings.APP_NAME);
        if (network.length() == 0)
            return network;
        return network.substring(0, 1).toUpperCase() + network.substring(1);
    }

    /**
     * The contact that stands for a selection in a dialog: the only one itself, for several a
     * combined entry without jid named "Ann, Bob", and null for none.
     */
    public static Account selectAccount(Account[] accounts) {
        if (accounts == null || accounts.length == 0)
            return null;
        if (accounts.length == 1)
            return accounts[0];
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < accounts.length; i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(accounts[i].getDisplayName());
        }
        return new Account(null, names.toString(), null, null, 3, null);
    }
}
