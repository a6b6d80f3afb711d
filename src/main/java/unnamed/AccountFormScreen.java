package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout and actions depend on mode. Modes 2, 9 and 10 edit a profile form, 3 takes a search term,
 * 4 lists search results, and 5 to 8 show a read-only profile.
 */
public class AccountFormScreen extends BaseScreen implements CommandListener, PointerListener {
    /**
     * Static, so the term typed in mode 3 is still available when a later mode 4 screen asks for
     * more results.
     */
    private static String userName;
    private TextField inputField2;
    private Contact selectedAccount;
    private Object formData;
    private CheckItem rememberBox;
    private ItemList serverList;
    private TextField hostField;
    private CheckItem autoLoginBox;
    private TextField serverField;
    private CheckItem secureBox;
    private TextField portField;
    private TextField userField;
    private TextField domainField;
    private TextField resourceField;
    private TextField passwordField;
    private boolean hasSelection = false;
    private TextField nicknameField;
    private int mode;
    /**
     * These three feed only the result hint built for mode 4.
     */
    private int minCount = 0;
    private int currentCount = 0;
    private int maxCount = 0;

    /**
     * In mode 4 the result list supplies height and scroll. In other modes, or once the list is
     * dropped, the base screen does.
     */
    public int getContentHeight() {
        if (this.serverList != null) {
            return this.serverList.getListHeight();
        }
        return super.getContentHeight();
    }

    public int getScrollOffset() {
        if (this.serverList == null) {
            return super.getScrollOffset();
        }
        return this.serverList.getScrollPosition();
    }

    public boolean handleCustomKey(int c, int h) {
        return false;
    }

    public void handleKey(int c, int h) {
        super.handleKey(c, h);
    }

    public void paintContent(Graphics g) {
    }

    public AccountFormScreen(int mode, Object data, boolean hasSelection, int minCount, int currentCount, int maxCount) {
        this.mode = mode;
        this.formData = data;
        this.hasSelection = hasSelection;
        this.minCount = minCount;
        this.currentCount = currentCount;
        this.maxCount = maxCount;
        markUnread();
    }

    public AccountFormScreen(int mode, Object data, boolean hasSelection) {
        this(mode, data, hasSelection, 0, 0, 0);
    }

    /**
     * Shows a progress alert and registers this screen as the progress screen's listener before
     * starting the request.
     */
    public void startConnect(String userName, int mode, String nickname) {
        this.context.showAlert(1, null, null, MainApp.getString(Strings.SEARCH_PROGRESS), this, null);
        this.context.getProgressScreen().setListener(this);
        this.context.getProgressScreen().showProgress(userName, mode, nickname);
    }

    /**
     * Detaches from the progress screen before popping, so later progress callbacks no longer
     * reach this screen.
     */
    @Override
    public void onLayout(int action) {
        if (action == 1) {
            this.context.getProgressScreen().setListener((PointerListener) null);
            this.context.popScreen();
        }
    }

    public void onSelect(int action) {
        if (action == 1) {
            this.context.getProgressScreen().setListener((PointerListener) null);
            this.context.popScreen();
        }
    }

    public void onKeyPressed(int key) {
        if (key == 49) {
            this.context.popScreen();
        }
    }

    /**
     * Mode 9 submits with target 7, mode 10 with 6, and every other mode with 5. The nickname and
     * status are stored on the context before the session starts.
     */
    private void submitForm() {
        int targetMode = 5;
        ChatSession data = new ChatSession(this.portField.getText(), this.domainField.getText(), this.resourceField.getText(), ChatSession.boolToText(this.rememberBox.isSelected(), this.autoLoginBox.isSelected()), this.serverField.getText(), this.passwordField.getText(), this.nicknameField.getText(), this.hostField.getText(), this.userField.getText());
        this.context.pendingNickname = data.nickname;
        this.context.pendingStatus = data.status;
        switch (this.mode) {
            case 9:
                targetMode = 7;
                break;
            case 10:
                targetMode = 6;
                break;
        }
        this.context.startSession(data, targetMode);
    }

    /**
     * The read-only modes 5 to 8 hide the empty hint and all other modes show it. This must be
     * called again whenever mode changes.
     */
    private void markUnread() {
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
        switch (this.mode) {
            case 2:
                this.context.closeCurrent();
                return;
            case 3:
                this.context.closeCurrent();
                return;
            // Turns the result screen back into the search form in place. Clearing serverList
            // makes height and scroll fall back to the base screen.
            case 4:
                this.serverList = null;
                this.mode = 3;
                markUnread();
                refreshView();
                return;
            case 5:
                this.context.closeCurrent();
                return;
            case 6:
                this.context.closeProgress();
                return;
            case 7:
                this.context.closeNotice();
                return;
            case 8:
                this.context.closeVoice();
                return;
            case 9:
                this.context.closeUpload();
                return;
            case 10:
                this.context.closeCurrent();
                return;
            default:
                return;
        }
    }

