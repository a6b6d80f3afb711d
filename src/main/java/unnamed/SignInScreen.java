/*
 * Runs one list screen that changes its job with an integer state. The states cover accepting or
 * declining a pending authorization, a two-step add-contact flow, editing a contact's roster name,
 * linking and restoring contacts, and picking contacts for a group message, group chat, call, room
 * invite, share or send. Two more states give a registration form, each with a language list.
 * Items built in initContent are kept in fields, and the key and dialog handlers read those same
 * fields later, so a handler depends on initContent having run for the current state. Requests go
 * out through context.getActiveCapability(), and navigation goes through context.showMainScreen or
 * context.restoreScreen. Picked contacts are found by matching the list's selected flags index for
 * index against accountList or accounts.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen whose content, soft-key labels and actions all switch on the int state. initContent
 * builds the items. onLeftSoftKey, onCancel and onFire act on them. To move to another state,
 * set state, call updateInputField and updateEmptyHint, then call reset() so initContent runs again.
 */
public class SignInScreen extends ListScreen2 implements ActionListener, ListListener, ScreenCallback {

    /**
     * The contact the screen is about: the requester in state 1, the contact shown in state 4, the
     * link target in state 5 and the name in the state 6 prompt. getSessionLabel and
     * getAccountStatus read its subscription, so it must be non-null whenever they run.
     */
    private Account account;

    /**
     * Contacts supplied by the caller and listed in states 6, 10 and 11. In states 6 and 11
     * selected flag i is resolved against accounts[i], so the array must stay unchanged while the
     * list is shown. Only state 10 checks it for null.
     */
    private Account[] accounts;

    /**
     * Returns false for every key, so this screen adds no key handling of its own.
     */
    public boolean handleCustomKey(int keyCode, int action) {
        return false;
    }

    /**
     * Cleared each time state 5 is built and set once links have been sent. The dialog callbacks
     * then go to the main screen instead of back to the list.
     */
    private boolean selectionMade;

    /**
     * When non-null, state 1 reports both accept and decline through onPendingHandled(1,
     * defaultIndex) and chooses no next screen itself.
     */
    private MainApp actionHandler;

    /**
     * Static, so the value is shared by every instance. It is refreshed in state 3 of initContent
     * and read by the state 3 label switch and by state 3 of onLeftSoftKey.
     */
    private static Vector protocols;

    /**
     * Multi-select list of states 5 to 9, 11 and 17 to 19. When it is non-null, content height and
     * scroll offset come from it and the input panel resizes it. Nothing in this class sets it
     * back to null.
     */
    private CheckList choiceGroup;

    /**
     * Radio list of language names for states 13 and 15. In onFire its focused index picks the
     * matching pair from data.
     */
    private CheckList languageChoice;

    /**
     * Contact id typed in state 3. It is built only in the branches that ask for an id, and the
     * final branch of onLeftSoftKey state 3 reads it.
     */
    private TextField contactIdField;

    /**
     * Phone field of state 12. Each rebuild refills it from phoneNumber.
     */
    private TextField phoneField;

    /**
     * Username field shared by states 12 and 14. It holds at most 18 characters.
     */
    private TextField userNameField;

    /**
     * Roster name editor of state 4. On OK its text is compared with account.getRosterName().
     */
    private TextField nicknameField;

    /**
     * Checkable link placed under the language label. FIRE on it requests the list of invitation
     * languages.
     */
    private CheckItem languageLink;

    /**
     * Created only in state 1, and only for one network. When it is checked, FIRE stores contact
     * state 3 for the requester.
     */
    private CheckItem rememberChoiceItem;

    /**
     * Community items of state 2. State 3 reads their checked flags, so they must survive the
     * rebuild from state 2 to 3.
     */
    private CheckItem nimbuzzItem;

    /**
     * Created only when context.isService accepts its service name and left null otherwise, so
     * state 3 checks it for null before reading it.
     */
    private CheckItem xmppItem;

    /**
     * Added unconditionally in state 2, like the item above. This is why the final branch of
     * onLeftSoftKey state 3 reads both items without a null check.
     */
    private CheckItem gtalkItem;

    /**
     * Conditional like the xmpp item. State 3 tests it third.
     */
    private CheckItem msnItem;

    /**
     * Conditional like the xmpp item. State 3 tests it fourth.
     */
    private CheckItem yahooItem;

    /**
     * Contacts behind the current list, index-aligned with its labels. Selected flag i maps to
     * element i in states 5, 7 to 9 and 17 to 19 and in getSelectedAccounts.
     */
    private Vector accountList;

    /**
     * Copy of the phone field taken before the language list opens, so the next build of state 12
     * shows what was typed.
     */
    private String phoneNumber;

    /**
     * Copy of the username field, kept the same way. While it is null, addUserNameField falls back
     * to the login name.
     */
    private String userName;

    /**
     * Numbers for state 14. They are taken from data the first time state 14 is built and reused
     * later, because data then holds the language Vector.
     */
    private String[] numbers;

    /**
     * Three-letter code sent with the invitations. addLanguageField sets it from the device
     * language only while it is null, and a language list choice overwrites it.
     */
    private String languageCode;

    /**
     * Name shown after the language label, set together with languageCode.
     */
    private String languageName;

    /**
     * The values handled here are 1 to 15 and 17 to 19. Any other value builds no items and sets
     * no labels.
     */
    private int state;

    /**
     * Input whose type depends on state: a String[] of numbers for state 14, and a Vector of
     * String[] code and name pairs for states 13 and 15.
     */
    private Object data;

    /**
     * Static, so every instance shares it. State 3 of initContent sets it from the first checked
     * community item. If no item is checked, it keeps its earlier value.
     */
    private static String protocol;

    /**
     * -1 means no index. When declining in state 1 without actionHandler, the inbox then opens at
     * index 8.
     */
    private int defaultIndex = -1;

    /**
     * Builds one resource's presence text from its state and presence mode. Without subscription 3
     * or 1 the literal "unknown" is returned instead of a localised text. States 2 and 7 use the
     * presence mode: for example mode 3 gives the busy text, and modes 5, 6 or any unlisted mode
     * give the online text. State 3 gives invisible, and every other state gives offline.
     */
    private String getSessionLabel(ChatSession chatSession) {
        if (account.subscription != 3 && account.subscription != 1) {
            return "unknown";
        }
        int clientMode = chatSession.state;

        switch (clientMode) {
            case 2:
            case 7:
                switch (chatSession.presenceMode) {
                    case 2:
                        return MainApp.getText(Strings.PRESENCE_AWAY);
                    case 3:
                        return MainApp.getText(Strings.PRESENCE_BUSY);
                    case 4:
                        return MainApp.getText(Strings.PRESENCE_EXTENDED_AWAY);
                    case 5:
                    case 6:
                        return  MainApp.getText(Strings.PRESENCE_ONLINE);
                }
                //otherwise, just return generic label
                return MainApp.getText(Strings.PRESENCE_ONLINE);
            case 3:
                return MainApp.getText(Strings.PRESENCE_INVISIBLE);
            case 0:
            case 1:
            case 4:
            case 5:
            case 8:
                return MainApp.getText(Strings.PRESENCE_OFFLINE);
            default:
                return MainApp.getText(Strings.PRESENCE_OFFLINE);
        }
    }

