package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contact tree row of ContactListScreen: the top-level nodes (contact groups, recent rooms, phone
 * contacts) with the entries of every expanded node listed under it. The row fills the whole list
 * and scrolls inside itself one line at a time. UP and DOWN move the focus, RIGHT expands and LEFT
 * collapses a node, and FIRE opens the menu of the focused line on the screen.
 */
public class ChatService extends ConnectTask {
    /**
     * Icons by name, shared by every tree. Offline contacts use a grey copy stored under "~" plus
     * the name.
     */
    private static Hashtable icons = new Hashtable();

    private ContactListScreen screen;
    private Font font;
    private Font boldFont;
    /**
     * The top-level nodes, as given to setItems. addItem appends to the same Vector.
     */
    private Vector items;
    /**
     * The lines shown, in order: each node followed by its entries while it is expanded.
     */
    private Vector rows = new Vector();
    private int focusedIndex = -1;
    private int firstRow;
    private int lineHeight;
    private int textOffset;
    private int viewWidth;
    private int viewHeight;
    private int padX;
    private int padY;

    /**
     * padX is the space left and right of the text, padY the space above and below it in each
     * line. For example, a 14 px font with padY 1 and 12 px icons gives 16 px lines.
     */
    public ChatService(int width, int height, int padX, int padY, Font font, ContactListScreen screen) {
        super(0, 20, 0, 0, 0, 0, screen);
        this.screen = screen;
        this.viewWidth = width;
        this.viewHeight = height;
        this.padX = padX;
        this.padY = padY;
        if (font == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = font;
        }
        this.boldFont = Font.getFont(this.font.getFace(), Font.STYLE_BOLD, this.font.getSize());
        layoutItems();
    }

    /**
     * The row always takes the whole list height; the lines scroll inside it.
     */
    public int getHeight() {
        return viewHeight;
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * UP and DOWN move the focus and wrap around at either end, RIGHT expands and LEFT collapses,
     * FIRE opens the menu of the focused line unless a notification icon shows. Number keys 2, 4, 5, 6 and 8 (50, 52, 53, 54, 56)
     * are left to the search field.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        int count = rows.size();
        if (count == 0) {
            return false;
        }
        if (gameAction == 1 && keyCode != 50) {
            if (focusedIndex <= 0) {
                setFocus(count - 1);
            } else {
                setFocus(focusedIndex - 1);
            }
            ensureVisible();
            return true;
        }
        if (gameAction == 6 && keyCode != 56) {
            if (focusedIndex >= count - 1) {
                setFocus(0);
            } else {
                setFocus(focusedIndex + 1);
            }
            ensureVisible();
            return true;
        }
        if (gameAction == 5 && keyCode != 54) {
            expandGroup();
            return true;
        }
        if (gameAction == 2 && keyCode != 52) {
            collapseGroup();
            return true;
        }
        // While a notification icon shows, FIRE is left to the screen, whose onFire opens the
        // notifications.
        if (gameAction == 8 && keyCode != 53 && MainApp.notificationIcon == -1) {
            openMenu();
            return true;
        }
        return false;
    }

    /**
     * A contact group opens the group menu (without the options entry for the default group),
     * the recent rooms node opens the room menu and a recent room is entered, the phone contacts
     * node opens the phone contacts screen and its entries the message to phone contacts (compose,
     * which invites the numbers picked by SMS), and any other node just toggles.
     * Entries open the contact menu when they are roster contacts; other entries do nothing.
     */
    private void openMenu() {
        Object item = getSelectedItem();
        if (item instanceof AccountList) {
            AccountList group = (AccountList) item;
            screen.showGroupMenu(group, group.isDefault);
        } else if (item instanceof RecentItemList) {
            screen.showChatRoomMenu();
        } else if (item instanceof RosterEntry) {
            MainApp.getInstance().enterRoom((RosterEntry) item);
        } else if (item instanceof SortedItemList) {
            MainApp.getInstance().showContactInfoSelection();
        } else if (item instanceof ContactInfo) {
            MainApp.getInstance().showSelection(8, MainApp.getInstance().getPhoneContacts());
        } else if (item instanceof ListBase) {
            if (((ListBase) item).expanded) {
                collapseGroup();
            } else {
                expandGroup();
            }
        } else if (item instanceof Account) {
            screen.showContactMenu((Account) item);
        }
    }

    /**
     * Expands the focused node. On an entry it does nothing.
     */
    public void expandGroup() {
        Object item = getSelectedItem();
        if (item instanceof ListBase && !((ListBase) item).expanded) {
            ((ListBase) item).expanded = true;
            rebuild(true);
            refreshDisplay();
        }
    }

    /**
     * Collapses the focused node, or the node an entry belongs to; the focus then moves to that
     * node.
     */
    public void collapseGroup() {
        int index = focusedIndex;
        while (index >= 0 && !(rows.elementAt(index) instanceof ListBase)) {
            index--;
        }
        if (index >= 0) {
            ListBase node = (ListBase) rows.elementAt(index);
            if (node.expanded) {
                node.expanded = false;
                focusedIndex = index;
                rebuild(true);
                refreshDisplay();
            }
        }
    }

