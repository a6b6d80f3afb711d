package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static readers of the server's replies: each one reads exactly what the matching request of
 * Capability gets back, as written in the top comment of stubs/server/chatserver/ChatServer.java.
 * Replies are told apart by their iq id (the fixed id the request used) or, for pushes, by the
 * namespace of their query.
 */
public class IqParser {
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String NS_IBB = "http://jabber.org/protocol/ibb";
    private static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";

    /** Error conditions by number (getErrorCondition). */
    private static final String[] CONDITIONS = { "undefined-condition", "bad-request", "recipient-unavailable",
            "resource-constraint", "service-unavailable", "not-allowed", "forbidden", "item-not-found", "conflict",
            "not-authorized", "feature-not-implemented" };
    /** Error types by number (getErrorType). */
    private static final String[] ERROR_TYPES = { "", "cancel", "continue", "modify", "auth", "wait" };
    /** Chat states by the codes of Capability.sendMessage, from 11. */
    private static final String[] CHAT_STATES = { "active", "composing", "paused", "inactive", "gone" };

    // ------------------------------------------------------------------ shared helpers

    private static boolean hasId(IqStanza iq, String id) {
        return iq != null && id.equals(iq.getId());
    }

    private static boolean idStarts(IqStanza iq, String prefix) {
        return iq != null && iq.getId() != null && iq.getId().startsWith(prefix);
    }

    private static String queryNamespace(IqStanza iq) {
        XmlNode query = iq.getQuery();
        return query == null ? null : query.getAttribute("xmlns");
    }

    private static String queryAttribute(IqStanza iq, String name) {
        XmlNode query = iq.getQuery();
        return query == null ? null : query.getAttribute(name);
    }

    private static String queryText(IqStanza iq, String name) {
        return getChildText(iq.getQuery(), name);
    }

    /** The text of the first child named name; "" for an empty child, null without one. */
    public static String getChildText(XmlNode node, String name) {
        if (node == null) {
            return null;
        }
        XmlNode child = node.getChild(name);
        if (child == null) {
            return null;
        }
        String text = child.getText();
        return text == null ? "" : text;
    }

