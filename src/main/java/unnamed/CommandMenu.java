package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A panel laid over a screen's list: a list of menu items (MessageItem rows) with an optional
 * title bar, moved through with UP/DOWN and chosen with FIRE or the left soft key, which reports
 * the item to the ScreenListener. ScrollablePanel (main menu, submenus, options menu) extends it;
 * ListScreen2's dialog stack holds plain ones. The second create() builds the controller's
 * notice popup instead: wrapped text and two soft keys, handled by MainApp.
 */
public class CommandMenu {
    /**
     * Notice types of the popup form. 0 is a menu panel.
     */
    public static final int TYPE_UNREAD = 1;
    public static final int TYPE_RECONNECTING = 2;
    public static final int TYPE_EXIT = 3;

    private MessageItem[] items;
    private ScreenListener listener;
    private String title;
    private int x;
    private int width;
    private int sourceY;
    private int selected = -1;
    private int scroll;
    private int titleHeight;
    private int padding = 2;
    private int contentHeight;
    private int[] rowTops;
    private boolean visible = true;

    private int type;
    private MainApp app;
    private String[] lines;
    private String leftLabel;
    private String leftAltLabel;
    private String rightLabel;
    private String rightAltLabel;

    protected ListScreen2 screen;
    protected int textSize;
    protected Font textFont;
    protected boolean active;
    protected int height;
    protected int y;
    protected int anchor;

    /**
     * Anchor 1 is a dialog (centred in the list when y is negative), 2 a menu that grows down from
     * y, 3 a menu pinned above the footer (see ScrollablePanel.adjustLayout). active means the
     * panel keeps the y it was given; sourceY is the top of the row it was opened from, or -1.
     */
    public CommandMenu(MessageItem[] items, ScreenListener listener, ListScreen2 screen, int y, int width, String title, boolean active, int sourceY, int anchor) {
        this.items = items;
        this.listener = listener;
        this.screen = screen;
        this.y = y;
        this.width = width;
        this.title = title;
        this.active = active;
        this.sourceY = sourceY;
        this.anchor = anchor;
        loadState();
        adjustLayout(screen);
        selectFirst();
    }

    private CommandMenu(int type, String text, MainApp app, ListScreen2 screen, String left, String leftAlt, String right, String rightAlt) {
        this.type = type;
        this.app = app;
        this.screen = screen;
        this.leftLabel = left;
        this.leftAltLabel = leftAlt;
        this.rightLabel = right;
        this.rightAltLabel = rightAlt;
        this.anchor = 1;
        this.y = -1;
        this.sourceY = -1;
        loadState();
        // With no screen shown (the start-up overlay), the popup is sized from the display.
        if (screen != null) {
            this.width = screen.getWidth() - 20;
            lines = MessageItem.wrapTextLines(text, textFont, width - 8, width - 8, true);
            adjustLayout(screen);
        } else {
            this.width = app.getScreenWidth() - 20;
            lines = MessageItem.wrapTextLines(text, textFont, width - 8, width - 8, true);
            x = 10;
            height = lines.length * (textFont.getHeight() + 1) + 4 + 2 * padding;
            y = (app.getScreenHeight() - height) / 2;
        }
    }

    /**
     * A titled popup list, shown with ListScreen2.pushDialog.
     */
    public static CommandMenu create(MessageItem[] items, ScreenListener listener, ListScreen2 screen, String title) {
        return new CommandMenu(items, listener, screen, -1, screen.getWidth() - 20, title, false, -1, 1);
    }

    /**
     * A notice popup of the controller (type 1 unread summary, 2 reconnecting, 3 exit), shown
     * with MainApp.showCommandMenu. left/right are the soft key labels; leftAlt/rightAlt are
     * shown instead when those are null.
     */
    public static CommandMenu create(int type, String text, MainApp app, ListScreen2 screen, String left, String leftAlt, String right, String rightAlt) {
        return new CommandMenu(type, text, app, screen, left, leftAlt, right, rightAlt);
    }

