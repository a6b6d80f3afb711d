/*
 * Drives one screen whose behaviour changes with mode: it selects sorted ChatSession entries to
 * store as contacts, uploads checked phone contacts, starts send and send-all runs, adds a contact
 * typed in by hand, picks numbers to compose to, and manages the stored contact group. initContent
 * builds the rows, title and soft keys for the current mode. The key handlers onLeftSoftKey,
 * onCancel and onItemChosen change mode and then call updateInputField, updateEmptyHint and reset,
 * in that order. Changes to contacts update both the group held in store and MessageStore records,
 * and dirty records that such a change happened. The static instance and the static helpers give
 * code outside the class access to the latest screen's state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SelectionScreen2 extends ListScreen2 implements
        ActionListener, NodeListener, ListListener, ScreenCallback {

    /**
     * Reassigned by every constructor. Alerts that pass instance as their callback, and the
     * phonebook registration in onLeftSoftKey, therefore target the newest screen, not necessarily
     * this one.
     */
    private static SelectionScreen2 instance;
    /**
     * Set true after a successful add, a server add or remove reply, or markDirty. Set false on a
     * failed add or remove reply. On key 3, onDialogConfirmed reads it to choose between
     * restoreScreen and showContactInfoSelection.
     */
    private boolean dirty = false;
    /**
     * Set only by the ChatSession constructor. In SELECT_MODE it makes key 3 confirmation go to
     * showSignIn(8, ...) and makes back go to the main screen instead of manage mode.
     */
    private boolean autoSelect = false;
    private TextField nameField, numberField, lastNameField;
    /**
     * Taken once from context.getContactInfoGroup() at construction. replaceItem, ADD_MODE and
     * removal replies change it together with the matching MessageStore record.
     */
    private SortedItemList store;

    /**
     * Filled by menu key 1 in COMPOSE_MODE with the display text of each checked row, in row
     * order. It runs parallel to selectedValues.
     */
    private String[] selectedDisplays;

    /**
     * Phone numbers of the checked COMPOSE_MODE rows, in row order. This array is handed to
     * showSignIn(14, ...).
     */
    private String[] selectedValues;

    private int mode;
    /**
     * Created by initContent only in the list-based modes, and only when there is something to
     * list. Several handlers check it for null before use.
     */
    private CheckList list;
    /**
     * Set by the contacts constructor. In SAVE_MODE and MANAGE_MODE, row i shows phoneContacts[i],
     * and selectedContact and the save loop depend on that alignment.
     */
    private ContactInfo[] phoneContacts;

    /**
     * One phone number per COMPOSE_MODE row, indexed like the list rows.
     */
    private String[] values;

    /**
     * The "name (number)" label of each COMPOSE_MODE row, at the same index as values.
     */
    private String[] displays;

    /**
     * Sorted result of sortByName. SELECT_MODE shows row i as entries[i].getLocation(), and
     * saveSelected maps flag i back to entries[i].
     */
    private ChatSession[] entries;

    // case-insensitive insertion sort by display name
    private ChatSession[] sortByName(ChatSession[] sessions) {
        // Null or empty input gives null, so initContent's SELECT_MODE branch sees no entries and
        // shows the no-entries alert instead of a list.
        if (sessions == null || sessions.length <= 0) return null;
        Vector sortedEntries = new Vector(sessions.length);
        int inserted;
        for (int i = 0; i < sessions.length; ++i) {
            inserted = 0;
            ChatSession entry = sessions[i];
            int len = sortedEntries.size();
            if (len==0) sortedEntries.addElement(entry);
            else {
                for (int j=0; j<len; ++j) {
                    ChatSession sorted = (ChatSession)sortedEntries.elementAt(j);
                    String sortedKey = sorted.getLocation().toLowerCase();
                    // The key is getLocation() in lower case. The new entry goes before the first
                    // stored entry whose key is equal or larger, so equal keys end up in reverse
                    // input order. For example, "b", "A", "a" gives [b], then [A, b], then [a, A,
                    // b].
                    if (entry.getLocation().toLowerCase().compareTo(sortedKey) <= 0) {
                        inserted = 1;
                        sortedEntries.insertElementAt(entry, j);
                        break;
                    }
                }
                // No stored key was equal or larger, so the entry belongs at the end.
                if (inserted==0) sortedEntries.addElement(entry);
            }
        }
        sessions = new ChatSession[sortedEntries.size()];
        sortedEntries.copyInto(sessions);
        return sessions;
    }

    /**
     * Every dialog key is handled the same way on cancel: the previous screen comes back.
     */
    public void onDialogCancelled(int k) {
        context.restoreScreen();
    }

    public void paintContent(Graphics g) {
    }

    public void onDialogConfirmed(int k) {
        // Key 3 is the acknowledgement of the info dialogs this screen shows. Key 7 is the delete
        // confirmation opened from the manage menu.
        switch (k) {
        case 3:
            if (mode==SELECT_MODE && autoSelect) {
                context.showSignIn(8, MainApp.getFirstPendingContact());
            }
            else if (!dirty) context.restoreScreen();
            else context.showContactInfoSelection();
            return;
        case 7:
            // pageIndex 1 is set by menu key 11 just before the confirmation opens. A key 7 reply
            // without it does nothing.
            if (mode==MANAGE_MODE && pageIndex==1) {
                ContactInfo c = selectedContact();
                if (c==null) { context.restoreScreen(); return; }
                context.getContactInfoGroup().remove(c);
                // When the last contact is removed, the group is also collapsed.
                if (context.getContactInfoGroup().size()==0) {
                    context.getContactInfoGroup().expanded = false;
                }
                MessageStore.deleteContact(c.recordId);
                // The contact list view is reopened after removal, so it no longer shows the
                // deleted contact.
                context.showContactInfoSelection();
            }
            return;
        }
    }

    public void onSecurityError(Exception e) {
        // A SecurityException shows a fixed localized message. Any other exception shows its own
        // message, with the second showAlert flag set to true.
        if (e instanceof SecurityException) {
            this.context.showAlert(
                    MainApp.getText(Strings.MSG_SECURITY),
                    false, false);
        }
        else {
            this.context.showAlert(e.getMessage(), true, false);
        }
    }

    public void onItemSelected(int action, MessageItem item) {
    }

    public SelectionScreen2(ChatSession[] entries, boolean auto) {
        // The delegated constructor runs updateInputField and updateEmptyHint before entries is set.
        // Neither of them reads entries.
        this(SELECT_MODE);
        this.entries = sortByName(entries);
        autoSelect = auto;
    }

    /**
     * The delegated constructor reads only mode and the inherited fields, so assigning
     * phoneContacts afterwards does not affect the setup it performs.
     */
    public SelectionScreen2(int m, ContactInfo[] contacts) {
        this(m);
        phoneContacts = contacts;
    }

    public SelectionScreen2(int m) {
        // The static instance always points at the most recently constructed screen. Alerts and
        // phonebook calls that pass instance target that screen.
        instance = this;
        mode = m;
        // The group is captured here once. Later changes through store act on this same object,
        // the one onDialogConfirmed also reaches through context.
        store = context.getContactInfoGroup();
        updateInputField();
        updateEmptyHint();
    }

    /**
     * Delivers ChatSession entries and switches to SELECT_MODE. Entries are sorted before reset,
     * so the rebuilt rows come out in sorted order. restoreScreen then brings the screen back.
     */
    public void onEntries(ChatSession[] entries) {
        mode = SELECT_MODE;
        this.entries = sortByName(entries);
        updateInputField();
        reset();
        context.restoreScreen();
    }

    /**
     * Mode values are only compared in switch statements and equality checks, so they need only be
     * distinct.
     */
    private static final int SELECT_MODE = 1;
    private static final int SAVE_MODE = 2;
    private static final int SEND_MODE = 4;
    private static final int SENDALL_MODE = 5;
    private static final int ADD_MODE = 6;
    private static final int BROADCAST_MODE = 7;
    private static final int COMPOSE_MODE = 8;
    private static final int MANAGE_MODE = 9;

    /**
     * Matching is whatever store.find decides. The old copy is removed from the group and its
     * record deleted before the new contact is added and saved, so one match becomes exactly one
     * entry.
     */
    private void replaceItem(ContactInfo item) {
        ContactInfo existing = store.find(item);
        if (existing!=null) {
            store.remove(existing);
            MessageStore.deleteContact(existing.recordId);
        }
        store.add(item);
        MessageStore.saveContact(item);
    }

    /**
     * Focuses the row whose label matches key and scrolls it into view. A null list, null labels
     * or no match (index -1) leave the screen unchanged.
     */
    public synchronized void select(String key) {
        if (list!=null) {
            String[] labels = list.getItems();
            if (labels!=null) {
                int idx = MessageItem.indexOf(labels, key);
                if (idx!=-1) {
                    list.setFocus(idx);
                    list.ensureVisible();
                    context.repaint();
                }
            }
        }
    }

    /**
     * This and onInputShown change listHeight by the same amount in opposite directions. They must be
     * called in pairs, or the list height drifts a little on each unmatched call.
     */
    public synchronized void onInputHidden() {
        // Gives the list back the height of the input panel.
        listHeight += inputField.getPanelHeight();
        if (list!=null) {
            list.setHeight(listHeight);
            // The scroll offset is reset to 0 before ensureVisible, so the focused row is brought
            // into view from the top of the list.
            list.setScrollOffset(0);
            list.ensureVisible();
        }
    }

    public synchronized void onInputShown() {
        // Takes the input panel's height from the list. This must match the amount added back in
        // onInputHidden.
        listHeight -= inputField.getPanelHeight();
        if (list!=null) {
            list.setHeight(listHeight);
        }
    }

    private void updateEmptyHint() {
        // SEND_MODE and SENDALL_MODE show an AlertDialog hint as their whole content, so the
        // generic empty hint is turned off. The other modes enable it here, and some turn it off
        // again in initContent when they add their own alert.
        switch (mode) {
        case SEND_MODE:
        case SENDALL_MODE:
            showEmptyHint = false;
            break;
        default: showEmptyHint = true;
        }
    }

    public void onDialogTimedOut(int i) {
    }

    private void updateInputField() {
        // COMPOSE_MODE and MANAGE_MODE get a new editing input item on each call. Every other mode
        // keeps any existing item but stops its editing.
        switch (mode) {
        case COMPOSE_MODE:
        case MANAGE_MODE:
            inputField = new MessageItem(1, this.smallFont, this.fontSize, this);
            inputField.setEditing(true);
            break;
        default:
            if (inputField!=null) {
                inputField.setEditing(false);
            }
        }
    }

    public void initContent() {
        // The first switch builds the title and content items for the mode. The second switch sets
        // the soft key labels or the main menu, which depend on whether a list was created.
        switch (mode) {
        case SELECT_MODE:
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SELECT)));
            // When entries is non-empty, break skips the alert below. Otherwise control falls
            // through to the no-entries alert, and the generic empty hint is turned off.
            if (entries!=null && entries.length>0) {
                list = new CheckList(width, listHeight, 0, this, CheckList.MODE_MULTIPLE, smallFont);
                addItem(list);
                String[] labels = new String[entries.length];
                for (int i = 0; i < entries.length; ++i) {
                    labels[i] = entries[i].getLocation();
                }
                list.setItems(labels);
                list.setEnabled(true);
                break;
            }
            addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_NO_ENTRIES), smallFont));
            showEmptyHint = false;
            break;
        case SAVE_MODE:
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SAVE)));
            // With no phone contacts, SAVE_MODE adds neither a list nor an alert. The left label
            // is then cleared in the second switch.
            if (phoneContacts!=null && phoneContacts.length>0) {
                list = new CheckList(width, listHeight, 0, this, CheckList.MODE_MULTIPLE, smallFont);
                addItem(list);
                String[] labels = new String[phoneContacts.length];
                for (int i = 0; i < phoneContacts.length; ++i) {
                    labels[i] = phoneContacts[i].getFullName();
                }
                list.setItems(labels);
                list.setEnabled(true);
            }
            break;
        case SEND_MODE:
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SEND)));
            addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_SEND_HINT), smallFont));
            break;
        case SENDALL_MODE:
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SEND_ALL)));
            addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_SEND_ALL_HINT), smallFont));
            break;
        case ADD_MODE:
        case BROADCAST_MODE:
            {
                String title;
                // ADD_MODE and BROADCAST_MODE share one form and differ only in title. The second
                // switch sets soft keys only for ADD_MODE.
                if (mode!=ADD_MODE) {
                    title = MainApp.getText(Strings.TITLE_BROADCAST);
                }
                else {
                    title = MainApp.getText(Strings.TITLE_ADD);
                }
                setTitle(MessageItem.ellipsize(largeFont, width, title));
                nameField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.LABEL_NAME), largeFont);
                addItem(nameField);
                lastNameField = new TextField(0, 20, 2, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.LABEL_LAST_NAME), largeFont);
                addItem(lastNameField);
                int constraints = MessageItem.getPhoneConstraints();
                // Where the name fields pass 0 and 50, the number field passes the platform phone
                // constraints and 25.
                numberField = new TextField(0, 20, 2, 0, 2, 2, this, smallFont, constraints, 25, MainApp.getText(Strings.LABEL_PHONE_NUMBER), largeFont);
                addItem(numberField);
                break;
            }
        case COMPOSE_MODE:
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_COMPOSE)));
            if (phoneContacts!=null && phoneContacts.length>0) {
                list = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                addItem(list);
                // Both vectors start with room for two numbers per contact. They grow if contacts
                // have more.
                Vector labels = new Vector(phoneContacts.length * 2);
                Vector numbers = new Vector(phoneContacts.length * 2);
                // Each number gets its own row, and values and displays run parallel to those rows.
                // A contact "Ann" with numbers a1 and a2 gives the rows "Ann (a1)" and "Ann (a2)"
                // and the values a1 and a2. The capacity of twice the contact count is only an
                // initial size.
                for (int i = 0; i < phoneContacts.length; ++i) {
                    ContactInfo ci = phoneContacts[i];
                    String[] contactNumbers = ci.getNumbers();
                    for (int j = 0; j < contactNumbers.length; ++j) {
                        String number = contactNumbers[j];
                        labels.addElement(ci.getFullName() + " (" + number + ")");
                        numbers.addElement(number);
                    }
                }
                // values and displays are copied from the two vectors filled in step, so index i
                // in each refers to the same list row.
                values = new String[numbers.size()];
                displays = new String[values.length];
                numbers.copyInto(values);
                labels.copyInto(displays);
                String[] items = new String[labels.size()];
                labels.copyInto(items);
                list.setItems(items);
                if (mode==COMPOSE_MODE) {
                    list.setHeader(MainApp.getText(Strings.LABEL_COMPOSE_HEADER), smallFont);
                }
                break;
            }
            addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_NO_ENTRIES), smallFont));
            showEmptyHint = false;
            break;
        case MANAGE_MODE:
            {
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_MANAGE)));
                if (phoneContacts!=null && phoneContacts.length>0) {
                    // The manage list is built with null in place of the selection mode argument.
                    // Its rows are used only through the focused index.
                    list = new CheckList(width, listHeight, 4, this, null, null, smallFont);
                    addItem(list);
                    String[] labels = new String[phoneContacts.length];
                    for (int i = 0; i < phoneContacts.length; ++i) {
                        labels[i] = phoneContacts[i].getFullName();
                    }
                    list.setItems(labels);
                    break;
                }
                // The empty-manage message includes the roster menu label, which is passed as an
                // argument to the localized text.
                String rosterLabel = MainApp.getText(Strings.MENU_ROSTER);
                addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_EMPTY_MANAGE, rosterLabel), smallFont));
                showEmptyHint = false;
                break;
            }
        default:
            break;
        }
        switch (mode) {
        case SELECT_MODE:
        case SAVE_MODE:
            // With no list there is nothing to confirm, so the left key gets no label.
            if (list!=null) {
                if (mode==SELECT_MODE) {
                    setLeftLabel(MainApp.getText(Strings.CMD_SELECT));
                }
                else {
                    setLeftLabel(MainApp.getText(Strings.CMD_SEND));
                }
            }
            else {
                setLeftLabel(null);
            }
            setRightLabel(MainApp.getText(Strings.CMD_BACK));
            return;
        case SEND_MODE:
            setLeftLabel(MainApp.getText(Strings.CMD_SEND));
            setRightLabel(MainApp.getText(Strings.CMD_BACK));
            return;
        case SENDALL_MODE:
            setLeftLabel(MainApp.getText(Strings.CMD_SEND_ALL));
            setRightLabel(MainApp.getText(Strings.CMD_BACK));
            break;
        case ADD_MODE:
            setLeftLabel(MainApp.getText(Strings.CMD_ADD));
            setRightLabel(MainApp.getText(Strings.CMD_BACK));
            return;
        case COMPOSE_MODE:
            if (list!=null) {
                // The menu with keys 0 (select) and 1 (done) is installed only when the list
                // exists, which onItemChosen key 1 relies on.
                setMainMenu(new MessageItem[]{new MessageItem(0, MainApp.getText(Strings.MENU_SELECT)), new MessageItem(false, false), new MessageItem(1, MainApp.getText(Strings.MENU_DONE))});
            }
            setRightLabel(MainApp.getText(Strings.CMD_BACK));
            return;
        case MANAGE_MODE:
            {
                // Send and Save are enabled from the size of the stored roster group. onItemChosen
                // keys 6 and 7 still check phoneContacts separately.
                SortedItemList roster = context.getContactInfoGroup();
                boolean hasContacts;
                if (roster!=null && roster.size()>0) {
                    hasContacts = true;
                }
                else {
                    hasContacts = false;
                }
                // Menu keys map to onItemChosen: 7 is send, 8 is send all, 5 loads the roster, 6
                // is save, 4 is add. Slots 2 and 5 are separators.
                MessageItem[] menuItem = new MessageItem[7];
                menuItem[0] = new MessageItem(7, MainApp.getText(Strings.MENU_SEND), null, hasContacts, false);
                menuItem[1] = new MessageItem(8, MainApp.getText(Strings.MENU_SEND_ALL), null, true, false);
                menuItem[2] = new MessageItem(false, false);
                menuItem[3] = new MessageItem(5, MainApp.getText(Strings.MENU_ROSTER), null, true, false);
                menuItem[4] = new MessageItem(6, MainApp.getText(Strings.MENU_SAVE), null, hasContacts, false);
                menuItem[5] = new MessageItem(false, false);
                menuItem[6] = new MessageItem(4, MainApp.getText(Strings.MENU_ADD), null, true, false);
                setMainMenu(menuItem);
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                return;
            }
        default:
            break;
        }
    }

    public void onLeftSoftKey() {
        switch (mode) {
        case SELECT_MODE:
        case SAVE_MODE:
            // Without a list these modes have no left action.
            if (list==null) break;
            if (list.getSelectedCount()!=0) {
                if (mode!=SELECT_MODE) {
                    // The save path shows progress info 38 and then builds one upload session per
                    // checked phone contact.
                    context.showInfo(38, null, null, MainApp.getText(Strings.MSG_SAVING), this, null);
                    try {
                        PhonebookSync sync = new PhonebookSync(this);
                        ChatSession[] uploads = new ChatSession[list.getSelectedCount()];
                        boolean[] status = list.getSelectedFlags();
                        int k = 0;
                        // The checked flags line up with phoneContacts by index, as SAVE_MODE builds its
                        // rows. uploads is sized to the selected count, so k never passes its
                        // end.
                        for (int i = 0; i < status.length; ++i) {
                            if (!status[i]) continue;
                            ContactInfo ci = phoneContacts[i];
                            ChatSession upload = sync.createSession(ci.getFirstName(), ci.getLastName());
                            String[] numbers = ci.getNumbers();
                            int[] types = ci.getNumberTypes();
                            // types[j] is read for each number, so a contact needs at least as many
                            // number types as numbers.
                            for (int j = 0; j < numbers.length; ++j) {
                                upload.addProtocol(numbers[j], types[j]);
                            }
                            uploads[k++] = upload;
                        }
                        // Sessions are sent in the order of the checked rows.
                        sync.sendSessions(uploads);
                        return;
                    }
                    catch (Exception e) {
                        // Any exception while building or sending shows the add-failed info with
                        // instance as its callback.
                        context.showInfo(3, null, null, MainApp.getText(Strings.MSG_ADD_FAILED), instance, null);
                        break;
                    }
                }
                // Select mode shows progress and hands the work to a new thread running
                // SelectionWorker, with this screen and 1 as arguments.
                context.showInfo(38, null, null, MainApp.getText(Strings.MSG_SELECTING), this, null);
                new Thread(new SelectionWorker(this, 1)).start();
                return;
            }
            // Pressing the left key with nothing checked only shows a notice.
            context.showInfo(3, null, null, MainApp.getText(Strings.MSG_NONE_SELECTED), this, null);
            break;
        case SENDALL_MODE:
            context.showInfo(38, null, null, MainApp.getText(Strings.MSG_SENDING_ALL), this, null);
            // instance is registered with the phonebook before the send starts.
            context.getPhonebook().setScreen(instance);
            context.getPhonebook().sendAll();
            break;
        case SEND_MODE:
            context.showInfo(38, null, null, MainApp.getText(Strings.MSG_SENDING), this, null);
            // Pending sends start only when phone contacts are present. The progress info is shown
            // either way.
            if (phoneContacts!=null && phoneContacts.length>0) {
                context.getPhonebook().setScreen(instance);
                context.getPhonebook().sendPending();
            }
            break;
        case ADD_MODE:
            try {
                // test if name empty
                if (nameField.getText().trim().length()==0) {
                    selectItem(nameField);
                    throw new Exception(MainApp.getText(Strings.LABEL_NAME));
                }
                // test if number empty
                if (numberField.getText().trim().length()==0) {
                    selectItem(numberField);
                    throw new Exception(MainApp.getText(Strings.LABEL_PHONE_NUMBER));
                }
            }
            catch (Exception ex) {
                // Each thrown message is the label of the empty field, which selectItem has
                // already focused. That label fills the REQUIRED_FIELD text. Name is checked
                // before number.
                context.showInfo(3, null, MainApp.getText(Strings.REQUIRED_FIELD, ex.getMessage()), this);
                break;
            }
            // A hand-added contact has exactly one number, with type 0. The last name is taken as
            // typed and may be empty.
            ContactInfo item = new ContactInfo(nameField.getText(), lastNameField.getText(), new String[]{numberField.getText()}, new int[]{0});
            // If store.find reports a match, nothing is saved, dirty is left unchanged, and the
            // user sees the exists notice.
            if (store.find(item)==null) {
                store.add(item);
                MessageStore.saveContact(item);
                dirty = true;
                context.showInfo(3, null, null, MainApp.getText(Strings.MSG_ADDED), this, null);
            }
            else {
                context.showInfo(3, null, null, MainApp.getText(Strings.MSG_EXISTS), this, null);
            }
            break;
        }
    }

    public void onCancel() {
        // Back returns the sub-screens to MANAGE_MODE. COMPOSE_MODE and MANAGE_MODE leave for the
        // main screen.
        switch (mode) {
        case SELECT_MODE:
            // An automatic selection was not opened from manage mode, so back leaves for the main
            // screen instead.
            if (autoSelect) {
                context.showMainScreen();
                return;
            }
            mode = MANAGE_MODE;
            updateInputField();
            updateEmptyHint();
            reset();
            return;
        // Every sub-screen opened from the manage menu returns to MANAGE_MODE. The order is
        // updateInputField, then updateEmptyHint, then reset, so the rebuild sees the new input field and
        // hint setting.
        case SAVE_MODE:
        case SEND_MODE:
        case SENDALL_MODE:
        case ADD_MODE:
            mode = MANAGE_MODE;
            updateInputField();
            updateEmptyHint();
            reset();
            return;
        case COMPOSE_MODE:
        case MANAGE_MODE:
            context.showMainScreen();
            break;
        }
    }

    public void onFire() {
        switch (mode) {
        case MANAGE_MODE:
            // Fire opens a per-contact menu only in manage mode, and only when phone contacts
            // exist and a contact is focused.
            if (phoneContacts!=null && phoneContacts.length>0) {
                ContactInfo ci = selectedContact();
                if (ci==null) return;
                String[] numbers = ci.getNumbers();
                String label;
                // There are two extra slots, one for the separator and one for the delete entry
                // after the number entries.
                MessageItem[] menuItem = new MessageItem[numbers.length + 2];
                int i;
                // One send-SMS row is created per number, each with key 12. onItemChosen reads
                // item.index to pick which number to open. A contact with two numbers gives four
                // entries: two send rows, a separator and delete.
                for (i = 0; i < numbers.length; ++i) {
                    label = MainApp.getText(Strings.MENU_SEND_SMS)
                            + " " + numbers[i];
                    menuItem[i] = new MessageItem(12, label, null, true, false);
                }
                menuItem[i++] = new MessageItem(false, false);
                menuItem[i++] = new MessageItem(11, MainApp.getText(Strings.MENU_DELETE), null, true, false);
                CommandMenu menu = CommandMenu.create(menuItem, this, this, ci.getFullName());
                pushDialog(menu);
            }
            break;
        }
    }

    // soft keys handler
    public void onItemChosen(MessageItem item) {
        // lastKey carries the key given to each menu item. 0 and 1 come from the compose menu, 4
        // to 8 from the manage menu, and 11 and 12 from the per-contact menu.
        switch (item.lastKey) {
        case 0:
            // Key 0 enables the compose list so rows can be checked.
            if (mode==COMPOSE_MODE && list!=null) {
                list.setEnabled(true);
                context.repaint();
            }
            break;
        case 1:
            if (mode==COMPOSE_MODE) {
                if (list.getSelectedCount()==0) {
                    context.showInfo(3, null, MainApp.getText(Strings.MSG_NONE_SELECTED), this);
                    return;
                }
                int k = 0;
                selectedValues = new String[list.getSelectedCount()];
                selectedDisplays = new String[selectedValues.length];
                boolean[] status = list.getSelectedFlags();
                // Row i maps to values[i] and displays[i]. k advances only for checked rows, so it
                // ends equal to the selected count.
                for (int i = 0; i < status.length; ++i) {
                    if (!status[i]) continue;
                    selectedValues[k] = values[i];
                    selectedDisplays[k++] = displays[i];
                }
                context.showSignIn(14, selectedValues);
                return;
            }
            break;
        case 4:
            mode = ADD_MODE;
            updateInputField();
            updateEmptyHint();
            reset();
            break;
        case 5:
            context.showInfo(38, null, null, MainApp.getText(Strings.MSG_LOADING_ROSTER), this, null);
            // Progress info is shown first. The phonebook read is started with this screen as its
            // listener.
            new PhonebookSync(this).readPhoneBook();
            break;
        case 6:
            // Save and send switch modes only when phone contacts exist. Otherwise the menu choice
            // does nothing.
            if (phoneContacts!=null && phoneContacts.length>0) {
                mode = SAVE_MODE;
                updateInputField();
                updateEmptyHint();
                reset();
            }
            break;
        case 7:
            if (phoneContacts!=null && phoneContacts.length>0) {
                mode = SEND_MODE;
                updateInputField();
                updateEmptyHint();
                reset();
            }
            break;
        case 8:
            mode = SENDALL_MODE;
            updateInputField();
            updateEmptyHint();
            reset();
            break;
        case 11:
            ContactInfo ci = selectedContact();
            if (ci!=null) {
                // pageIndex 1 marks that a delete confirmation is open. Key 7 in onDialogConfirmed removes the
                // contact only when this flag is set.
                pageIndex = 1;
                context.showInfo(7, null, MainApp.getText(Strings.MSG_CONFIRM_DELETE, ci.getFullName()), this);
            }
            break;
        case 12:
            // item.index is the position of a number row in the per-contact menu, and the same
            // position in ci.getNumbers().
            int idx = item.index;
            ci = selectedContact();
            if (ci!=null) {
                context.getPhonebook().openSmsEditor(ci.getNumbers()[idx]);
            }
            break;
        }
    }

    public void onItems(int method, Vector items) {
    }

    public void onTimeout() {
    }

    public void onMediaError(Exception e, boolean z) {
    }

    public void onNodeAction(XmlNode node, int requestId) {
        // A roster result passes phoneContacts to the phonebook. Request id 3 handles successful
        // add and remove replies, and id 4 handles failures.
        if (node instanceof IqStanza) {
            IqStanza iq = (IqStanza)node;
            if (IqParser.isRosterResult(iq)) {
                context.getPhonebook().setItems(phoneContacts);
                return;
            }
            String errorMsg;
            switch (requestId) {
            case 3:
                if (IqParser.isAddRequest(iq)) {
                    dirty = true;
                    context.showInfo(3, null, null, MainApp.getText(Strings.MSG_ADD_DONE), instance, null);
                }
                else if (IqParser.isRemoveRequest(iq)) {
                    dirty = true;
                    // Each removed contact is matched through store.find. Contacts not in the
                    // store are skipped.
                    ContactInfo[] removed = IqParser.getRemovedContacts(iq);
                    if (removed!=null) {
                        int i;
                        for (i = 0; i < removed.length; ++i) {
                            // Each contact in the removal reply leaves the list and storage.
                            ContactInfo existing = store.find(removed[i]);
                            if (existing!=null) {
                                store.remove(existing);
                                MessageStore.deleteContact(existing.recordId);
                            }
                        }
                    }
                    context.showInfo(3, null, null, MainApp.getText(Strings.MSG_REMOVE_DONE), instance, null);
                }
                break;
            case 4:
                if (IqParser.isAddRequest(iq)) {
                    // A failed add or remove clears dirty, so a later back press in onDialogConfirmed goes
                    // straight back instead of refreshing.
                    dirty = false;
                    context.showInfo(3, null, null, MainApp.getText(Strings.MSG_ADD_FAILED), instance, null);
                    return;
                }
                else if (IqParser.isRemoveRequest(iq)) {
                    dirty = false;
                    context.showInfo(3, null, null, MainApp.getText(Strings.MSG_REMOVE_FAILED), instance, null);
                    return;
                }
                // When the error stanza is not an add or remove, the error text is read after
                // keepOnlyErrors. If there is no text, a generic request-failed message is used.
                IqParser.keepOnlyErrors(iq);
                errorMsg = IqParser.getErrorText(iq);
                if (errorMsg!=null) {
                    context.showInfo(3, null, errorMsg, this);
                }
                else {
                    context.showInfo(3, null, MainApp.getText(Strings.MSG_REQUEST_FAILED), this);
                }
                break;
            }
        }
    }

    public void onCaptured(byte[] media) {}

    public void onRecorded(byte[] media, long offset) {}

    /**
     * Marks a change and confirms it with the saved message, using instance as the callback.
     */
    public void markDirty() {
        dirty = true;
        context.showInfo(3, null, null, MainApp.getText(Strings.MSG_SAVED), instance, null);
    }

    public static SelectionScreen2 getInstance() {
        return instance;
    }

    /**
     * Returns the value just assigned, not the previous one.
     */
    public static boolean setDirty(SelectionScreen2 screen, boolean dirty) {
        return screen.dirty = dirty;
    }

    /**
     * Returns false when anything throws, including when the list is null. Contacts replaced
     * before the failure stay replaced.
     */
    public static boolean saveSelected(SelectionScreen2 screen) {
        int mode = screen.mode;
        try {
            boolean[] flags = screen.list.getSelectedFlags();
            for (int i = 0; i < flags.length; ++i) {
                if (!flags[i]) continue;
                // Flag index i is used directly as an index into entries. This relies on
                // initContent creating one SELECT_MODE row per entry, in entries order.
                screen.replaceItem(new ContactInfo(screen.entries[i].getCountry(), screen.entries[i].getLocality(),
                                            screen.entries[i].getProtocols(), screen.entries[i].getProtocolTypes()));
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isDirty(SelectionScreen2 screen) {
        return screen.dirty;
    }

    public static MainApp getApp(SelectionScreen2 screen) {
        return screen.context;
    }

    /**
     * Scrolling and content height come from the list when one exists, and from the base screen
     * otherwise.
     */
    public int getScrollOffset() {
        if (list==null) return super.getScrollOffset();
        return list.getScrollOffset();
    }

    /**
     * The focused row index is used as an index into phoneContacts. This holds only when there is one row
     * per contact in phoneContacts order, as the save and manage layouts build it.
     */
    private ContactInfo selectedContact() {
        if (list!=null) {
            // The focused index goes straight into phoneContacts with no range check.
            int k = list.getFocusedIndex();
            return phoneContacts[k];
        }
        return null;
    }

    public int getContentHeight() {
        if (list==null) return super.getContentHeight();
        return list.getContentHeight();
    }

    /**
     * This screen handles no custom keys and reports every one as unhandled.
     */
    public boolean handleCustomKey(int type, int value) {
        return false;
    }

}
