/*
 * Shows a menu of ways to contact one account: chat and message, plus call when calls are enabled
 * in settings. The chosen request is sent through the active capability. Choosing an item first
 * shows a sending dialog and registers this screen as listener, so the reply comes back through
 * onNodeAction. A pending result shows a waiting dialog and sets pending; an error result clears
 * it and shows a message built from the error condition and type. Confirming a key-3 dialog
 * restores the screen, and goes to the main screen first while a request is pending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ContactMenu extends ListScreen2 implements ScreenCallback,
		NodeListener {
	private Account account;

	private CheckList menu;

	/**
	 * True from an event-3 result until an event-4 result, so onDialogConfirmed knows whether closing
	 * the dialog should also close the menu.
	 */
	private boolean pending = false;

	public void onFire() {
		//empty method
	}

	/**
	 * Back leaves the menu for the main screen.
	 */
	public void onCancel() {
		context.showMainScreen();
	}

	/**
	 * A timed-out or cancelled dialog only returns to the previous screen, whatever pending holds.
	 */
	public void onDialogTimedOut(int index) {
		context.restoreScreen();
	}

	public void onDialogCancelled(int index) {
		context.restoreScreen();
	}

	public void onDialogConfirmed(int key) {
		if (key == 3) {
			// a request was still pending, so the menu closes as well
			if (this.pending) {
				context.showMainScreen();
			}
			context.restoreScreen();
		}
	}

	public boolean handleCustomKey(int key, int type) {
		return false;
	}

	public void initContent() {
		this.setTitle(MessageItem.ellipsize(this.largeFont,
				this.width, MainApp.getText(Strings.CONTACT_MENU_TITLE, this.account.displayName)));

		this.menu = new CheckList(this.width, this.listHeight, 4, this, 2,
				this.smallFont);
		this.addItem(this.menu);

		menu.setHeader(MainApp.getText(Strings.CONTACT_MENU_HEADER,
				this.account.displayName), this.smallFont);

		String[] items;
		// The item order depends on callsEnabled, and onLeftSoftKey maps indices using the
		// same test, so both lists must change together.
		if (this.context.getSettings().callsEnabled) {
			items = new String[3];
			items[0] = MainApp.getText(Strings.OPTION_CALL);
			items[1] = MainApp.getText(Strings.OPTION_CHAT);
			items[2] = MainApp.getText(Strings.OPTION_MESSAGE);
		} else {
			items = new String[2];
			items[0] = MainApp.getText(Strings.OPTION_CHAT);
			items[1] = MainApp.getText(Strings.OPTION_MESSAGE);
		}
		menu.setItems(items);
		// The first entry starts checked, whichever list was built.
		this.menu.setChecked(0, true);
		this.setLeftLabel(MainApp.getText(Strings.SELECT));
		this.setRightLabel(MainApp.getText(Strings.BACK));
	}

	public void onLeftSoftKey() {
		this.context.showInfo(1, null, null, MainApp.getText(Strings.SENDING_REQUEST, this.account.displayName),
				this, null);
		// The listener is set before the request is sent, so the reply is delivered to
		// onNodeAction.
		this.context.getActiveCapability().setListener(this);
		// With calls enabled the focused index maps to call, chat and message; without them it
		// maps to chat and message. The last argument names the action.
		if (this.context.getSettings().callsEnabled) {
			switch (this.menu.getFocusedIndex()) {
			case 0:
				this.context.getActiveCapability().sendContactRequest(this.account.userId, MainApp.getText(Strings.OPTION_CALL), "call");
				break;
			case 1:
				this.context.getActiveCapability().sendContactRequest(this.account.userId, MainApp.getText(Strings.OPTION_CHAT), "chat");
				break;
			case 2:
				this.context.getActiveCapability().sendContactRequest(this.account.userId, MainApp.getText(Strings.OPTION_MESSAGE), "message");
			}
		} else {
			switch (this.menu.getFocusedIndex()) {
			case 0:
				this.context.getActiveCapability().sendContactRequest(this.account.userId, MainApp.getText(Strings.OPTION_CHAT), "chat");
				break;
			case 1:
				this.context.getActiveCapability().sendContactRequest(this.account.userId, MainApp.getText(Strings.OPTION_MESSAGE), "message");
			}
		}
	}

	public void paintContent(Graphics g) {
		//empty method
	}

	public void onItemChosen(MessageItem item) {
		//empty method
	}

	public void onNodeAction(XmlNode node, int event) {
		if (node instanceof IqStanza) {
			IqStanza iq = (IqStanza) node;
			// Only request results are handled; other stanzas are ignored, and so are events other
			// than 3 and 4.
			if (IqParser.isRequestResult(iq))
				if (event == 3) {
					this.pending = true;
					this.context.showInfo(3, null, MainApp.getText(Strings.REQUEST_PENDING,
									this.account.displayName), this);
				} else if (event == 4) {
					this.pending = false;
					String error = null;
					int type = IqParser.getErrorType(iq);
					int condition = IqParser
							.getErrorCondition(iq);
					// Known condition and type pairs map to localized texts, and those with type 5
					// get a shared suffix; for example, condition 4 with type 5 gives the
					// account-specific text, a space, then the suffix. Any other pair falls back
					// to the stanza's own error text.
					if ((condition == 2) && (type == 5))
						error = MainApp.getText(Strings.ERROR_2_TYPE_5) + " "
								+ MainApp.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 2) && (type == 1))
						error = MainApp.getText(Strings.ERROR_2_TYPE_1,
								this.account.displayName);
					else if ((condition == 3) && (type == 5))
						error = MainApp.getText(Strings.ERROR_3_TYPE_5,
								this.account.displayName)
								+ " "
								+ MainApp.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 4) && (type == 5))
						error = MainApp.getText(Strings.ERROR_4_TYPE_5,
								this.account.displayName)
								+ " "
								+ MainApp.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 5) && (type == 1))
						error = MainApp.getText(Strings.ERROR_5_TYPE_1,
								this.account.displayName);
					else if ((condition == 6) && (type == 1))
						error = MainApp.getText(Strings.ERROR_6_TYPE_1,
								this.account.displayName);
					else {
						error = IqParser.getErrorText(iq);
					}
					// When the stanza carries no error text either, a fixed English message is
					// shown.
					if (error == null)
						this.context.showInfo(3, null, "Unknown error.", this);
					else
						this.context.showInfo(3, null, error, this);
				}
		}
	}

	/**
	 * The account supplies the title, the header, the dialog texts and the userId each request
	 * goes to.
	 */
	public ContactMenu(Account account) {
		this.account = account;
		showEmptyHint = true;
	}
}
