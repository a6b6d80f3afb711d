/*
 * Runs one settings screen whose items and behaviour change with screenMode. The modes cover a
 * buzz toggle, a list of connection values from the server, sign-in details for a linked account
 * and its removal, a list of services to add, an e-mail address, and a form for number, connection
 * and e-mail. The constructor maps the requested type to a mode, and initContent builds that
 * mode's items and soft key labels. onLeftSoftKey, onFire and onCancel act on the user's choice:
 * most register this object as the capability's listener, show progress dialog type 1 and call a
 * request method. onNodeAction then handles the IqStanza reply and either shows a dialog, sends a
 * follow-up request, or changes screenMode in place through updateInputField, updateEmptyHint and
 * rebuild. The dialog callbacks continue from there, and the static fields carry values from one
 * step to the next, and from one instance to the next.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings screen whose behaviour is driven by screenMode. Each mode builds its own items in
 * initContent, confirms in onLeftSoftKey and handles server replies in onNodeAction. Several
 * modes move to another mode on the same instance instead of opening a new screen.
 */
public class ServerSettingScreen extends ListScreen2 implements ListListener, ScreenCallback, NodeListener {
	/**
	 * Filled together with values by IqParser.parseLists when the mode 4 reply arrives;
	 * initContent shows these labels as the rows of the mode 5 list. Static, so they outlive this
	 * screen and are shared with any other instance.
	 */
	private static Vector labels;
	/**
	 * Read in mode 5 at the focused row index of the list built from labels, so its order must
	 * match labels and it must hold at least as many entries.
	 */
	private static Vector values;
	private TextField valueField;
	/**
	 * Set only by the two-argument constructor. Modes 9 and 10 read it as the account id String,
	 * and mode 21 reads it as the current address and compares the trimmed input with it.
	 */
	private Object initialValue;
	private CheckItem buzzToggle;
	private CheckList optionList;
	private TextField userNameField;
	private CheckList connectionList;
	private CheckItem radioOne;
	private TextField passwordField;
	/**
	 * Holds the mode 19 row names in display order. It is cleared and refilled on each build, so
	 * onFire can index it with selectedIndex.
	 */
	private Vector accountList;
	private CheckItem radioTwo;
	private TextField addressField;
	private CheckItem radioThree;
	private CheckItem radioCustom;
	private TextField connectionField;
	private TextField phoneField;
	/**
	 * Set only when a row is confirmed in mode 5. getSettingKey returns it while the connection
	 * field shows the custom label.
	 */
	private static String selectedValue;
	private TextField emailField;
	/**
	 * The setting as loaded by mode 1's initContent. onLeftSoftKey compares the toggle with it,
	 * and an unchanged toggle sends nothing and just closes the screen.
	 */
	private boolean buzzEnabled;
	/**
	 * Cleared at each mode 9/10 confirm and set when the gateway reply has stanza type 3. In mode
	 * 9, onDialogConfirmed then goes back to the mode 19 list instead of popping twice.
	 */
	private boolean credentialsRejected = false;
	private static String displayName;
	private String selectedAccount;
	/**
	 * Set when the removal reply in mode 11 or 12 has stanza type 3, and cleared before each
	 * removal request. The mode 9 branch of onDialogConfirmed reads it.
	 */
	private boolean accountRemoved = false;
	/**
	 * Every handler switches on this value. It changes in place, so one instance can pass through
	 * several modes, for example 23, then 4, 5 and back to 23.
	 */
	private int screenMode;
	private static String accountId;
	/**
	 * Kept so that buildFields locks newly created items again after a rebuild. Only setReadOnly
	 * changes it.
	 */
	private boolean readOnly = false;
	/**
	 * Set by the constructor for types 10, 12, 15, 17, 18 and 20 and by a confirmed mode 12
	 * dialog, and cleared when mode 19 is cancelled. It picks mode 10 over 9, dialog 48 over 47,
	 * the retry label in mode 19, and dialog 32 instead of a pop on cancel.
	 */
	private boolean creatingAccount = false;
	/**
	 * Last address read by mode 21 or by validateEmail. The account result in onNodeAction
	 * compares its trimmed form with the address from the reply.
	 */
	private static String inputText;
	/**
	 * The mode, 23 or 24, that onFire was in when "custom" was picked. Mode 5's confirm switches
	 * back to it.
	 */
	private int previousMode;
	/**
	 * The value from the latest roster reply in mode 23 or 24. saveHost uses it in preference to
	 * the typed number, and mode 7 pre-fills its field with it (null before any reply).
	 */
	private static String serverHost;
	/**
	 * The number last saved by saveHost or saveNumber, also written to the session's resource.
	 */
	private static String phoneNumber;

	public void paintContent(Graphics g) {
	}

