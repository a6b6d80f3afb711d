/*
 * A single screen that works in one of several numbered modes: an editable profile form (2, 9,
 * 10), a user search form (3), a list of search results (4), or a read-only profile (5 to 8).
 * initContent builds the items and soft-key labels for the current mode, and the key, fire, cancel
 * and menu handlers branch on the same mode. A search shows a progress dialog and makes this
 * screen the active capability's listener. onNodeAction then turns the reply into a new mode-4
 * screen or an alert. In mode 4, cancelling turns this same instance back into the mode-3 form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AccountFormScreen extends ListScreen2 implements NodeListener {
    /**
     * Static, so the mode-4 paging call reads the term stored by the last mode-3 search, whichever
     * instance stored it.
     */
    private static String searchTerm;
    private TextField searchField;
    /**
     * Set in onFire from the focused result and read by onItemChosen, so a menu command acts on
     * the entry that was focused when the menu opened.
     */
    private Account selectedAccount;
    /**
     * Holds a ChatSession in modes 2 and 5 to 10 and a Vector of Account in mode 4; each branch
     * casts it to the type its mode expects.
     */
    private Object formData;
    private CheckItem maleBox;
    private CheckList resultList;
    private TextField nicknameField;
    private CheckItem femaleBox;
    private TextField countryField;
    private CheckItem unspecifiedBox;
    private TextField dayField;
    private TextField statusField;
    private TextField monthField;
    private TextField yearField;
    private TextField regionField;
    /**
     * True when the server reported more results; it controls both the mode-4 left label and
     * paging in onLeftSoftKey.
     */
    private boolean hasMore = false;
    private TextField localityField;
    private int mode;
    /**
     * firstResult, lastResult and resultTotal only feed the mode-4 list header; they stay 0 when
     * the short constructor is used.
     */
    private int firstResult = 0;
    private int lastResult = 0;
    private int resultTotal = 0;

    public int getContentHeight() {
        // resultList exists only after initContent has run in mode 4, so every other case reports
        // the base screen's height.
        if (this.resultList != null) {
            return this.resultList.getContentHeight();
        }
        return super.getContentHeight();
    }

    public int getScrollOffset() {
        // Uses the same fallback as getContentHeight: the list's offset in mode 4, and the base
        // screen's offset otherwise.
        if (this.resultList == null) {
            return super.getScrollOffset();
        }
        return this.resultList.getScrollOffset();
    }

    public boolean handleCustomKey(int keyCode, int action) {
        return false;
    }

    public void handleKey(int keyCode, int keyType) {
        super.handleKey(keyCode, keyType);
    }

    public void paintContent(Graphics g) {
    }

    public AccountFormScreen(int mode, Object data, boolean hasMore, int firstResult, int lastResult, int resultTotal) {
        this.mode = mode;
        this.formData = data;
        this.hasMore = hasMore;
        this.firstResult = firstResult;
        this.lastResult = lastResult;
        this.resultTotal = resultTotal;
        // The hint flag is derived from mode here, before initContent runs, and again whenever
        // onCancel changes the mode.
        updateEmptyHint();
    }

    public AccountFormScreen(int mode, Object data, boolean hasMore) {
        // Used when no result range applies; all three range values become 0.
        this(mode, data, hasMore, 0, 0, 0);
    }

    /**
     * Mode 0 starts a new search and mode 1 continues after the name in after, as onLeftSoftKey
     * calls it. The listener is set before searchUsers so that the reply reaches onNodeAction. The
     * progress dialog uses action 1, which the cancel and timeout handlers below match.
     */
    public void startSearch(String term, int mode, String after) {
        this.context.showInfo(1, null, null, MainApp.getText(Strings.SEARCH_PROGRESS), this, null);
        this.context.getActiveCapability().setListener(this);
        this.context.getActiveCapability().searchUsers(term, mode, after);
    }

    @Override
    public void onDialogCancelled(int action) {
        // Only the search progress dialog (action 1) is handled here. Clearing the listener means
        // this screen stops being the capability's listener once the user leaves the dialog.
        if (action == 1) {
            this.context.getActiveCapability().setListener(null);
            this.context.restoreScreen();
        }
    }

    public void onDialogTimedOut(int action) {
        // A timeout follows the same steps as a cancel for the progress dialog.
        if (action == 1) {
            this.context.getActiveCapability().setListener(null);
            this.context.restoreScreen();
        }
    }

    public void onDialogConfirmed(int key) {
        // Only key 49 restores the previous screen; any other key does nothing here.
        if (key == 49) {
            this.context.restoreScreen();
        }
    }

    /**
     * Packs the edit fields into a ChatSession and stores its nickname and status on the context
     * as pending values. It then saves with a follow-up mode that defaults to 5: mode 9 gives 7,
     * mode 10 gives 6, so mode 2 saves with 5.
     */
    private void submitForm() {
        int targetMode = 5;
        // Gender is encoded only from the male and female boxes. With the unspecified box chosen,
        // both arguments are false.
        ChatSession data = new ChatSession(this.dayField.getText(), this.monthField.getText(), this.yearField.getText(), ChatSession.flagBoolean(this.maleBox.isChecked(), this.femaleBox.isChecked()), this.countryField.getText(), this.regionField.getText(), this.localityField.getText(), this.nicknameField.getText(), this.statusField.getText());
        this.context.pendingNickname = data.nickname;
        this.context.pendingAvatar = data.status;
        switch (this.mode) {
            case 9:
                targetMode = 7;
                break;
            case 10:
                targetMode = 6;
                break;
        }
        this.context.saveProfile(data, targetMode);
    }

    private void updateEmptyHint() {
        // The read-only modes 5 to 8 hide the empty hint; every other mode shows it.
        switch (this.mode) {
            case 5:
            case 6:
            case 7:
            case 8:
                this.showEmptyHint = false;
                return;
            default:
                this.showEmptyHint = true;
                return;
        }
    }

    public void onCancel() {
        // Most modes leave the screen: 2, 3, 5, 9 and 10 go to the main screen, 6 goes to the
        // saved account form, 7 to sign-in and 8 to the saved chat. Any other mode does nothing.
        switch (this.mode) {
            case 2:
                this.context.showMainScreen();
                return;
            case 3:
                this.context.showMainScreen();
                return;
            // Turns the result screen back into the search form in place. Clearing resultList
            // makes height and scroll fall back to the base screen.
            case 4:
                this.resultList = null;
                this.mode = 3;
                updateEmptyHint();
                reset();
                return;
            case 5:
                this.context.showMainScreen();
                return;
            case 6:
                this.context.showSavedAccountForm();
                return;
            case 7:
                this.context.showSignInScreen();
                return;
            case 8:
                this.context.restoreSavedChat();
                return;
            case 9:
                this.context.showMainScreen();
                return;
            case 10:
                this.context.showMainScreen();
                return;
            default:
                return;
        }
    }

    /**
     * MessageItem ids 2 and 3 are the chat and add-contact entries built in onFire. Other modes ignore
     * commands.
     */
    public void onItemChosen(MessageItem item) {
        switch (this.mode) {
            case 4:
                // lastKey carries the id given to the MessageItem when the menu was built.
                switch (item.lastKey) {
                    case 2:
                        // A stored account with the same jid is preferred, so the chat opens on
                        // that object and not on the bare one built in onFire.
                        Account known = this.context.findAccount(this.selectedAccount.jid);
                        this.context.openChatAndShow(known != null ? known : this.selectedAccount);
                        return;
                    case 3:
                        this.context.addContact(this.selectedAccount.jid);
                        // After the add request, the jid's contact state is set to 2.
                        this.context.setContactState(this.selectedAccount.jid, 2);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Acts only on IqStanza nodes. Type 4 takes the error path; any other type is treated as a
     * reply, and only search results are acted on.
     */
    public void onNodeAction(XmlNode node, int type) {
        if (node instanceof IqStanza) {
            IqStanza iq = (IqStanza) node;
            if (type != 4) {
                if (IqParser.isSearchResult(iq)) {
                    Vector accounts = IqParser.getResults(iq);
                    boolean hasMore = false;
                    int start = 0;
                    int end = 0;
                    int total = 0;
                    if (accounts != null) {
                        XmlNode query = iq.getQuery();
                        // A status code of 0 or 4, checked against the number of returned
                        // accounts, marks further pages as available.
                        switch (IqParser.getStatusCode(query, accounts.size())) {
                            case 0:
                            case 4:
                                hasMore = true;
                                break;
                        }
                        if (accounts.size() > 0) {
                            // range[0] is the first index and range[1] the total; end is derived
                            // from the count. For example, range 11 and 45 with 10 accounts gives
                            // 11, 20 and 45.
                            int[] range = IqParser.getRange(query);
                            start = range[0];
                            end = start - 1 + accounts.size();
                            total = range[1];
                        }
                    }
                    // restoreScreen runs before either outcome, as it does when the dialog is
                    // cancelled.
                    this.context.restoreScreen();
                    if (accounts == null || accounts.size() <= 0) {
                        this.context.showAlert(MainApp.getText(Strings.NO_RESULTS), false, false);
                        return;
                    } else {
                        // A new mode-4 screen receives the accounts, the paging flag and the
                        // range. The false argument is passed through as is.
                        this.context.showAccountFormScreen(4, accounts, false, hasMore, start, end, total);
                        return;
                    }
                }
                return;
            }
            String errorMessage;
            // For a search, error code 10 is reported as no results, and other codes use the
            // server's text or a generic failure text. Errors in non-search replies raise an alert
            // without restoring the screen.
            if (IqParser.isSearchResult(iq)) {
                this.context.restoreScreen();
                if (IqParser.getErrorCode(iq) != 10) {
                    errorMessage = IqParser.getErrorText(iq);
                    if (errorMessage == null) {
                        errorMessage = MainApp.getText(Strings.SEARCH_FAILED);
                    }
                } else {
                    errorMessage = MainApp.getText(Strings.NO_RESULTS);
                }
            } else {
                errorMessage = IqParser.getErrorText(iq);
                if (errorMessage == null) {
                    errorMessage = MainApp.getText(Strings.SEARCH_FAILED);
                }
            }
            if (errorMessage != null) {
                this.context.showAlert(errorMessage, true, false);
            }
        }
    }

    public void onLeftSoftKey() {
        Vector results;
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                String day = this.dayField.getText();
                String month = this.monthField.getText();
                String year = this.yearField.getText();
                // An all-blank date is accepted and submitted. Otherwise the trimmed day, month
                // and year must pass isValidDate, or an alert is shown and nothing is saved.
                if (MessageItem.isBlank(day) && MessageItem.isBlank(month) && MessageItem.isBlank(year)) {
                    submitForm();
                    return;
                } else if (MessageItem.isValidDate(day.trim(), month.trim(), year.trim())) {
                    submitForm();
                    return;
                } else {
                    this.context.showAlert(MainApp.getText(Strings.INVALID_DATE), true, false);
                    return;
                }
            case 3:
                // Terms that are only whitespace are rejected, but an accepted term is stored and
                // sent untrimmed.
                if (this.searchField.getText().trim().equals("")) {
                    this.context.showAlert(MainApp.getText(Strings.EMPTY_SEARCH), true, false);
                    return;
                } else {
                    searchTerm = this.searchField.getText();
                    startSearch(searchTerm, 0, null);
                    return;
                }
            case 4:
                // Paging is offered only when hasMore is set. It passes the last listed
                // result's displayName with mode 1, together with the stored term.
                if (this.hasMore) {
                    results = (Vector) this.formData;
                    if (results != null) {
                        // The last listed account marks where the next page starts. If that entry
                        // is null, no request is sent.
                        Account selected = (Account) results.elementAt(results.size() - 1);
                        String nickname = null;
                        if (selected != null) {
                            nickname = selected.displayName;
                            startSearch(searchTerm, 1, nickname);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 6:
                ChatSession data = (ChatSession) this.formData;
                // The previous screen is shown first, and then a chat is opened for the viewed
                // account's jid.
                this.context.showSavedAccountForm();
                this.context.openChat(data.selectedAccount.jid);
                return;
            case 8:
                ChatSession data2 = (ChatSession) this.formData;
                this.context.restoreSavedChat();
                this.context.openChat(data2.selectedAccount.jid);
                return;
            default:
                return;
        }
    }

    public void onFire() {
        switch (this.mode) {
            case 2:
            case 3:
            case 9:
            case 10:
                // Mode 3 also reaches this inner switch, but it falls to the default case, so
                // firing on the search form does nothing.
                switch (this.mode) {
                    case 2:
                    case 9:
                    case 10:
                        // The three gender boxes act as one choice: keep only the checked one
                        CheckItem male = this.maleBox;
                        CheckItem female = this.femaleBox;
                        CheckItem unspecified = this.unspecifiedBox;
                        // If several boxes are checked, maleBox wins over femaleBox, which
                        // wins over unspecifiedBox.
                        if (male != null && male.isChecked()) {
                            if (female != null) {
                                female.setChecked(false);
                            }
                            if (unspecified != null) {
                                unspecified.setChecked(false);
                                return;
                            }
                            return;
                        } else if (female == null || !female.isChecked()) {
                            if (unspecified != null && unspecified.isChecked()) {
                                if (male != null) {
                                    male.setChecked(false);
                                }
                                if (female != null) {
                                    female.setChecked(false);
                                    return;
                                }
                                return;
                            }
                            return;
                        } else {
                            if (male != null) {
                                male.setChecked(false);
                            }
                            if (unspecified != null) {
                                unspecified.setChecked(false);
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            case 4:
                // The screen is registered as listener again before the menu is shown, so replies
                // to the menu's actions reach onNodeAction.
                this.context.getActiveCapability().setListener(this);
                if (this.resultList != null) {
                    int index = this.resultList.getFocusedIndex();
                    // Only the jid is taken from the focused result. The focused index is used
                    // directly on formData, which works because initContent lists the names in
                    // formData order.
                    this.selectedAccount = new Account(((Account) ((Vector) this.formData).elementAt(index)).jid, null, null, "none", 8, null);
                    boolean isNativeNetwork = this.selectedAccount.network.equals("nimbuzz");
                    // Both entries show the selected account's displayName as the menu title. The
                    // chat entry is built with true and the add-contact entry with isNativeNetwork
                    // in the same argument position.
                    MessageItem[] cmds = new MessageItem[]{new MessageItem(2, MainApp.getText(Strings.MENU_CHAT), null, true, false), new MessageItem(3, MainApp.getText(Strings.MENU_ADD_CONTACT), null, isNativeNetwork, false)};
                    this.pushDialog(CommandMenu.create(cmds, this, this, this.selectedAccount.displayName));
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void initContent() {
        Vector accounts;
        int count;
        ChatSession data;
        String dob;
        // The first switch builds the items for the mode, and the second sets the soft-key labels.
        // A mode outside 2 to 10 gets neither items nor labels.
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.PROFILE_EDIT_TITLE)));
                // The fields are filled from formData, so entering modes 2, 9 and 10 needs a
                // ChatSession there.
                data = (ChatSession) this.formData;
                this.statusField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 0, 160, MainApp.getText(Strings.STATUS_LABEL), largeFont);
                this.statusField.setText(data.status);
                addItem(this.statusField);
                this.nicknameField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 0, 64, MainApp.getText(Strings.NICKNAME_LABEL), largeFont);
                this.nicknameField.setText(data.nickname);
                addItem(this.nicknameField);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.BIRTH_DATE_HEADER), largeFont));
                this.dayField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 2, 2, new StringBuffer().append(MainApp.getText(Strings.DAY_LABEL)).append(" (1-31)").toString(), largeFont);
                this.dayField.setText(data.birthDay);
                addItem(this.dayField);
                this.monthField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 2, 2, new StringBuffer().append(MainApp.getText(Strings.MONTH_LABEL)).append(" (1-12)").toString(), largeFont);
                // Month and year come from sessionId and features, and region and locality below
                // come from resource and address. submitForm passes them back to the ChatSession
                // constructor in those same positions.
                this.monthField.setText(data.sessionId);
                addItem(this.monthField);
                this.yearField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 2, 4, MainApp.getText(Strings.YEAR_LABEL), largeFont);
                this.yearField.setText(data.features);
                addItem(this.yearField);
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.GENDER_LABEL), largeFont));
                // Each of the three radio boxes starts checked from the stored gender value, and
                // onFire keeps at most one of them checked.
                this.unspecifiedBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.GENDER_UNKNOWN));
                this.unspecifiedBox.setChecked(ChatSession.isUnknownAnswer(data.gender));
                addItem(this.unspecifiedBox);
                this.maleBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.GENDER_OPTION_TRUE));
                this.maleBox.setChecked(ChatSession.matchesFlag(data.gender, true));
                addItem(this.maleBox);
                this.femaleBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.GENDER_OPTION_FALSE));
                this.femaleBox.setChecked(ChatSession.matchesFlag(data.gender, false));
                addItem(this.femaleBox);
                this.countryField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getText(Strings.COUNTRY_LABEL), largeFont);
                this.countryField.setText(data.country);
                addItem(this.countryField);
                this.regionField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getText(Strings.REGION_LABEL), largeFont);
                this.regionField.setText(data.resource);
                addItem(this.regionField);
                this.localityField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getText(Strings.LOCALITY_LABEL), largeFont);
                this.localityField.setText(data.address);
                addItem(this.localityField);
                break;
            case 3:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.SEARCH_TITLE)));
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.SEARCH_HINT), smallFont));
                this.searchField = new TextField(0, 20, 2, 0, 2, 2, this, smallFont, 0, 32, MainApp.getText(Strings.SEARCH_FIELD_LABEL), largeFont);
                addItem(this.searchField);
                break;
            case 4:
                setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.SEARCH_RESULTS_TITLE)));
                accounts = (Vector) this.formData;
                // The same icon is passed for both image arguments of the list.
                Image icon = this.context.getResources().loadIcon("nimbuzzonline");
                this.resultList = new CheckList(width, this.listHeight, 4, this, icon, icon, smallFont);
                // Example: 11, 20 and 45 give the range hint. If lastResult equals resultTotal with
                // one result, only two numbers show. If lastResult exceeds resultTotal, no hint is
                // set.
                if (this.lastResult == this.resultTotal && accounts.size() == 1) {
                    this.resultList.setHeader(MainApp.getText(Strings.RESULT_COUNT, new String[]{Integer.toString(this.firstResult), Integer.toString(this.lastResult)}), smallFont);
                } else if (this.lastResult < this.resultTotal || (this.lastResult == this.resultTotal && accounts.size() > 1)) {
                    this.resultList.setHeader(MainApp.getText(Strings.RESULT_RANGE, new String[]{Integer.toString(this.firstResult), Integer.toString(this.lastResult), Integer.toString(this.resultTotal)}), smallFont);
                }
                addItem(this.resultList);
                // Names keep formData order so onFire can map the selected index back to a result.
                String[] names = new String[accounts.size()];
                count = accounts.size();
                for (int index = 0; index < count; index++) {
                    names[index] = ((Account) accounts.elementAt(index)).displayName;
                }
                this.resultList.setItems(names);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                data = (ChatSession) this.formData;
                // The title is the viewed account's display name, and each labelled value below
                // falls back to "-" when blank.
                setTitle(MessageItem.ellipsize(largeFont, width, data.selectedAccount.getDisplayName()));
                String status = "-";
                if (!MessageItem.isBlank(data.status)) {
                    status = data.status;
                }
                String nickname = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.STATUS_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, status, smallFont));
                if (!MessageItem.isBlank(data.nickname)) {
                    nickname = data.nickname;
                }
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.NICKNAME_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, nickname, smallFont));
                dob = "-";
                // A date is shown only when all three parts are non-blank and the month parses as
                // a number; otherwise "-" is shown. For example, sessionId "3" asks getMonthName
                // for index 2, and the result is day, month name and year joined by "-".
                if (!MessageItem.isBlank(data.birthDay)) {
                    if (!MessageItem.isBlank(data.sessionId)) {
                        if (MessageItem.isBlank(data.features)) {
                            dob = "-";
                        } else {
                            try {
                                dob = new StringBuffer().append(data.birthDay).append("-").append(MessageItem.getMonthName(Integer.parseInt(data.sessionId) - 1)).append("-").append(data.features).toString();
                            } catch (NumberFormatException e) {
                                dob = "-";
                            }
                        }
                    } else {
                        dob = "-";
                    }
                } else {
                    dob = "-";
                }
                String gender = "-";
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.BIRTH_DATE_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, dob, smallFont));
                if (!MessageItem.isBlank(data.gender)) {
                    // A non-blank gender value is shown through flagLabel, not as it is stored.
                    gender = ChatSession.flagLabel(data.gender);
                }
                String country = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.GENDER_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, gender, smallFont));
                if (!MessageItem.isBlank(data.country)) {
                    country = data.country;
                }
                String region = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.COUNTRY_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, country, smallFont));
                if (!MessageItem.isBlank(data.resource)) {
                    region = data.resource;
                }
                String locality = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.REGION_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, region, smallFont));
                if (!MessageItem.isBlank(data.address)) {
                    locality = data.address;
                }
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getText(Strings.LOCALITY_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, locality, smallFont));
                break;
        }
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                // The left key submits the form through onLeftSoftKey's date check.
                setLeftLabel(MainApp.getText(Strings.SUBMIT_LABEL));
                setRightLabel(MainApp.getText(Strings.CANCEL_LABEL));
                return;
            case 3:
                setLeftLabel(MainApp.getText(Strings.SEARCH_LABEL));
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                return;
            case 4:
                // The left key matches onLeftSoftKey, which pages only when hasMore is
                // set.
                if (this.hasMore) {
                    setLeftLabel(MainApp.getText(Strings.MORE_RESULTS_LABEL));
                } else {
                    setLeftLabel(null);
                }
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                return;
            case 5:
            // Modes 5 and 7 only offer Back, because onLeftSoftKey does nothing in those modes.
            case 7:
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                return;
            case 6:
            case 8:
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                // Modes 6 and 8 match the onLeftSoftKey branch that goes back and then opens a
                // chat.
                setLeftLabel(MainApp.getText(Strings.OPEN_CHAT_LABEL));
                return;
            default:
                return;
        }
    }
}
