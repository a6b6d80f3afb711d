package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu of actions for one account. Choosing an entry sends a request for it, and the outcome
 * arrives through onNodeAction as a pending or error dialog.
 */
public class ContactMenu extends ListScreen2 implements ScreenCallback,
		NodeListener {
	private Account host;

	private ItemList menu;

	/**
	 * True from an event-3 result until an event-4 result, so onKeyPressed knows whether closing
	 * the dialog should also close the menu.
	 */
	private boolean busy = false;

	public void onExit() {
		//empty method
	}

	public void onCancel() {
		context.closeScreen();
	}

	public void onSelect(int index) {
		context.closeDialog();
	}

	public void onLayout(int index) {
		context.closeDialog();
	}

	public void onKeyPressed(int key) {
		if (key == 3) {
			// a request was still pending, so the menu closes as well
			if (this.busy) {
				context.closeScreen();
			}
			context.closeDialog();
		}
	}

	public boolean handleCustomKey(int key, int type) {
		return false;
	}

	public void initContent() {
		this.setTitle(MessageItem.ellipsize(this.largeFont,
				this.width, AppController.formatText(Strings.CONTACT_MENU_TITLE, this.host.displayName)));

		this.menu = new ItemList(this.width, this.listHeight, 4, this, 2,
				this.smallFont);
		this.addItem(this.menu);

		menu.setHeader(AppController.formatText(Strings.CONTACT_MENU_HEADER,
				this.host.displayName), this.smallFont);

		String[] items;
		// The item order depends on callEnabled, and onSelectionChanged maps indices using the
		// same test, so both lists must change together.
		if (this.context.getSettings().callEnabled) {
			items = new String[3];
			items[0] = AppController.getText(Strings.OPTION_CALL);
			items[1] = AppController.getText(Strings.OPTION_CHAT);
			items[2] = AppController.getText(Strings.OPTION_MESSAGE);
		} else {
			items = new String[2];
			items[0] = AppController.getText(Strings.OPTION_CHAT);
			items[1] = AppController.getText(Strings.OPTION_MESSAGE);
		}
		menu.setItems(items);
		this.menu.setSelected(0, true);
		this.setLeftLabel(AppController.getText(Strings.SELECT));
		this.setRightLabel(AppController.getText(Strings.BACK));
	}

	public void onSelectionChanged() {
		// Progress is shown before anything is sent, even for an index that matches no case and
		// sends nothing.
		this.context.showProgress(1, null, null, AppController.formatText(Strings.SENDING_REQUEST, this.host.displayName),
				this, null);
		// Registered before the request goes out, so results for it reach onNodeAction.
		this.context.getSession().addListener(this);
		if (this.context.getSettings().callEnabled) {
			switch (this.menu.getSelectedIndex()) {
			case 0:
				this.context.getSession().sendAction(this.host.userId, AppController.getText(Strings.OPTION_CALL), "call");
				break;
			case 1:
				this.context.getSession().sendAction(this.host.userId, AppController.getText(Strings.OPTION_CHAT), "chat");
				break;
			case 2:
				this.context.getSession().sendAction(this.host.userId, AppController.getText(Strings.OPTION_MESSAGE), "message");
			}
		} else {
			switch (this.menu.getSelectedIndex()) {
			case 0:
				this.context.getSession().sendAction(this.host.userId, AppController.getText(Strings.OPTION_CHAT), "chat");
				break;
			case 1:
				this.context.getSession().sendAction(this.host.userId, AppController.getText(Strings.OPTION_MESSAGE), "message");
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
			// Only request results are handled. Events other than 3 and 4 change nothing.
			if (Capability.isRequestResult(iq))
				if (event == 3) {
					// A pending result shows a dialog but keeps the menu open. The flag makes key
					// 3 close both.
					this.busy = true;
					this.context.showDialog(3, null, AppController.formatText(Strings.REQUEST_PENDING,
									this.host.displayName), this);
				} else if (event == 4) {
					this.busy = false;
					String error = null;
					int type = Capability.getErrorType(iq);
					int condition = Capability
							.getErrorCondition(iq);
					// These condition and type pairs get their own text. The pairs with type 5
					// also get the shared suffix.
					if ((condition == 2) && (type == 5))
						error = AppController.getText(Strings.ERROR_2_TYPE_5) + " "
								+ AppController.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 2) && (type == 1))
						error = AppController.formatText(Strings.ERROR_2_TYPE_1,
								this.host.displayName);
					else if ((condition == 3) && (type == 5))
						error = AppController.formatText(Strings.ERROR_3_TYPE_5,
								this.host.displayName)
								+ " "
								+ AppController.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 4) && (type == 5))
						error = AppController.formatText(Strings.ERROR_4_TYPE_5,
								this.host.displayName)
								+ " "
								+ AppController.getText(Strings.ERROR_TYPE_5_SUFFIX);
					else if ((condition == 5) && (type == 1))
						error = AppController.formatText(Strings.ERROR_5_TYPE_1,
								this.host.displayName);
					else if ((condition == 6) && (type == 1))
						error = AppController.formatText(Strings.ERROR_6_TYPE_1,
								this.host.displayName);
					else {
						// Other pairs fall back to the text carried in the stanza. If it has none,
						// the generic message below is shown.
						error = Capability.getErrorText(iq);
					}
					if (error == null)
						this.context.showDialog(3, null, "Unknown error.", this);
					else
						this.context.showDialog(3, null, error, this);
				}
		}
	}

	public ContactMenu(Account host) {
		this.host = host;
		showEmptyHint = true;
	}
}