	/**
	 * Runs two switches on screenMode: the first adds the mode's items and the second sets its
	 * soft key labels or menu. Modes with no case in the first switch, such as 11, 12 and 16, get
	 * no items; mode 16 gets labels only.
	 */
	public void initContent() {
		switch (screenMode) {
		case 1: {
			// Every title is cut to the screen width in largeFont by MessageItem.ellipsize.
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.titleBuzz)));
			addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.buzzInfo), smallFont));
			buzzToggle = new CheckItem(0, 20, 4, 0, 2, 2, this, smallFont, CheckItem.KIND_CHECK, MainApp.getText(Strings.buzzToggleLabel));
			addItem(buzzToggle);
			// The buzz setting is kept as text in the login record, where the menu's settings reply
			// put it. Any casing of "true" counts as enabled, and null or any other text counts as
			// disabled.
			if (context.getLoginInfo().allowBuzz != null) {
				buzzEnabled = context.getLoginInfo().allowBuzz.toLowerCase().equals("true");
			} else {
				buzzEnabled = false;
			}
			buzzToggle.setChecked(buzzEnabled);
		}
		break;
		case 2:
		case 13: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.accountTitle)));
			// With an active session, the page shows the stored resource, which saveHost and
			// saveNumber set to the number, in largeFont under a name label. Otherwise it shows
			// only a hint.
			if (context.getAccountState().active) {
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(MainApp.getText(Strings.nameLabel)).append(":").toString(), smallFont));
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, context.getAccountState().resource, largeFont));
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.connectHint), smallFont));
			} else {
				addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.serverHint), smallFont));
			}
		}
		break;
		case 4: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.accountTitle)));
			// Seven fixed radio options, with row 0 checked each time the mode is built.
			optionList = new CheckList(width, listHeight, 4, this, CheckList.MODE_RADIO, smallFont);
			addItem(optionList);
			optionList.setHeader(new StringBuffer().append(MainApp.getText(Strings.optionsLabel)).append(":").toString(), smallFont);
			String items[] = { MainApp.getText(Strings.optionNever), MainApp.getText(Strings.optionEveryMinute), MainApp.getText(Strings.optionEvery5Minutes), MainApp.getText(Strings.optionEvery15Minutes), MainApp.getText(Strings.optionEvery30Minutes), MainApp.getText(Strings.optionEveryHour), MainApp.getText(Strings.optionEveryDay) };
			optionList.setItems(items);
			optionList.setChecked(0, true);
		}
		break;
		case 5: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.connectionFieldLabel)));
			connectionList = new CheckList(width, listHeight, 4, this, CheckList.MODE_RADIO, smallFont);
			addItem(connectionList);
			connectionList.setHeader(new StringBuffer().append(MainApp.getText(Strings.valuesLabel)).append(":").toString(), smallFont);
			// labels was filled by the roster reply handled in onNodeAction just before it
			// switched to mode 5, so rows here line up with values.
			String items[] = new String[labels.size()];
			for (int i = 0, l = labels.size(); i < l; i++) {
				items[i] = (String) labels.elementAt(i);
			}
			connectionList.setItems(items);
			connectionList.setChecked(0, true);
		}
		break;
		case 6: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.accountTitle)));
			addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.firstFieldLabel), smallFont));
			valueField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 3, 25, MainApp.getText(Strings.valueFieldLabel), largeFont);
			addItem(valueField);
		}
		break;
		case 7: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.accountTitle)));
			addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.secondFieldLabel), smallFont));
			valueField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 3, 25, MainApp.getText(Strings.valueFieldLabel), largeFont);
			addItem(valueField);
			// Shows the number from the last roster reply; before any reply, serverHost is null.
			valueField.setText(serverHost);
		}
		break;
		case 9:
		case 10: {
			// Sets the static accountId and displayName from the passed id. onLeftSoftKey later
			// builds the gateway address and progress text from them.
			accountId = (String) initialValue;
			displayName = Account.getCommunityLabel(accountId);
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.pickTitle, displayName)));
			addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.editTitle, displayName), smallFont));
			// The user name field takes up to 100 characters and the password field up to 50.
			// onLeftSoftKey rejects either one when it is empty.
			userNameField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 0, 100, MainApp.getText(Strings.primaryHint), largeFont);
			addItem(userNameField);
			passwordField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 65536, 50, MainApp.getText(Strings.secondaryHint), largeFont);
			addItem(passwordField);
		}
		break;
		case 19: {
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.addAccountTitle)));
			Vector availableAccountList = new Vector();
			Vector notAvailableAccountList = new Vector();
			if (accountList == null) {
				accountList = new Vector();
			} else {
				accountList.removeAllElements();
			}
			// The same thirteen names are tried in two orders: under "de", the two names listed
			// first in that branch move to the top. Only names for which isService is true become
			// rows.
			if (!"de".equals(Nimbuzz.getLanguage())) {
				addAccountByAvailability("live", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("skype", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("yahoo", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("facebook", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("gtalk", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("aim", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("myspace", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("icq", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("studivz", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("schuelervz", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("gadugadu", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("hyves", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("xmpp", availableAccountList, notAvailableAccountList);
			} else {
				addAccountByAvailability("studivz", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("schuelervz", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("live", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("skype", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("yahoo", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("facebook", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("gtalk", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("aim", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("myspace", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("icq", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("gadugadu", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("hyves", availableAccountList, notAvailableAccountList);
				addAccountByAvailability("xmpp", availableAccountList, notAvailableAccountList);
			}
			// The service names already added. A row whose name is in it gets an "already added"
			// suffix but stays selectable.
			Vector contactList = context.getServiceNames();
			int l = availableAccountList.size();
			// the first row is drawn with shade 1, the rest with shade 0
			int shade = 1;
			for (int i = 0; i < l; i++) {
				if ((i != 0) && (shade == 1)) {
					shade = 0;
				}
				String accountName = (String) availableAccountList.elementAt(i);
				// Rows of accountList line up with list rows, because onFire reads
				// accountList.elementAt(selectedIndex).
				if (!accountList.contains(accountName)) {
					accountList.addElement(accountName);
				}
				String displayName = Account.getCommunityLabel(accountName);
				if ((contactList != null) && (contactList.indexOf(accountName) != -1)) {
					displayName = new StringBuffer().append(displayName).append(" (").append(MainApp.getText(Strings.alreadyAdded)).append(")").toString();
				}
				// The icon comes from getStatusIcon, so a name it does not list gets a null icon.
				CheckItem checkItem = new CheckItem(0, 20, shade, 0, 2, 2, this, smallFont, getStatusIcon(accountName, contactList), null, null, displayName);
				addItem(checkItem);
			}
		}
		break;
		case 21: {
			// A null or non-String initialValue leaves the field empty.
			String address = "";
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.titleEmail)));
			addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.addressLabel), smallFont));
			if ((initialValue != null) && (initialValue instanceof String)) {
				address = (String) initialValue;
			}
			// The address field holds up to 60 characters and starts with the value taken from
			// initialValue.
			addressField = new TextField(0, 20, 4, 0, 2, 2, this, smallFont, 1, 60, MainApp.getText(Strings.promptLabel), largeFont);
			addressField.setText(address);
			addItem(addressField);
		}
		break;
		case 23:
			buildFields(true);
		break;
		case 24: {
			buildFields(false);
		}
		break;
		default: {
		}
		break;
		}
		// Soft key labels per mode. Modes with no case here keep whatever labels were set before.
		switch (screenMode) {
		case 1: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 2:
		case 13: {
			if (context.getAccountState().active) {
				// Menu keys 3 and 4. onItemChosen reacts only to key 3, switching this instance to
				// mode 4.
				setMainMenu(new MessageItem[] { new MessageItem(3, MainApp.getText(Strings.yesLabel)), new MessageItem(4, MainApp.getText(Strings.noLabel)) });
				setRightLabel(MainApp.getText(Strings.doneLabel));
			} else {
				setRightLabel(MainApp.getText(Strings.backLabel));
				setLeftLabel(MainApp.getText(Strings.closeLabel));
			}
		}
		break;
		case 4: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 5: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 6:
		case 21: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 7: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 9:
		case 10: {
			setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
			setLeftLabel(MainApp.getText(Strings.okButtonLabel));
		}
		break;
		case 16: {
			setRightLabel(MainApp.getText(Strings.backLabel));
			setLeftLabel(MainApp.getText(Strings.closeLabel));
		}
		break;
		case 19: {
			// While an account is being created, the right key reads retry instead of done.
			// onCancel pops the screen either way.
			if (!creatingAccount) {
				setRightLabel(MainApp.getText(Strings.doneLabel));
			} else {
				setRightLabel(MainApp.getText(Strings.retryLabel));
			}
		}
		break;
		case 23: {
			// In mode 23 the right key is a skip, which onCancel turns into the profile request.
			setLeftLabel(MainApp.getText(Strings.labelSave));
			setRightLabel(MainApp.getText(Strings.skipCmdLabel));
		}
		break;
		case 24: {
			setLeftLabel(MainApp.getText(Strings.labelSave));
			setRightLabel(MainApp.getText(Strings.doneLabel));
		}
		break;
		default: {
		}
		break;
		}
	}

	/**
	 * Confirms the current mode. Modes 9, 10, 21, 23 and 24 check their input first and show a
	 * dialog on bad input, and valid input leads to a request whose reply onNodeAction handles.
	 */
	public void onLeftSoftKey() {
		switch (screenMode) {
		case 1: {
			// Enabling first asks for the current settings with "get", and the mode 1 reply then
			// sets allowbuzz to "True" or switches to mode 2. Disabling writes "False" at once.
			if (buzzEnabled != buzzToggle.isChecked()) {
				if (buzzToggle.isChecked()) {
					context.showInfo(1, null, null, MainApp.getText(Strings.requestingBuzz), this, null);
					context.getActiveCapability().setListener(this);
					context.getActiveCapability().requestSettings("get", null, null, null);
				} else {
					context.showInfo(1, null, null, MainApp.getText(Strings.savingBuzz), this, null);
					context.getActiveCapability().setListener(this);
					context.getActiveCapability().setProperty("allowbuzz", "False");
				}
			} else {
				context.popScreen();
				return;
			}
		}
		break;
		case 5: {
			// The focused row index picks the matching entry of values. It becomes the own
			// account's accountName and is saved before the screen switches back.
			selectedValue = (String) values.elementAt(connectionList.getFocusedIndex());
			context.getOwnAccount().accountName = selectedValue;
			MessageStore.saveAccount(context.getOwnAccount());
			// Returns to mode 23 or 24, which onFire saved before it switched to mode 4.
			screenMode = previousMode;
			if (connectionField != null) {
				// For example, with the custom text "Custom" and row label "X", the field shows
				// "Custom (X)". getSettingKey matches that prefix and returns selectedValue.
				String value = new StringBuffer().append(MainApp.getText(Strings.customLabel)).append(" (").append((String) labels.elementAt(connectionList.getFocusedIndex())).append(")").toString();
				connectionField.setText(value);
			}
			updateInputField();
			updateEmptyHint();
			rebuild();
		}
		break;
		case 9:
		case 10: {
			// Reset on each attempt so that only the reply to this request can set it.
			credentialsRejected = false;
			try {
				// An exception carries the hint text to the catch block. The user name is checked
				// first, so with both fields empty only the user name field gets selected.
				if (userNameField.getText().length() == 0) {
					selectItem(userNameField);
					throw new Exception(MainApp.getText(Strings.primaryHint));
				}
				if (passwordField.getText().length() == 0) {
					selectItem(passwordField);
					throw new Exception(MainApp.getText(Strings.secondaryHint));
				}
			} catch (Exception ex) {
				context.showInfo(3, null, MainApp.getText(Strings.errorPrefix, ex.getMessage()), this);
				return;
			}
			context.showInfo(1, null, null, MainApp.getText(Strings.savingServer, displayName), this, null);
			context.getActiveCapability().setListener(this);
			// The gateway address is accountId, a dot and the domain, for example "id.domain". The
			// reply reaches the gateway branch of onNodeAction.
			context.getActiveCapability().registerGateway(new StringBuffer().append(accountId).append(".").append(MainApp.getDomain()).toString(), userNameField.getText(), passwordField.getText());
		}
		break;
		case 23: {
			// The skip check trims all three fields, but the branches below compare the phone and
			// connection text untrimmed. A phone field holding only spaces therefore counts as
			// filled there, and saveNumber sends it as it is.
			if (phoneField != null && phoneField.getText().trim().equals("") && connectionField != null && connectionField.getText().trim().equals("") && emailField != null && emailField.getText().trim().equals("")) {
				onCancel();
			} else if (phoneField != null && !phoneField.getText().equals("") && connectionField != null && !connectionField.getText().equals("")) {
				// With number and connection both filled, the e-mail address is optional. A non-blank
				// one must pass validateEmail before the number is saved.
				if ((emailField != null && emailField.getText().trim().equals("")) || (emailField == null)) {
					saveNumber();
				} else if ((emailField != null && !emailField.getText().trim().equals("")) && validateEmail()) {
					saveNumber();
				}
			} else if (phoneField != null && phoneField.getText().equals("") && connectionField != null && !connectionField.getText().equals("")) {
				// Only the connection is filled: dialog 74 names the missing number field.
				context.showInfo(74, null, MainApp.getText(Strings.firstFieldLabel), this);
				return;
			} else if (phoneField != null && !phoneField.getText().equals("") && connectionField != null && connectionField.getText().equals("")) {
				context.showInfo(74, null, MainApp.getText(Strings.valuesLabel), this);
				return;
			} else if (phoneField != null && phoneField.getText().equals("") && connectionField != null && connectionField.getText().equals("")) {
				// Neither number nor connection is given, so only the e-mail address is sent. A
				// blank or invalid one sends nothing, and validateEmail shows an error only for
				// invalid text.
				if (validateEmail()) {
					context.showInfo(1, null, null, MainApp.getText(Strings.savingMsg), this, null);
					context.getActiveCapability().setListener(this);
					context.getActiveCapability().setEmail(emailField.getText().trim());
				}
			}
		}
		break;
		case 21: {
			// A null text counts as empty.
			inputText = addressField.getText();
			if (inputText == null) {
				inputText = "";
			}
			// An unchanged address closes the screen with no request. A null initialValue never
			// equals, so any input is sent then.
			if (inputText.trim().equals((String) initialValue)) {
				context.popScreen();
			} else {
				// An empty address passes and is sent, and only a non-blank one must be a valid
				// e-mail address. The request sends the untrimmed text, while the reply is later
				// compared with the trimmed one.
				if (!inputText.trim().equals("") && !MessageItem.isValidEmail(inputText)) {
					selectItem(addressField);
					context.showInfo(3, null, MainApp.getText(Strings.invalidInput), this);
					return;
				}
				// The screen is popped before the progress dialog is shown. The reply is handled
				// by the account result branch of onNodeAction, which pops again when the address
				// matches.
				context.popScreen();
				context.showInfo(1, null, null, MainApp.getText(Strings.savingMsg), this, null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().setEmail(inputText);
			}
		}
		break;
		case 24: {
			// Mode 24 has no e-mail field. With both fields empty, a "set" with an empty value is
			// sent instead.
			if (phoneField != null && !phoneField.getText().equals("") && connectionField != null && !connectionField.getText().equals("")) {
				saveNumber();
			} else if (phoneField != null && phoneField.getText().equals("") && connectionField != null && !connectionField.getText().equals("")) {
				context.showInfo(74, null, MainApp.getText(Strings.firstFieldLabel), this);
				return;
			} else if (phoneField != null && !phoneField.getText().equals("") && connectionField != null && connectionField.getText().equals("")) {
				context.showInfo(74, null, MainApp.getText(Strings.valuesLabel), this);
				return;
			} else if (phoneField != null && phoneField.getText().equals("") && connectionField != null && connectionField.getText().equals("")) {
				// Sends a "set" with an empty value. The mode 24 settings reply with an empty
				// value then resets the caps extension and shows the saved message.
				context.showInfo(1, null, null, MainApp.getText(Strings.setBuzzMsg), this, null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().requestSettings("set", "", null, null);
			}
		}
		break;
		default: {
		}
		break;
		}
	}

	/**
	 * Handles replies only when node is an IqStanza. Action 4 is the error path; otherwise roster,
	 * gateway, settings and account results are told apart in that order, and error or property
	 * results fall to the final branch.
	 */
	public void onNodeAction(XmlNode node, int action) {
		if (node instanceof IqStanza) {
			IqStanza stanza = (IqStanza) node;
			if (action == 4) {
				String err = null;
				// Error code 406 gets the account error text. Any other code uses the stanza's own
				// error text, and connectFailed when that is null.
				switch (IqParser.getErrorCode(stanza)) {
				case 406: {
					err = MainApp.getText(Strings.accountErrorMsg);
				}
				break;
				}
				if (err == null) {
					err = IqParser.getErrorText(stanza);
				}
				// Mode 23 uses dialog type 74 wherever other modes use 3. validateEmail follows the
				// same rule.
				int type = 3;
				if (screenMode == 23) {
					type = 74;
				}
				if (null != err) {
					context.showInfo(type, null, err, this);
				} else {
					context.showInfo(type, null, MainApp.getText(Strings.connectFailed), this);
				}
				return;
			} else if (!IqParser.isError(stanza) && !IqParser.isPropertyResult(stanza)) {
				if (IqParser.isRosterResult(stanza)) {
					if (screenMode == 4) {
						// Fresh lists with room for 50 entries replace the shared ones on every
						// reply. The mode changes to 5 before updateInputField, so the input field is
						// created, and restoreScreen then removes the progress dialog (the list shows
						// also when the wait was cancelled).
						labels = new Vector(50);
						values = new Vector(50);
						IqParser.parseLists(stanza, labels, values);
						screenMode = 5;
						updateInputField();
						updateEmptyHint();
						rebuild();
						context.restoreScreen();
					} else if (screenMode == 23) {
						// A non-empty number from the server is saved. saveHost prefers this value
						// over the typed number.
						serverHost = IqParser.getQueryValue(stanza);
						if (null != serverHost && serverHost.length() > 0) {
							saveHost();
						} else {
							context.showInfo(74, null, MainApp.getText(Strings.noServerMsg), this);
						}
					} else if (screenMode == 24) {
						// Same as mode 23, except that a missing number is reported with dialog
						// type 3 instead of 74.
						serverHost = IqParser.getQueryValue(stanza);
						if (null != serverHost && serverHost.length() > 0) {
							saveHost();
						} else {
							context.showInfo(3, null, MainApp.getText(Strings.noServerMsg), this);
						}
					}
				} else if (IqParser.isGatewayResponse(stanza)) {
					if ((screenMode == 9) || (screenMode == 10)) {
						// Stanza type 3 sets credentialsRejected, which onDialogConfirmed in mode 9
						// uses to go back to the account list.
						if (stanza.getType() == 3) {
							credentialsRejected = true;
							// The linked account is kept by its gateway jid, which "Send my address" lists.
							MessageStore.saveAccount(new Account(userNameField.getText().replace('@', '%') + "@" + accountId + "." + MainApp.getDomain(), null, null, null, 0, null));
							// The duplicateAccount text is filled with displayName in both of its
							// places.
							context.showInfo(3, null, MainApp.getText(Strings.duplicateAccount, new String[] { displayName, displayName }), this);
						} else {
							context.showInfo(3, null, MainApp.getText(Strings.notNameMsg), this);
						}
					} else if ((screenMode == 11) || (screenMode == 12)) {
						// Type 3 means removed: accountId is dropped from the service names and
						// from stored accounts, and accountRemoved is set.
						if (stanza.getType() == 3) {
							accountRemoved = true;
							context.getServiceNames().removeElement(accountId);
							MessageStore.removeAccounts(accountId);
							context.showInfo(3, null, MainApp.getText(Strings.removedMsg, displayName), this);
						} else {
							context.showInfo(3, null, MainApp.getText(Strings.removeErrMsg), this);
						}
					} else if (screenMode == 19) {
						// A false result opens the credential form: mode 10 during account
						// creation, otherwise mode 9. A true result shows the stored user name and
						// asks with dialog 47 or 48. The answer leads to the removal request in
						// onDialogConfirmed.
						if (!IqParser.isGatewayRegistered(stanza)) {
							context.popScreen();
							if (!creatingAccount) {
								context.showServerSettings(9, selectedAccount);
							} else {
								context.showServerSettings(10, selectedAccount);
							}
						} else {
							displayName = Account.getCommunityLabel(selectedAccount);
							String field;
							// The user name sits in node "user" for "msn" and in "username" for
							// all other names. When that node is missing, no dialog is shown here.
							if (selectedAccount.equals("msn")) {
								field = "user";
							} else {
								field = "username";
							}
							String name = IqParser.getNodeValue(stanza, field);
							if (null != name) {
								StringBuffer sb = new StringBuffer();
								sb.append(MainApp.getText(Strings.linkedAccountText, displayName)).append("\n\n");
								sb.append(name).append("\n\n");
								sb.append(MainApp.getText(Strings.removeAccountQuestion));
								if (creatingAccount) {
									context.showInfo(48, null, null, sb.toString(), this, null);
								} else {
									context.showInfo(47, null, null, sb.toString(), this, null);
								}
							}
						}
					}
				} else if (IqParser.isSettingsResponse(stanza)) {
					if (screenMode == 24) {
						String value = IqParser.getQueryValue(stanza);
						// Mode 24 tells three cases apart. An empty value means cleared: reset the
						// caps extension and show saved. A non-empty value enables allowbuzz. null
						// shows the buzz error.
						if ((value != null) && (value.length() == 0)) {
							context.resetCapsExt();
							showError(MainApp.getText(Strings.settingsSavedMsg));
						} else if ((value != null) && (value.length() > 0)) {
							context.showInfo(1, null, null, MainApp.getText(Strings.savingBuzz), this, null);
							context.getActiveCapability().setListener(this);
							context.getActiveCapability().setProperty("allowbuzz", "True");
						} else {
							context.showInfo(3, null, MainApp.getText(Strings.buzzErrorMsg), this);
						}
					} else if (screenMode == 23) {
						String value = IqParser.getQueryValue(stanza);
						// Mode 23 continues only on a non-empty value. Anything else shows the
						// buzz error with dialog 74.
						if ((value != null) && (value.length() > 0)) {
							context.showInfo(1, null, null, MainApp.getText(Strings.savingBuzz), this, null);
							context.getActiveCapability().setListener(this);
							context.getActiveCapability().setProperty("allowbuzz", "True");
						} else {
							context.showInfo(74, null, MainApp.getText(Strings.buzzErrorMsg), this);
						}
					} else if (screenMode == 1) {
						String value = IqParser.getQueryValue(stanza);
						// A non-empty value enables allowbuzz. Otherwise the screen switches in
						// place to mode 2 and the progress dialog is popped, leaving the account
						// page on top.
						if ((value != null) && (value.length() > 0)) {
							context.showInfo(1, null, null, MainApp.getText(Strings.savingBuzz), this, null);
							context.getActiveCapability().setListener(this);
							context.getActiveCapability().setProperty("allowbuzz", "True");
						} else {
							screenMode = 2;
							updateInputField();
							updateEmptyHint();
							rebuild();
							context.popScreen();
						}
					} else {
						// Modes 2 and 13 only react to a null or empty result. They then strip the
						// buzz tag from MainApp.capsExt, send again and store buzz as disabled.
						if (screenMode == 2 || screenMode == 13) {
							String value = IqParser.getQueryValue(stanza);
							if ((value == null) || (value.length() == 0)) {
								context.showInfo(3, null, MainApp.getText(Strings.buzzDisabledMsg), this);
								MainApp.capsExt = MessageItem.removeSubstring(" ", MainApp.capsExt, Capability.buzzTag);
								context.getActiveCapability().sendPresence(2, null, "10", 0, context.getLoginInfo().getStatusText(), null);
								context.getActiveCapability().setProperty("allowbuzz", "False");
							}
						}
					}
				} else if (IqParser.isAccountResult(stanza)) {
					// The reply carries the address the server keeps; one other than the address sent
					// (spaces at its ends aside) means the change was refused.
					if (screenMode == 21 && inputText.trim().equals(IqParser.getResponseText(stanza))) {
						context.popScreen();
					} else if (screenMode == 21) {
						context.showAlert(MainApp.getText(Strings.notAllowed), false, false);
					} else if (screenMode == 23) {
						context.showMainScreen();
					}
				}
			} else {
				// Reached by the reply to setProperty, the setting stored (or by an error stanza).
				// Mode 1 keeps what was saved. Modes 23 and 24 mark the session active and add the
				// buzz tag to MainApp.capsExt, the counterpart of the removal in modes 2 and 13.
				if (screenMode == 1) {
					// Stored as "true" or "false", which is the text mode 1's initContent parses
					// back, with case ignored.
					context.getLoginInfo().allowBuzz = String.valueOf(buzzToggle.isChecked());
					showError(MainApp.getText(Strings.settingsSavedMsg));
				} else {
					// After activation, a non-empty e-mail address that passes validateEmail is sent as well.
					// In every other case this goes straight to the main screen.
					if (screenMode == 23) {
						context.getAccountState().active = true;
						MainApp.capsExt = MessageItem.appendIfAbsent(" ", MainApp.capsExt, Capability.buzzTag);
						if (emailField != null && !emailField.getText().equals("")) {
							if (validateEmail()) {
								context.showInfo(1, null, null, MainApp.getText(Strings.savingMsg), this, null);
								context.getActiveCapability().setListener(this);
								context.getActiveCapability().setEmail(emailField.getText().trim());
							} else {
								context.showMainScreen();
							}
						} else {
							context.showMainScreen();
						}
					} else if (screenMode == 24) {
						context.getAccountState().active = true;
						MainApp.capsExt = MessageItem.appendIfAbsent(" ", MainApp.capsExt, Capability.buzzTag);
						// Unlike the presence sent in modes 2 and 13, which passes 0, this passes
						// the login status.
						context.getActiveCapability().sendPresence(2, null, "10", context.getLoginInfo().status, context.getLoginInfo().getStatusText(), null);
						context.popScreen();
						// Dialog type 45. onDialogConfirmed's default branch then pops, or shows
						// dialog 32 while an account is being created.
						context.showInfo(45, null, null, MainApp.getText(Strings.buzzEnabledMsg), this, null);
					}
				}
			}
		}
	}

	/**
	 * Continues after a dialog closes. input is compared with the dialog types this class passes
	 * to showInfo (45, 47, 48) and with 2 and 3. The first popScreen in each mode case removes the
	 * dialog.
	 */
	public void onDialogConfirmed(int input) {
		// Writes the dialog input to standard output on every call.
		System.out.println(new StringBuffer().append("ServerSettingScreen type-").append(input).toString());
		switch (screenMode) {
		case 9: {
			// After a rejected or removed account the screen returns in place to the mode 19 list,
			// and only the non-creating path calls ensureConnected and updateInputField. Otherwise
			// the second pop leaves this screen as well.
			context.popScreen();
			if (credentialsRejected || accountRemoved) {
				if (!creatingAccount) {
					context.ensureConnected();
					screenMode = 19;
					updateInputField();
					updateEmptyHint();
				} else {
					screenMode = 19;
					updateEmptyHint();
				}
				rebuild();
			} else {
				context.popScreen();
			}
		}
		break;
		case 11: {
			context.popScreen();
			// Modes 11 and 12 go back to the list only when input is 3. Mode 12 also marks the
			// flow as account creation.
			if (input == 3) {
				screenMode = 19;
				updateInputField();
				updateEmptyHint();
				rebuild();
			}
		}
		break;
		case 12: {
			context.popScreen();
			if (input == 3) {
				screenMode = 19;
				updateInputField();
				updateEmptyHint();
				creatingAccount = true;
				rebuild();
			}
		}
		break;
		default: {
			// The order of checks matters: 45 is tested before the mode checks, and input 3 is
			// handled last.
			if (input == 45) {
				if (!creatingAccount) {
					context.popScreen();
				} else {
					context.showInfo(32, this);
				}
			} else if (screenMode == 7) {
				context.popScreen();
			} else if (screenMode == 16) {
				screenMode = 19;
				updateInputField();
				updateEmptyHint();
				rebuild();
			} else if (input != 3) {
				if (input == 2) {
					context.popScreen();
				} else {
					// 47 leads to mode 11 and 48 to mode 12. The removal request goes to
					// accountId's gateway address, and its reply reaches the mode 11/12 branch of
					// onNodeAction.
					if ((input == 47) || (input == 48)) {
						if (input == 47) {
							screenMode = 11;
							updateEmptyHint();
						} else {
							if (input == 48) {
								screenMode = 12;
								updateEmptyHint();
							}
						}
						accountRemoved = false;
						context.showInfo(1, null, MainApp.getText(Strings.removingAccount, displayName), this);
						context.getActiveCapability().setListener(this);
						context.getActiveCapability().requestRemove(new StringBuffer().append(accountId).append(".").append(MainApp.getDomain()).toString());
					} else {
						context.popScreen();
					}
				}
			} else {
				// Both branches pop the dialog and nothing more.
				if ((screenMode == 6) || (screenMode == 21)) {
					context.popScreen();
				} else {
					context.popScreen();
				}
			}
		}
		break;
		}
	}

	/**
	 * Handles the fire key. Modes 4 and 5 confirm as the left soft key does, mode 19 looks up the
	 * chosen service, and modes 23 and 24 handle the radio choices.
	 */
	public void onFire() {
		switch (screenMode) {
		case 4:
		case 5: {
			onLeftSoftKey();
		}
		break;
		case 19: {
			// Rows are built only from names for which isService was true, so this check normally
			// holds and sets selectedAccount.
			String accountName = (String) accountList.elementAt(selectedIndex);
			if (context.isService(accountName)) {
				selectedAccount = accountName;
			}
			if (null != selectedAccount) {
				accountId = selectedAccount;
				displayName = Account.getCommunityLabel(selectedAccount);
				context.showInfo(1, null, null, MainApp.getText(Strings.addingAccount, displayName), this, null);
				context.getActiveCapability().setListener(this);
				// Asks the gateway whether an account is already registered. isGatewayRegistered
				// in the mode 19 reply branch decides between the credential form and the removal
				// question.
				context.getActiveCapability().requestInfo(new StringBuffer().append(selectedAccount).append(".").append(MainApp.getDomain()).toString());
			}
		}
		break;
		case 23:
		case 24: {
			String addr = null;
			// Each branch unchecks the other radios by hand. radioOne to radioThree may be null
			// when their label text is "-", while radioCustom always exists once buildFields has
			// run.
			if (getSelectedItem() == radioOne) {
				if (radioTwo != null) {
					radioTwo.setChecked(false);
				}
				if (radioThree != null) {
					radioThree.setChecked(false);
				}
				radioCustom.setChecked(false);
				addr = radioOne.getValue();
			} else if (getSelectedItem() == radioTwo) {
				if (radioOne != null) {
					radioOne.setChecked(false);
				}
				if (radioThree != null) {
					radioThree.setChecked(false);
				}
				radioCustom.setChecked(false);
				addr = radioTwo.getValue();
			} else if (getSelectedItem() == radioThree) {
				if (radioOne != null) {
					radioOne.setChecked(false);
				}
				if (radioTwo != null) {
					radioTwo.setChecked(false);
				}
				radioCustom.setChecked(false);
				addr = radioThree.getValue();
			} else if (getSelectedItem() == radioCustom) {
				if (radioOne != null) {
					radioOne.setChecked(false);
				}
				if (radioTwo != null) {
					radioTwo.setChecked(false);
				}
				if (radioThree != null) {
					radioThree.setChecked(false);
				}
				radioCustom.setChecked(true);
				addr = radioCustom.getValue();
				// Saves the mode and switches to 4 without a rebuild, then asks for the list with
				// "ALL". The roster reply fills labels and values and moves on to mode 5.
				previousMode = screenMode;
				screenMode = 4;
				context.showInfo(1, null, null, MainApp.getText(Strings.selectingMsg), this, null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().requestRecipients("ALL");
			}
			// Any radio pick unlocks the form and writes the radio's value into the connection
			// field. For the custom pick, mode 5's confirm later replaces that text.
			if (addr != null) {
				setReadOnly(false);
				connectionField.setText(addr);
			}
		}
		break;
		default: {
		}
		break;
		}
	}

	/**
	 * Does nothing unless phoneField exists, which is only in modes 23 and 24. The number from the
	 * server reply wins over the typed text. The region is updated and saved locally before the
	 * request is sent.
	 */
	private void saveHost() {
		String number = null;
		if (phoneField != null) {
			if (serverHost != null) {
				number = serverHost;
			} else {
				number = phoneField.getText();
			}
			phoneNumber = number;
			// The session's resource doubles as the stored number, and the own account is saved
			// before the request goes out.
			context.getAccountState().resource = phoneNumber;
			MessageStore.saveAccount(context.getOwnAccount());
			context.showInfo(1, null, null, MainApp.getText(Strings.savedMsg), this, null);
			context.getActiveCapability().setListener(this);
			// The reply comes back through onNodeAction's settings branch for mode 23 or 24.
			context.getActiveCapability().requestSettings("set", phoneNumber, null, getSettingKey());
		}
	}

	/**
	 * Requires a non-empty typed number. The setting key comes from the connection field, so it is
	 * null when that field matches no known label.
	 */
	private void saveNumber() {
		if (phoneField != null && !phoneField.getText().equals("")) {
			phoneNumber = phoneField.getText();
			context.getAccountState().resource = phoneNumber;
			MessageStore.saveAccount(context.getOwnAccount());
			context.showInfo(1, null, null, MainApp.getText(Strings.savedMsg), this, null);
			context.getActiveCapability().setListener(this);
			// The reply is handled by onNodeAction, since this screen was just set as the
			// listener.
			context.getActiveCapability().saveSetting(getSettingKey(), phoneNumber);
		}
	}

	/**
	 * Returns false when the e-mail field is missing or blank, without any message. Only non-blank
	 * invalid input selects the field and shows an error.
	 */
	private boolean validateEmail() {
		boolean valid = false;
		if (emailField != null) {
			// Also stores the text in the static inputText, which the account result check reads
			// later.
			inputText = emailField.getText();
			if (inputText == null) {
				inputText = "";
			}
			if (!inputText.trim().equals("")) {
				valid = MessageItem.isValidEmail(inputText);
				if (!valid) {
					selectItem(emailField);
					int type = 3;
					if (screenMode == 23) {
						type = 74;
					}
					context.showInfo(type, null, MainApp.getText(Strings.invalidInput), this);
				}
			}
		}
		return valid;
	}

	/**
	 * Handles the right soft key per mode. Mode 23 moves on to the profile, modes 9 and 16 return
	 * in place to the list, and others pop.
	 */
	public void onCancel() {
		switch (screenMode) {
		// Mode 13, which type 15 opens during account creation, shows dialog 32 instead of
		// leaving.
		case 13: {
			context.showInfo(32, this);
		}
		break;
		case 9:
		case 16: {
			screenMode = 19;
			updateInputField();
			updateEmptyHint();
			rebuild();
		}
		break;
		case 19: {
			context.popScreen();
			// Clears the creation flag once the list screen is left.
			creatingAccount = false;
		}
		break;
		case 21: {
			context.popScreen();
		}
		break;
		case 23: {
			// Next: the first sign-in goes on to the profile wizard.
			context.requestProfile(null, 9);
		}
		break;
		case 24: {
			context.popScreen();
		}
		break;
		default: {
			// Modes below 9 with no case of their own (for example 1, 2, 4, 5, 6 and 7) pop, or
			// show dialog 32 while creating. Higher modes with no case do nothing.
			if (screenMode < 9) {
				if (!creatingAccount) {
					context.popScreen();
				} else {
					context.showInfo(32, this);
				}
			}
		}
		break;
		}
	}

	/**
	 * A timed-out dialog in mode 9, or with id 47, returns in place to the mode 19 list. Id 48
	 * also sets creatingAccount, and any other timeout pops.
	 */
	public void onDialogTimedOut(int id) {
		if (screenMode == 9) {
			if (creatingAccount) {
				screenMode = 19;
				updateInputField();
				updateEmptyHint();
			} else {
				screenMode = 19;
				updateInputField();
				updateEmptyHint();
			}
			rebuild();
		} else if ((id == 47) || (screenMode == 12)) {
			screenMode = 19;
			updateInputField();
			updateEmptyHint();
			rebuild();
		} else if ((id == 48) || (screenMode == 12)) {
			screenMode = 19;
			updateInputField();
			updateEmptyHint();
			creatingAccount = true;
			rebuild();
		} else {
			context.popScreen();
		}
	}

	/**
	 * Cancelling the removal question opens confirm screen 19 for id 47 or mode 11, and 20 for id
	 * 48 or mode 12. Other cancels pop.
	 */
	public void onDialogCancelled(int id) {
		if ((id == 47) || (screenMode == 11)) {
			context.showConfirmScreen(19);
		} else if ((id == 48) || (screenMode == 12)) {
			context.showConfirmScreen(20);
		} else {
			context.popScreen();
		}
	}

	/**
	 * Builds the server form for modes 23 and 24. The e-mail field and its hint only appear in mode
	 * 23.
	 */
	private void buildFields(boolean withEmail) {
		setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.phoneLabel)));
		// The connection field is created once and reused, so its text survives a rebuild after the
		// mode 4/5 round trip. The other items are created anew each time.
		if (this.connectionField == null) {
			this.connectionField = new TextField(0, 20, 10, 0, 2, 2, this, smallFont, 0, 32, MainApp.getText(Strings.connectionFieldLabel), largeFont);
		}
		this.connectionField.setEditable(!readOnly);
		this.connectionField.setFocusable(true);
		this.connectionField.setListener(this);
		addItem(connectionField);
		String radioLabelOne = MainApp.getText(Strings.radioOneLabel);
		// A radio is added only when its label text is not "-". The connection field was added
		// above it, so it comes first in the item order.
		if (!radioLabelOne.equals("-")) {
			radioOne = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, radioLabelOne);
			radioOne.setDisabled(readOnly);
			addItem(radioOne);
		}
		String radioLabelTwo = MainApp.getText(Strings.radioTwoLabel);
		if (!radioLabelTwo.equals("-")) {
			radioTwo = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, radioLabelTwo);
			radioTwo.setDisabled(readOnly);
			addItem(radioTwo);
		}
		String radioLabelThree = MainApp.getText(Strings.radioThreeLabel);
		if (!radioLabelThree.equals("-")) {
			radioThree = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, radioLabelThree);
			radioThree.setDisabled(readOnly);
			addItem(radioThree);
		}
		radioCustom = new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, CheckItem.KIND_RADIO, new StringBuffer().append(MainApp.getText(Strings.customLabel)).append("...").toString());
		radioCustom.setDisabled(readOnly);
		addItem(radioCustom);
		// The phone field is created anew on every build, so after a rebuild its text comes only
		// from the session's resource.
		this.phoneField = new TextField(0, 20, 10, 0, 2, 2, this, smallFont, 0, 32, MainApp.getText(Strings.phoneLabel), largeFont);
		this.phoneField.setEditable(!readOnly);
		addItem(phoneField);
		AlertDialog hint1 = new AlertDialog(0, 20, 2, 0, 2, 2, this, MainApp.getText(Strings.hintPhoneExample), smallFont);
		// Hint lines are drawn in grey 0x999999.
		hint1.setColor(0x999999);
		addItem(hint1);
		if (withEmail) {
			this.emailField = new TextField(0, 20, 10, 0, 2, 2, this, smallFont, 0, 32, MainApp.getText(Strings.promptLabel), largeFont);
			this.emailField.setEditable(!readOnly);
			addItem(emailField);
			AlertDialog hint2 = new AlertDialog(0, 20, 2, 0, 2, 2, this, MainApp.getText(Strings.hintEmailExample), smallFont);
			hint2.setColor(0x999999);
			addItem(hint2);
		}
		// The phone field is pre-filled from the session region when that is non-empty.
		ChatSession session = context.getAccountState();
		if (session != null) {
			if ((session.resource != null) && !session.resource.equals("")) {
				phoneField.setText(session.resource);
			}
			if (!withEmail) {
				return;
			}
		}
	}

	/**
	 * Locks or unlocks the whole form. The list wraps around only while it is not read-only.
	 * connectionField and phoneField must already exist.
	 */
	private void setReadOnly(boolean locked) {
		readOnly = locked;
		wrapAround = !readOnly;
		if (radioOne != null) {
			radioOne.setDisabled(readOnly);
		}
		if (radioTwo != null) {
			radioTwo.setDisabled(readOnly);
		}
		if (radioThree != null) {
			radioThree.setDisabled(readOnly);
		}
		if (radioCustom != null) {
			radioCustom.setDisabled(readOnly);
		}
		connectionField.setEditable(!readOnly);
		phoneField.setEditable(!readOnly);
		if (emailField != null) {
			emailField.setEditable(!readOnly);
		}
		if (!readOnly) {
			// Unlocking moves the selection to item 0.
			selectIndex(0);
		}
	}

	/**
	 * Types 10, 12, 15, 17, 18 and 20 open modes 9, 11, 13, 16, 4 and 19 with creatingAccount set.
	 * Any other type is used as the mode directly.
	 */
	public ServerSettingScreen(int type) {
		screenMode = type;
		// Some creation types open another screen mode for a new account.
		switch (type) {
		case 10: {
			screenMode = 9;
			creatingAccount = true;
		}
		break;
		case 12: {
			screenMode = 11;
			creatingAccount = true;
		}
		break;
		case 17: {
			screenMode = 16;
			creatingAccount = true;
		}
		break;
		case 15: {
			screenMode = 13;
			creatingAccount = true;
		}
		break;
		case 18: {
			screenMode = 4;
			creatingAccount = true;
		}
		break;
		case 20: {
			screenMode = 19;
			creatingAccount = true;
		}
		break;
		}
		// Prepares the input field and empty hint for the starting mode. Items are built later by
		// initContent.
		updateInputField();
		updateEmptyHint();
	}

	/**
	 * Picks the icon named after the service plus "online"; "msn" and "live" share the same icon.
	 * A name not listed returns null.
	 */
	public Image getStatusIcon(String accountName, Vector accountList) {
		if (accountName.equals("msn") || accountName.equals("live")) {
			return context.getResources().loadIcon("msnonline");
		}
		if (accountName.equals("gtalk")) {
			return context.getResources().loadIcon("gtalkonline");
		}
		if (accountName.equals("yahoo")) {
			return context.getResources().loadIcon("yahooonline");
		}
		if (accountName.equals("skype")) {
			return context.getResources().loadIcon("skypeonline");
		}
		if (accountName.equals("aim")) {
			return context.getResources().loadIcon("aimonline");
		}
		if (accountName.equals("icq")) {
			return context.getResources().loadIcon("icqonline");
		}
		if (accountName.equals("hyves")) {
			return context.getResources().loadIcon("hyvesonline");
		}
		if (accountName.equals("xmpp")) {
			return context.getResources().loadIcon("xmpponline");
		}
		if (accountName.equals("facebook")) {
			return context.getResources().loadIcon("facebookonline");
		}
		if (accountName.equals("myspace")) {
			return context.getResources().loadIcon("myspaceonline");
		}
		if (accountName.equals("studivz")) {
			return context.getResources().loadIcon("studivzonline");
		}
		if (accountName.equals("schuelervz")) {
			return context.getResources().loadIcon("schuelervzonline");
		}
		if (accountName.equals("gadugadu")) {
			return context.getResources().loadIcon("gadugaduonline");
		}
		return null;
	}

	/**
	 * Sorts each name into one of the two lists by isService, keeping the call order within each
	 * list.
	 */
	private void addAccountByAvailability(String accountName, Vector availableAccountList, Vector notAvailableAccountList) {
		if (context.isService(accountName)) {
			availableAccountList.addElement(accountName);
		} else {
			notAvailableAccountList.addElement(accountName);
		}
	}

	/**
	 * Focuses the mode 5 row whose caption equals id and scrolls it into view. With no captions or
	 * no match, nothing changes.
	 */
	public synchronized void select(String id) {
		if (connectionList != null) {
			String captions[] = connectionList.getItems();
			int index = ((captions == null) ? -1 : MessageItem.indexOf(captions, id));
			if (index != -1) {
				connectionList.setFocus(index);
				connectionList.ensureVisible();
				context.refreshContacts();
			}
		}
	}

	/**
	 * Grows the list by the input field's height. This must pair with onInputShown and needs the input
	 * field that updateInputField creates in mode 5.
	 */
	public synchronized void onInputHidden() {
		listHeight += inputField.getPanelHeight();
		if (connectionList != null) {
			connectionList.setHeight(listHeight);
			connectionList.setScrollOffset(0);
			connectionList.ensureVisible();
		}
	}

	/**
	 * Reverses onInputHidden by the same height, so both must see the same input field height.
	 */
	public synchronized void onInputShown() {
		listHeight -= inputField.getPanelHeight();
		if (connectionList != null) {
			connectionList.setHeight(listHeight);
		}
	}

	/**
	 * Only mode 5 gets a new editing input field, sized from footerHeight. Other modes stop
	 * editing on the existing one but keep it, so onInputShown and onInputHidden still find it.
	 */
	private void updateInputField() {
		switch (screenMode) {
		case 5: {
			inputField = new MessageItem(1, smallFont, footerHeight, this);
			inputField.setEditing(true);
		}
		break;
		default: {
			if (inputField != null) {
				inputField.setEditing(false);
			}
		}
		}
	}

	/**
	 * Key 3 from the mode 2/13 menu switches this instance to mode 4 and rebuilds. Other keys are
	 * ignored.
	 */
	public void onItemChosen(MessageItem item) {
		switch (item.lastKey) {
		case 3: {
			screenMode = 4;
			updateEmptyHint();
			updateInputField();
			rebuild();
		}
		break;
		}
	}

	/**
	 * Rebuilds the items for the current mode once updateInputField and updateEmptyHint have set it up.
	 */
	private void rebuild(){ reset(); }

	/**
	 * Only modes 2 and 13 turn the empty hint on; every other mode turns it off.
	 */
	private void updateEmptyHint() {
		switch (screenMode) {
		case 2:
		case 13: {
			showEmptyHint = true;
		}
		break;
		default: {
			showEmptyHint = false;
		}
		break;
		}
	}

	/**
	 * Claims no key, for any code.
	 */
	public boolean handleCustomKey(int internalCode, int gameCode) {
		return false;
	}

	/**
	 * Modes 4 and 5 scroll inside their list item, so the offset and height come from that list.
	 * Mode 4 entered by "Other..." builds no option list (its reply leads to mode 5), so the form's
	 * own offset and height serve meanwhile.
	 */
	public int getScrollOffset() {
		if (screenMode == 4 && optionList != null) {
			return optionList.getScrollOffset();
		} else if (screenMode == 5) {
			return connectionList.getScrollOffset();
		}
		return super.getScrollOffset();
	}

	/**
	 * Mirrors getScrollOffset: the mode 4 and mode 5 lists report their own height, and mode 5
	 * needs connectionList to exist.
	 */
	public int getContentHeight() {
		if (screenMode == 4 && optionList != null) {
			return optionList.getContentHeight();
		} else if (screenMode == 5) {
			return connectionList.getContentHeight();
		}
		return super.getContentHeight();
	}

	/**
	 * Maps the label shown in the connection field back to its stored value. For a custom label it
	 * returns selectedValue, and for anything else null.
	 */
	private String getSettingKey() {
		if (null != connectionField) {
			String label = connectionField.getText();
			// Each label is compared exactly with the current text of a radio label, and the
			// custom label by prefix, so "Custom (X)" maps to selectedValue.
			if (label.equals(MainApp.getText(Strings.radioOneLabel))) {
				return MainApp.getText(Strings.radioOneValue);
			} else if (label.equals(MainApp.getText(Strings.radioTwoLabel))) {
				return MainApp.getText(Strings.radioTwoValue);
			} else if (label.equals(MainApp.getText(Strings.radioThreeLabel))) {
				return MainApp.getText(Strings.radioThreeValue);
			} else if (label.startsWith(MainApp.getText(Strings.customLabel))) {
				return selectedValue;
			}
		}
		return null;
	}

	/**
	 * Locks the whole form through setReadOnly, which needs buildFields to have run, and then
	 * refreshes.
	 */
	public void lockForm() {
		setReadOnly(true);
		context.refreshContacts();
	}

	/**
	 * Pops the progress dialog and shows the message in a type 3 dialog. The saved message goes
	 * through here too.
	 */
	private void showError(String message) {
		context.popScreen();
		context.showInfo(3, null, message, this);
	}

	/**
	 * initialValue is assigned after this(type) has already run updateInputField and updateEmptyHint, so both
	 * run again here. initContent reads initialValue in modes 9, 10 and 21.
	 */
	public ServerSettingScreen(int type, Object input) {
		this(type);
		initialValue = input;
		updateInputField();
		updateEmptyHint();
	}

}
