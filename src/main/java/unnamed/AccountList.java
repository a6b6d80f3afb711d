package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact group of the roster, or the member list of a group chat. Members are Account objects
 * kept in display-name order; with the status order on, available contacts come first.
 */
public class AccountList extends ListBase {
    /** Server id of a group chat (set through setId); a contact group's id is its name. */
    public String id;
    /** Address of a group chat, used in lookups. */
    public String jid;
    /** Address a group chat's messages are sent to. */
    public String roomJid;
    /** Jid of the group chat's owner. */
    public String ownerJid;
    /** True for the all-contacts group, which holds every contact. */
    public boolean isDefault;
    /** Row index of this group in the contact tree, kept by the contact screen. */
    public int listIndex;

    private Vector members = new Vector();
    /** Available contacts first (settings "group display mode"). */
    private boolean statusOrder;
    /** Offline contacts are listed too (settings "group show offline"). */
    private boolean showOffline = true;

    public AccountList(String name) {
        super(name);
        id = name;
    }

    /** A group chat's id is also its address until other addresses are set. */
    public void setId(String id) {
        this.id = id;
        if (jid == null)
            jid = id;
        if (roomJid == null)
            roomJid = id;
    }

    public void setDisplayOptions(boolean statusOrder, boolean showOffline) {
        this.statusOrder = statusOrder;
        this.showOffline = showOffline;
        Vector old = members;
        members = new Vector(old.size());
        int size = old.size();
        for (int i = 0; i < size; i++) {
            insertSorted((Account) old.elementAt(i));
        }
    }

    private int indexOfJid(String jid) {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (((Account) members.elementAt(i)).matchesJid(jid)) {
                return i;
            }
        }
        return -1;
    }

    /** True when a should be listed before b. */
    private boolean before(Account a, Account b) {
        if (statusOrder && a.isOnline() != b.isOnline()) {
            return a.isOnline();
        }
        String an = a.getDisplayName() == null ? "" : a.getDisplayName().toLowerCase();
        String bn = b.getDisplayName() == null ? "" : b.getDisplayName().toLowerCase();
        return an.compareTo(bn) < 0;
    }

    private void insertSorted(Account account) {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (before(account, (Account) members.elementAt(i))) {
                members.insertElementAt(account, i);
                return;
            }
        }
        members.addElement(account);
    }

    /** Adds the contact unless a member with its jid is already there. */
    public void add(Account account) {
        if (account == null || indexOfJid(account.jid) != -1)
            return;
        insertSorted(account);
    }

    public void remove(Account account) {
        if (account == null)
            return;
        int index = indexOfJid(account.jid);
        if (index != -1) {
            members.removeElementAt(index);
        }
    }

    /** Moves a member to its place after a change of name or presence; others are ignored. */
    public void update(Account account) {
        int index = indexOfJid(account.jid);
        if (index == -1)
            return;
        members.removeElementAt(index);
        insertSorted(account);
    }

    /** The live member vector. */
    public Vector getMembers() {
        return members;
    }

    public int getMemberCount() {
        return members.size();
    }

    /** The members shown in the tree: none while the group is closed, else all of them, or only the available ones. */
    public Vector getVisibleContacts() {
        if (!expanded)
            return new Vector();
        if (showOffline)
            return members;
        Vector visible = new Vector(members.size());
        int size = members.size();
        for (int i = 0; i < size; i++) {
            Account a = (Account) members.elementAt(i);
            if (a.isOnline()) {
                visible.addElement(a);
            }
        }
        return visible;
    }

    public Account[] getContactArray() {
        Account[] array = new Account[members.size()];
        members.copyInto(array);
        return array;
    }

    public boolean hasOnlineMembers() {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (((Account) members.elementAt(i)).isOnline())
                return true;
        }
        return false;
    }

    /** A group chat needs a reachable member that can join one. */
    public boolean canChat() {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            Account a = (Account) members.elementAt(i);
            if (a.isGroupTarget() && a.isReachable())
                return true;
        }
        return false;
    }

    /** A group message needs a member that accepts text messages. */
    public boolean canMessage() {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (((Account) members.elementAt(i)).canSendMessage())
                return true;
        }
        return false;
    }

    /** A group call needs a member that can be called. */
    public boolean canVoiceCall() {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (((Account) members.elementAt(i)).canVoiceCall())
                return true;
        }
        return false;
    }

    /** Renaming, deleting and editing apply to the user's own non-empty groups. */
    public boolean supportsGroupActions() {
        return !isDefault && members.size() > 0;
    }

    /** Members with unread messages in the message log. */
    public int getUnreadCount() {
        Hashtable senders = MessageStore.getUnreadSenders(1);
        int count = 0;
        int size = members.size();
        for (int i = 0; i < size; i++) {
            Account a = (Account) members.elementAt(i);
            if (a.jid != null && senders.containsKey(a.jid.toLowerCase()))
                count++;
        }
        return count;
    }
}
