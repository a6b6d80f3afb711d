package unnamed;

import com.nimbuzz.Nimbuzz;

/**
 * The phone-book side of the phone-contacts screens (SelectionScreen2): it reads the device's
 * phone book (PhoneBookReader), builds the upload entries (ChatSession's phone-book contact role)
 * from the stored contacts and sends them, reads the phone book (readPhoneBook), and opens a message to a number. The server's replies go to the registered
 * screen as a NodeListener (isAddRequest with type 3 or 4, isRosterResult). MainApp keeps one
 * shared instance (getPhonebook); SelectionScreen2 also makes its own.
 */
public class PhonebookSync {
    private SelectionScreen2 screen;

    public PhonebookSync(SelectionScreen2 screen) {
        this.screen = screen;
    }

    /**
     * The screen that gets the replies of the next requests.
     */
    public void setScreen(SelectionScreen2 screen) {
        this.screen = screen;
    }

    /**
     * An empty upload entry for the contact; the caller adds its numbers with addProtocol.
     */
    public ChatSession createSession(String firstName, String lastName) {
        return new ChatSession(null, firstName, lastName);
    }

    /**
     * Adds the entries to the phone book kept on the server.
     */
    public void sendSessions(ChatSession[] entries) {
        Capability session = MainApp.getCapabilityStatic();
        session.setListener(screen);
        session.addContacts(entries);
    }

    /**
     * Uploads every phone contact stored on the device; with none stored, says so.
     */
    public void sendAll() {
        ContactInfo[] stored = MessageStore.loadContactInfo();
        if (stored == null || stored.length == 0) {
            MainApp.getInstance().showInfo(3, null, null, MainApp.getText(Strings.MSG_NO_ENTRIES), screen, null);
            return;
        }
        sendSessions(toSessions(stored));
    }

    /**
     * Uploads the contacts of the phone-contacts group shown in the contact list.
     */
    public void sendPending() {
        sendSessions(toSessions(MainApp.getInstance().getPhoneContacts()));
    }

    /**
     * Reads the device's phone book (PhoneBookReader): the screen gets its entries through
     * onEntries, or onSecurityError when the phone book can't be read.
     */
    public void readPhoneBook() {
        new PhoneBookReader(screen).start();
    }

    /**
     * After the roster reply: the phone-contacts group takes the screen's list, and the progress
     * dialog closes.
     */
    public void setItems(ContactInfo[] items) {
        MainApp app = MainApp.getInstance();
        SortedItemList group = app.getContactInfoGroup();
        if (group != null && items != null) {
            group.setAll(items);
        }
        app.restoreScreen();
    }

    /**
     * Opens the phone's message editor for the number (an "sms:" request to the platform).
     */
    public void openSmsEditor(String number) {
        try {
            Nimbuzz.getInstance().platformRequest("sms:" + number);
        } catch (Exception e) {
            MainApp.getInstance().showAlert(e.getMessage(), true, false);
        }
    }

    /**
     * One upload entry per contact, with each of its numbers and their types.
     */
    private ChatSession[] toSessions(ContactInfo[] contacts) {
        if (contacts == null) {
            return new ChatSession[0];
        }
        ChatSession[] entries = new ChatSession[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            entries[i] = createSession(contacts[i].getFirstName(), contacts[i].getLastName());
            String[] numbers = contacts[i].getNumbers();
            int[] types = contacts[i].getNumberTypes();
            for (int j = 0; numbers != null && j < numbers.length; j++) {
                entries[i].addProtocol(numbers[j], types[j]);
            }
        }
        return entries;
    }
}
