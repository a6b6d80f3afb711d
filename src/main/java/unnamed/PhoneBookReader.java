package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Reads the device's phone book (JSR-75 PIM, only where the MIDlet class's hasContactInfo()) on a thread of
 * its own and hands the contacts to the listener's onEntries as phone-book entries: ChatSession's
 * phone-book contact role (as PhonebookSync.createSession makes them), first name in country,
 * last name in address, each number with its JSR-75 attribute bits as its type. Contacts
 * without a number are left out; a contact without a name is named by its first number. A
 * refused access (SecurityException) or an unreadable phone book (PIMException) goes to
 * onSecurityError instead.
 */
public class PhoneBookReader implements Runnable {
    private final ActionListener listener;

    public PhoneBookReader(ActionListener listener) {
        this.listener = listener;
    }

    /** Starts the reading; the listener is called from the reading thread. */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        ChatSession[] entries;
        try {
            entries = read();
        } catch (SecurityException e) {
            listener.onSecurityError(e);
            return;
        } catch (PIMException e) {
            listener.onSecurityError(e);
            return;
        }
        listener.onEntries(entries);
    }

    /** The phone book's contacts that have a number, in the phone book's order. */
    public static ChatSession[] read() throws PIMException {
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        Vector entries = new Vector();
        try {
            for (Enumeration items = list.items(); items.hasMoreElements();) {
                ChatSession entry = toEntry((Contact) items.nextElement());
                if (entry != null) {
                    entries.addElement(entry);
                }
            }
        } finally {
            list.close();
        }
        ChatSession[] result = new ChatSession[entries.size()];
        entries.copyInto(result);
        return result;
    }

    private static ChatSession toEntry(Contact contact) {
        int count = contact.countValues(Contact.TEL);
        if (count == 0) {
            return null;
        }
        String first = "";
        String last = "";
        if (contact.countValues(Contact.NAME) > 0) {
            String[] name = contact.getStringArray(Contact.NAME, 0);
            first = text(name, Contact.NAME_GIVEN);
            last = text(name, Contact.NAME_FAMILY);
        }
        if (first.length() == 0 && last.length() == 0) {
            first = contact.getString(Contact.TEL, 0);
        }
        ChatSession entry = new ChatSession(null, first, last);
        for (int i = 0; i < count; i++) {
            entry.addProtocol(contact.getString(Contact.TEL, i), contact.getAttributes(Contact.TEL, i));
        }
        return entry;
    }

    private static String text(String[] values, int index) {
        if (values == null || index >= values.length || values[index] == null) {
            return "";
        }
        return values[index].trim();
    }
}
