/*
 * Shows a message request with a menu that depends on the mode, and can switch in place to a
 * checklist of contacts that the notice is passed on to. In the viewing state the screen lists the
 * message, its notice and the menu. In the selecting state it rebuilds itself as a multi-select
 * list of other nimbuzz-network contacts, with an editing input field. Menu picks arrive in
 * onItemChosen and sending happens in onLeftSoftKey. Dialogs opened with this screen as listener
 * come back through onDialogConfirmed, onDialogCancelled or onDialogTimedOut. Leaving goes to the
 * main screen, to inbox screen 8, or to the given fallback code.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Displays a visual selection screen from an incoming message item,
 * giving the user the option to accept or reject the message.
 */
public class SelectionScreen extends ListScreen2 implements ScreenCallback, ListListener {

    /**
     * Screen shown on leaving instead of the default one; -1 if none was given.
     */
    private int fallbackCode = -1;

    /**
     * The chosen action for the selection.
     */
    private int mode;

    /**
     * The current state of the SelectionScreen.
     */
    private int state;

    /*
     * Screen states for SelectionScreen.
     */
    private static final int MAIN_STATE_VIEWING     = 1;
    /**
     * Entered through the forward entry (code 2) and left again through onCancel.
     */
    private static final int MAIN_STATE_SELECTING   = 2;

    /**
     * The message request that caused invocation of the selection screen.
     */
    private MessageItem request;

    /**
     * Notice text shown to the user and passed on to the selected contacts.
     */
    private String notice;

    /**
     * Whether cancelling returns to the previous screen.
     */
    private boolean fromMenu;

    /**
     * Contacts offered in the selection list.
     */
    private Vector contacts;

    /**
     * The checklist of contacts to pass the notice on to.
     */
    private CheckList selectionList;

    /**
     * The currently selected contact.
     */
    private Account currentItem;

    /**
     * The state is set before updateEmptyHint and updateInputField because both switch on it; a new
     * screen always starts in the viewing state.
     */
    public SelectionScreen(int mode, MessageItem request, boolean fromMenu) {
        this.mode = mode;
        this.request = request;
        state = MAIN_STATE_VIEWING;
        this.fromMenu = fromMenu;
        updateEmptyHint();
        updateInputField();
    }

    /**
     * Runs after the delegated constructor, so it overwrites the -1 default and later exits go to
     * this code instead of inbox screen 8.
     */
    public SelectionScreen(int mode, MessageItem request, int fallbackCode) {
        this(mode, request, false);
        this.fallbackCode = fallbackCode;
    }

    public void onFire() {
    }