    /**
     * Returns the first contact group whose line comes after index (next true) or at or after it
     * (next false), wrapping around to the top. Its listIndex is set to that line. Returns null
     * when the tree holds no contact group.
     */
    public AccountList groupAt(int index, boolean next) {
        int count = rows.size();
        int start = next ? index + 1 : index;
        if (start < 0) {
            start = 0;
        }
        for (int i = 0; i < count; i++) {
            int line = (start + i) % count;
            Object item = rows.elementAt(line);
            if (item instanceof AccountList) {
                AccountList group = (AccountList) item;
                group.listIndex = line;
                return group;
            }
        }
        return null;
    }

    /**
     * Rebuilds the lines from the nodes. With keepSelection the focus stays on the same object if
     * it is still shown, and otherwise on the same line number; without it the focus goes to the
     * first line and the tree scrolls to the top.
     */
    public synchronized void rebuild(boolean keepSelection) {
        Object selected = getSelectedItem();
        rows.removeAllElements();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                if (item == null) {
                    continue;
                }
                rows.addElement(item);
                if (item instanceof ListBase && ((ListBase) item).expanded) {
                    Vector entries = getEntries((ListBase) item);
                    if (entries != null) {
                        for (int j = 0; j < entries.size(); j++) {
                            rows.addElement(entries.elementAt(j));
                        }
                    }
                }
            }
        }
        if (keepSelection) {
            // A contact listed in two groups keeps its line when that line still holds it.
            int index = focusedIndex;
            if (selected == null || index < 0 || index >= rows.size() || rows.elementAt(index) != selected) {
                index = selected != null ? rows.indexOf(selected) : -1;
            }
            if (index == -1) {
                index = focusedIndex;
            }
            if (index >= rows.size()) {
                index = rows.size() - 1;
            }
            if (index < 0 && rows.size() > 0) {
                index = 0;
            }
            setFocus(index);
            ensureVisible();
        } else {
            resetSelection();
        }
    }

    /**
     * The entries a node shows when expanded: the visible members of a contact group, the rooms
     * of the recent rooms node, or the phone contacts.
     */
    private Vector getEntries(ListBase node) {
        if (node instanceof AccountList) {
            return ((AccountList) node).getVisibleContacts();
        }
        if (node instanceof RecentItemList) {
            return ((RecentItemList) node).getItems();
        }
        if (node instanceof SortedItemList) {
            return ((SortedItemList) node).getItems();
        }
        return null;
    }

    /**
     * Rebuilds the lines, keeping the focus, and repaints.
     */
    public void refresh() {
        rebuild(true);
        refreshDisplay();
    }

    public void setItems(Vector items) {
        this.items = items;
        rebuild(false);
    }

    /**
     * Adds a top-level line at the end. It shows after the next refresh.
     */
    public void addItem(Object item) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(item);
    }

    /**
     * Focuses the first line and scrolls to the top.
     */
    public void resetSelection() {
        firstRow = 0;
        if (rows.size() > 0) {
            setFocus(0);
        } else {
            setFocus(-1);
        }
    }

    /**
     * Line height and text offset from the fonts and the presence icon, and the usable width.
     */
    public void layoutItems() {
        computeUsableWidth();
        int textHeight = Math.max(font.getHeight(), boldFont.getHeight());
        int iconHeight = 0;
        Image icon = getIcon("nimbuzzonline");
        if (icon != null) {
            iconHeight = icon.getHeight();
        }
        lineHeight = Math.max(textHeight, iconHeight) + 2 * padY;
        textOffset = (lineHeight - textHeight) / 2;
    }

    /**
     * Lets the screen size its scroll bar for the current lines, then takes the space the bar
     * leaves.
     */
    public void updateScrollbar() {
        screen.setScrollBarHeight(screen.getThumbHeight());
        computeUsableWidth();
    }

    public void setListHeight(int height) {
        viewHeight = height;
        ensureVisible();
    }

    /**
     * Scrolls as little as possible to show the focused line.
     */
    public void ensureVisible() {
        int visible = getVisibleCount();
        if (focusedIndex >= 0) {
            if (focusedIndex < firstRow) {
                firstRow = focusedIndex;
            } else if (focusedIndex >= firstRow + visible) {
                firstRow = focusedIndex - visible + 1;
            }
        }
        int last = rows.size() - visible;
        if (firstRow > last) {
            firstRow = last;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
    }

    private int getVisibleCount() {
        if (lineHeight <= 0) {
            return 1;
        }
        int visible = viewHeight / lineHeight;
        return visible < 1 ? 1 : visible;
    }

    /**
     * The object on the focused line, or null.
     */
    public synchronized Object getSelectedItem() {
        return getItem(focusedIndex);
    }

    public int getFocusedIndex() {
        return focusedIndex;
    }

    /**
     * Moves the focus and tells the screen what is now selected. -1 clears it.
     */
    public void setFocus(int index) {
        if (index < -1 || index >= rows.size()) {
            return;
        }
        focusedIndex = index;
        screen.setSelectedItem(getSelectedItem());
    }

    /**
     * The object on a line, or null outside the lines.
     */
    public Object getItem(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return rows.elementAt(index);
    }

    /**
     * Zero or negative, in pixels, as ListScreen2.getScrollOffset: line 3 at the top with 16 px
     * lines gives -48.
     */
    public int getScrollOffset() {
        return -firstRow * lineHeight;
    }

    /**
     * Height of all lines, but never less than the list height.
     */
    public int getScrollRange() {
        int total = rows.size() * lineHeight;
        return total < viewHeight ? viewHeight : total;
    }

    public synchronized void paint(Graphics g) {
        int top = this.rowTop;
        int right = usableWidth < viewWidth ? usableWidth : viewWidth;
        int y = top;
        int count = rows.size();
        for (int i = firstRow; i < count && y < top + viewHeight; i++) {
            paintLine(g, rows.elementAt(i), i == focusedIndex && isFocused(), y, right);
            y += lineHeight;
        }
    }

    /**
     * A node line has a light grey band, an arrow (right when collapsed, down when expanded), the
     * bold name and the unread count in brackets. An entry line is indented by the arrow width and
     * has its icon before the name. The focused line is drawn white on the blue bar.
     */
    private void paintLine(Graphics g, Object item, boolean focused, int y, int right) {
        int x = screenX + padX;
        int arrow = font.getHeight() / 2;
        if (focused) {
            MessageItem.drawFocusBar(g, screenX, y, right - screenX, lineHeight);
        } else if (item instanceof ListBase) {
            g.setColor(0xE8E8E8);
            g.fillRect(screenX, y, right - screenX, lineHeight);
        }
        g.setColor(focused ? 0xFFFFFF : 0x000000);
        if (item instanceof ListBase) {
            ListBase node = (ListBase) item;
            int middle = y + lineHeight / 2;
            if (node.expanded) {
                g.fillTriangle(x, middle - arrow / 2, x + arrow, middle - arrow / 2, x + arrow / 2, middle + arrow / 2);
            } else {
                g.fillTriangle(x, middle - arrow / 2, x, middle + arrow / 2, x + arrow / 2, middle);
            }
            x += arrow + 4;
            String label = node.name;
            int unread = node.getUnreadCount();
            if (unread > 0) {
                label = label + " (" + unread + ")";
            }
            g.setFont(boldFont);
            g.drawString(MessageItem.ellipsize(boldFont, right - x - padX, label), x, y + textOffset, 20);
        } else {
            x += arrow + 4;
            Image icon = getIconFor(item);
            if (icon != null) {
                // Anchor 6 is VCENTER | LEFT, so the icon is centred on the line.
                g.drawImage(icon, x, y + lineHeight / 2, 6);
                x += icon.getWidth() + 3;
            }
            g.setFont(font);
            g.drawString(MessageItem.ellipsize(font, right - x - padX, getLabel(item)), x, y + textOffset, 20);
        }
    }

    private String getLabel(Object item) {
        if (item instanceof Account) {
            Account contact = (Account) item;
            return contact.displayName != null ? contact.displayName : contact.jid;
        }
        if (item instanceof RosterEntry) {
            return ((RosterEntry) item).jid;
        }
        if (item instanceof ContactInfo) {
            return ((ContactInfo) item).getFirstName();
        }
        return String.valueOf(item);
    }

    /**
     * A contact shows its network icon when available ("msnonline"), "away" for away and extended
     * away, "dnd" for busy, and the grey network icon when offline. A joined room shows
     * "chatroomjoined".
     */
    private Image getIconFor(Object item) {
        if (item instanceof Account) {
            Account contact = (Account) item;
            String online = contact.network + "online";
            switch (contact.getStatus()) {
            case 2:
            case 4:
                return getIcon("away");
            case 3:
                return getIcon("dnd");
            case 5:
                Image grey = (Image) icons.get("~" + online);
                if (grey == null) {
                    Image image = getIcon(online);
                    if (image != null) {
                        grey = MessageItem.toGrayscale(image);
                        icons.put("~" + online, grey);
                    }
                }
                return grey;
            default:
                return getIcon(online);
            }
        }
        if (item instanceof RosterEntry && ((RosterEntry) item).joined) {
            return getIcon("chatroomjoined");
        }
        return null;
    }

    private Image getIcon(String name) {
        Image image = (Image) icons.get(name);
        if (image == null && app != null) {
            image = app.getResources().loadIcon(name);
            if (image != null) {
                icons.put(name, image);
            }
        }
        return image;
    }
}
