package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of MessageItem rows, each with a type icon, a title line and a date-time line.
 */
public class MessageListView extends ListItemBase {
	private Font titleFont;
	private Image messageIcon;
	private Vector items;
	private Image callIcon;
	private Font bodyFont;
	private Font timeFont;
	private Image newIcon;
	private Image voicemailIcon;
	private Image fileIcon;
	private Image buzzIcon;
	private Image authIcon;
	private Image readMessageIcon;
	private int viewHeight;
	private int viewWidth;
	private int lineOffset;
	private int metaOffset;
	private int rowHeight;
	private int iconRowHeight;
	private int selection = -1;

	public boolean isBusy() {
		return false;
	}

	public int getPriority() {
		return viewHeight;
	}

	public int getSelection() {
		return selection;
	}

	/**
	 * A row counts as visible only when it lies wholly inside 0..viewHeight after scrollOffset,
	 * which is 0 or negative while scrolled down.
	 */
	private boolean isRowVisible(int index) {
		int y = scrollOffset + index * rowHeight;
		if (y < 0 || y + rowHeight > viewHeight)
			return false;
		return true;
	}

	public void setItems(Vector items) {
		this.items = items;
		if (this.items != null && this.items.size() > 0) {
			// scrollTop holds the total content height: 5 items with rowHeight 38 give 190.
			scrollTop = this.items.size() * rowHeight;
			selection = 0;
			scrollOffset = 0;
		} else if (this.items != null && this.items.size() == 0) {
			scrollTop = 0;
		}
		clampScroll();
	}