    /**
     * Builds the title and items for the current state; onItemChosen and onCancel change the state
     * and then call reset.
     */
    public void initContent() {
        String caption;
        // Mode 3 is the read-only variant and gets its own title; a sent message (mode 2) names its recipient.
        if (mode != 3) {
            // Titles are shortened with ellipsize to fit the screen width in the large font.
            caption = MessageItem.ellipsize(largeFont, width, MainApp.getText(mode == 2 ? Strings.FORMAT_TO : Strings.NOTICE_TITLE, request.address));
        } else {
            caption = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.NOTICE_TITLE_READ_ONLY, request.address));
        }
        setTitle(caption);
        switch (state) {
            case MAIN_STATE_VIEWING:
                // The first dialog always shows the message text followed by its time text.
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, request.text + " " + request.timeText, largeFont));
                // Mode 7 leaves notice untouched, so on a fresh screen it stays null and no notice
                // dialog is added.
                if (mode != 4 && mode != 7) {
                    notice = MessageStore.getMessageText(mode, request.top);
                } else if (mode == 4) {
                    notice = MainApp.getText(Strings.CONTACT_NOTICE_TEXT, request.address);
                }
                if (notice != null) {
                    addItem(new AlertDialog(0, 20, 8, 4, 2, 2, this, notice, smallFont));
                }
                MessageItem[] menuItems = null;

                // Codes 1, 2 and 3 match the cases in onItemChosen: contact submenu, forward, and
                // close. A mode outside 1 to 4 leaves menuItems null and gets no main menu.
                switch (mode) {
                    case 1:
                        menuItems = new MessageItem[4];
                        menuItems[0] = new MessageItem(1, MainApp.getText(Strings.MENU_CONTACT), null, true, true);
                        menuItems[1] = new MessageItem(2, MainApp.getText(Strings.MENU_FORWARD));
                        menuItems[2] = new MessageItem(false, false);
                        menuItems[3] = new MessageItem(3, MainApp.getText(Strings.MENU_DELETE));
                        break;
                    case 2:
                        menuItems = new MessageItem[3];
                        menuItems[0] = new MessageItem(2, MainApp.getText(Strings.MENU_FORWARD));
                        menuItems[1] = new MessageItem(false, false);
                        menuItems[2] = new MessageItem(3, MainApp.getText(Strings.MENU_DELETE));
                        break;

                    case 3:
                        menuItems = new MessageItem[1];
                        menuItems[0] = new MessageItem(3, MainApp.getText(Strings.MENU_DELETE));
                        break;

                    case 4:
                        menuItems = new MessageItem[3];
                        menuItems[0] = new MessageItem(1, MainApp.getText(Strings.MENU_CONTACT), null, true, true);
                        menuItems[1] = new MessageItem(false, false);
                        menuItems[2] = new MessageItem(3, MainApp.getText(Strings.MENU_DELETE));
                        break;
                }

                setMainMenu(menuItems);
                break;
            case MAIN_STATE_SELECTING:
                // The list is pruned below by removing elements, so the captions and the indexes
                // used in onLeftSoftKey both reflect only the kept contacts.
                contacts = context.getSortedContacts(false);
                if (contacts != null) {
                    selectionList = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                    addItem(selectionList);
                    selectionList.setHeader(MainApp.getText(Strings.SELECT_CONTACTS_HEADER), smallFont);
                    Account c;
                    // keep only other contacts on the nimbuzz network
                    for (int i = 0; i < contacts.size();) {
                        c = (Account) contacts.elementAt(i);
                        if (!c.matchesJid(request.sender) && c.network.equals("nimbuzz")) {
                            i++;
                        } else {
                            // The index is not advanced after a removal because later elements
                            // shift down; removing b from [a, b, c] puts c at b's index, so c is
                            // checked next.
                            contacts.removeElementAt(i);
                        }
                    }

                    if (contacts.size() > 0) {
                        // Captions are built in contacts order, so check flag i in
                        // onLeftSoftKey maps to contacts element i.
                        String[] items = new String[contacts.size()];
                        int i = 0;
                        int size = contacts.size();
                        while (i < size) {
                            items[i] = ((Account) contacts.elementAt(i)).name;
                            i++;
                        }
                        selectionList.setItems(items);
                        // The send label appears only when at least one contact survives the
                        // filter.
                        setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
                    } else {
                        AlertDialog al = new AlertDialog(0, 20, 8, 0, 2, 2, this, MainApp.getText(Strings.NO_CONTACTS_MESSAGE), smallFont);
                        addItem(al);
                        // The no-contacts dialog takes the place of the empty hint that
                        // updateEmptyHint turned on for this state.
                        showEmptyHint = false;
                    }
                } else {
                    AlertDialog al = new AlertDialog(0, 20, 8, 0, 2, 2, this, MainApp.getText(Strings.NO_CONTACTS_MESSAGE), smallFont);
                    addItem(al);
                    showEmptyHint = false;
                }
                // The selecting state has no main menu; only the soft-key labels remain.
                setMainMenu(null);
                break;
        }
        setRightLabel(MainApp.getText(Strings.BACK_LABEL));
    }

    /**
     * While selecting, the list reports its own offset, or 0 when no list was made because there
     * were no contacts.
     */
    public int getScrollOffset() {
        if (state == MAIN_STATE_SELECTING) {
            if (selectionList != null) {
                return selectionList.getScrollOffset();
            }
        } else {
            return super.getScrollOffset();
        }
        return 0;
    }

    public void paintContent(Graphics graphics) {
    }

    /**
     * Mirrors getScrollOffset: the list height while selecting, 0 without a list, otherwise the
     * base height.
     */
    public int getContentHeight() {
        if (state == MAIN_STATE_SELECTING) {
            if (selectionList != null) {
                return selectionList.getContentHeight();
            }
            return 0;
        }
        return super.getContentHeight();
    }

    /**
     * Selects the item with the given caption.
     */
    public synchronized void select(String caption) {
        // A missing list, no items, or a caption not found (index -1) leaves focus unchanged;
        // otherwise the match is focused, scrolled into view and repainted.
        if (selectionList != null) {
            String[] items = selectionList.getItems();
            if (items != null) {
                int index = MessageItem.indexOf(items, caption);
                if (index != -1) {
                    selectionList.setFocus(index);
                    selectionList.ensureVisible();
                    context.repaint();
                }
            }
        }
    }

    /**
     * This must pair with onInputShown. Both add or subtract inputField.getPanelHeight(), so
     * listHeight only returns to its old value if that height is unchanged between the calls.
     * inputField exists only after the selecting state has been entered once.
     */
    public synchronized void onInputHidden() {
        listHeight += inputField.getPanelHeight();
        if (selectionList != null) {
            selectionList.setHeight(listHeight);
            // The scroll offset is reset to 0 before ensureVisible, so the focused row is brought
            // into view starting from the top.
            selectionList.setScrollOffset(0);
            selectionList.ensureVisible();
        }
    }

    /**
     * This undoes the growth from onInputHidden but keeps the scroll offset.
     */
    public synchronized void onInputShown() {
        listHeight -= inputField.getPanelHeight();
        if (selectionList != null) {
            selectionList.setHeight(listHeight);
        }
    }

    /**
     * Focus wraps around the ends only while selecting contacts.
     */
    public boolean isWrapAround() {
        return (state != MAIN_STATE_VIEWING);
    }

    /**
     * Viewing hides the empty hint; selecting shows it until initContent finds no contacts and
     * turns it off.
     */
    private void updateEmptyHint() {
        switch (state) {
            case MAIN_STATE_VIEWING:
                showEmptyHint = false;
                break;
            case MAIN_STATE_SELECTING:
                showEmptyHint = true;
                break;
        }
    }

    /**
     * The input field is made on the first entry into the selecting state and kept after that;
     * later switches only turn editing on or off.
     */
    private void updateInputField() {
        switch (state) {
            case MAIN_STATE_SELECTING:
                if (inputField == null) {
                    inputField = new MessageItem(1, smallFont, footerHeight, this);
                }
                inputField.setEditing(true);
                break;
            default:
                if (inputField != null) {
                    inputField.setEditing(false);
                }
                break;
        }
    }

    public boolean handleCustomKey(int type, int keyCode) {
        return false;
    }

    /**
     * Outside the selecting state the previous screen is restored; while selecting, the inbox for
     * the current mode is shown, and for mode 3 nothing happens.
     */
    public void onDialogTimedOut(int command) {
        if (state != MAIN_STATE_SELECTING) {
            context.restoreScreen();
        } else {
            if (mode != 3) {
                context.showInbox(mode);
            }
        }
    }

    /**
     * Routes exactly as onDialogTimedOut does.
     */
    public void onDialogCancelled(int value) {
        if (state != MAIN_STATE_SELECTING) {
            context.restoreScreen();
        } else {
            if (mode != 3) {
                context.showInbox(mode);
            }
        }
    }

    /**
     * Any command other than 2 rejects the request through MessageStore before leaving, to screen 8
     * unless a fallback code was given.
     */
    public void onDialogConfirmed(int command) {
        if (command != 2) {
            MessageStore.deleteLogEntry(mode, request.top);

            if (fallbackCode == -1) {
                context.showInbox(8);
            } else {
                context.showInbox(fallbackCode);
            }
        } else {
            // With command 2, a selecting screen moves to the inbox for its mode and a viewing
            // screen restores the previous one.
            if (state == MAIN_STATE_SELECTING) {
                context.showInbox(mode);
            } else {
                context.restoreScreen();
            }
        }
    }

    /**
     * Back from selecting returns to viewing in place, updating the input field and hint before
     * reset rebuilds the content. From viewing, the screen leaves to the main screen when opened
     * from the menu, or else to the fallback or inbox screen 8.
     */
    public void onCancel() {
        if (state == MAIN_STATE_SELECTING) {
            state = MAIN_STATE_VIEWING;
            updateInputField();
            updateEmptyHint();
            reset();
        } else if (fromMenu) {
            context.showMainScreen();
        } else {
            if (fallbackCode == -1) {
                context.showInbox(8);
            } else {
                context.showInbox(fallbackCode);
            }
        }
    }

    /**
     * Each checked contact gets the notice. The flags line up with contacts as it was filtered in
     * initContent.
     */
    public void onLeftSoftKey() {
        if (state == MAIN_STATE_SELECTING) {
            // With nothing checked, nothing is sent and an info dialog says so; both outcomes use
            // dialog code 2 with this screen as listener.
            if (selectionList.getSelectedCount() != 0) {
                boolean[] selected = selectionList.getSelectedFlags();
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        // Each send goes through the active capability to the contact's jid,
                        // carrying the notice built in initContent.
                        context.getActiveCapability().sendNotice(((Account) contacts.elementAt(i)).jid, notice);
                    }
                }
                context.showInfo(2, null, MainApp.getText(Strings.NOTICE_SENT_MESSAGE), this);
            } else {
                context.showInfo(2, null, MainApp.getText(Strings.NO_SELECTION_MESSAGE), this);
            }
        }
    }

    public void onItemChosen(MessageItem item) {
        Account account = null;
        // lastKey is the code given to the menu entry: 1 to 3 come from the main menu built in
        // initContent, and 11 to 14 from the contact submenu built in case 1.
        switch (item.lastKey) {
            case 3:
                // The confirmation uses code 7 with this screen as listener; onDialogConfirmed
                // deletes the log entry for any command other than 2.
                context.showInfo(7, null, MainApp.getText(Strings.DELETE_MESSAGE_CONFIRMATION), this);
                break;
            case 2:
                state = MAIN_STATE_SELECTING;
                updateInputField();
                updateEmptyHint();
                // The input field and hint are updated before reset, so the rebuilt content sees
                // the selecting state.
                reset();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // A sender with no known account gets a new Account built from the request, so the
                // actions below always have a target.
                account = context.findAccount(request.sender);
                if (account == null) {
                    account = new Account(request.sender, request.address, null, null, 0, null);
                }
                currentItem = account;
                context.getPendingSession().setSelection(currentItem);
                context.getPendingSession().clearSelection();
                // Each submenu code sets a different pending action before resolveTarget; code 13
                // also sets pageIndex to 3 first.
                switch (item.lastKey) {
                    case 11:
                        ChatSession.setPendingAction(3);
                        context.getPendingSession().resolveTarget();
                        break;
                    case 12:
                        ChatSession.setPendingAction(1);
                        context.getPendingSession().resolveTarget();
                        break;
                    case 13:
                        pageIndex = 3;
                        ChatSession.setPendingAction(2);
                        context.getPendingSession().resolveTarget();
                        break;
                    case 14:
                        ChatSession.setPendingAction(4);
                        context.getPendingSession().resolveTarget();
                        break;
                }
                break;
            case 1:
                account = context.findAccount(request.sender);
                if (account == null) {
                    account = new Account(request.sender, request.address, null, null, 0, null);
                }
                // canRequestInfo decides whether the call entry, shown only when profiles are
                // supported, is enabled.
                boolean viewable = account.canRequestInfo();
                String toggle = MainApp.getText(Strings.MENU_START_CHAT);
                boolean toggleFlag = false;
                ChatScreen c = context.getChatScreen();
                if (c != null) {
                    // When the chat screen already holds this account, the entry reads go to chat
                    // and canToggle is asked with true.
                    if (c.containsEntry(account)) {
                        // the chat screen already holds this contact
                        toggle = MainApp.getText(Strings.MENU_GO_TO_CHAT);
                        toggleFlag = true;
                    }
                }
                boolean toggleEnabled = account.canToggle(toggleFlag);

                boolean canBlock = account.canBlock();
                boolean canMute = account.canMute();
                // There are always three entries, plus the call entry when profiles are supported;
                // count fills the array in the same order, so with profiles the four slots hold
                // codes 12, 11, 13 and 14.
                int entryCount = 3;

                if (Nimbuzz.isProfileSupported()) {
                    entryCount++;
                }
                MessageItem[] items = new MessageItem[entryCount];
                int count = 0;
                items[count++] = new MessageItem(12, toggle, null, toggleEnabled, false);

                if (Nimbuzz.isProfileSupported()) {
                    items[count++] = new MessageItem(11, MainApp.getText(Strings.MENU_CALL), null, viewable, false);
                }
                items[count++] = new MessageItem(13, MainApp.getText(Strings.MENU_SEND_MESSAGE), null, canBlock, false);
                items[count++] = new MessageItem(14, MainApp.getText(Strings.MENU_CONTACT_PROFILE), null, canMute, false);
                showMenu(items, item, account.name);
                break;
        }
    }
}