    /**
     * Command ids 2 and 3 are the chat and add-contact entries built in onExit. Other modes ignore
     * commands.
     */
    public void onItemChosen(Command c) {
        switch (this.mode) {
            case 4:
                switch (c.id) {
                    case 2:
                        this.context.openChat(this.selectedAccount.jid);
                        return;
                    case 3:
                        this.context.addContact(this.selectedAccount);
                        this.context.setContactState(this.selectedAccount.jid, 2);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void onNodeAction(XmlElement node, int type) {
        if (node instanceof Stanza) {
            Stanza iq = (Stanza) node;
            // Type 4 is the error path. Any other type is handled only when it carries a search
            // result.
            if (type != 4) {
                if (Item.isSearchResult(iq)) {
                    Vector accounts = Item.getResults(iq);
                    boolean hasMore = false;
                    int start = 0;
                    int end = 0;
                    int total = 0;
                    if (accounts != null) {
                        XmlElement query = iq.getQuery();
                        switch (Item.getStatusCode(query, accounts.size())) {
                            case 0:
                            case 4:
                                hasMore = true;
                                break;
                        }
                        if (accounts.size() > 0) {
                            int[] range = Item.getRange(query);
                            start = range[0];
                            // Last shown index. Example: start 21 with 10 results gives end 30.
                            end = start - 1 + accounts.size();
                            total = range[1];
                        }
                    }
                    // The progress screen is popped before the message or list is shown, so both
                    // appear over this screen.
                    this.context.popScreen();
                    if (accounts == null || accounts.size() <= 0) {
                        this.context.showMessage(MainApp.getString(Strings.NO_RESULTS), false, false);
                        return;
                    } else {
                        this.context.showList(4, accounts, false, hasMore, start, end, total);
                        return;
                    }
                }
                return;
            }
            String errorMessage;
            if (Item.isSearchResult(iq)) {
                this.context.popScreen();
                // Error code 10 is reported as no results rather than as a failure.
                if (Item.getErrorCode(iq) != 10) {
                    errorMessage = Item.getErrorText(iq);
                    if (errorMessage == null) {
                        errorMessage = MainApp.getString(Strings.SEARCH_FAILED);
                    }
                } else {
                    errorMessage = MainApp.getString(Strings.NO_RESULTS);
                }
            } else {
                errorMessage = Item.getErrorText(iq);
                if (errorMessage == null) {
                    errorMessage = MainApp.getString(Strings.SEARCH_FAILED);
                }
            }
            if (errorMessage != null) {
                this.context.showMessage(errorMessage, true, false);
            }
        }
    }

    public void onSelectionChanged() {
        Vector results;
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                String day = this.portField.getText();
                String month = this.domainField.getText();
                String year = this.resourceField.getText();
                // The birth date is optional. If all three fields are blank the form is accepted;
                // otherwise the trimmed values must form a valid date.
                if (Command.isBlank(day) && Command.isBlank(month) && Command.isBlank(year)) {
                    submitForm();
                    return;
                } else if (Command.isValidDate(day.trim(), month.trim(), year.trim())) {
                    submitForm();
                    return;
                } else {
                    this.context.showMessage(MainApp.getString(Strings.INVALID_DATE), true, false);
                    return;
                }
            case 3:
                // A term of only whitespace is rejected. An accepted term is stored untrimmed.
                if (this.inputField2.getText().trim().equals("")) {
                    this.context.showMessage(MainApp.getString(Strings.EMPTY_SEARCH), true, false);
                    return;
                } else {
                    userName = this.inputField2.getText();
                    startConnect(userName, 0, null);
                    return;
                }
            case 4:
                // Paging is offered only when hasSelection is set. It passes the last listed
                // result's displayName with mode 1, together with the stored term.
                if (this.hasSelection) {
                    results = (Vector) this.formData;
                    if (results != null) {
                        Item selected = (Item) results.elementAt(results.size() - 1);
                        String nickname = null;
                        if (selected != null) {
                            nickname = selected.displayName;
                            startConnect(userName, 1, nickname);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 6:
                // Closes the profile overlay first, then opens the chat for its group.
                ChatSession data = (ChatSession) this.formData;
                this.context.closeProgress();
                this.context.openChat(data.targetGroup.jid);
                return;
            case 8:
                ChatSession data2 = (ChatSession) this.formData;
                this.context.closeVoice();
                this.context.openChat(data2.targetGroup.jid);
                return;
            default:
                return;
        }
    }

    public void onExit() {
        switch (this.mode) {
            case 2:
            case 3:
            case 9:
            case 10:
                switch (this.mode) {
                    case 2:
                    case 9:
                    case 10:
                        // The three gender boxes act as one choice: keep only the checked one
                        CheckItem remember = this.rememberBox;
                        CheckItem autoLogin = this.autoLoginBox;
                        CheckItem secure = this.secureBox;
                        // If several boxes are checked, rememberBox wins over autoLoginBox, which
                        // wins over secureBox.
                        if (remember != null && remember.isChecked()) {
                            if (autoLogin != null) {
                                autoLogin.setChecked(false);
                            }
                            if (secure != null) {
                                secure.setChecked(false);
                                return;
                            }
                            return;
                        } else if (autoLogin == null || !autoLogin.isChecked()) {
                            if (secure != null && secure.isChecked()) {
                                if (remember != null) {
                                    remember.setChecked(false);
                                }
                                if (autoLogin != null) {
                                    autoLogin.setChecked(false);
                                    return;
                                }
                                return;
                            }
                            return;
                        } else {
                            if (remember != null) {
                                remember.setChecked(false);
                            }
                            if (secure != null) {
                                secure.setChecked(false);
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            case 4:
                // The index maps back into formData because initContent fills the list in formData
                // order.
                this.context.setListener(this);
                if (this.serverList != null) {
                    int index = this.serverList.getSelectedIndex();
                    this.selectedAccount = new Contact(((Item) ((Vector) this.formData).elementAt(index)).jid, null, null, "none", 8, null);
                    // Add contact is enabled only for contacts whose network equals the string
                    // compared here.
                    boolean isNativeNetwork = this.selectedAccount.network.equals("nimbuzz");
                    Command[] cmds = new Command[]{new Command(2, MainApp.getString(Strings.MENU_CHAT), null, true, false), new Command(3, MainApp.getString(Strings.MENU_ADD_CONTACT), null, isNativeNetwork, false)};
                    this.setMainMenu(ScrollArea.createMenu(cmds, this, this, this.selectedAccount.group));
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
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                setTitle(Command.ellipsize(largeFont, width, MainApp.getString(Strings.PROFILE_EDIT_TITLE)));
                data = (ChatSession) this.formData;
                this.userField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 0, 160, MainApp.getString(Strings.STATUS_LABEL), largeFont);
                this.userField.setText(data.status);
                addItem(this.userField);
                this.hostField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 0, 64, MainApp.getString(Strings.NICKNAME_LABEL), largeFont);
                this.hostField.setText(data.nickname);
                addItem(this.hostField);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getString(Strings.BIRTH_DATE_HEADER), largeFont));
                this.portField = new TextField(0, 20, 4, 2, 2, 2, this, smallFont, 2, 2, new StringBuffer().append(MainApp.getString(Strings.DAY_LABEL)).append(" (1-31)").toString(), largeFont);
                this.portField.setText(data.birthDay);
                addItem(this.portField);
                this.domainField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 2, 2, new StringBuffer().append(MainApp.getString(Strings.MONTH_LABEL)).append(" (1-12)").toString(), largeFont);
                // The month is read from and written to sessionId. The read-only view parses it as
                // a 1-based month number.
                this.domainField.setText(data.sessionId);
                addItem(this.domainField);
                this.resourceField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 2, 4, MainApp.getString(Strings.YEAR_LABEL), largeFont);
                this.resourceField.setText(data.birthYear);
                addItem(this.resourceField);
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.GENDER_LABEL), largeFont));
                // The three boxes reflect one gender value: unknown, the true flag and the false
                // flag.
                this.secureBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, 2, MainApp.getString(Strings.GENDER_UNKNOWN));
                this.secureBox.setChecked(ChatSession.isUnknownAnswer(data.gender));
                addItem(this.secureBox);
                this.rememberBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, 2, MainApp.getString(Strings.GENDER_OPTION_TRUE));
                this.rememberBox.setChecked(ChatSession.isFlagValue(data.gender, true));
                addItem(this.rememberBox);
                this.autoLoginBox = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, 2, MainApp.getString(Strings.GENDER_OPTION_FALSE));
                this.autoLoginBox.setChecked(ChatSession.isFlagValue(data.gender, false));
                addItem(this.autoLoginBox);
                this.serverField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getString(Strings.COUNTRY_LABEL), largeFont);
                this.serverField.setText(data.country);
                addItem(this.serverField);
                this.passwordField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getString(Strings.REGION_LABEL), largeFont);
                this.passwordField.setText(data.region);
                addItem(this.passwordField);
                this.nicknameField = new TextField(0, 20, 2, 2, 2, 2, this, smallFont, 0, 60, MainApp.getString(Strings.LOCALITY_LABEL), largeFont);
                this.nicknameField.setText(data.locality);
                addItem(this.nicknameField);
                break;
            case 3:
                setTitle(Command.ellipsize(largeFont, width, MainApp.getString(Strings.SEARCH_TITLE)));
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.SEARCH_HINT), smallFont));
                this.inputField2 = new TextField(0, 20, 2, 0, 2, 2, this, smallFont, 0, 32, MainApp.getString(Strings.SEARCH_FIELD_LABEL), largeFont);
                addItem(this.inputField2);
                break;
            case 4:
                setTitle(Command.ellipsize(largeFont, width, MainApp.getString(Strings.SEARCH_RESULTS_TITLE)));
                accounts = (Vector) this.formData;
                Image icon = this.context.getResources().loadImage("nimbuzzonline");
                this.serverList = new ItemList(width, this.listHeight, 4, this, icon, icon, smallFont);
                // Example: 11, 20 and 45 give the range hint. If currentCount equals maxCount with
                // one result, only two numbers show. If currentCount exceeds maxCount, no hint is
                // set.
                if (this.currentCount == this.maxCount && accounts.size() == 1) {
                    this.serverList.setHint(MainApp.getString(Strings.RESULT_COUNT, new String[]{Integer.toString(this.minCount), Integer.toString(this.currentCount)}), smallFont);
                } else if (this.currentCount < this.maxCount || (this.currentCount == this.maxCount && accounts.size() > 1)) {
                    this.serverList.setHint(MainApp.getString(Strings.RESULT_RANGE, new String[]{Integer.toString(this.minCount), Integer.toString(this.currentCount), Integer.toString(this.maxCount)}), smallFont);
                }
                addItem(this.serverList);
                // Names keep formData order so onExit can map the selected index back to a result.
                String[] names = new String[accounts.size()];
                count = accounts.size();
                for (int index = 0; index < count; index++) {
                    names[index] = ((Item) accounts.elementAt(index)).displayName;
                }
                this.serverList.setItems(names);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                data = (ChatSession) this.formData;
                setTitle(Command.ellipsize(largeFont, width, data.targetGroup.getDisplayName()));
                // Any blank field is shown as "-".
                String status = "-";
                if (!Command.isBlank(data.status)) {
                    status = data.status;
                }
                String nickname = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.STATUS_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, status, smallFont));
                if (!Command.isBlank(data.nickname)) {
                    nickname = data.nickname;
                }
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.NICKNAME_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, nickname, smallFont));
                dob = "-";
                if (!Command.isBlank(data.birthDay)) {
                    if (!Command.isBlank(data.sessionId)) {
                        if (Command.isBlank(data.birthYear)) {
                            dob = "-";
                        } else {
                            try {
                                // All three parts are needed. The month text is made zero-based
                                // for getMonthName, so "3" gives index 2. Non-numeric month text
                                // falls back to "-".
                                dob = new StringBuffer().append(data.birthDay).append("-").append(Command.getMonthName(Integer.parseInt(data.sessionId) - 1)).append("-").append(data.birthYear).toString();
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
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getString(Strings.BIRTH_DATE_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, dob, smallFont));
                if (!Command.isBlank(data.gender)) {
                    gender = ChatSession.decodeFlag(data.gender);
                }
                String location = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.GENDER_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, gender, smallFont));
                if (!Command.isBlank(data.country)) {
                    location = data.country;
                }
                String interests = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.COUNTRY_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, location, smallFont));
                if (!Command.isBlank(data.region)) {
                    interests = data.region;
                }
                String profile = "-";
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.REGION_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, interests, smallFont));
                if (!Command.isBlank(data.locality)) {
                    profile = data.locality;
                }
                addItem(new AlertDialog(0, 20, 6, 0, 2, 2, this, MainApp.getString(Strings.LOCALITY_LABEL), largeFont));
                addItem(new AlertDialog(0, 20, 2, 0, 2, 2, this, profile, smallFont));
                break;
        }
        switch (this.mode) {
            case 2:
            case 9:
            case 10:
                setLeftLabel(MainApp.getString(Strings.SUBMIT_LABEL));
                setRightLabel(MainApp.getString(Strings.CANCEL_LABEL));
                return;
            case 3:
                setLeftLabel(MainApp.getString(Strings.SEARCH_LABEL));
                setRightLabel(MainApp.getString(Strings.BACK_LABEL));
                return;
            case 4:
                // The left key matches onSelectionChanged, which pages only when hasSelection is
                // set.
                if (this.hasSelection) {
                    setLeftLabel(MainApp.getString(Strings.MORE_RESULTS_LABEL));
                } else {
                    setLeftLabel((String) null);
                }
                setRightLabel(MainApp.getString(Strings.BACK_LABEL));
                return;
            case 5:
            case 7:
                setRightLabel(MainApp.getString(Strings.BACK_LABEL));
                return;
            case 6:
            case 8:
                setRightLabel(MainApp.getString(Strings.BACK_LABEL));
                setLeftLabel(MainApp.getString(Strings.OPEN_CHAT_LABEL));
                return;
            default:
                return;
        }
    }
}