    /**
     * Takes the font from the current font size. ScrollablePanel uses the menu font size.
     */
    public void loadState() {
        textSize = MessageItem.getListFontSize();
        textFont = MessageItem.getPlainFont(textSize);
    }

    /**
     * Run by open(). Rereads the font, which may have changed since the panel was built.
     */
    public void onUpdate() {
        loadState();
    }

    /**
     * Lets the panel be placed by its anchor again instead of at the y it was given.
     */
    public void deactivate() {
        active = false;
        if (screen != null) {
            adjustLayout(screen);
        }
    }

    /**
     * Places a dialog: kept at its y while active or when a y was given, otherwise centred in the
     * list; in both cases moved up to stay above the footer.
     */
    public boolean adjustLayout(ListScreen2 listscreen) {
        boolean scrolls = layout(listscreen, listscreen.getListHeight() - 4, 2);
        int bottom = listscreen.getHeight() - listscreen.getFooterHeight() - 2;
        if (y < 0 && active && sourceY >= 0) {
            y = sourceY;
        }
        if (y < 0) {
            y = listscreen.getListTop() + (listscreen.getListHeight() - height) / 2;
        }
        if (y + height > bottom) {
            y = bottom - height;
        }
        if (y < 2) {
            y = 2;
        }
        return scrolls;
    }

