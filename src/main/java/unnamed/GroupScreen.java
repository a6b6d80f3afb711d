/*
 * Edits which contacts belong to one contact group. In mode 1, initContent fills a check list with
 * every sorted contact and checks the group's current members. onLeftSoftKey compares the checked
 * rows with the members, rewrites each affected contact's groups array, sends all changes in one
 * call and returns to the main screen. select, onInputShown and onInputHidden move the focus and
 * resize the list while the input field shows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Group member editor: a check list of all contacts with the group's members pre-checked. The left
 * soft key applies the changes, the right soft key leaves.
 */
public class GroupScreen extends ListScreen2 implements ListListener, ScreenCallback {
	/**
	 * The group being edited; it is removed from the context's group list when it ends up with no
	 * members.
	 */
	private AccountList group;
	/**
	 * Null until initContent runs in mode 1, so every method that touches it checks for null
	 * first.
	 */
	private CheckList chooser;
	/**
	 * Sorted contacts from initContent; their order fixes which contact each chooser row and each
	 * checked flag stands for.
	 */
	private Vector contacts;
	private int mode;

	public boolean handleCustomKey(int keyCode, int action) {
		return false;
	}

	public void paintContent(Graphics graphics) {
	}

	public void onItemChosen(MessageItem item) {
	}

	public void onFire() {
	}

	/**
	 * Only mode 1 does anything in initContent, onCancel and onLeftSoftKey.
	 */
	public GroupScreen(int mode, AccountList group) {
		this.mode = mode;
		this.group = group;
		inputField = new MessageItem(1, smallFont, footerHeight, this);
		inputField.setEditing(true);
		showEmptyHint = true;
	}

	/**
	 * Focuses and scrolls to the row whose text equals the given string. Nothing happens before
	 * initContent has built the chooser, or when no row matches.
	 */
	public synchronized void select(String jid) {
		if (chooser != null) {
			String[] jids = chooser.getItems();
			if (jids != null) {
				int index = MessageItem.indexOf(jids, jid);
				if (index != -1) {
					chooser.setFocus(index);
					chooser.ensureVisible();
					context.repaint();
				}
			}
		}
	}

	public synchronized void onInputShown() {
		// Shrinks the list by the input field's height while the field shows. onInputHidden gives the
		// height back and scrolls to the top.
		listHeight -= inputField.getPanelHeight();
		if (chooser != null) {
			chooser.setHeight(listHeight);
		}
	}

	public synchronized void onInputHidden() {
		listHeight += inputField.getPanelHeight();
		if (chooser != null) {
			chooser.setHeight(listHeight);
			chooser.setScrollOffset(0);
			chooser.ensureVisible();
		}
	}

	/**
	 * Delegates to the chooser once it exists, otherwise to the base screen; getScrollOffset below
	 * follows the same rule.
	 */
	public int getContentHeight() {
		if (chooser == null) {
			return super.getContentHeight();
		}
		return chooser.getContentHeight();
	}

	public int getScrollOffset() {
		if (chooser != null) {
			return chooser.getScrollOffset();
		}
		return super.getScrollOffset();
	}

	/**
	 * Leaving without applying still drops the group from the context's group list if it has no
	 * members.
	 */
	public void onCancel() {
		switch (mode) {
		case 1:
			if (group.getMemberCount() == 0) {
				context.getContactGroups().removeElement(group);
			}
			context.showMainScreen();
			break;
		}
	}