	public void paint(Graphics graphics) {
		if (this.items != null && this.items.size() > 0) {
			// selectedIndex serves as the top y of the view, shifted by scrollOffset.
			int rowY = selectedIndex + scrollOffset;
			for (int index = 0, size = this.items.size(); index < size; index++) {
				Image iconImage;
				// Rows outside the viewport are skipped, but rowY still advances at the end of the
				// loop.
				if (rowY + rowHeight > selectedIndex
						&& rowY < selectedIndex + viewHeight) {
					if (index == selection) {
						graphics.setColor(6724044);
						graphics.fillRect(screenX + 1, rowY + 1, scrollLimit - 2,
								rowHeight - 2);
					}
					MessageItem item = (MessageItem) this.items.elementAt(index);
					int kind = item.type;
					boolean read = item.read;
					switch (kind) {
					case 4:
						if (callIcon == null) {
							// Icons load on first use and are cached in their fields.
							callIcon = midlet.getResources().getImage("call");
						}
						iconImage = callIcon;
						break;
					default:
						if (!read) {
							if (messageIcon == null) {
								messageIcon = midlet.getResources().getImage("message");
							}
							iconImage = messageIcon;
							break;
						} else {
							if (readMessageIcon == null) {
								readMessageIcon = midlet.getResources().getImage(
										"readmessage");
							}
							iconImage = readMessageIcon;
							break;
						}
					}
					Image statusIcon;
					switch (item.type) {
					case 3:
						if (buzzIcon == null) {
							buzzIcon = midlet.getResources().getImage("notificationbuzz");
						}
						statusIcon = buzzIcon;
						break;
					case 5:
						if (authIcon == null) {
							authIcon = midlet.getResources().getImage("notificationauth");
						}
						statusIcon = authIcon;
						break;

					case 6:
						if (fileIcon == null) {
							fileIcon = midlet.getResources().getImage("notificationfile");
						}
						statusIcon = fileIcon;
						break;
					case 7:
						if (voicemailIcon == null) {
							voicemailIcon = midlet.getResources().getImage("notificationvoicemail");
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
							// Anchor 40 is BOTTOM|RIGHT, so the status icon's bottom-right corner
							// sits at the main icon's lower right.
							graphics.drawImage(statusIcon, screenX + 2
									+ iconImage.getWidth(), rowY
									+ (rowHeight - iconImage.getHeight()) / 2
									+ iconImage.getHeight(), 40);
						}
					}
					if (!item.read) {
						if (newIcon == null) {
							newIcon = midlet.getResources().getImage("new");
						}
						graphics.drawImage(newIcon, screenX + 2, rowY
								+ (rowHeight - iconImage.getHeight()) / 2, 20);
					}
					if (index == selection) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(0);
					}
					int textOffset;
					if (iconImage != null) {
						textOffset = iconImage.getWidth() + 4;
					} else {
						textOffset = 4;
					}
					Font font = bodyFont;
					if (item.read) {
						font = titleFont;
						graphics.setFont(titleFont);
					}
					graphics.setFont(font);
					String address = item.title;
					// Call rows with a count above 1 show it, as "Ann (3)".
					if (item.type == 4 && item.count > 1) {
						address = new StringBuffer().append(address).append(
								" (").append(item.count).append(")").toString();
					}
					graphics.drawString(MessageItem.ellipsize(font, super.marginLeft
							- textOffset, address), screenX + 2 + textOffset,
							rowY + lineOffset + 2, 68);
					graphics.setFont(timeFont);
					// The date-time baseline is measured from the row top: iconRowHeight plus the
					// time font's ascent plus 1.
					int metaY = iconRowHeight + metaOffset + 1;
					if (item.type != 5) {
						String text = new StringBuffer().append(item.date).append(
								" ").append(item.time).toString();
						graphics.drawString(MessageItem.ellipsize(font,
								super.marginLeft - textOffset, text),
								screenX + 2 + textOffset, rowY + metaY, 68);
					}
				}
				rowY += rowHeight;
			}
		}
	}

	public MessageListView(int scrollLimit, int viewHeight,
			BaseScreen screen, int viewWidth) {
		super(0, 20, 0, 0, 0, 0, screen);
		this.scrollLimit = scrollLimit;
		maxScroll = this.scrollLimit;
		updateLayout();
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
		Image image = midlet.getResources().getImage("message");
		titleFont = MessageItem.plainFont(MessageItem.defaultFontSize());
		bodyFont = MessageItem.boldFont(MessageItem.defaultFontSize());
		timeFont = MessageItem.plainFont(MessageItem.defaultFontSize());
		lineOffset = MessageItem.ascent(bodyFont);
		metaOffset = MessageItem.ascent(timeFont);
		if (image != null) {
			// The icon row is the message icon's height plus 4, raised to the body font height
			// plus 4 if that is larger. Icon 16, font 14 and time font 14 give 20 and a rowHeight
			// of 38.
			iconRowHeight = image.getHeight() + 4;
		}
		if (iconRowHeight < bodyFont.getHeight()) {
			iconRowHeight = bodyFont.getHeight() + 4;
		}
		rowHeight = iconRowHeight + 4 + timeFont.getHeight();
	}

	public boolean handleKey(int key, int action) {
		int rowHeight = this.rowHeight;
		// Game action DOWN moves down, except when it comes from the '8' key. Past the last row it
		// wraps to the top.
		if (action == 6 && key != '8') {
			int next = selection + 1;
			if (next >= items.size()) {
				scrollOffset = 0;
				selection = 0;
				return true;
			}
			selection++;
			if (!isRowVisible(next)) {
				// Scrolls by one row at most, limited to the content left below. scrollTop 200,
				// viewHeight 120 and offset -60 give 20.
				int step = scrollTop - (-scrollOffset + viewHeight);
				if (rowHeight <= step) {
					step = rowHeight;
				}
				scrollOffset -= step;
			}
		} else {
			// Reached for anything other than UP, or UP coming from '2'. Only FIRE, not from '5',
			// with items present acts here.
			if (action != 1 || key == '2') {
				if (action == 8 && key != '5' && items != null
						&& items.size() > 0) {
					MessageItem item = (MessageItem) items.elementAt(selection);
					if (item.isActionable()) {
						if (item.type == 1) {
							if (!item.read) {
								// The store and the item are marked read before the message opens,
								// so the row redraws as read.
								MessageStore.setRead(item.type, item.id, true);
								item.read = true;
								clampScroll();
							}
							midlet.showMessage(item.type, item, viewWidth);
							return false;
						} else if (item.type == 3 && !item.read) {
							Contact contact = midlet.findContact(item.sender);
							String text = MessageStore.getText(3, item.id);
							midlet.openChat(item.data, contact, text, midlet);
							midlet.getClient().sendReceipt(item.packetId);
							MessageStore.setRead(item.type, item.id, true);
							item.read = true;
							clampScroll();
						} else if (item.type == 3 && item.read) {
							midlet.showMessage(item.type, item, viewWidth);
							return false;
						} else if (item.type == 2) {
							midlet.showMessage(item.type, item, viewWidth);
							return false;
						} else if (item.type == 6) {
							// Types 6 and 7 open a copy. For type 6, only the store is marked read
							// and the listed item keeps its flag.
							MessageItem copy = MessageItem.copyOf(item);
							MessageStore.setRead(item.type, item.id, true);
							midlet.showItem(11, copy, viewWidth);
							return false;
						} else if (item.type == 4) {
							if (!item.read) {
								MessageStore.setRead(item.type, item.id, true);
								item.read = true;
								clampScroll();
							}
							midlet.showMessage(item.type, item, viewWidth);
							return false;
						} else if (item.type == 7) {
							MessageItem copy = MessageItem.copyOf(item);
							MessageStore.setRead(item.type, item.id, true);
							if (!item.read) {
								MessageStore.setRead(item.type, item.id, true);
								item.read = true;
								clampScroll();
							}
							midlet.showItem(14, copy, viewWidth);
							return false;
						}
					} else {
						boolean flag;
						// Items that cannot be acted on open a contact view only when viewWidth
						// equals 5.
						if (viewWidth != 5) {
							flag = false;
						} else {
							flag = true;
						}
						if (flag) {
							MessageItem target = (MessageItem) items.elementAt(selection);
							Contact contact = new Contact(target.sender, null, null, null, 8, null);
							midlet.setReturnScreen(AppController.getHomeScreen());
							midlet.showContact(1, contact, viewWidth);
							return false;
						}
					}
				}
				// Keys not used by this list return false.
				return false;
			}
			int previous = selection - 1;
			if (previous < 0) {
				// Wrapping to the bottom aligns the last row with the view's bottom, and is capped
				// at 0 when everything fits. 200 against 120 gives -80.
				scrollOffset = viewHeight - scrollTop;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
				selection = items.size() - 1;
				return true;
			}
			selection--;
			if (!isRowVisible(previous)) {
				// Scrolls up by one row at most, never above the top.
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