    /**
     * Uses the same subscription gate as getSessionLabel, but its fallback is the offline text.
     * Presence values 0 to 5 map to offline, online, away, busy, extended away and invisible, and
     * any other value gives offline.
     */
    private String getAccountStatus() {
        String status = MainApp.getText(Strings.PRESENCE_OFFLINE);
        if (account.subscription != 3 && account.subscription != 1) {
            return status;
        }
        switch (account.getPresence()) {
            case 0:
                return MainApp.getText(Strings.PRESENCE_OFFLINE);
            case 1:
                return MainApp.getText(Strings.PRESENCE_ONLINE);
            case 2:
                return MainApp.getText(Strings.PRESENCE_AWAY);
            case 3:
                return MainApp.getText(Strings.PRESENCE_BUSY);
            case 4:
                return MainApp.getText(Strings.PRESENCE_EXTENDED_AWAY);
            case 5:
                return MainApp.getText(Strings.PRESENCE_INVISIBLE);
        }
        return status;
    }

    /**
     * Only a SecurityException shows the alert. Any other exception is dropped silently.
     */
    public void onSecurityError(Exception exception) {
        if (exception instanceof SecurityException) {
            context.showAlert(MainApp.getText(Strings.SECURITY_ERROR), false, false);
        }
    }

    /**
     * Three-argument form: no contact array, and selectAll stays false.
     */
    public SignInScreen(int state, Account acc, MainApp act) {
        this(state, acc, null, act);
    }

    /**
     * Lets the caller set selectAll. In state 1, with no actionHandler, it makes decline go
     * straight to the main screen.
     */
    public SignInScreen(int state, Account acc, MainApp act, boolean all) {
        this(state, acc, null, act, all);
    }

    public SignInScreen(int state, Account acc, Account[] accs, MainApp act) {
        this(state, acc, accs, act, false);
    }

    /**
     * defaultIndex is stored after chaining. In state 1 it is passed to actionHandler, or to
     * MainApp.showInbox when declining.
     */
    public SignInScreen(int state, Account acc, MainApp act, int defaultIndex) {
        this(state, acc, act);
        this.defaultIndex = defaultIndex;
    }

    /**
     * For states driven by data alone. account, accounts and actionHandler stay null, so states
     * that read them cannot be used with this form. state is set before the two update calls
     * because both switch on it.
     */
    public SignInScreen(int state, Object data) {
        super();
        this.state = state;
        this.data = data;
        updateInputField();
        updateEmptyHint();
    }

    /**
     * state is assigned before updateInputField and updateEmptyHint because both switch on it.
     */
    public SignInScreen(int state, Account acc, Account[] accs, MainApp act, boolean all) {
        this.state = state;
        this.account = acc;
        this.accounts = accs;
        this.actionHandler = act;
        this.selectAll = all;
        updateInputField();
        updateEmptyHint();
    }

    /**
     * Only stores the value. The hint, the input field and the content keep their old state until
     * the caller updates them and calls reset().
     */
    public void setState(int state) {
        this.state = state;
    }

    /** Opens language list state 13 or 15 over the invitation form, with the list in data. */
    public void setLanguage(int state) {
        this.state = state;
        updateEmptyHint();
        updateInputField();
        reset();
    }

    /**
     * Data must hold the language Vector before state 13 or 15 is built, and state 14 reads its
     * numbers from here on its first build.
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * This callback and the ones after it, up to onTimeout, do nothing on this screen.
     */
    public void onItemSelected(int action, MessageItem item) {
    }

    public void onItemChosen(MessageItem item) {
    }

    public void paintContent(Graphics g) {
    }

    public void onMediaError(Exception ex, boolean initial) {
    }

    public void onEntries(ChatSession[] newEntries) {
    }

    public void onCaptured(byte[] data) {
    }

    public void onRecorded(byte[] data, long totalLength) {
    }

    public void onShow() {
    }

    public void onTimeout() {
    }

    public int getState() {
        return state;
    }

    /**
     * Once a check list exists it handles scrolling, so its height and offset replace the base
     * screen values.
     */
    public int getContentHeight() {
        if (choiceGroup != null) {
            return choiceGroup.getContentHeight();
        }
        return super.getContentHeight();
    }