	public void onLeftSoftKey() {
		switch (mode) {
		case 1:
			Vector before = group.getMembers();
			Vector selected = new Vector(chooser.getSelectedCount());
			boolean[] checked = chooser.getSelectedFlags();
			for (int i = 0; i < checked.length; i++) {
				if (checked[i]) {
					// The checked flags index contacts, in the same order initContent used to build
					// the names.
					selected.addElement(contacts.elementAt(i));
				}
			}
			// Removal pass: each member that is not checked loses this group's name from its
			// groups array, so groups {"Friends","Work"} edited for "Work" become {"Friends"}. A
			// member with fewer than two groups gets null. i advances only when the member stays.
			int i = 0;
			Vector changed = new Vector();
			while (i < before.size()) {
				Account c = (Account) before.elementAt(i);
				if (selected.indexOf(c) == -1) {
					if (c.groups.length >= 2) {
						byte j = 0;
						String[] groups = new String[c.groups.length - 1];
						for (int k = 0; k < c.groups.length; k++) {
							if (!c.groups[k].equals(group.name)) {
								groups[j] = c.groups[k];
								j++;
							}
						}
						c.groups = groups;
					} else {
						c.groups = null;
					}
					group.remove(c);
					changed.addElement(c);
				} else {
					i++;
				}
			}
			// Addition pass: each checked contact that was not a member gets the group name
			// appended, and a contact with null groups gets a one-element array.
			int size = selected.size();
			for (int j = 0; j < size; j++) {
				Account c;
				c = (Account) selected.elementAt(j);
				if (before.indexOf(c) == -1) {
					String[] groups;
					if (c.groups != null) {
						groups = new String[c.groups.length + 1];
						System.arraycopy(c.groups, 0, groups, 0, c.groups.length);
					} else {
						groups = new String[1];
					}
					groups[groups.length - 1] = group.name;
					c.groups = groups;
					group.add(c);
					changed.addElement(c);
				}
			}
			// A single updateContactGroups call with parallel arrays, made only when some membership
			// changed.
			int changedSize = changed.size();
			if (changedSize > 0) {
				String[] names = new String[changedSize];
				String[] labels = new String[changedSize];
				String[][] groupLists = new String[changedSize][];
				for (int j = 0; j < changedSize; j++) {
					Account c = (Account) changed.elementAt(j);
					names[j] = c.jid;
					labels[j] = c.getRosterName();
					groupLists[j] = c.groups;
				}
				context.getActiveCapability().updateContactGroups(names, labels, groupLists);
			}
			// Checked after the changes are applied, so unchecking every member deletes the group.
			if (group.getMemberCount() == 0) {
				context.getContactGroups().removeElement(group);
			}
			if (context.getContactScreen() != null) {
				context.getContactScreen().refreshList();
			}
			context.showMainScreen();
			break;
		}
	}

	public void initContent() {
		switch (mode) {
		case 1:
			// The title is cut to the screen width with ellipsize.
			setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TEXT_GROUP_TITLE, group.name)));
			chooser = new CheckList(width, listHeight, 4, this, 1, smallFont);
			addItem(chooser);
			chooser.setHeader(MainApp.getText(Strings.TEXT_CHOOSER_HEADER), smallFont);
			contacts = context.getSortedContacts(false);
			String[] names = new String[contacts.size()];
			for (int i = 0, size = contacts.size(); i < size; i++) {
				Account c = (Account) contacts.elementAt(i);
				// Each row shows the name the contact list shows; most contacts have no nickname.
				names[i] = c.displayName;
				// A contact on any network other than the one named here shows its account name in
				// brackets, as "Ann (work)".
				if (!c.network.equals("nimbuzz")) {
					names[i] = new StringBuffer().append(c.displayName).append(" (").append(c.accountName).append(")").toString();
				}
			}
			chooser.setItems(names);
			// Pre-checks the rows of current members; a member not found among the sorted contacts
			// stays unchecked.
			Vector current = group.getMembers();
			for (int i = 0, size = current.size(); i < size; i++) {
				Account c = (Account) current.elementAt(i);
				int index = contacts.indexOf(c);
				if (index != -1) {
					chooser.setChecked(index, true);
				}
			}
			setLeftLabel(MainApp.getText(Strings.TEXT_LEFT_KEY));
			setRightLabel(MainApp.getText(Strings.TEXT_RIGHT_KEY));
			break;
		}
	}
}
