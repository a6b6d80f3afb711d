/*
 * Draws and navigates a scrolling list of MessageItem rows, each with a type icon, an optional
 * badge, a bold or plain address line and a line of text and time. setItems sets the items and the
 * total content height. paint draws only the rows that overlap the view. handleKey moves the
 * selection with wrap-around, scrolling by at most one row, and the fire action marks the item
 * read through MessageStore and hands it to the MainApp by its kind. Icons are loaded on first use
 * and kept in fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageListView extends ConnectTask {
	private Font readFont;
	private Image messageIcon;
	/**
	 * MessageItem rows; null until setItems is called.
	 */
	private Vector items;
	private Image callIcon;
	private Font unreadFont;
	private Font timeFont;
	private Image newIcon;
	private Image voicemailIcon;
	private Image fileIcon;
	private Image buzzIcon;
	private Image authIcon;
	private Image readMessageIcon;
	private int viewHeight;
	/**
	 * Passed on to every screen opened from the list; the value 5 also lets items that cannot be
	 * acted on open a contact view.
	 */
	private int listId;
	private int addressBaseline;
	private int timeBaseline;
	private int rowHeight;
	private int iconRowHeight;
	/**
	 * Stays -1 until setItems gets a non-empty vector; handleKey uses it as an index without
	 * checking it.
	 */
	private int selection = -1;

	public boolean isFocusable() {
		return false;
	}

	public int getHeight() {
		return viewHeight;
	}

	public int getSelection() {
		return selection;
	}

	/**
	 * A row counts as visible only if it fits wholly in the view. With offset -40, rowHeight 38
	 * and viewHeight 120, row 1 starts at -2 and is not visible, while row 3 spans 74 to 112 and
	 * is.
	 */
	private boolean isRowVisible(int index) {
		int y = scrollOffset + index * rowHeight;
		if (y < 0 || y + rowHeight > viewHeight)
			return false;
		return true;
	}

	/**
	 * A non-empty vector resets the selection to the first row and the scroll to the top. An empty
	 * one only zeroes the height, and null leaves height, selection and scroll as they were.
	 */
	public void setItems(Vector items) {
		this.items = items;
		if (this.items != null && this.items.size() > 0) {
			// totalHeight holds the total content height: 5 items with rowHeight 38 give 190.
			totalHeight = this.items.size() * rowHeight;
			selection = 0;
			scrollOffset = 0;
		} else if (this.items != null && this.items.size() == 0) {
			totalHeight = 0;
		}
		clampWidth();
	}

	public void paint(Graphics graphics) {
		if (this.items != null && this.items.size() > 0) {
			// rowTop serves as the top y of the view, shifted by scrollOffset.
			int rowY = rowTop + scrollOffset;
			for (int index = 0, size = this.items.size(); index < size; index++) {
				Image iconImage;
				// Rows outside the view are skipped, but rowY still advances below, so later rows
				// keep their positions.
				if (rowY + rowHeight > rowTop
						&& rowY < rowTop + viewHeight) {
					// The selected row gets a filled background inset by one pixel on each side.
					if (index == selection) {
						graphics.setColor(6724044);
						graphics.fillRect(screenX + 1, rowY + 1, fitWidth - 2,
								rowHeight - 2);
					}
					MessageItem item = (MessageItem) this.items.elementAt(index);
					int kind = item.kind;
					// The composing flag serves as the read flag: true draws the plain font and
					// the read icon, false the bold font, the unread icon and the new marker.
					boolean read = item.composing;
					switch (kind) {
					// Call items always use the call icon, read or not.
					case 4:
						if (callIcon == null) {
							callIcon = app.getResources().loadIcon("call");
						}
						iconImage = callIcon;
						break;
					default:
						if (!read) {
							if (messageIcon == null) {
								messageIcon = app.getResources().loadIcon("message");
							}
							iconImage = messageIcon;
							break;
						} else {
							if (readMessageIcon == null) {
								readMessageIcon = app.getResources().loadIcon(
										"readmessage");
							}
							iconImage = readMessageIcon;
							break;
						}
					}
					Image statusIcon;
					// Badge by kind: kinds 3, 5, 6 and 7 each have their own notification icon,
					// and other kinds have none.
					switch (item.kind) {
					case 3:
						if (buzzIcon == null) {
							buzzIcon = app.getResources().loadIcon("notificationbuzz");
						}
						statusIcon = buzzIcon;
						break;
					case 5:
						if (authIcon == null) {
							authIcon = app.getResources().loadIcon("notificationauth");
						}
						statusIcon = authIcon;
						break;

					case 6:
						if (fileIcon == null) {
							fileIcon = app.getResources().loadIcon("notificationfile");
						}
						statusIcon = fileIcon;
						break;
					case 7:
						if (voicemailIcon == null) {
							voicemailIcon = app.getResources().loadIcon("notificationvoicemail");
						}
						statusIcon = voicemailIcon;
						break;
					default:
						statusIcon = null;
						break;
					}
					if (iconImage != null) {
						graphics.drawImage(iconImage, screenX + 2, rowY
								+ (rowHeight - iconImage.getHeight()) / 2, 20);
						if (statusIcon != null) {
							// Anchor 40 is BOTTOM|RIGHT, so the badge's lower-right corner sits at
							// the icon's lower-right corner and the badge overlaps the icon.
							graphics.drawImage(statusIcon, screenX + 2
									+ iconImage.getWidth(), rowY
									+ (rowHeight - iconImage.getHeight()) / 2
									+ iconImage.getHeight(), 40);
						}
					}
					if (!item.composing) {
						if (newIcon == null) {
							newIcon = app.getResources().loadIcon("new");
						}
						// The new marker is drawn at the same position as the type icon, on top of
						// it.
						graphics.drawImage(newIcon, screenX + 2, rowY
								+ (rowHeight - iconImage.getHeight()) / 2, 20);
					}
					if (index == selection) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(0);
					}
					// Text starts 4 pixels after the icon, or 4 pixels from the left when there is
					// no icon.
					int textOffset;
					if (iconImage != null) {
						textOffset = iconImage.getWidth() + 4;
					} else {
						textOffset = 4;
					}
					Font font = unreadFont;
					if (item.composing) {
						font = readFont;
						graphics.setFont(readFont);
					}
					graphics.setFont(font);
					String address = item.address;
					// Call items with lineHeight above 1 show that count after the address, as
					// "Ann (3)".
					if (item.kind == 4 && item.lineHeight > 1) {
						address = new StringBuffer().append(address).append(
								" (").append(item.lineHeight).append(")").toString();
					}
					// Anchor 68 is BASELINE|LEFT; the address is cut to usableWidth less the text
					// offset.
					graphics.drawString(MessageItem.ellipsize(font, super.usableWidth
							- textOffset, address), screenX + 2 + textOffset,
							rowY + addressBaseline + 2, 68);
					graphics.setFont(timeFont);
					// The second line's baseline lies below the icon row: with iconRowHeight 20,
					// it is at 20 plus the time font's baseline plus 1.
					int metaY = iconRowHeight + timeBaseline + 1;
					// Kind 5 items have no second line.
					if (item.kind != 5) {
						String text = new StringBuffer().append(item.text).append(
								" ").append(item.timeText).toString();
						graphics.drawString(MessageItem.ellipsize(timeFont,
								super.usableWidth - textOffset, text),
								screenX + 2 + textOffset, rowY + metaY, 68);
					}
				}
				rowY += rowHeight;
			}
		}
	}

	public MessageListView(int width, int viewHeight,
			ListScreen2 screen, int listId) {
		super(0, 20, 0, 0, 0, 0, screen);
		this.fitWidth = width;
		maxWidth = this.fitWidth;
		clampWidth();
		this.viewHeight = viewHeight;
		this.listId = listId;
		// This icon is used here only to size rows; paint loads it again into messageIcon on first
		// use.
		Image image = app.getResources().loadIcon("message");
		readFont = MessageItem.getPlainFont(MessageItem.getListFontSize());
		unreadFont = MessageItem.getBoldFont(MessageItem.getListFontSize());
		timeFont = MessageItem.getPlainFont(MessageItem.getListFontSize());
		addressBaseline = MessageItem.getBaselineFor(unreadFont);
		timeBaseline = MessageItem.getBaselineFor(timeFont);
		if (image != null) {
			// The icon row is the message icon's height plus 4, raised to the unread font height
			// plus 4 if that is larger. Icon 16, font 14 and time font 14 give 20 and a rowHeight
			// of 38.
			iconRowHeight = image.getHeight() + 4;
		}
		if (iconRowHeight < unreadFont.getHeight() + 4) {
			iconRowHeight = unreadFont.getHeight() + 4;
		}
		rowHeight = iconRowHeight + 4 + timeFont.getHeight();
	}

	/**
	 * Returns true after an up or down move and false for the fire action and for other keys.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		int rowHeight = this.rowHeight;
		// Game action 6 is DOWN, 1 is UP and 8 is FIRE; the keys '8', '2' and '5' do not count as
		// DOWN, UP and FIRE here.
		if (gameAction == 6 && keyCode != '8') {
			int next = selection + 1;
			// Moving down from the last row wraps to the first row and scrolls back to the top.
			if (next >= items.size()) {
				scrollOffset = 0;
				selection = 0;
				return true;
			}
			selection++;
			if (!isRowVisible(next)) {
				// Scrolls by one row at most, limited to the content left below. totalHeight 200,
				// viewHeight 120 and offset -60 give 20.
				int step = totalHeight - (-scrollOffset + viewHeight);
				if (rowHeight <= step) {
					step = rowHeight;
				}
				scrollOffset -= step;
			}
		} else {
			if (gameAction != 1 || keyCode == '2') {
				if (gameAction == 8 && keyCode != '5' && items != null
						&& items.size() > 0) {
					MessageItem item = (MessageItem) items.elementAt(selection);
					if (item.isEditable()) {
						// Kind 1: an unread item is marked read in the store and in memory, then
						// the selection screen opens either way.
						if (item.kind == 1) {
							if (!item.composing) {
								MessageStore.setRead(item.kind, item.top, true);
								item.composing = true;
								clampWidth();
							}
							app.showSelectionScreen(item.kind, item, listId);
							return false;
						} else if (item.kind == 3 && !item.composing) {
							Account contact = app.findAccount(item.sender);
							String text = MessageStore.getMessageText(3, item.top);
							app.onMessage(contact, text, item.timeText, -1);
							app.openChatAndShow(contact);
							app.getActiveCapability().acknowledgeEntry(item.entryId);
							MessageStore.setRead(item.kind, item.top, true);
							item.composing = true;
							clampWidth();
						} else if (item.kind == 3 && item.composing) {
							app.showSelectionScreen(item.kind, item, listId);
							return false;
						} else if (item.kind == 2) {
							app.showSelectionScreen(item.kind, item, listId);
							return false;
						} else if (item.kind == 6) {
							MessageItem copy = MessageItem.cloneItem(item);
							MessageStore.setRead(item.kind, item.top, true);
							app.openFileTransfer(11, copy, listId);
							return false;
						} else if (item.kind == 4) {
							if (!item.composing) {
								MessageStore.setRead(item.kind, item.top, true);
								item.composing = true;
								clampWidth();
							}
							app.showSelectionScreen(item.kind, item, listId);
							return false;
						} else if (item.kind == 7) {
							MessageItem copy = MessageItem.cloneItem(item);
							MessageStore.setRead(item.kind, item.top, true);
							if (!item.composing) {
								MessageStore.setRead(item.kind, item.top, true);
								item.composing = true;
								clampWidth();
							}
							app.openFileTransfer(14, copy, listId);
							return false;
						}
					} else {
						boolean flag;
						// Items that cannot be acted on open a contact view only when listId
						// equals 5.
						if (listId != 5) {
							flag = false;
						} else {
							flag = true;
						}
						if (flag) {
							MessageItem target = (MessageItem) items.elementAt(selection);
							// Builds an Account for the sender and saves the current top screen
							// before it shows the sign-in screen in mode 1.
							Account contact = new Account(target.sender, null, null, null, 8, null);
							app.setSavedScreen(MainApp.getTopScreen());
							app.showSignIn(1, contact, listId);
							return false;
						}
					}
				}
				return false;
			}
			// Moving up from the first row wraps to the last row and scrolls to the bottom:
			// viewHeight 120 and totalHeight 190 give offset -70. When the content fits in the
			// view, the offset is capped at 0.
			int previous = selection - 1;
			if (previous < 0) {
				scrollOffset = viewHeight - totalHeight;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
				selection = items.size() - 1;
				return true;
			}
			selection--;
			// Scrolls up by at most one row without going past offset 0: offset -20 with rowHeight
			// 38 gives a step of 20.
			if (!isRowVisible(previous)) {
				int step = -scrollOffset;
				if (rowHeight <= step) {
					step = rowHeight;
				}
				scrollOffset += step;
				return true;
			}
		}
		return true;
	}
}