    /** The first child of node whose xmlns is namespace. */
    public static XmlNode getExtension(XmlNode node, String namespace) {
        Vector children = node == null ? null : node.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlNode child = (XmlNode) children.elementAt(i);
            if (namespace.equals(child.getAttribute("xmlns"))) {
                return child;
            }
        }
        return null;
    }

    private static Vector items(XmlNode node, String name) {
        Vector items = node == null ? null : node.getChildrenByName(name);
        return items == null ? new Vector() : items;
    }

    private static int toInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isTrue(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    private static String[] itemAttributes(XmlNode node, String attribute) {
        Vector items = items(node, "item");
        String[] values = new String[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((XmlNode) items.elementAt(i)).getAttribute(attribute);
        }
        return values;
    }

    /** The user part of jids ("ann@d" gives "ann"); null for none, an empty role list. */
    private static String[] userNames(String[] jids) {
        for (int i = 0; i < jids.length; i++) {
            if (jids[i] != null && jids[i].indexOf('@') != -1) {
                jids[i] = jids[i].substring(0, jids[i].indexOf('@'));
            }
        }
        return jids.length == 0 ? null : jids;
    }

    // ------------------------------------------------------------------ errors

    private static XmlNode getError(XmlNode iq) {
        return iq == null ? null : iq.getChild("error");
    }

    /** The numeric code attribute of the error, -1 without one. */
    public static int getErrorCode(IqStanza iq) {
        XmlNode error = getError(iq);
        return error == null ? -1 : toInt(error.getAttribute("code"), -1);
    }

    /** The error's text child, null when it has none. */
    public static String getErrorText(IqStanza iq) {
        return getChildText(getError(iq), "text");
    }

    /** 1 cancel, 2 continue, 3 modify, 4 auth, 5 wait; -1 otherwise. */
    public static int getErrorType(IqStanza iq) {
        XmlNode error = getError(iq);
        String type = error == null ? null : error.getAttribute("type");
        for (int i = 1; type != null && i < ERROR_TYPES.length; i++) {
            if (ERROR_TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the error's condition element in CONDITIONS; 0 unknown, -1 none. */
    public static int getErrorCondition(IqStanza iq) {
        Vector children = getError(iq) == null ? null : getError(iq).getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlNode child = (XmlNode) children.elementAt(i);
            if (NS_STANZAS.equals(child.getAttribute("xmlns")) && !child.getTagName().equals("text")) {
                for (int c = 1; c < CONDITIONS.length; c++) {
                    if (CONDITIONS[c].equals(child.getTagName())) {
                        return c;
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    public static boolean isError(IqStanza iq) {
        return iq.getType() == 4 || getError(iq) != null;
    }

    /** A plain XMPP error, without the server's numeric code. */
    public static boolean isErrorStanza(IqStanza iq) {
        return getError(iq) != null && getError(iq).getAttribute("code") == null;
    }

    /** A reply to a gateway registration request (jabber:iq:register). */
    public static boolean isGatewayResponse(IqStanza iq) {
        return idStarts(iq, "Client_Gateway");
    }

    /**
     * Drops the request payload the server echoed beside the error, so only the error stays as a
     * child of the iq.
     */
    public static void keepOnlyErrors(IqStanza iq) {
        Vector children = iq.getChildren();
        for (int i = children == null ? -1 : children.size() - 1; i >= 0; i--) {
            if (!((XmlNode) children.elementAt(i)).getTagName().equals("error")) {
                children.removeElementAt(i);
            }
        }
    }

    // ------------------------------------------------------------------ login, session, server

    public static boolean isStreamNode(XmlNode node) {
        return node.getTagName().startsWith("stream:");
    }

    /** SASL and TLS negotiation elements. */
    public static boolean isControlNode(XmlNode node) {
        String name = node.getTagName();
        return name.equals("success") || name.equals("failure") || name.equals("challenge") || name.equals("proceed");
    }

    public static boolean isSessionResponse(IqStanza iq) {
        return hasId(iq, "Client_Session");
    }

    public static boolean isAuthResponse(IqStanza iq) {
        return hasId(iq, "Client_Auth");
    }

    public static boolean isRegisterResponse(IqStanza iq) {
        return hasId(iq, "Client_Register");
    }

    /** The auth result's chatrooms child; rooms are on when it is absent. */
    public static boolean isChatRoomsEnabled(IqStanza iq) {
        String value = queryText(iq, "chatrooms");
        return value == null || isTrue(value);
    }

    public static boolean isRosterVersionResponse(IqStanza iq) {
        return hasId(iq, "Client_RosterVersion");
    }

    public static String getRosterVersion(IqStanza iq) {
        return queryText(iq, "version");
    }

    /** The roster items of a roster result or push; presence starts as 3 (offline). */
    public static Account[] getRoster(IqStanza iq) {
        Vector items = items(iq.getQuery(), "item");
        Account[] contacts = new Account[items.size()];
        for (int i = 0; i < contacts.length; i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            contacts[i] = new Account(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("ask"), item.getAttribute("subscription"), 3, null);
            Vector groups = items(item, "group");
            if (groups.size() > 0) {
                contacts[i].groups = new String[groups.size()];
                for (int g = 0; g < groups.size(); g++) {
                    String name = ((XmlNode) groups.elementAt(g)).getText();
                    contacts[i].groups[g] = name == null ? "" : name;
                }
            }
        }
        return contacts;
    }

    /** A roster result: a roster reply or a list reply of the server (recipients, value). */
    public static boolean isRosterResult(IqStanza iq) {
        return iq.getType() == 3 && (hasId(iq, "Client_Roster") || hasId(iq, "Client_Recipients") || hasId(iq, "Client_Value"));
    }

    /** The reply to a settings get or set (requestSettings); a single setting's reply is not one. */
    public static boolean isSettingsResponse(IqStanza iq) {
        return hasId(iq, "Client_Settings");
    }

    public static boolean isSettingsReply(IqStanza iq) {
        return hasId(iq, "Client_Settings") && iq.getType() == 3;
    }

    /**
     * The value child of the query: the settings' own value, the value the server stored for a
     * setting, or the value of a Client_Value reply (for example a server address); null without
     * one.
     */
    public static String getQueryValue(IqStanza iq) {
        return queryText(iq, "value");
    }

    /** The notice text of the settings reply. */
    public static String getNotice(IqStanza iq) {
        return queryText(iq, "notice");
    }

    /** The value of the setting key in a settings reply. */
    public static String getSetting(IqStanza iq, String key) {
        Vector items = items(iq.getQuery(), "item");
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            if (key.equals(item.getAttribute("key"))) {
                return item.getAttribute("value");
            }
        }
        return null;
    }

    /** Settings may be shared when there is at least one contact to share them with. */
    public static boolean hasContacts(Vector contacts) {
        return contacts != null && contacts.size() > 0;
    }

    /** The reply to a phone-book sync (sendSyncRequest): the users whose number matched, as search results. */
    public static boolean isSyncResult(IqStanza iq) {
        return hasId(iq, "Client_Sync");
    }

    /** The reply to one setting (setProperty). */
    public static boolean isPropertyResult(IqStanza iq) {
        return hasId(iq, "Client_Property");
    }

    public static boolean isStatusResponse(IqStanza iq) {
        return hasId(iq, "Client_Status");
    }

    public static int getStatusCode(IqStanza iq) {
        return toInt(queryAttribute(iq, "code"), -1);
    }

    public static boolean isUpgradeResponse(IqStanza iq) {
        return hasId(iq, "Client_Upgrade");
    }

    public static String getUpgradeVersion(IqStanza iq) {
        return queryText(iq, "version");
    }

    public static String getUpgradeUrl(IqStanza iq) {
        return queryText(iq, "url");
    }

    public static boolean isServerListResponse(IqStanza iq) {
        return hasId(iq, "Client_ServerList");
    }

    /** The servers of the list (ListItem each; available unless available="0"). */
    public static Vector parseServerList(IqStanza iq) {
        Vector items = items(iq.getQuery(), "server");
        Vector servers = new Vector();
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            ListItem server = new ListItem(item.getAttribute("address"), toInt(item.getAttribute("priority"), 0), toInt(item.getAttribute("weight"), 0));
            server.available = !"0".equals(item.getAttribute("available"));
            servers.addElement(server);
        }
        return servers;
    }

    public static boolean isServicesResponse(IqStanza iq) {
        return hasId(iq, "Client_Services");
    }

    /** The jids of the disco#items reply (gateways such as msn.domain). */
    public static Vector getServices(IqStanza iq) {
        String[] jids = itemAttributes(iq.getQuery(), "jid");
        Vector services = new Vector();
        for (int i = 0; i < jids.length; i++) {
            if (jids[i] != null) {
                services.addElement(jids[i]);
            }
        }
        return services;
    }

    /** The reply to a gateway info request. */
    public static boolean isServiceResponse(IqStanza iq) {
        return hasId(iq, "Client_GatewayInfo");
    }

    /** The gateway that answered: its jid up to the first dot ("msn.d" gives "msn"). */
    public static String getServiceId(IqStanza iq) {
        String from = iq.getFrom();
        if (from == null) {
            return null;
        }
        return from.indexOf('.') == -1 ? from : from.substring(0, from.indexOf('.'));
    }

    /** Whether the gateway already holds an account for us (jabber:iq:register registered). */
    public static boolean isGatewayRegistered(IqStanza iq) {
        return iq.getQuery() != null && iq.getQuery().getChild("registered") != null;
    }

    public static String getNodeValue(IqStanza iq, String name) {
        return queryText(iq, name);
    }

    public static boolean isAccountResult(IqStanza iq) {
        return hasId(iq, "Client_AccountInfo");
    }

    /** The label and value of every item of a recipients reply. */
    public static void parseLists(IqStanza iq, Vector labels, Vector values) {
        Vector items = items(iq.getQuery(), "item");
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            labels.addElement(item.getAttribute("label"));
            values.addElement(item.getAttribute("value"));
        }
    }

    // ------------------------------------------------------------------ profile and contact info

    public static boolean isOwnProfileResponse(IqStanza iq) {
        return idStarts(iq, "Nimbuzz_Profile") && iq.getId().endsWith("_Get");
    }

    public static boolean isOtherProfileResponse(IqStanza iq) {
        return idStarts(iq, "Nimbuzz_OtherProfile");
    }

    public static boolean isProfileSaveResponse(IqStanza iq) {
        return hasId(iq, "Client_ProfileSave");
    }

    /** The profile of a profile reply; fields that are missing stay empty. */
    public static ChatSession parseProfile(IqStanza iq) {
        ChatSession profile = new ChatSession(false, false);
        Vector children = iq.getQuery() == null ? null : iq.getQuery().getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlNode child = (XmlNode) children.elementAt(i);
            String text = child.getText() == null ? "" : child.getText();
            if (child.getTagName().equals("avatar")) {
                profile.avatar = text;
            } else {
                profile.setProfileField(child.getTagName(), text);
            }
        }
        return profile;
    }

    /** The nick of a location share. */
    public static String getLocationNick(IqStanza iq) {
        return queryText(iq, "nick");
    }

    /** Latitude, longitude and accuracy of a location share; "" for the missing ones. */
    public static String[] getLocationDetails(IqStanza iq) {
        String[] details = { queryText(iq, "lat"), queryText(iq, "lng"), queryText(iq, "accuracy") };
        for (int i = 0; i < details.length; i++) {
            if (details[i] == null) {
                details[i] = "";
            }
        }
        return details;
    }

    /** A profile reply that only asked for the nickname is any own profile reply. */
    public static boolean isNicknameResponse(IqStanza iq) {
        return hasId(iq, "Nimbuzz_ProfileLogin_Get");
    }

    public static String getNickname(IqStanza iq) {
        return queryText(iq, "nickname");
    }

    public static boolean isContactInfoResponse(IqStanza iq) {
        return "chatapp:iq:contact".equals(queryNamespace(iq));
    }

    public static String getContactId(IqStanza iq) {
        return queryAttribute(iq, "jid");
    }

    public static boolean isMediaListResponse(IqStanza iq) {
        return hasId(iq, "Client_FT_List");
    }

    /**
     * The stored files as the file screen's list reads them: MessageItem(0, file id, sender jid,
     * stamp) with timeText = the kind (voicemessage, audio, video, image, file), text = the note
     * (null without one), timestamp = the size, leftX = a voice message's length in seconds and
     * detail = the date and time.
     */
    public static Vector getMediaList(IqStanza iq) {
        Vector items = items(iq.getQuery(), "file");
        Vector files = new Vector();
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            MessageItem file = new MessageItem(0, item.getAttribute("id"), item.getAttribute("from"), item.getAttribute("stamp"), false);
            file.detail = file.text + " " + file.timeText;
            file.timeText = item.getAttribute("kind");
            file.text = item.getAttribute("note");
            try {
                file.timestamp = Long.parseLong(item.getAttribute("size"));
                file.leftX = item.getAttribute("duration") == null ? 0 : Integer.parseInt(item.getAttribute("duration"));
            } catch (NumberFormatException e) {
            }
            files.addElement(file);
        }
        return files;
    }

    /** A text reply (the credit; the account info's is its e-mail address). */
    public static boolean isTextResponse(IqStanza iq) {
        return hasId(iq, "Client_Credit") || hasId(iq, "Client_AccountInfo");
    }

    public static String getResponseText(IqStanza iq) {
        return queryText(iq, "text");
    }

    // ------------------------------------------------------------------ call log

    public static boolean isCallLogResponse(IqStanza iq) {
        return hasId(iq, "Client_CallLog");
    }

    /** The entries (jid as sender, entryId); null when the reply carries no list. */
    public static MessageItem[] getCallLog(IqStanza iq) {
        if (iq.getQuery() == null) {
            return null;
        }
        Vector items = items(iq.getQuery(), "item");
        MessageItem[] entries = new MessageItem[items.size()];
        for (int i = 0; i < entries.length; i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            entries[i] = new MessageItem(0, item.getAttribute("jid"), item.getAttribute("jid"), null, false);
            entries[i].entryId = item.getAttribute("id");
        }
        return entries;
    }

    private static XmlNode callLogItem(IqStanza iq, int index) {
        Vector items = items(iq.getQuery(), "item");
        return index < items.size() ? (XmlNode) items.elementAt(index) : null;
    }

    /** When the entry happened, as "dd-mm-yyyy hh:mm" in local time; null without a stamp. */
    public static String getEntryTime(IqStanza iq, int index) {
        XmlNode item = callLogItem(iq, index);
        long stamp = item == null ? 0L : parseStamp(item.getAttribute("stamp"));
        return stamp == 0L ? null : MessageItem.formatDate(stamp) + " " + MessageItem.formatTime(stamp);
    }

    /** "call", "chat" or "message". */
    public static String getEntryType(IqStanza iq, int index) {
        XmlNode item = callLogItem(iq, index);
        return item == null ? null : item.getAttribute("type");
    }

    // ------------------------------------------------------------------ rooms

    public static boolean isRoomInfoResponse(IqStanza iq) {
        return hasId(iq, "Client_RoomInfo");
    }

    /** The room's features (disco#info var) that start with "muc_", without the prefix. */
    public static String[] getRoomCodes(IqStanza iq) {
        Vector features = items(iq.getQuery(), "feature");
        Vector codes = new Vector();
        for (int i = 0; i < features.size(); i++) {
            String var = ((XmlNode) features.elementAt(i)).getAttribute("var");
            if (var != null && var.startsWith("muc_")) {
                codes.addElement(var.substring(4));
            }
        }
        String[] vars = new String[codes.size()];
        codes.copyInto(vars);
        return vars;
    }

    public static boolean isInviteListResponse(IqStanza iq) {
        return idStarts(iq, "Nimbuzz_Invite_Lang");
    }

    /** The languages: String[] { code, name } each. */
    public static Vector getInviteList(IqStanza iq) {
        Vector items = items(iq.getQuery(), "item");
        Vector languages = new Vector();
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            languages.addElement(new String[] { item.getAttribute("code"), item.getAttribute("name") });
        }
        return languages;
    }

    public static boolean isInviteResponse(IqStanza iq) {
        return hasId(iq, "Client_Invite");
    }

    public static boolean isRoomConfigResponse(IqStanza iq) {
        return hasId(iq, "Client_RoomConfig");
    }

    public static boolean isRoomConfigSubmitted(IqStanza iq) {
        return hasId(iq, "Client_RoomSubmit");
    }

    public static boolean isRoomSearchResponse(IqStanza iq) {
        return hasId(iq, "Client_RoomSearch");
    }

    /**
     * Room search columns: 1 names, 2 occupants, 3 maximum occupants, 4 locked ("true"/"false").
     * Empty when no room was found; null for a reply without a query.
     */
    public static String[] getRoomColumn(IqStanza iq, int column) {
        if (iq.getQuery() == null) {
            return null;
        }
        Vector rooms = iq.getQuery().getChildrenByName("room");
        String name = column == 1 ? "name" : column == 2 ? "users" : column == 3 ? "max" : "locked";
        String[] values = new String[rooms == null ? 0 : rooms.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((XmlNode) rooms.elementAt(i)).getAttribute(name);
        }
        return values;
    }

    /** The number of rooms matching the search. */
    public static int getRoomTotal(IqStanza iq) {
        return toInt(queryAttribute(iq, "total"), 0);
    }

    public static boolean isModeratorQuery(IqStanza iq) {
        return hasId(iq, "Client_MucModerators");
    }

    public static boolean isAdminQuery(IqStanza iq) {
        return hasId(iq, "Client_MucAdmins");
    }

    public static boolean isMemberQuery(IqStanza iq) {
        return hasId(iq, "Client_MucMembers");
    }

    public static boolean isOwnerQuery(IqStanza iq) {
        return hasId(iq, "Client_MucOwners");
    }

    /** The nicks of the moderators; null when there are none. */
    public static String[] getModerators(IqStanza iq) {
        String[] nicks = itemAttributes(iq.getQuery(), "nick");
        return nicks.length == 0 ? null : nicks;
    }

    public static String[] getAdmins(IqStanza iq) {
        return userNames(itemAttributes(iq.getQuery(), "jid"));
    }

    public static String[] getMembers(IqStanza iq) {
        return userNames(itemAttributes(iq.getQuery(), "jid"));
    }

    public static String[] getOwners(IqStanza iq) {
        return userNames(itemAttributes(iq.getQuery(), "jid"));
    }

    /** The occupant list reply of Capability.requestOccupants. */
    public static boolean isOccupantsResponse(IqStanza iq) {
        return hasId(iq, "Client_RoomOccupants");
    }

    /** The occupants' nicks (the resource of each disco item jid, else its name). */
    public static String[] getOccupants(IqStanza iq) {
        if (iq.getQuery() == null) {
            return null;
        }
        String[] jids = itemAttributes(iq.getQuery(), "jid");
        String[] names = itemAttributes(iq.getQuery(), "name");
        for (int i = 0; i < jids.length; i++) {
            if (jids[i] != null && jids[i].indexOf('/') != -1) {
                jids[i] = jids[i].substring(jids[i].indexOf('/') + 1);
            } else {
                jids[i] = names[i];
            }
        }
        return jids;
    }

    // ------------------------------------------------------------------ user search

    public static boolean isSearchResult(IqStanza iq) {
        return hasId(iq, "Client_Search");
    }

    /** The users found (Account with jid, name and nickname); null without a query. */
    public static Vector getResults(IqStanza iq) {
        if (iq.getQuery() == null) {
            return null;
        }
        Vector items = items(iq.getQuery(), "item");
        Vector accounts = new Vector();
        for (int i = 0; i < items.size(); i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            Account account = new Account(item.getAttribute("jid"), item.getAttribute("name"), null, "none", 8, null);
            account.nickname = item.getAttribute("nick");
            accounts.addElement(account);
        }
        return accounts;
    }

    /** 0 more results follow, 1 complete; without a status a full page (10) means more. */
    public static int getStatusCode(XmlNode query, int count) {
        return toInt(query == null ? null : query.getAttribute("status"), count >= 10 ? 0 : 1);
    }

    /** { first index (1-based), total }. */
    public static int[] getRange(XmlNode query) {
        return new int[] { toInt(query.getAttribute("start"), 1), toInt(query.getAttribute("total"), 0) };
    }

    // ------------------------------------------------------------------ contact requests and phone book

    public static boolean isRequestResult(IqStanza iq) {
        return hasId(iq, "Client_Request");
    }

    public static boolean isAddRequest(IqStanza iq) {
        return hasId(iq, "Client_PhoneAdd");
    }

    public static boolean isRemoveRequest(IqStanza iq) {
        return hasId(iq, "Client_PhoneRemove");
    }

    /** The phone-book entries the server removed: display name, nickname and numbers. */
    public static ContactInfo[] getRemovedContacts(IqStanza iq) {
        Vector items = items(iq.getQuery(), "contact");
        if (items.size() == 0) {
            return null;
        }
        ContactInfo[] contacts = new ContactInfo[items.size()];
        for (int i = 0; i < contacts.length; i++) {
            XmlNode item = (XmlNode) items.elementAt(i);
            Vector numbers = items(item, "number");
            String[] aliases = new String[numbers.size()];
            int[] types = new int[numbers.size()];
            for (int n = 0; n < aliases.length; n++) {
                XmlNode number = (XmlNode) numbers.elementAt(n);
                aliases[n] = number.getText();
                types[n] = toInt(number.getAttribute("type"), 0);
            }
            contacts[i] = new ContactInfo(item.getAttribute("first"), item.getAttribute("last"), aliases, types);
        }
        return contacts;
    }

    // ------------------------------------------------------------------ calls

    public static boolean isCallNode(IqStanza iq) {
        return "chatapp:iq:call".equals(queryNamespace(iq));
    }

    public static String getPhoneNumber(IqStanza iq) {
        return queryAttribute(iq, "number");
    }

    /** accept, reject or cancel. */
    public static String getCallAction(IqStanza iq) {
        return queryAttribute(iq, "action");
    }

    public static String getCallUrl(IqStanza iq) {
        return queryAttribute(iq, "url");
    }

    public static String getCallResource(IqStanza iq) {
        return queryAttribute(iq, "resource");
    }

    public static String getCallerId(IqStanza iq) {
        return queryAttribute(iq, "callerid");
    }

    public static String getCallType(IqStanza iq) {
        return queryAttribute(iq, "type");
    }

    public static boolean isConference(IqStanza iq) {
        return isTrue(queryAttribute(iq, "conference"));
    }

    public static boolean isCallUnsupported(IqStanza iq) {
        return isTrue(queryAttribute(iq, "unsupported"));
    }

    public static boolean hasCallNotice(IqStanza iq) {
        return isTrue(queryAttribute(iq, "notice"));
    }

    // ------------------------------------------------------------------ group chats and files

    /** A group chat was created, or an upload was stored and shared (status="created"). */
    public static boolean isGroupCreated(IqStanza iq) {
        return "created".equals(queryAttribute(iq, "status"));
    }

    /** The store renamed the upload; the new name is the nickname child. */
    public static boolean isFileRenamed(IqStanza iq) {
        return "renamed".equals(queryAttribute(iq, "status"));
    }

    public static boolean isForbidden(IqStanza iq) {
        return "forbidden".equals(queryAttribute(iq, "status"));
    }

    public static boolean isLeftGroup(IqStanza iq) {
        return "left".equals(queryAttribute(iq, "status"));
    }

    /** The store opened the upload session (sid = the transfer id). */
    public static boolean isSessionStart(IqStanza iq) {
        return "open".equals(queryAttribute(iq, "status"));
    }

    /** The recipients declined the upload. */
    public static boolean isUploadDeclined(IqStanza iq) {
        return "declined".equals(queryAttribute(iq, "status"));
    }

    public static boolean isCancelAck(IqStanza iq) {
        return "cancelled".equals(queryAttribute(iq, "status"));
    }

    /** The store kept an offered file for us, or deleted one of ours. */
    public static boolean isFileKeptOrDeleted(IqStanza iq) {
        return "accepted".equals(queryAttribute(iq, "status")) || "deleted".equals(queryAttribute(iq, "status"));
    }

    public static String getTransferId(IqStanza iq) {
        return queryAttribute(iq, "sid");
    }

    /** IBB open from the store. */
    public static boolean isTransferOffer(IqStanza iq) {
        XmlNode open = iq.getChild("open");
        return open != null && NS_IBB.equals(open.getAttribute("xmlns"));
    }

    /** The size of the offered file (size attribute of the IBB open), 0 when absent. */
    public static long getFileSize(IqStanza iq) {
        XmlNode open = iq.getChild("open");
        String size = open == null ? null : open.getAttribute("size");
        try {
            return size == null ? 0L : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The store accepted our offer (a result to Client_FT_Accept). */
    public static boolean isTransferAccept(IqStanza iq) {
        return hasId(iq, "Client_FT_Accept");
    }

    public static boolean isChunkData(IqStanza iq) {
        XmlNode data = iq.getChild("data");
        return data != null && NS_IBB.equals(data.getAttribute("xmlns"));
    }

    /** The 16-bit seq of an IBB data chunk. */
    public static char getChunkSeq(IqStanza iq) {
        XmlNode data = iq.getChild("data");
        return (char) toInt(data == null ? null : data.getAttribute("seq"), 0);
    }

    /** The base64 text of an IBB data chunk. */
    public static String getPayload(IqStanza iq) {
        XmlNode data = iq.getChild("data");
        return data == null || data.getText() == null ? "" : data.getText();
    }

    public static boolean isTransferEnd(IqStanza iq) {
        XmlNode close = iq.getChild("close");
        return close != null && NS_IBB.equals(close.getAttribute("xmlns"));
    }

    /** Base64 (RFC 4648) to bytes; whitespace and other characters are skipped. */
    public static byte[] decodePayload(String text) {
        byte[] out = new byte[text.length() * 3 / 4 + 3];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 62;
            } else if (c == '/') {
                value = 63;
            } else {
                continue;
            }
            bits = (bits << 6) | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[length++] = (byte) ((bits >> count) & 0xFF);
            }
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    // ------------------------------------------------------------------ presence

    /** A presence of a room (it carries a muc#user x). */
    public static boolean isRoomPresence(PresenceStanza presence) {
        return getExtension(presence, NS_MUC_USER) != null || getExtension(presence, "http://jabber.org/protocol/muc") != null;
    }

    /** The room of a room presence, by the name the client uses (see getRoomName). */
    public static String getRoomJid(PresenceStanza presence) {
        String from = presence.getFrom();
        return from == null ? null : getRoomName(Account.bareJid(from));
    }

    /**
     * The client's name of a room: "name@conference.domain" gives "name"; other jids stay as
     * they are.
     */
    public static String getRoomName(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        if (at != -1 && jid.substring(at + 1).equals("conference." + MainApp.getDomain())) {
            return jid.substring(0, at);
        }
        return jid;
    }

    /**
     * The MUC status code that says what happened (201 created, 301 banned, 307 kicked ...); the
     * informational ones (100, 110 "this is you", 170, 210) are skipped. -1 without one.
     */
    public static int getPresenceStatus(PresenceStanza presence) {
        Vector codes = items(getExtension(presence, NS_MUC_USER), "status");
        for (int i = 0; i < codes.size(); i++) {
            int code = toInt(((XmlNode) codes.elementAt(i)).getAttribute("code"), -1);
            if (code != 100 && code != 110 && code != 170 && code != 210) {
                return code;
            }
        }
        return -1;
    }

    /**
     * The join error of a room presence: 2 not-authorized (password), 6 forbidden (banned), 7
     * item-not-found / registration-required (no such room or members only), 8 remote-server-not-found,
     * 9 not-allowed, 10 conflict (nick in use), 11 service-unavailable (full); -1 otherwise.
     */
    public static int getPresenceErrorCode(PresenceStanza presence) {
        XmlNode error = presence.getChild("error");
        Vector children = error == null ? null : error.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            String name = ((XmlNode) children.elementAt(i)).getTagName();
            if (name.equals("not-authorized")) {
                return 2;
            } else if (name.equals("forbidden")) {
                return 6;
            } else if (name.equals("item-not-found") || name.equals("registration-required")) {
                return 7;
            } else if (name.equals("remote-server-not-found")) {
                return 8;
            } else if (name.equals("not-allowed")) {
                return 9;
            } else if (name.equals("conflict")) {
                return 10;
            } else if (name.equals("service-unavailable")) {
                return 11;
            }
        }
        return -1;
    }

    public static boolean isMembersOnly(PresenceStanza presence) {
        XmlNode error = presence.getChild("error");
        return error != null && error.getChild("registration-required") != null;
    }

    public static boolean matchesJid(PresenceStanza presence, String jid) {
        String from = presence.getFrom();
        return from != null && jid != null && Account.bareJid(from).equalsIgnoreCase(Account.bareJid(jid));
    }

    /** The nick of a presence (XEP-0172), else the user part of its sender. */
    public static String getPresenceNickname(PresenceStanza presence) {
        String nick = presence.getNick();
        if (nick != null && nick.length() > 0) {
            return nick;
        }
        String from = presence.getFrom();
        return from == null || from.indexOf('@') == -1 ? from : from.substring(0, from.indexOf('@'));
    }

    /** The affiliation of the item of a muc#user x; null without one. */
    public static String getAffiliation(XmlNode x) {
        XmlNode item = x == null ? null : x.getChild("item");
        return item == null ? null : item.getAttribute("affiliation");
    }

    public static String getRole(XmlNode x) {
        XmlNode item = x == null ? null : x.getChild("item");
        return item == null ? null : item.getAttribute("role");
    }

    // ------------------------------------------------------------------ messages

    /** The chat state code (11 active .. 15 gone) of a message, -1 without one. */
    public static int getChatState(XmlNode message) {
        for (int i = 0; i < CHAT_STATES.length; i++) {
            XmlNode state = message.getChild(CHAT_STATES[i]);
            if (state != null && NS_CHATSTATES.equals(state.getAttribute("xmlns"))) {
                return 11 + i;
            }
        }
        return -1;
    }

    /** The element name of a chat state code, null for other codes. */
    public static String getChatStateName(int code) {
        if (code < 11 || code >= 11 + CHAT_STATES.length) {
            return null;
        }
        return CHAT_STATES[code - 11];
    }

    /** The delay stamp (XEP-0203, "2026-12-16T16:43:21Z") in milliseconds, 0 without one. */
    public static long getDelay(XmlNode message) {
        XmlNode delay = getExtension(message, "urn:xmpp:delay");
        return delay == null ? 0L : parseStamp(delay.getAttribute("stamp"));
    }

    /** An XEP-0082 UTC date-time in milliseconds; 0 when it can't be read. */
    public static long parseStamp(String stamp) {
        if (stamp == null || stamp.length() < 19) {
            return 0L;
        }
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.YEAR, Integer.parseInt(stamp.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(stamp.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(stamp.substring(8, 10)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stamp.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(stamp.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(stamp.substring(17, 19)));
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime().getTime();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The fields of a voicemail (file false) or file notice (file true), as MainApp.onVoicemail and
     * onFileReceived read them: 0 the date text, 1 the voicemail's length in seconds, 2 the
     * voicemail's file id, 3 the sender jid, 4 the file's size, 5 the file's id, 6 the sender's note.
     */
    public static String[] parseMessage(MessageStanza message, boolean file) {
        XmlNode x = getExtension(message, file ? "chatapp:x:file" : "chatapp:x:voicemail");
        String[] fields = new String[7];
        long stamp = parseStamp(x == null ? null : x.getAttribute("stamp"));
        if (stamp == 0L) {
            stamp = getDelay(message);
        }
        fields[0] = MessageItem.formatDate(stamp == 0L ? System.currentTimeMillis() : stamp);
        fields[1] = x == null ? null : x.getAttribute("duration");
        fields[4] = x == null ? null : x.getAttribute("size");
        String id = x == null ? null : x.getAttribute("id");
        fields[2] = file ? "" : (id == null ? "" : id);
        fields[5] = file ? id : null;
        fields[6] = x == null ? null : x.getAttribute("note");
        String sender = x == null ? null : x.getAttribute("from");
        if (sender == null) {
            sender = message.getAttribute("from");
        }
        fields[3] = sender == null ? "" : Account.bareJid(sender);
        return fields;
    }
}