    public int getScrollOffset() {
        if (choiceGroup != null) {
            return choiceGroup.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    /**
     * States 1 and 10 hide the empty-list hint; every other state shows it.
     *
     */
    private void updateEmptyHint() {
        switch (state) {
            case 10:
            case 1:
                showEmptyHint = false;
                break;
            default:
                showEmptyHint = true;
                break;
        }
    }

    /**
     * Sets up the input field for the state.
     *
     */
    private void updateInputField() {
        // States 5 to 9, 11 and 17 to 19 get a new editing MessageItem on every call, which
        // replaces any earlier one. Other states do not create a field. They only stop editing on
        // one that already exists.
        switch (state) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 17:
            case 18:
            case 19:
                inputField = new MessageItem(1, smallFont, footerHeight, this);
                inputField.setEditing(true);
                break;
            default:
                if (inputField != null) {
                    inputField.setEditing(false);
                }
        }
    }

    /**
     * Requires inputField, which only the states listed in updateInputField create. Calls should pair
     * with onInputHidden, or listHeight drifts by the field height each time.
     */
    public synchronized void onInputShown() {
        this.listHeight -= inputField.getPanelHeight();
        // listHeight changes even when there is no list. The list is resized only when it exists.
        if (choiceGroup != null) {
            choiceGroup.setHeight(listHeight);
        }
    }

    /**
     * Undoes onInputShown, then scrolls the list to the top and brings the focused entry back into
     * view.
     */
    public synchronized void onInputHidden() {
        this.listHeight += inputField.getPanelHeight();
        if (choiceGroup != null) {
            choiceGroup.setHeight(listHeight);
            choiceGroup.setScrollOffset(0);
            choiceGroup.ensureVisible();
        }
    }

    /**
     * Focuses the entry whose label matches jid and restores the screen. Nothing happens when
     * there is no list, no labels, or no match (index -1).
     */
    public synchronized void select(String jid) {
        if (choiceGroup != null) {
            String[] labels = choiceGroup.getItems();
            if (labels != null) {
                int index = MessageItem.indexOf(labels, jid);
                if (index != -1) {
                    choiceGroup.setFocus(index);
                    choiceGroup.ensureVisible();
                    context.restoreScreen();
                }
            }
        }
    }

    /**
     * Takes the entries listed by the FileBrowser that state 17 starts
     *
     * FileBrowser lists the roots with type 3 and a directory with type 1
     *
     * @param actionResult the listing type
     * @param res the entries listed
     */
    public void onItems(int actionResult, Vector res) {
        // The popup is dismissed first. Only state 17 acts; action result 3 sets the share flag
        // passed to openFileTransfer.
        context.restoreScreen();
        if (state == 17) {
            boolean share = false;
            switch (actionResult) {
                case 3:
                    share = true;
                    break;
            }

            if (share) {
                // The accounts are read from choiceGroup at this point, so the list must still
                // hold the choice made before the browser opened. Both calls differ only in the
                // share flag.
                context.openFileTransfer(0, res, true, getSelectedAccounts(), null, 0);
            } else {
                context.openFileTransfer(0, res, false, getSelectedAccounts(), null, 0);
            }
        }
    }

    /**
     * Set only by the constructors and read only when state 1 declines without actionHandler.
     */
    private boolean selectAll = false;

    /**
     * Closes the popup, or goes back once contacts were linked in state 5.
     *
     * @param value unused
     */
    public void onDialogCancelled(int value) {
        switch (state) {
            case 5:
                if (selectionMade) {
                    context.showMainScreen();
                } else {
                    context.restoreScreen();
                }
                break;
            // States 17 to 19 leave the screen as it is when the popup is cancelled.
            case 17:
            case 18:
            case 19:
                break;
            default:
                context.restoreScreen();
                break;

        }
    }

    /**
     * Does any custom processing of soft keys
     *
     * @param index the soft key
     */
    public void onDialogConfirmed(int index) {
        // Only indices 2 and 3 act, and any other index is ignored. State 5 returns early so it
        // skips the default restore.
        if ((index == 2) || (index == 3)) {
            switch (state) {
                case 5:
                    if (!selectionMade) {
                        context.restoreScreen();
                    } else {
                        context.showMainScreen();
                    }
                    return;
                default:
                    context.restoreScreen();
            }
        }
    }

    /**
     * Does any custom processing of toggling list select
     *
     * @param index the item that was chosen
     */
    public void onDialogTimedOut(int index) {
        // Branches the same way as a confirmed dialog but for any index. After a timeout in state
        // 5, the main screen follows once links have been sent.
        switch (state) {
            case 5:
                if (!selectionMade) {
                    context.restoreScreen();
                } else {
                    context.showMainScreen();
                }
                break;
            default:
                context.restoreScreen();
        }
    }

    public void initContent() {

        switch (state) {
            // Shows the requester's jid and a fixed text. For one network a remember item is
            // added, already checked, and the empty hint is turned back on even though
            // updateEmptyHint cleared it for state 1.
            case 1:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_AUTHORIZATION)));

                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, account.jid, largeFont));
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.AUTHORIZATION_TEXT), smallFont));

                if (account.network.equals("nimbuzz")) {
                    rememberChoiceItem = new CheckItem(0, 20, 6, 0, 4, 2, this,
                            Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED, smallFont.getSize()),
                            null, null, null, MainApp.getText(Strings.REMEMBER_CHOICE));
                    rememberChoiceItem.setChecked(true);
                    addItem(rememberChoiceItem);
                    showEmptyHint = true;
                }

                break;
            case 2:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_ADD_CONTACT)));

                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.CHOOSE_COMMUNITY), smallFont));
                // Names of the services now connected. An item whose service is not in this Vector
                // still appears, but its icon is drawn in grayscale. The first two items are added
                // unconditionally, and the last three only when context.isService accepts their
                // name.
                Vector services = context.getServiceNames();

                nimbuzzItem = new CheckItem(0, 20, 4, 0, 2, 2, this,
                        smallFont, context.getResources().loadIcon("nimbuzzonline"), null, null, MainApp.getText(Strings.NIMBUZZ_COMMUNITY));
                addItem(nimbuzzItem);

                gtalkItem = new CheckItem(0, 20, 0, 0, 2, 2, this,
                        smallFont, context.getResources().loadIcon("gtalkonline"), null, null, Account.getCommunityLabel("gtalk"));
                addItem(gtalkItem);

                boolean isXmpp = (services != null && services.indexOf("xmpp") != -1);

                if (context.isService("xmpp")) {
                    xmppItem = new CheckItem(0, 20, 0, 0, 2, 2, this,
                            smallFont, !isXmpp ? MessageItem.toGrayscale(context.getResources().loadIcon("xmpponline"))
                            : context.getResources().loadIcon("xmpponline"), null, null, Account.getCommunityLabel("xmpp"));
                    addItem(xmppItem);
                }

                boolean isMsn = (services != null && services.indexOf("live") != -1);

                if (context.isService("live")) {
                    msnItem = new CheckItem(0, 20, 0, 0, 2, 2, this,
                            smallFont, !isMsn ? MessageItem.toGrayscale(context.getResources().loadIcon("msnonline"))
                            : context.getResources().loadIcon("msnonline"), null, null, Account.getCommunityLabel("msn"));
                    addItem(msnItem);
                }

                boolean isYahoo = (services != null && services.indexOf("yahoo") != -1);

                if (context.isService("yahoo")) {
                    yahooItem = new CheckItem(0, 20, 0, 0, 2, 2, this,
                            smallFont, !isYahoo ? MessageItem.toGrayscale(context.getResources().loadIcon("yahooonline"))
                            : context.getResources().loadIcon("yahooonline"), null, null, Account.getCommunityLabel("yahoo"));
                    addItem(yahooItem);
                }
                break;
            case 3:
                // Items are tested in a fixed order and the first checked one wins. For example,
                // with the second and the fifth items checked, the second is picked. In later
                // comments the first and second protocol mean the first two in this order, whose
                // items are always added.
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_ADD_CONTACT)));

                //Load the appropriate text boxes here based on the selected protocol

                if (nimbuzzItem != null && nimbuzzItem.isChecked()) {
                    protocol = "nimbuzz";
                } else if (gtalkItem != null && gtalkItem.isChecked()) {
                    protocol = "gtalk";
                } else if (msnItem != null && msnItem.isChecked()) {
                    protocol = "msn";
                } else if (yahooItem != null && yahooItem.isChecked()) {
                    protocol = "yahoo";
                } else if (xmppItem != null && xmppItem.isChecked()) {
                    protocol = "xmpp";
                }

                // The icon name is the protocol followed by "online", which gives the same icon
                // names that state 2 loads.
                String communityLabel = Account.getCommunityLabel(protocol);
                Image icon = context.getResources().loadIcon(protocol + "online");

                // Refreshed on every build of state 3. The label switch below and onLeftSoftKey
                // read it, so all three see the same service list.
                protocols = context.getServiceNames();
                addItem(new ImageLabel(2, 20, 4, 0, 0, 0, this, icon, communityLabel, largeFont));
                // Every protocol other than the first two goes here. A connected one either asks
                // for an id or reports that it is connected. A disconnected one shows a
                // not-connected text, and the left key then opens server settings.
                if (!protocol.equals("nimbuzz") && !protocol.equals("gtalk")) {
                    // The third protocol also counts as connected through a second service name.
                    // The same test appears again in the label switch and in onLeftSoftKey.
                    boolean liveConnected = (context.isService("live") && protocols != null && protocols.indexOf("live") != -1);

                    if ((protocols != null && protocols.indexOf(protocol) != -1) || (protocol.equals("msn") && liveConnected)) {
                        // Of the protocols selectable here, only xmpp passes this test and gets an
                        // id field. The others only report the connection, and OK then goes back
                        // to state 2.
                        if (!protocol.equals("msn") && !protocol.equals("aim") && !protocol.equals("icq") && !protocol.equals("skype") && !protocol.equals("yahoo")) {
                            addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.ENTER_CONTACT_ID, communityLabel), smallFont));
                            contactIdField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.CONTACT_ID_LABEL), largeFont);
                            addItem(contactIdField);
                        } else {
                            addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.COMMUNITY_CONNECTED, communityLabel), smallFont));
                        }
                    } else {
                        String text;
                        if (!protocol.equals("msn")) {
                            text = MainApp.getText(Strings.COMMUNITY_NOT_CONNECTED, communityLabel);
                        } else {
                            text = MainApp.getText(Strings.MSN_NOT_CONNECTED);
                        }
                        addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, text, smallFont));
                    }
                } else {
                    // Set only when the first item is checked. It fills the hint added under the
                    // id field.
                    String domainName = null;
                    if (nimbuzzItem.isChecked()) {
                        domainName = MainApp.getDomain();
                    }
                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.ENTER_CONTACT_ID, communityLabel), smallFont));

                    String help = null;
                    // Only the second protocol gets an extra hint line above the id field.
                    if (protocol.equals("gtalk")) {
                        help = MainApp.getText(Strings.GTALK_HINT);
                    }

                    if (help != null) {
                        addItem(new AlertDialog(0, 20, 0, 0, 2, 2, this, help, smallFont));
                    }

                    contactIdField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.CONTACT_ID_LABEL), largeFont);
                    addItem(contactIdField);
                    if (domainName != null) {
                        addItem(new AlertDialog(0, 20, 8, 0, 2, 2, this, MainApp.getText(Strings.NIMBUZZ_ID_HINT, domainName), smallFont));
                    }
                }
                break;
            case 4:
                // Builds an editable roster name followed by read-only details: resources with
                // their presence, full name or jid, account name, groups, subscription and overall
                // presence.
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_CONTACT_DETAILS)));

                if (account != null) {
                    String subscriptionText = null;
                    Vector clients = account.getResources();

                    // Subscriptions 3, 1 and 2 have their own texts. Any other value shows the
                    // none text.
                    if (account.subscription == 3) {
                        subscriptionText = MainApp.getText(Strings.SUBSCRIPTION_BOTH);
                    } else if (account.subscription == 1) {
                        subscriptionText = MainApp.getText(Strings.SUBSCRIPTION_TO);
                    } else if (account.subscription == 2) {
                        subscriptionText = MainApp.getText(Strings.SUBSCRIPTION_FROM);
                    } else {
                        subscriptionText = MainApp.getText(Strings.SUBSCRIPTION_NONE);
                    }
                    nicknameField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 0, 100, MainApp.getText(Strings.CONTACT_NAME_LABEL), largeFont);
                    addItem(nicknameField);
                    // With no roster name the field starts empty. onLeftSoftKey compares the field
                    // against the same getRosterName value.
                    if (account.getRosterName() != null) {
                        nicknameField.setText(account.getRosterName());
                    }

                    // A null resource Vector drops the whole clients section, while an empty one
                    // shows the none text under the header.
                    if (clients != null) {
                        addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.CLIENTS_HEADER) + ":", largeFont));
                        int size = clients.size();
                        if (size == 0) {
                            addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.NONE), smallFont));
                        } else {
                            for (int i = 0; i < size; i++) {
                                ChatSession session = (ChatSession) clients.elementAt(i);
                                String clientName = null;
                                // Mobile features win over PC features. A resource with neither is
                                // shown by its resource string, so each line reads "- label
                                // (presence)".
                                if (session.hasFeature(Capability.FEATURE_MOBILE) || session.hasFeature(Capability.FEATURE_MOBILE_CLIENT)) {
                                    clientName = MainApp.getText(Strings.CLIENT_TYPE_MOBILE);
                                } else if (session.hasFeature(Capability.FEATURE_PC) || session.hasFeature(Capability.FEATURE_DESKTOP)) {
                                    clientName = MainApp.getText(Strings.CLIENT_TYPE_PC);
                                } else {
                                    clientName = session.resource;
                                }

                                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, "- " + clientName + " (" + getSessionLabel(session) + ")", smallFont));
                            }
                        }
                    }

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.NAME_HEADER) + ":", largeFont));
                    // Falls back to the jid when fullName is empty. fullName itself must be
                    // non-null.
                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, account.fullName.length() > 0 ? account.fullName : account.jid, smallFont));

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.USER_NAME_HEADER) + ":", largeFont));
                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, account.accountName, smallFont));

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.GROUPS_HEADER) + ":", largeFont));

                    // A null groups array shows the none text, while an empty array leaves the
                    // header with nothing under it.
                    if (account.groups != null) {
                        for (int i = 0; i < account.groups.length; i++) {
                            addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, "- " + account.groups[i], smallFont));
                        }
                    } else {
                        addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.NONE), smallFont));
                    }

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.SUBSCRIPTION_HEADER) + ":", largeFont));

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, subscriptionText, smallFont));

                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.PRESENCE_HEADER) + ":", largeFont));
                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, getAccountStatus(), smallFont));
                }
                break;
            case 5:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_LINK_CONTACTS)));
                // Cleared on every build, so a fresh list starts as if no links had been sent.
                selectionMade = false;
                accountList = context.getSortedContacts(false);
                if (accountList != null) {
                    choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                    addItem(choiceGroup);
                    choiceGroup.setHeader(MainApp.getText(Strings.LINK_CONTACTS_PROMPT, account.name), smallFont);

                    // Entries are removed in place from the vector returned by getSortedContacts. The
                    // i-- keeps the loop from skipping the element that slides into slot i. After
                    // this loop, accountList and the names array share one order, so selected flag
                    // i maps to accountList element i.
                    for (int i = 0; i < accountList.size(); i++) {
                        Account acc = (Account) accountList.elementAt(i);
                        // Drops the contact itself and every contact on the listed networks, so
                        // only contacts on other networks can be linked.
                        if (acc.isSame(account)
                                || acc.network.equals("msn")
                                || acc.network.equals("aim")
                                || acc.network.equals("icq")
                                || acc.network.equals("live")
                                || acc.network.equals("yahoo")
                                || acc.network.equals("skype")
                                || acc.network.equals("hyves")
                                || acc.network.equals("studivz")
                                || acc.network.equals("gadugadu")
                                || acc.network.equals("schuelervz")
                                || acc.network.equals("myspace")
                                || acc.network.equals("facebook")) {
                            accountList.removeElementAt(i);
                            i--;
                        }
                    }

                    // Labels are built only after the removals, so label i names accountList
                    // element i.
                    String[] names = new String[accountList.size()];
                    for (int i = 0, size = accountList.size(); i < size; i++) {
                        names[i] = ((Account) accountList.elementAt(i)).name;
                    }

                    choiceGroup.setItems(names);
                } else {
                    // Without contacts no list is added, and the empty hint is turned off.
                    this.showEmptyHint = false;
                }
                break;
            case 6:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_RESTORE_CONTACTS)));

                // Every entry starts selected. Each label shows name and jid, so contacts with the
                // same name can be told apart.
                choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                addItem(choiceGroup);
                choiceGroup.setHeader(MainApp.getText(Strings.RESTORE_CONTACTS_PROMPT, account.name), smallFont);

                String[] accs = new String[accounts.length];
                for (int i = 0; i < accounts.length; i++) {
                    accs[i] = accounts[i].name + " (" + accounts[i].jid + ")";
                }

                choiceGroup.setItems(accs);
                choiceGroup.setSelectAll(true);
                break;
            case 7:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SELECT_CONTACTS)));
                // loadAccounts(0) keeps the reachable contacts out of the full set. A non-null but
                // empty result still builds an empty list.
                loadAccounts(0);
                if (accountList != null) {
                    choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                    addItem(choiceGroup);
                    choiceGroup.setHeader(MainApp.getText(Strings.SELECT_CONTACTS_PROMPT), smallFont);

                    String[] internalItems = new String[accountList.size()];
                    for (int i = 0, size = accountList.size(); i < size; i++) {
                        Account acc = (Account) accountList.elementAt(i);
                        internalItems[i] = acc.name;
                        // Contacts outside one network get their account name in brackets. For
                        // example, name "A" with account name "b" gives "A (b)".
                        if (!acc.network.equals("nimbuzz")) {
                            internalItems[i] += " (" + acc.accountName + ")";
                        }
                    }
                    choiceGroup.setItems(internalItems);
                } else {
                    this.showEmptyHint = false;
                }
                break;
            case 8:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SELECT_CONTACTS)));
                accountList = context.getSortedContacts(false);
                if (accountList != null) {
                    // Only accounts with the file-transfer feature remain. When none remain, no list is
                    // added and choiceGroup stays null.
                    accountList = MessageItem.filterItems(accountList, true, new String[]{
                                Capability.FEATURE_FILE_TRANSFER
                            }, true);
                    // Unlike state 9, an empty result adds no text, so only the title and the
                    // labels appear.
                    int size = accountList.size();
                    if (size > 0) {
                        String[] internalItems = new String[size];
                        for (int i = 0; i < size; i++) {
                            Account acc = (Account) accountList.elementAt(i);
                            internalItems[i] = acc.name;
                            if (!acc.network.equals("nimbuzz")) {
                                internalItems[i] = acc.name + " (" + acc.accountName + ")";
                            }
                        }
                        choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                        addItem(choiceGroup);
                        choiceGroup.setHeader(MainApp.getText(Strings.SELECT_SESSION_CONTACTS_PROMPT), smallFont);
                        choiceGroup.setItems(internalItems);
                    }
                } else {
                    this.showEmptyHint = false;
                }
                break;
            case 9:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SELECT_CONTACTS)));
                accountList = context.getSortedContacts(false);
                if (accountList != null) {
                    // Keeps accounts that have the voice or VoIP feature, using the same filter
                    // call as state 8.
                    accountList = MessageItem.filterItems(accountList, true, new String[]{
                                Capability.FEATURE_VOICE,
                                Capability.FEATURE_VOIP
                            }, true);
                    int size = accountList.size();
                    if (size > 0) {
                        String[] internalItems = new String[size];
                        for (int i = 0; i < size; i++) {
                            Account acc = (Account) accountList.elementAt(i);
                            internalItems[i] = acc.name;
                            if (!acc.network.equals("nimbuzz")) {
                                internalItems[i] += " (" + acc.accountName + ")";
                            }
                        }
                        choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                        addItem(choiceGroup);
                        choiceGroup.setHeader(MainApp.getText(Strings.SELECT_INVITE_CONTACTS_PROMPT), smallFont);
                        choiceGroup.setItems(internalItems);
                    } else {
                        // The label switch below sets no left label for an empty list, so there is
                        // nothing to confirm.
                        AlertDialog alert = new AlertDialog(0, 20, 8, 0, 2, 2, this, MainApp.getText(Strings.NO_CONTACTS_AVAILABLE), smallFont);
                        addItem(alert);
                    }
                } else {
                    this.showEmptyHint = false;
                }
                break;
            case 10:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_CONTACT_LIST)));
                // A null or empty array gives one text. Otherwise a header and one line per name
                // are shown, with nothing to select.
                if (accounts == null || accounts.length <= 0) {
                    AlertDialog alert = new AlertDialog(0, 20, 8, 0, 2, 2, this, MainApp.getText(Strings.CONTACT_LIST_EMPTY), smallFont);
                    addItem(alert);
                } else {
                    AlertDialog alert = new AlertDialog(0, 20, 8, 4, 2, 2, this, MainApp.getText(Strings.CONTACT_LIST_HEADER), smallFont);
                    addItem(alert);
                    for (int i = 0; i < accounts.length; i++) {
                        alert = new AlertDialog(0, 20, 4, 0, 2, 2, this, accounts[i].name, smallFont);
                        addItem(alert);
                    }
                }
                break;
            case 11:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SELECT_CONTACTS)));

                // accounts must be non-null here. Labels show names only, and onLeftSoftKey maps
                // selected flag i to accounts[i].jid.
                String[] accs2 = new String[accounts.length];
                for (int i = 0; i < accounts.length; i++) {
                    accs2[i] = accounts[i].name;
                }

                choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                addItem(choiceGroup);
                choiceGroup.setHeader(MainApp.getText(Strings.ADD_TO_LIST_PROMPT), smallFont);
                choiceGroup.setItems(accs2);
                break;
            case 12:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_REGISTER)));
                String subText = MainApp.getText(Strings.REGISTER_INTRO);
                String languageLabel = MainApp.getText(Strings.LANGUAGE_LABEL);
                AlertDialog alert = new AlertDialog(0, 20, 4, 0, 2, 2, this, subText, smallFont);
                addItem(alert);

                // Input constraints come from MessageItem.getPhoneConstraints, and the field holds
                // at most 25 characters.
                int constraints = MessageItem.getPhoneConstraints();

                phoneField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, constraints, 25, MainApp.getText(Strings.PHONE_NUMBER_LABEL), largeFont);

                // phoneNumber holds the number typed before a rebuild. Without one, the field starts
                // with "+".
                if (phoneNumber != null) {
                    phoneField.setText(phoneNumber);
                } else {
                    phoneField.setText("+");
                }
                addItem(phoneField);
                addUserNameField();
                addLanguageField(languageLabel);
                break;
            case 14:
                // Taken from data only while null, because after the language list returns, data
                // holds the language Vector. The case then falls through into the code shared with
                // 15 and 13.
                if (numbers == null) {
                    numbers = (String[]) data;
                }
            case 15:
            case 13:
                String title;
                // State 14 gets the register title. States 15 and 13 get the language title.
                if (state == 14) {
                    title = MainApp.getText(Strings.TITLE_REGISTER_ACCOUNT);
                } else {
                    title = MainApp.getText(Strings.TITLE_CHOOSE_LANGUAGE);
                }

                setTitle(MessageItem.ellipsize(largeFont, width, title));

                if (state == 14) {
                    addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.REGISTER_ACCOUNT_INTRO), smallFont));
                    addUserNameField();
                    addLanguageField(MainApp.getText(Strings.LANGUAGE_LABEL));
                } else {
                    // data is a Vector of String[] pairs. Only the name at index 1 is listed, and
                    // onFire maps the selected index back to the pair.
                    Vector languages = (Vector) data;
                    languageChoice = new CheckList(width, listHeight, 4, this, CheckList.MODE_RADIO, smallFont);
                    String[] choices = new String[languages.size()];
                    for (int i = 0; i < languages.size(); i++) {
                        choices[i] = ((String[]) languages.elementAt(i))[1];
                    }

                    languageChoice.setItems(choices);
                    addItem(languageChoice);
                }
                break;
            case 17:
            case 18:
            case 19:
                // The title is the same for all three states. Only the list header and the filter
                // passed to loadAccounts differ.
                title = MainApp.getText(Strings.TITLE_SELECT_CONTACTS);
                String emptyMessage = MainApp.getText(Strings.SELECT_CONTACTS_PROMPT);

                // States 17 and 18 list shareable accounts. State 19 lists available accounts from
                // getSortedContacts(false).
                if (state == 18) {
                    emptyMessage = MainApp.getText(Strings.SHARE_PROMPT);
                    loadAccounts(1);
                }
                if (state == 17) {
                    emptyMessage = MainApp.getText(Strings.FORWARD_PROMPT);
                    loadAccounts(1);
                }
                if (state == 19) {
                    emptyMessage = MainApp.getText(Strings.SEND_PROMPT);
                    loadAccounts(2);
                }

                setTitle(MessageItem.ellipsize(largeFont, width, title));
                // When loadAccounts leaves accountList null, no list is added here.
                if (accountList != null) {
                    choiceGroup = new CheckList(width, listHeight, 4, this, CheckList.MODE_MULTIPLE, smallFont);
                    addItem(choiceGroup);
                    choiceGroup.setHeader(emptyMessage, smallFont);

                    String[] internalItems = new String[accountList.size()];
                    for (int i = 0, size = accountList.size(); i < size; i++) {
                        Account acc = (Account) accountList.elementAt(i);
                        internalItems[i] = acc.name;
                        if (!acc.network.equals("nimbuzz")) {
                            internalItems[i] += " (" + acc.accountName + ")";
                        }
                    }
                    choiceGroup.setItems(internalItems);
                }
                break;
        }
        // Labels are set after the items, so states 3 and 9 can read protocols and accountList as
        // just built.
        switch (state) {
            case 1:
                setLeftLabel(MainApp.getText(Strings.CMD_ACCEPT));
                setRightLabel(MainApp.getText(Strings.CMD_DECLINE));
                break;
            case 2:
                setRightLabel(MainApp.getText(Strings.CMD_CANCEL));
                break;
            case 3:
                // A disconnected protocol, other than the first three, gets Return and Sign in. A
                // connected one from the listed group gets only OK. The rest get Back and OK.
                // onCancel in state 3 reads rightLabel to decide whether to go back to state 2.
                boolean liveConnected = (context.isService("live") && protocols != null && protocols.indexOf("live") != -1);
                if (!protocol.equals("msn")
                        && !protocol.equals("nimbuzz")
                        && !protocol.equals("gtalk")
                        && (protocols == null
                        || protocols.indexOf(protocol) == -1)) {
                    setRightLabel(MainApp.getText(Strings.CMD_RETURN));
                    setLeftLabel(MainApp.getText(Strings.CMD_SIGN_IN));
                } else {
                    if (protocol.equals("msn") && liveConnected) {
                        setLeftLabel(MainApp.getText(Strings.CMD_OK));
                    } else if ((protocol.equals("msn")
                            || protocol.equals("aim")
                            || protocol.equals("icq")
                            || protocol.equals("skype")
                            || protocol.equals("yahoo"))
                            && (protocols != null && protocols.indexOf(protocol) != -1)) {
                        setLeftLabel(MainApp.getText(Strings.CMD_OK));
                    } else {
                        setRightLabel(MainApp.getText(Strings.CMD_BACK));
                        setLeftLabel(MainApp.getText(Strings.CMD_OK));
                    }
                }
                break;
            case 4:
                setRightLabel(MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(MainApp.getText(Strings.CMD_OK));
                break;
            case 8:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(MainApp.getText(Strings.CMD_OK));
                break;
            case 9:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                // The left label is set only when there is at least one contact to pick.
                if (accountList != null && accountList.size() > 0) {
                    setLeftLabel(MainApp.getText(Strings.CMD_OK));
                }
                break;
            case 7:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(MainApp.getText(Strings.CMD_CONTINUE));
                break;
            case 6:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(

                        MainApp.getText(Strings.CMD_OK));
                break;
            case 5:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(MainApp.getText(Strings.CMD_OK));
                break;
            case 10:
                setLeftLabel(

                        MainApp.getText(Strings.CMD_OK));
                break;
            case 11:
                setRightLabel(

                        MainApp.getText(Strings.CMD_CANCEL));
                setLeftLabel(MainApp.getText(Strings.CMD_OK));
                break;
            // Left sends the form and right leaves it.
            case 12:
            case 14:
                setRightLabel(

                        MainApp.getText(Strings.CMD_BACK));
                setLeftLabel(MainApp.getText(Strings.SEND_LABEL));
                break;
            // Language lists get no left label. FIRE takes the focused choice and Back discards
            // it.
            case 15:
            case 13:
                setRightLabel(

                        MainApp.getText(Strings.CMD_BACK));
                break;
            case 17:
            case 18:
            case 19:
                setRightLabel(

                        MainApp.getText(Strings.CMD_BACK));
                setLeftLabel(MainApp.getText(Strings.CMD_CONTINUE));
                break;
        }
    }

    /**
     * Prefers the name kept from an earlier build. Otherwise it uses the login name cut to the
     * field's 18-character limit: a 20-character name keeps its first 18. A null login name is
     * passed to setText as it is.
     */
    private void addUserNameField() {
        userNameField = new TextField(0, 20, 4, 4, 2, 2, this, smallFont, 0, 18, MainApp.getText(Strings.USERNAME_LABEL), this.largeFont);

        if (userName == null) {
            String userId = context.getLoginInfo().userName;

            if (userId != null && userId.length() > 18) {
                userId = userId.substring(0, 18);
            }
            userNameField.setText(userId);
        } else {
            userNameField.setText(userName);
        }
        addItem(userNameField);
    }

    /**
     * Resolves the language only while languageCode is null. A device language of en, it, nl, pt,
     * de, es or fr maps to its three-letter code and English name, and anything else becomes
     * English. A choice made in a language list therefore survives rebuilds.
     */
    private void addLanguageField(String title) {
        if (languageCode == null) {
            String languageLiteral = Nimbuzz.getLanguage();

            if (languageLiteral.equals("en")) {
                languageCode = "eng";
                languageName = "English";
            } else if (languageLiteral.equals("it")) {
                languageCode = "ita";
                languageName = "Italian";
            } else if (languageLiteral.equals("nl")) {
                languageCode = "nld";
                languageName = "Dutch";
            } else if (languageLiteral.equals("pt")) {
                languageCode = "por";
                languageName = "Portuguese";
            } else if (languageLiteral.equals("de")) {
                languageCode = "deu";
                languageName = "German";
            } else if (languageLiteral.equals("es")) {
                languageCode = "spa";
                languageName = "Spanish";
            } else if (languageLiteral.equals("fr")) {
                languageCode = "fra";
                languageName = "French";
            } else {
                languageCode = "eng";
                languageName = "English";
            }
        }

        // Shows the label text, a colon and the current language name, so a rebuild after a list
        // choice shows the new name.
        AlertDialog label = new AlertDialog(0, 20, 8, 4, 2, 2, this, title + ": " + languageName, smallFont);
        addItem(label);
        languageLink = new CheckItem(0, 20, 4, 0, 2, 2, this,
                Font.getFont(smallFont.getFace(), Font.STYLE_UNDERLINED, smallFont.getSize()),
                null, null, null, MainApp.getText(Strings.CHOOSE_OTHER_LANGUAGE));
        // Pre-checked. onFire in states 12 and 14 only proceeds while this stays checked.
        languageLink.setChecked(true);
        addItem(languageLink);
    }

    /**
     * Confirms the current state: checks input, sends requests through the active capability, then
     * moves on or shows a message.
     */
    public void onLeftSoftKey() {
        switch (state) {
            case 12:
                // The phone is checked before the username, so when both are blank only the phone
                // alert shows.
                if (phoneField != null && MessageItem.isBlank(phoneField.getText())) {
                    context.showAlert(MainApp.getText(Strings.PHONE_NUMBER_INVALID), true, false);
                } else if (userNameField != null && MessageItem.isBlank(userNameField.getText())) {
                    context.showAlert(MainApp.getText(Strings.USERNAME_INVALID), true, false);
                } else {
                    // The registration listener is set before sendInvitations so the reply reaches
                    // context. context must implement NodeListener.
                    context.showMainScreen();
                    context.showInfo(1, null, null, MainApp.getText(Strings.REGISTERING), this, null);
                    context.getActiveCapability().setListener(context);
                    // The phone number is sent as a one-element array. State 14 passes the numbers
                    // taken from data instead.
                    context.getActiveCapability().sendInvitations(new String[]{phoneField.getText().trim()}, userNameField.getText().trim(), languageCode);
                }
                break;
            case 14:
                if (userNameField != null && MessageItem.isBlank(userNameField.getText())) {
                    context.showAlert(MainApp.getText(Strings.USERNAME_INVALID), true, false);
                } else {
                    context.showMainScreen();
                    context.showInfo(1, null, null, MainApp.getText(Strings.REGISTERING), this, null);
                    context.getActiveCapability().setListener(context);
                    context.getActiveCapability().sendInvitations(numbers, userNameField.getText().trim(), languageCode);
                }
                break;
            case 1:
                // Accept sends subscription type 7, updates the roster item with a null name, 0
                // and null groups, then sends type 5 for the same jid. Without actionHandler
                // nothing else happens here.
                context.getActiveCapability().sendSubscription(7, account.jid, "0", 0);
                context.getActiveCapability().updateRosterItem(account.jid, null, 0, null);
                context.getActiveCapability().sendSubscription(5, account.jid, "0", 0);

                if (actionHandler != null) {
                    actionHandler.onPendingHandled(1, defaultIndex);
                }
                break;
            case 3: {
                // Same connection test as in initContent, using protocols from the last build of
                // state 3.
                boolean liveConnected = (context.isService("live") && protocols != null && protocols.indexOf("live") != -1);

                // A connected protocol from this group goes back to state 2 so another community
                // can be picked. A disconnected one opens server settings. For the third protocol,
                // settings open only under its second service name, and only when that service is
                // offered.
                if (protocol.equals("msn") || protocol.equals("aim") || protocol.equals("icq") || protocol.equals("skype") || protocol.equals("yahoo")) {
                    if (protocol.equals("msn") && liveConnected) {
                        state = 2;
                        updateInputField();
                        updateEmptyHint();
                        reset();
                    } else if (protocols != null && protocols.indexOf(protocol) != -1) {
                        state = 2;
                        updateInputField();
                        updateEmptyHint();
                        reset();
                    } else {
                        if (!protocol.equals("msn")) {
                            context.showServerSettings(9, protocol);
                        } else {
                            if (context.isService("live")) {
                                context.showServerSettings(9, "live");
                            }
                        }
                        return;
                    }
                } else if (protocol.equals("xmpp") && (protocols == null || protocols.indexOf(protocol) == -1)) {
                    context.showServerSettings(9, protocol);
                    return;
                } else {
                    // This branch covers the first two protocols and a connected xmpp, which are
                    // exactly the cases where initContent built contactIdField.
                    if (contactIdField.getText().trim().length() != 0) {
                        String contactJid = null;
                        // For the first item, any text from @ on is dropped and the app domain is
                        // appended. For example "bob@other" becomes "bob@" plus
                        // MainApp.getDomain().
                        if (nimbuzzItem.isChecked()) {
                            String localPart = contactIdField.getText().trim();
                            String actualName = localPart;
                            int addressSplit = actualName.indexOf("@");

                            if (addressSplit != -1) {
                                actualName = actualName.substring(0, addressSplit);
                            }

                            contactJid = actualName + "@" + MainApp.getDomain();
                        } else if (gtalkItem.isChecked()) {
                            // The second protocol needs an @ in the id. The test uses the
                            // untrimmed text.
                            if (contactIdField.getText().indexOf("@") == -1) {
                                selectItem(contactIdField);
                                context.showInfo(3, null, MainApp.getText(Strings.GTALK_ID_INVALID), this);
                                return;
                            }
                        }

                        if (contactJid == null) {
                            contactJid = contactIdField.getText().trim();
                        }

                        if (MessageItem.isValidEmail(contactJid)) {
                            // Every protocol except the first goes through a gateway, and the
                            // second only when its service is in protocols. For example xmpp with
                            // "a@b" becomes "a%b@xmpp." followed by the domain.
                            boolean viaGateway = (!protocol.equals("nimbuzz") && (!protocol.equals("gtalk") || (protocols != null) && protocols.indexOf("gtalk") != -1));

                            // contacts of other communities are addressed through the gateway domain
                            if (viaGateway) {
                                String actualName = contactJid.replace('@', '%');
                                contactJid = actualName + "@" + protocol + "." + MainApp.getDomain();
                            }

                            // The duplicate check runs after any gateway rewrite, so it compares
                            // the final jid.
                            Account[] allAccounts = context.getAccounts();
                            for (int count = 0; count < allAccounts.length; count++) {
                                if (allAccounts[count].matchesJid(contactJid)) {
                                    context.showInfo(3, null, MainApp.getText(Strings.CONTACT_EXISTS, allAccounts[count].name), this);
                                    return;
                                }
                            }

                            // Type 5 is sent only for a valid jid that matches no existing
                            // account. Every error path returns and leaves this screen open.
                            context.getActiveCapability().sendSubscription(5, contactJid, null, 0);
                            context.showMainScreen();
                        } else {
                            selectItem(contactIdField);
                            context.showInfo(3, null, MainApp.getText(Strings.CONTACT_ID_INVALID), this);
                            return;
                        }
                    } else {
                        selectItem(contactIdField);
                        context.showInfo(3, null, MainApp.getText(Strings.CONTACT_ID_EMPTY), this);
                        return;
                    }
                }
            }
            break;
            case 4:
                // An empty field over an existing nickname removes it. A different non-empty text
                // replaces it. An unchanged field only goes back. The roster update is sent before
                // the local save.
                String nickname = account.getRosterName();
                // The text is compared untrimmed, so a name of spaces counts as non-empty and is
                // sent as it is.
                if (nicknameField.getText().length() == 0 && nickname != null) {
                    context.getActiveCapability().updateRosterItem(account.jid, null, 0, account.groups);

                    account.setRosterName(null);
                    context.updateInGroups(account);
                } else if (nicknameField.getText().length() > 0 && (nickname == null || !nickname.equals(nicknameField.getText()))) {
                    context.getActiveCapability().updateRosterItem(account.jid, nicknameField.getText(), 0, account.groups);
                    account.setRosterName(nicknameField.getText());
                    context.updateInGroups(account);
                }
                context.showMainScreen();
                break;
            case 5:

                // The count sizes the array, and flag i maps to accountList element i as filtered
                // in initContent.
                int selectedItems = choiceGroup.getSelectedCount();
                if (selectedItems != 0) {
                    boolean[] selectedIndices = choiceGroup.getSelectedFlags();
                    int counter = 0;
                    Account[] linked = new Account[selectedItems];
                    for (int i = 0; i < selectedIndices.length; i++) {
                        if (selectedIndices[i]) {
                            linked[counter] = (Account) accountList.elementAt(i);
                            counter++;
                        }
                    }

                    // selectionMade is set after sending, so closing the info popup leads to the
                    // main screen.
                    context.getActiveCapability().linkAccounts(linked, account);
                    selectionMade = true;
                    context.showInfo(2, null, MainApp.getText(Strings.LINK_CONTACTS_DONE), this);

                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;
            case 6:

                if (choiceGroup.getSelectedCount() != 0) {
                    boolean[] values = choiceGroup.getSelectedFlags();

                    // Flag i maps straight to accounts[i]. Each picked contact is written back to
                    // the roster with its own name and groups, then sent subscription type 5.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i]) {
                            context.getActiveCapability().updateRosterItem(accounts[i].jid, accounts[i].getRosterName(), 0, accounts[i].groups);
                            context.getActiveCapability().sendSubscription(5, accounts[i].jid, "0", 0);
                        }
                    }
                    context.showMainScreen();
                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;
            case 11:
                if (choiceGroup.getSelectedCount() != 0) {
                    // The target is the group chat selected on the chat screen.
                    AccountList room = (AccountList) context.getChatScreen().getCurrentItem();
                    String[] ids = new String[choiceGroup.getSelectedCount()];
                    boolean[] selectedIndices = choiceGroup.getSelectedFlags();
                    int counter = 0;
                    for (int i = 0; i < selectedIndices.length; i++) {
                        if (selectedIndices[i]) {
                            ids[counter++] = accounts[i].jid;
                        }
                    }
                    context.getActiveCapability().inviteToRoom(room.id, ids);
                    context.showMainScreen();
                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;
            case 7:
            case 8:
            case 9:
                if (accountList != null && accountList.size() > 0) {
                    selectedItems = choiceGroup.getSelectedCount();
                    if (selectedItems != 0) {
                        if (state == 9) {
                            // At most maxCallParticipants minus one contacts may be picked. With a
                            // maximum of 4, three pass and four show the alert.
                            int maxParticipants = context.getSettings().maxCallParticipants;
                            int participantsToAdd = selectedItems;
                            int maxSize = maxParticipants - 1;

                            if (participantsToAdd > maxSize) {
                                context.showInfo(3, null, MainApp.getText(Strings.TOO_MANY_PARTICIPANTS, String.valueOf(maxSize)), this);
                                return;
                            }
                        }

                        boolean[] selectedIndices = choiceGroup.getSelectedFlags();
                        AccountList group = new AccountList(null);
                        // Each picked list gets its own id, so each group chat of one gets its own room.
                        group.setId(String.valueOf(System.currentTimeMillis()));
                        for (int i = 0; i < selectedIndices.length; i++) {
                            if (selectedIndices[i]) {
                                group.add((Account) accountList.elementAt(i));
                                // The list is named by the picked contacts.
                                group.name = (group.name == null ? "" : group.name + ", ") + ((Account) accountList.elementAt(i)).displayName;
                            }
                        }

                        // State 7 (any contact, from "send message") writes a message to them,
                        // state 8 (contacts with the session feature, from "chat") starts a group
                        // chat, and state 9 invites into the active chat.
                        if (state == 7) {
                            context.getPendingSession().composeGroupMessage(group);
                        } else if (state == 8) {
                            context.getPendingSession().startGroupChat(group);
                        } else if (state == 9) {
                            context.getPendingSession().startGroupCall(group, null, false);
                        }
                    } else {
                        context.showInfo(3, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                    }
                }
                break;
            case 10:
                // State 10 only lists names, so OK just returns.
                context.showMainScreen();
                break;
            case 17:

                if (choiceGroup != null && choiceGroup.getSelectedCount() != 0) {
                    // State 17 hands off to a FileBrowser task. States 18 and 19 act at once.
                    new FileBrowser(this).showRoots();
                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;
            case 18:
                if (choiceGroup != null && choiceGroup.getSelectedCount() != 0) {
                    // Unlike state 17, no files are chosen first, and null entries are passed
                    // along with the picked accounts.
                    context.openFileTransfer(30, null, false, getSelectedAccounts(), null, 0);
                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;

            case 19:
                if (choiceGroup != null && choiceGroup.getSelectedCount() != 0) {
                    // The picked accounts go to the voice prompt, and no request is sent from this
                    // screen.
                    context.showVoicePrompt(getSelectedAccounts());
                } else {
                    context.showInfo(2, null, MainApp.getText(Strings.NOTHING_SELECTED), this);
                }
                break;
        }
    }

    /**
     * Collects the picked accounts in list order. It relies on choiceGroup and accountList being
     * index-aligned and on getSelectedCount matching the number of true flags.
     */
    private Account[] getSelectedAccounts() {
        boolean[] selectedIndices = choiceGroup.getSelectedFlags();
        int counter = 0;
        Account[] selected = new Account[choiceGroup.getSelectedCount()];
        for (int i = 0; i < selectedIndices.length; i++) {
            if (selectedIndices[i]) {
                selected[counter++] = (Account) accountList.elementAt(i);
            }
        }
        return selected;
    }

    /**
     * Filter 0 asks getSortedContacts for all accounts and keeps the available ones. Filter 1 keeps
     * shareable accounts and filter 2 keeps available ones, both from getSortedContacts(false).
     * accountList stays null when the source is null or empty. After filtering it can be non-null
     * but empty. Null entries are skipped.
     */
    private void loadAccounts(int filterType) {
        // Cleared first, so a null or empty source leaves accountList null instead of holding a
        // list from an earlier build.
        accountList = null;
        boolean getAll = false;

        if (filterType == 0) {
            getAll = true;
        }

        Vector contacts = context.getSortedContacts(getAll);
        if (contacts != null && contacts.size() > 0) {
            accountList = new Vector();
            Account acc;
            int size = contacts.size();
            // The loop runs for the size read before iterating, not until hasMoreElements turns
            // false.
            for (Enumeration e = contacts.elements(); size > 0; size--) {
                acc = (Account) e.nextElement();

                if (acc != null) {

                    // Filter 1 tests isShareable. Filters 0 and 2 test isReachable, so any other
                    // filter value keeps nothing.
                    if (filterType == 1 && acc.isShareable()) {
                        accountList.addElement(acc);
                    } else if ((filterType == 0 || filterType == 2) && acc.isReachable()) {
                        accountList.addElement(acc);
                    }
                }
            }
        }
    }

    /**
     * Handles cancel
     */
    public void onCancel() {
        // States 13 and 15 return to 12 and 14 without taking the language choice; only onFire
        // takes it.
        switch (state) {
            case 12:
                context.showMainScreen();
                break;
            case 14:
                context.showMainScreen();
                break;
            case 13:
                state = 12;
                updateInputField();
                updateEmptyHint();
                reset();
                break;
            case 15:
                state = 14;
                updateInputField();
                updateEmptyHint();
                reset();
                break;
            case 11:
                context.showMainScreen();
                break;
            case 9:
                context.showMainScreen();
                break;
            case 7:
            case 8:
            case 17:
            case 18:
            case 19:
                context.showMainScreen();
                break;
            case 5:
                context.showMainScreen();
                break;
            case 6:
                context.showMainScreen();
                break;
            case 4:
                context.showMainScreen();
                break;
            case 3:
                // Goes back to state 2 only when a right label is set. The hint needs no update
                // because states 2 and 3 both show it.
                if (rightLabel != null) {
                    state = 2;
                    updateInputField();
                    reset();
                }

                break;
            case 2:
                context.showMainScreen();
                break;
            case 1:
                // Decline sends types 8 and 6 for the jid. With actionHandler the outcome goes to
                // it. Otherwise, unless selectAll is set, the inbox opens at defaultIndex, or at 8
                // when that is -1, while contacts are still pending.
                context.getActiveCapability().sendSubscription(8, account.jid, "0", 0);
                context.getActiveCapability().sendSubscription(6, account.jid, "0", 0);

                if (actionHandler != null) {
                    actionHandler.onPendingHandled(1, defaultIndex);
                } else {
                    if (!selectAll) {
                        if (MainApp.getPendingContactCount() > 0) {
                            if (defaultIndex != -1) {
                                context.showInbox(defaultIndex);
                            } else {
                                context.showInbox(8);
                            }
                        } else {
                            context.showMainScreen();
                        }
                    } else {
                        context.showMainScreen();
                    }
                }
                break;
        }
    }

    /**
     * Handles exit
     */
    public void onFire() {
        // The invitation languages are requested only when the language link, checked, is confirmed
        // (FIRE on a text field opens its text box instead). The typed phone number and username
        // are kept in fields so a rebuild refills the form.
        switch (state) {
            case 14:
            case 12:
                if (languageLink != null && languageLink.isChecked() && getSelectedItem() == languageLink) {
                    if (phoneField != null && phoneField.getText() != null) {
                        phoneNumber = phoneField.getText();
                    }
                    if (userNameField != null && userNameField.getText() != null) {
                        userName = userNameField.getText();
                    }
                    context.showInfo(1, null, null, MainApp.getText(Strings.LOADING_REGISTRATION_INFO), this, null);
                    context.getActiveCapability().setListener(context);
                    // The current state is passed with the request, and the listener set just
                    // before makes context receive the reply.
                    context.getActiveCapability().requestInviteLanguages(state);
                }
                break;
            case 15:
            case 13:
                Vector languages = (Vector) data;
                if (languages != null && languages.size() > 0 && languageChoice != null) {
                    // The focused entry is taken, not a checked one. With no list or an empty
                    // Vector, the earlier language stays.
                    String[] entry = (String[]) languages.elementAt(languageChoice.getFocusedIndex());
                    languageCode = entry[0];
                    languageName = entry[1];
                }

                // Each list returns to the form that opened it, and the rebuild shows the new
                // language name.
                if (state == 13) {
                    state = 12;
                } else if (state == 15) {
                    state = 14;
                }

                updateEmptyHint();
                updateInputField();
                reset();
                break;
            case 2:
                // State 3 reads the checked community items, which are kept in fields from state
                // 2.
                state = 3;
                updateInputField();
                updateEmptyHint();
                reset();
                break;
            case 1:
                // Stores contact state 3 only when the remember item is checked and the network
                // matches. Accepting itself happens on the left soft key.
                if (rememberChoiceItem != null) {
                    if (rememberChoiceItem.isChecked()) {
                        if (account.network.equals("nimbuzz")) {
                            context.setContactState(account.jid, 3);
                        }
                    }
                }
                break;
        }

    }
}