    /**
     * Measures the panel for the given maximum height and padding: the title bar, then each item
     * laid out with the panel font. Returns true when the items do not fit and have to scroll.
     */
    public boolean layout(ListScreen2 listscreen, int maxHeight, int pad) {
        padding = pad;
        x = (listscreen.getWidth() - width) / 2;
        titleHeight = 0;
        if (title != null) {
            titleHeight = textFont.getHeight() + 4;
        }
        contentHeight = 0;
        if (items != null) {
            rowTops = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                items[i].layout(textFont, width);
                // The screens read the item's position in this menu from index.
                items[i].index = i;
                rowTops[i] = contentHeight;
                contentHeight += items[i].maxChars;
            }
        } else if (lines != null) {
            contentHeight = lines.length * (textFont.getHeight() + 1) + 4;
        }
        height = titleHeight + contentHeight + 2 * padding;
        if (height > maxHeight) {
            height = maxHeight;
            return true;
        }
        return false;
    }

    /**
     * Called when a menu is opened again: focus goes back to the first item.
     */
    public void open() {
        onUpdate();
        visible = true;
        if (screen != null) {
            adjustLayout(screen);
        }
        selectFirst();
    }

    public int getTop() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasSoftKeys() {
        return getLeftLabel() != null || getRightLabel() != null;
    }

    public String getLeftLabel() {
        return leftLabel != null ? leftLabel : leftAltLabel;
    }

    public String getRightLabel() {
        return rightLabel != null ? rightLabel : rightAltLabel;
    }

    /**
     * The exit question cannot be replaced by another popup.
     */
    public boolean isModal() {
        return type == TYPE_EXIT;
    }

    /**
     * Notices the controller may take down on its own.
     */
    public boolean isDismissable() {
        return type == TYPE_UNREAD || type == TYPE_RECONNECTING;
    }

    public boolean isConnectionNotice() {
        return type == TYPE_RECONNECTING;
    }

    /**
     * Notice: unread summary opens the chats, reconnecting is acknowledged, exit quits. Menu:
     * chooses the focused item.
     */
    public void onLeftSoftKey() {
        if (app == null) {
            choose();
            return;
        }
        if (getLeftLabel() == null) {
            return;
        }
        switch (type) {
        case TYPE_UNREAD:
            app.onChatMenuAction(1);
            break;
        case TYPE_RECONNECTING:
            app.onMenuAction(1);
            break;
        case TYPE_EXIT:
            app.closeCommandMenu();
            app.exitApplication();
            break;
        }
    }

    /**
     * Notice: closes it; closing the reconnecting notice also stops it from coming back (action
     * 2). Menu: hides it.
     */
    public void onRightSoftKey() {
        if (app == null) {
            visible = false;
            return;
        }
        if (getRightLabel() == null) {
            return;
        }
        if (type == TYPE_RECONNECTING) {
            app.onMenuAction(2);
        } else {
            app.closeCommandMenu();
        }
    }

    /**
     * UP and DOWN move the focus over the items (separators are skipped, the ends wrap); FIRE, the
     * left soft key, or RIGHT on an item with a submenu chooses. Returns true when the panel needs
     * a repaint.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (items == null || items.length == 0) {
            return false;
        }
        if (gameAction == 1) {
            moveFocus(-1);
            return true;
        }
        if (gameAction == 6) {
            moveFocus(1);
            return true;
        }
        if (gameAction == 8 || keyCode == MainApp.lskCode || ListScreen2.isSoftKey(keyCode, gameAction, true)) {
            choose();
            return true;
        }
        if (gameAction == 5 && selected != -1 && items[selected].hasSubmenu()) {
            choose();
            return true;
        }
        return false;
    }

    /**
     * Only an enabled item is reported.
     */
    private void choose() {
        if (items == null || selected == -1) {
            return;
        }
        MessageItem item = items[selected];
        if (item.isEditing() && listener != null) {
            listener.onCommand(item);
        }
    }

    private boolean isSelectable(int i) {
        return items[i].layoutMode == 1;
    }

    private void selectFirst() {
        scroll = 0;
        setFocus(-1);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (isSelectable(i)) {
                    setFocus(i);
                    break;
                }
            }
        }
    }

    private void moveFocus(int step) {
        if (selected == -1) {
            selectFirst();
            return;
        }
        int i = selected;
        for (int n = 0; n < items.length; n++) {
            i = (i + step + items.length) % items.length;
            if (isSelectable(i)) {
                setFocus(i);
                return;
            }
        }
    }

    /**
     * Moves the focus and scrolls so that the whole focused row is inside the panel.
     */
    private void setFocus(int index) {
        if (selected != -1 && selected < items.length) {
            items[selected].setSelected(false);
        }
        selected = index;
        if (index == -1) {
            return;
        }
        items[index].setSelected(true);
        int view = height - titleHeight - 2 * padding;
        int top = rowTops[index];
        int bottom = top + items[index].maxChars;
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + view) {
            scroll = bottom - view;
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        int top = y + padding;
        if (title != null) {
            MessageItem.drawOrangeBox(g, x, y, width, titleHeight);
            g.setColor(0xffffff);
            g.setFont(textFont);
            g.drawString(MessageItem.ellipsize(textFont, width - 8, title), x + width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
            top = y + titleHeight + padding;
        }
        int view = height - (top - y) - padding;

        g.setClip(x, top, width, view);
        if (items != null) {
            int rowY = top - scroll;
            for (int i = 0; i < items.length; i++) {
                // drawRow also records the row's y in charIndex, which pushMenu reads for a
                // submenu.
                if (rowY + items[i].maxChars > top && rowY < top + view) {
                    items[i].drawRow(g, rowY, textFont, 0, x, width, false);
                } else {
                    items[i].charIndex = rowY;
                }
                rowY += items[i].maxChars;
            }
        } else if (lines != null) {
            g.setColor(0x000000);
            g.setFont(textFont);
            int lineY = top + 2;
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                lineY += textFont.getHeight() + 1;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // Arrows on the right edge show that more items are hidden above or below.
        if (items != null && contentHeight > view) {
            int arrowX = x + width - 8;
            g.setColor(0xcd3400);
            if (scroll > 0) {
                MessageItem.fillTriangle(g, arrowX, top + 5, arrowX + 6, top + 5, arrowX + 3, top + 1);
            }
            if (scroll + view < contentHeight) {
                int arrowY = top + view - 1;
                MessageItem.fillTriangle(g, arrowX, arrowY - 4, arrowX + 6, arrowY - 4, arrowX + 3, arrowY);
            }
        }
        g.setColor(0xcd3400);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
