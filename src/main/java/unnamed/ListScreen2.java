/*
 * Runs an abstract list screen: a header with title, optional subtitle and icon, a vertical list
 * of ConnectTask rows that scrolls by pixel offset, a footer with soft-key labels, a scroll bar,
 * and layered overlays (main menu, submenu stack, options menu, dialog stack and the app's command
 * popup). Subclasses add rows in initContent, draw extras in paintContent and react through the
 * abstract callbacks. rebuildContent must run in its fixed order: clear, reset indices,
 * initContent, then resetSelection. handleKey gives each key to the topmost active layer first and
 * only falls through to list scrolling and the subclass when nothing is open. paint draws the same
 * layers back to front, and both work from the shared open flags and stacks.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListScreen2 implements ScreenCallback, ScreenListener {
    /**
     * The array last given to setMainMenu; null when the screen has no main menu.
     */
    private MessageItem[] menuItems;
    /**
     * The ellipsized title drawn in the header. It is null after setTitle(null), and paint then
     * swaps in the default text.
     */
    private String shownTitle = "";
    private Image icon;
    private String subtitle = "";
    /**
     * Baseline offsets computed in initLayout. hintOffset is shifted further when the footer was
     * enlarged for the notification icon.
     */
    private int textBaseline;
    private int hintOffset;
    /**
     * Pixel shift of the rows relative to listTop; rows are drawn at listTop plus this value, so
     * -30 moves the content up by 30 pixels.
     */
    private int scrollOffset = 0;
    private String title;
    private String hintText = MainApp.getText(Strings.STR_MENU_HINT);
    /**
     * Sum of all row heights, never less than listHeight once updateContentHeight has run.
     */
    private int contentHeight = 0;
    /**
     * Indices of the first and last rows whose isFocusable is true, or -1 when there are none.
     * resetSelection sets them and resetScroll clears them.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;
    /**
     * Submenu panels pushed by pushMenu above mainMenu. Set back to null when it empties, and null
     * is treated the same as empty.
     */
    public Stack menuStack;
    public ScrollablePanel mainMenu;
    public MainApp context;
    public Font smallFont;
    public Font largeFont;
    public int footerHeight;
    public int width;
    public int height;
    public int listTop;
    public int listHeight;
    public String leftLabel;
    public String rightLabel;
    public ConnectTask[] items;
    public boolean menuOpen;
    public ScrollablePanel optionsMenu;
    public boolean optionsOpen;
    /**
     * Consumed and cleared by finishPending when a menu closes or a command is chosen.
     */
    public boolean pendingRefresh;
    public boolean showEmptyHint;
    /**
     * Read through isWrapAround; when false, scrolling past either end of the list does nothing.
     */
    public boolean wrapAround;
    public MessageItem inputField;
    /**
     * CommandMenu dialogs. Every one is painted, oldest first, but only the top one receives keys.
     * Set to null when cleared or popped empty.
     */
    public Stack dialogStack;
    public static final int KEY_SELECT = MainApp.lskCode;
    public static final int KEY_BACK = MainApp.rskCode;
    public static int fontSize = 2;
    public static boolean initialized;
    /**
     * Thumb length used by paint; the scroll bar is drawn only while this is positive. The
     * constructor sets 1 and reset sets -1.
     */
    public int scrollBarHeight = -1;
    /**
     * Shared by all screens. paint sets it to 5 each time it draws a bar, and getBarSpan reads it.
     */
    private static int scrollBarWidth = -1;
    /**
     * The static images are loaded once and shared by every instance.
     */
    public static Image backgroundImage;
    private static Image opaqueImage;
    private static Image midHintImage;
    public int pageIndex;
    /**
     * Index into items of the focused row, or -1 when no row is focused.
     */
    public int selectedIndex;
    private static Image connectionIcon;

    public ListScreen2() {
        this.selectedIndex = -1;
        this.optionsOpen = false;
        this.pendingRefresh = false;
        this.showEmptyHint = false;
        this.wrapAround = true;
        // width and height must be set before initLayout, which derives listHeight from height.
        this.context = MainApp.getInstance();
        this.width = context.getScreenWidth();
        this.height = context.getScreenHeight();
        initLayout();
        // Loading happens only while the shared field is still null, so a load that returned null
        // is attempted again by the next constructor; paint checks each image for null before
        // using it.
        if (backgroundImage == null) {
            backgroundImage = context.getResources().loadIcon("background");
        }
        if (opaqueImage == null) {
            opaqueImage = context.getResources().loadIcon("opaque");
        }
        if (midHintImage == null) {
            midHintImage = context.getResources().loadIcon("midhint");
        }
        // A positive value here makes paint show a bar right away; reset later sets -1 to hide it.
        this.scrollBarHeight = 1;
        scrollBarWidth = 0;
    }

    public void onEnter() {
    }

    public abstract void onFire();

    public abstract void initContent();

    public abstract void paintContent(Graphics g);

    public abstract boolean handleCustomKey(int keyCode, int action);

    public abstract void onItemChosen(MessageItem item);

    public abstract void onLeftSoftKey();

    public abstract void onCancel();

    public void onTabSelected(int index) {
    }

    public void onDialogTimedOut(int id) {
    }

    public void onDialogConfirmed(int id) {
    }

    public void onTabClosed(int index) {
    }

    public void onDialogCancelled(int id) {
    }

    public void onKeyEvent(int keyCode, int action) {
    }

    public void showMenu(MessageItem[] items, MessageItem sourceItem, String menuId) {
        this.pushMenu(items, sourceItem);
    }

    /**
     * Only a ContactListScreen with pendingRefresh set applies its changes and re-enters. The flag is
     * cleared in every case.
     */
    private void finishPending() {
        if (this instanceof ContactListScreen && this.pendingRefresh) {
            ((ContactListScreen) this).refreshList();
            this.onEnter();
        }

        this.pendingRefresh = false;
    }

    public void paint(Graphics g) {
        int y;
        boolean visible;
        boolean detailsOverlayActive = false;
        if (detailsOverlayActive) {
            this.paintFooter(g);

        } else {
            // Clears the whole screen, then draws layers back to front: background, rows, header,
            // title, footer, input box, subclass content, scroll bar, dimming tiles, dialog or
            // menu, submenus and the popup last.
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
            if (backgroundImage != null) {
                // The background image is anchored at the top-right corner of the list area.
                g.drawImage(backgroundImage, this.width, this.listTop, Graphics.TOP | Graphics.RIGHT);
            }

            if (this.items != null && this.items.length > 0) {
                y = this.scrollOffset + this.listTop;

                // Each row's top is written through setRowTop and its height is read
                // through getHeight. Rows stack downward from listTop plus scrollOffset. A row
                // is painted when any part of it overlaps the list window: with listTop 20, a row
                // at y 10 with height 15 is still painted.
                for (int i = 0; i < this.items.length; ++i) {
                    this.items[i].setRowTop(y);
                    visible = this.items[i].getHeight() + this.items[i].getRowTop() > this.listTop && this.items[i].getRowTop() < this.listTop + this.listHeight;
                    if (visible) {
                        this.items[i].paint(g);
                    }

                    // y advances for every row, including rows that were not painted, so rows
                    // further down still get correct tops.
                    y += this.items[i].getHeight();
                }
            }

            // The header box is drawn after the rows so rows scrolled above listTop are covered.
            MessageItem.drawOrangeBox(g, 0, 0, this.width, this.listTop);
            g.setColor(16777215);
            g.setFont(this.largeFont);
            if (this.shownTitle == null) {
                this.shownTitle = MainApp.getText(Strings.STR_DEFAULT_TITLE);
            }

            // With width 176 and no icon, a title 80 wide gives 96 < 160*80/100 = 128, so the
            // subtitle is ellipsized to 176 - 96 = 80 pixels. If that yields 40, drawPos = (176 -
            // 136) / 2 + 8 = 28.
            int titleWidth = this.largeFont.stringWidth(this.shownTitle);
            int iconSpace = 0;
            int subtitleWidth = 0;
            String displaySubtitle = "";
            if (this.icon != null) {
                iconSpace = this.icon.getWidth() + 8;
            }

            if (titleWidth + iconSpace + 16 < (this.width - 16) * 80 / 100 && !this.subtitle.equals("")) {
                displaySubtitle = MessageItem.ellipsize(this.smallFont, this.width - (titleWidth + iconSpace + 16), " " + this.subtitle);
                subtitleWidth = this.smallFont.stringWidth(displaySubtitle);
            }

            int drawPos = (this.width - (titleWidth + subtitleWidth + iconSpace + 16)) / 2;
            drawPos += 8;
            g.drawString(this.shownTitle, drawPos, this.textBaseline + 1, 68);
            // When the subtitle did not fit, displaySubtitle is still empty, so this draws nothing
            // visible.
            if (!this.subtitle.equals("")) {
                g.setFont(this.smallFont);
                g.drawString(displaySubtitle, drawPos + titleWidth, this.textBaseline + 1, 68);
                g.setFont(this.largeFont);
            }

            if (this.icon != null) {
                // The icon follows the subtitle with an 8 pixel gap and is centered vertically in
                // the header: (listTop - iconHeight) / 2.
                g.drawImage(this.icon, drawPos + titleWidth + subtitleWidth + 8, (this.listTop - this.icon.getHeight()) / 2, 20);
            }

            // The connection icon is loaded on the first blink and centered on the line between
            // the header and the list.
            if (MainApp.indicatorBlinking) {
                if (connectionIcon == null) {
                    connectionIcon = this.context.getResources().loadIcon("connection");
                }

                int drawMiddle = this.width / 2;
                int drawTop = this.listTop;
                if (MainApp.indicatorShown && connectionIcon != null) {
                    g.drawImage(connectionIcon, drawMiddle, drawTop, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            this.paintFooter(g);
            // Drawn after the footer, so the input box sits over it.
            if (this.inputField != null && this.inputField.isComposing()) {
                this.inputField.drawBox(g);
            }

            // Subclass content goes over the rows and header but under the scroll bar and every
            // overlay.
            this.paintContent(g);
            // With scrollBarWidth 5 and width 176, the track line is at x 172 (176 - 2 - 1 - 1),
            // the thumb fill starts at x 171 and its outline at x 170.
            if (this.scrollBarHeight > 0) {
                scrollBarWidth = 5;
                int barX = this.width - scrollBarWidth / 2 - 1 - 1;
                g.setColor(13448192);
                this.drawScrollBar(g, barX);
                int thumbY = this.getThumbY();
                // The thumb is pushed down one pixel unless it sits at y 0.
                if (thumbY != 0) {
                    ++thumbY;
                }

                MessageItem.drawVerticalBar(g, this.width - scrollBarWidth + 1 - 1, thumbY, scrollBarWidth - 2, this.scrollBarHeight - 2, 1);
                g.setColor(13448192);
                g.drawRect(this.width - scrollBarWidth - 1, thumbY, scrollBarWidth - 1, this.scrollBarHeight - 2);
            }

            g.setColor(13448192);
            CommandMenu popup = this.context.getCommandMenu();
            // Recomputed here; the dimming tiles appear whenever any popup, dialog, main menu or
            // options menu is open.
            detailsOverlayActive = popup != null && popup.isVisible() || this.dialogStack != null && !this.dialogStack.empty() || this.menuOpen && this.mainMenu != null || this.optionsOpen && this.optionsMenu != null;
            // Tile the translucent image over the list area behind popups
            if (detailsOverlayActive && opaqueImage != null) {
                int tileHeight = opaqueImage.getHeight();
                int tileWidth = opaqueImage.getWidth();
                // The clip keeps the tiles inside the list area and is reset to the full screen
                // afterwards.
                g.setClip(0, this.listTop, this.width, this.listHeight);

                for (y = this.listTop; y < this.height - this.footerHeight; y += tileHeight) {
                    for (int tileX = 0; tileX < this.width; tileX += tileWidth) {
                        g.drawImage(opaqueImage, tileX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setClip(0, 0, this.width, this.height);
            }

            int i;
            // Only one of dialogs, main menu or options menu is painted, in that priority.
            // Submenus and then the popup are painted after it, so they appear on top.
            if (this.dialogStack != null && !this.dialogStack.empty()) {
                for (i = 0; i < this.dialogStack.size(); ++i) {
                    ((CommandMenu) this.dialogStack.elementAt(i)).paint(g);
                }
            } else if (this.menuOpen && this.mainMenu != null) {
                this.mainMenu.paint(g);
            } else if (this.optionsOpen && this.optionsMenu != null) {
                this.optionsMenu.paint(g);
            }

            if (this.menuStack != null && !this.menuStack.empty()) {
                for (i = 0; i < this.menuStack.size(); ++i) {
                    ((ScrollablePanel) this.menuStack.elementAt(i)).paint(g);
                }
            }

            if (popup != null && popup.isVisible()) {
                popup.paint(g);

            }
        }
    }

    public void paintFooter(Graphics g) {
        // The footer bar spans the bottom footerHeight pixels; every label below is drawn on its
        // baseline at hintOffset + 1 within it.
        MessageItem.drawOrangeBar(g, 0, this.height - this.footerHeight, this.width, this.footerHeight);
        // The hint image is centered both ways in the footer and appears only when there is no
        // command popup and showEmptyHint is set.
        if (this.context.getCommandMenu() == null && this.showEmptyHint && midHintImage != null) {
            int imgHeight = midHintImage.getHeight();
            int drawMiddle = this.width / 2;
            int drawTop = this.height - this.footerHeight + (this.footerHeight - imgHeight) / 2;
            g.drawImage(midHintImage, drawMiddle, drawTop, Graphics.HCENTER | Graphics.TOP);
        }

        g.setFont(this.smallFont);
        boolean drawChip = false;
        if (this.leftLabel != null && drawChip) {
            int pad = this.footerHeight / 2 - 4;
            g.setColor(16737792);
            g.fillRect(0, this.height - this.footerHeight + 1, this.width / 2 - pad - 5, this.footerHeight - 2);
        }

        g.setColor(16777215);
        CommandMenu popup = this.context.getCommandMenu();
        boolean isPopupActive = popup != null && popup.isVisible() || this.inputField != null && this.inputField.isComposing();
        // The menu hint appears at the left only when a main menu exists, no left label is set and
        // nothing is open or being composed.
        if (!isPopupActive && this.mainMenu != null && this.leftLabel == null && !this.menuOpen && (this.dialogStack == null || this.dialogStack.empty()) && !this.optionsOpen) {
            g.drawString(this.hintText, 2, this.height - this.footerHeight + this.hintOffset + 1, Graphics.LEFT | Graphics.BASELINE);
        }

        boolean drawCenterLabel = false;
        boolean drawMenuButton = false;
        boolean drawSendArrow = false;
        // Three footer modes: a visible popup shows its own labels, composing shows only the input
        // hint, and otherwise the screen's labels are shown.
        if (this.context.getCommandMenu() != null && this.context.getCommandMenu().isVisible()) {
            drawMenuButton = true;
        } else if (this.inputField != null && this.inputField.isComposing()) {
            drawSendArrow = true;
        }

        if (!drawMenuButton) {
            if (!drawSendArrow) {
                // While a menu, dialog or options menu is open, the menu texts take the place of
                // the screen's own left and right labels.
                if (this.menuOpen || this.dialogStack != null && this.dialogStack.size() > 0 || this.optionsOpen) {
                    g.drawString(MainApp.getText(Strings.STR_MENU_LEFT), 2, this.height - this.footerHeight + this.hintOffset + 1, Graphics.LEFT | Graphics.BASELINE);
                } else if (this.leftLabel != null) {
                    g.drawString(this.leftLabel, 2, this.height - this.footerHeight + this.hintOffset + 1, Graphics.LEFT | Graphics.BASELINE);
                }

                if (this.rightLabel != null && drawCenterLabel) {
                    int pad = this.footerHeight / 2 - 4;
                    g.setColor(16737792);
                    g.fillRect(this.width / 2 + pad + 5, this.height - this.footerHeight + 1, this.width / 2 - pad - 5, this.footerHeight - 2);
                }

                g.setColor(16777215);
                if (this.menuOpen || this.dialogStack != null && this.dialogStack.size() > 0 || this.optionsOpen) {
                    g.drawString(MainApp.getText(Strings.STR_MENU_RIGHT), this.width - 3, this.height - this.footerHeight + this.hintOffset + 1, Graphics.RIGHT | Graphics.BASELINE);
                } else if (this.rightLabel != null) {
                    g.drawString(this.rightLabel, this.width - 3, this.height - this.footerHeight + this.hintOffset + 1, Graphics.RIGHT | Graphics.BASELINE);
                }
            } else {
                if (this.rightLabel != null && drawCenterLabel) {
                    int pad = this.footerHeight / 2 - 4;
                    g.setColor(16737792);
                    g.fillRect(this.width / 2 + pad + 5, this.height - this.footerHeight + 1, this.width / 2 - pad - 5, this.footerHeight - 2);
                }

                g.setColor(16777215);
                // The left side stays blank in this mode, because the menu hint above is also
                // suppressed while composing.
                g.drawString(this.inputField.getHint(), this.width - 3, this.height - this.footerHeight + this.hintOffset + 1, Graphics.RIGHT | Graphics.BASELINE);
            }
        } else {
            CommandMenu menu = this.context.getCommandMenu();
            // A popup without soft keys leaves the footer as a bare bar.
            if (menu.hasSoftKeys()) {
                String rightText = menu.getRightLabel();
                String leftText = menu.getLeftLabel();
                if (leftText != null) {
                    g.drawString(leftText, 2, this.height - this.footerHeight + this.hintOffset + 1, Graphics.LEFT | Graphics.BASELINE);
                }

                if (this.rightLabel != null && drawCenterLabel) {
                    int pad = this.footerHeight / 2 - 4;
                    g.setColor(16737792);
                    g.fillRect(this.width / 2 + pad + 5, this.height - this.footerHeight + 1, this.width / 2 - pad - 5, this.footerHeight - 2);
                }

                g.setColor(16777215);
                if (rightText != null) {
                    g.drawString(rightText, this.width - 3, this.height - this.footerHeight + this.hintOffset + 1, Graphics.RIGHT | Graphics.BASELINE);
                }
            }
        }

    }

    public void handleKey(int keyCode, int keyType) {
        CommandMenu popup = this.context.getCommandMenu();
        int nextIndex;
        int cursorY;
        // A visible popup takes every key: the left soft key goes to onLeftSoftKey, the right to
        // onRightSoftKey, and other keys are dropped.
        if (popup != null && popup.isVisible()) {
            if (keyCode != KEY_SELECT && !isSoftKey(keyCode, keyType, true)) {
                if (keyCode != KEY_BACK && !isSoftKey(keyCode, keyType, false)) {
                    return;
                }

                popup.onRightSoftKey();
            } else {
                popup.onLeftSoftKey();
            }

            return;
        } else {
            // With no overlay open, an editable input field sees the key first; if it consumes the
            // key, nothing else does.
            if (this.inputField != null && (this.dialogStack == null || this.dialogStack.empty()) && (this.mainMenu == null || !this.menuOpen) && !this.optionsOpen && (popup == null || !popup.isVisible()) && this.inputField.isEditable() && this.inputField.handleKeyPress(keyCode, keyType)) {
                this.context.repaint();
                return;
            }

            // The left soft key opens the main menu when nothing is open; that key is not passed
            // any further.
            if (this.mainMenu != null && (keyCode == KEY_SELECT || isSoftKey(keyCode, keyType, true)) && !this.menuOpen && !this.optionsOpen && (this.dialogStack == null || this.dialogStack.empty())) {
                this.menuOpen = true;
                this.mainMenu.open();
                this.context.repaint();
            } else {
                int step;
                if (this.dialogStack != null && !this.dialogStack.empty()) {
                    if (this.dialogStack.size() > 0) {
                        // A key with keyType 2 discards only the top dialog, and the stack becomes
                        // null once it is empty.
                        if (keyType == 2) {
                            if (this.dialogStack != null) {
                                this.dialogStack.pop();
                                if (this.dialogStack.size() == 0) {
                                    this.dialogStack = null;
                                }
                            }

                            this.context.repaint();
                            return;
                        }

                        // The back key closes every dialog, not just the top one.
                        if (keyCode == KEY_BACK || isSoftKey(keyCode, keyType, false)) {
                            this.clearDialogs();
                            this.context.repaint();
                            return;
                        }
                    }

                    if (((CommandMenu) this.dialogStack.peek()).handleKey(keyCode, keyType)) {
                        this.context.repaint();
                    }
                } else if (this.menuStack != null && !this.menuStack.empty()) {
                    if (this.menuStack.size() > 0) {
                        if (keyType == 2) {
                            if (this.menuStack != null) {
                                this.menuStack.pop();
                                if (this.menuStack.size() == 0) {
                                    this.menuStack = null;
                                }
                            }

                            this.context.repaint();
                            return;
                        }

                        if (keyCode == KEY_BACK || isSoftKey(keyCode, keyType, false)) {
                            this.clearMenus();
                            this.menuOpen = false;
                            this.context.repaint();
                            this.finishPending();
                            return;
                        }
                    }

                    if (((ScrollablePanel) this.menuStack.peek()).handleKey(keyCode, keyType)) {
                        this.context.repaint();
                        return;
                    }
                } else if (!this.menuOpen) {
                    if (!this.optionsOpen) {
                        if (this.items != null) {
                            if (this.items.length > 0) {
                                // The default scroll distance is the line image height. It is used
                                // when the selection does not move or the target row is too far
                                // away.
                                step = MessageItem.lineImage.getHeight();
                                // keyType 6 moves down. Key 56 is excluded here and only reaches
                                // the later handlers.
                                if (keyType == 6 && keyCode != 56) {
                                    // remaining is the number of pixels hidden below the window:
                                    // contentHeight 400, listHeight 100 and scrollOffset -250 give
                                    // 400 - 350 = 50.
                                    int remaining = this.contentHeight - (-this.scrollOffset + this.listHeight);
                                    // When nothing is hidden below and the last selectable row (or
                                    // no row) is selected, the list wraps to the top. This happens
                                    // only while isWrapAround is true.
                                    if (remaining <= 0 && (this.selectedIndex == -1 || this.selectedIndex == this.lastIndex)) {
                                        if (this.isWrapAround()) {
                                            this.scrollOffset = 0;
                                            if (this.firstIndex != -1) {
                                                this.selectIndex(this.firstIndex);
                                            }
                                        }
                                    } else {
                                        // The selection advances only while the current row is
                                        // fully visible. A fully visible next row is selected with
                                        // step 0. A hidden one is selected if its bottom is less
                                        // than listHeight below the current bottom; for bottoms
                                        // 120 and 150 that scrolls 30.
                                        if (this.selectedIndex != -1 && this.isItemVisible(this.items[this.selectedIndex])) {
                                            nextIndex = -1;
                                            if (this.items != null && this.items.length > 0) {
                                                for (cursorY = this.selectedIndex + 1; cursorY < this.items.length; ++cursorY) {
                                                    if (this.items[cursorY].isFocusable()) {
                                                        nextIndex = cursorY;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (nextIndex != -1) {
                                                ConnectTask nextItem = this.items[nextIndex];
                                                if (!this.isItemVisible(nextItem)) {
                                                    cursorY = nextItem.getHeight() + nextItem.getRowTop() - (this.items[this.selectedIndex].getHeight() + this.items[this.selectedIndex].getRowTop());
                                                    if (cursorY < this.listHeight) {
                                                        step = cursorY;
                                                        this.selectIndex(nextIndex);
                                                    }
                                                } else {
                                                    step = 0;
                                                    this.selectIndex(nextIndex);
                                                }
                                            }
                                        }

                                        // The step is capped at remaining so the list end stops at
                                        // the window bottom; step 30 with remaining 20 scrolls 20.
                                        this.scrollOffset -= (step > remaining ? remaining : step);
                                    }

                                    this.context.repaint();
                                } else if (keyType == 1 && keyCode != 50) {
                                    int remaining = -this.scrollOffset;
                                    if (remaining <= 0 && (this.selectedIndex == -1 || this.selectedIndex == this.firstIndex)) {
                                        if (this.isWrapAround()) {
                                            // Wrapping to the bottom uses listHeight -
                                            // contentHeight, for example 100 - 400 = -300, which
                                            // shows the last 100 pixels.
                                            this.scrollOffset = this.listHeight - this.contentHeight;
                                            if (this.lastIndex != -1) {
                                                this.selectIndex(this.lastIndex);
                                            }
                                        }
                                    } else {
                                        // Unlike the downward case, the current row need not be
                                        // visible. With no selection the search does not run and
                                        // the list only scrolls by step.
                                        nextIndex = -1;
                                        if (this.items != null && this.items.length > 0) {
                                            for (cursorY = this.selectedIndex - 1; cursorY >= 0; --cursorY) {
                                                if (this.items[cursorY].isFocusable()) {
                                                    nextIndex = cursorY;
                                                    break;
                                                }
                                            }
                                        }

                                        if (nextIndex != -1) {
                                            ConnectTask prevItem = this.items[nextIndex];
                                            if (!this.isItemVisible(prevItem)) {
                                                // Distance between the two row tops; the row is
                                                // selected only if it is less than one window height
                                                // away.
                                                cursorY = this.items[this.selectedIndex].getRowTop() - prevItem.getRowTop();
                                                if (cursorY < this.listHeight) {
                                                    step = cursorY;
                                                    this.selectIndex(nextIndex);
                                                }
                                            } else {
                                                step = 0;
                                                this.selectIndex(nextIndex);
                                            }
                                        }

                                        this.scrollOffset += (step > remaining ? remaining : step);
                                    }

                                    this.context.repaint();
                                }
                            }

                            // Keys that are not soft keys go to the selected row. With no
                            // selection, only a list with exactly one row passes the key on.
                            if (keyCode != KEY_SELECT && !isSoftKey(keyCode, keyType, true) && (keyCode != KEY_BACK && !isSoftKey(keyCode, keyType, false))) {
                                if (this.selectedIndex == -1) {
                                    if (this.items.length == 1 && this.items[0].handleKey(keyCode, keyType)) {
                                        this.context.repaint();
                                    }
                                } else if (this.items[this.selectedIndex].handleKey(keyCode, keyType)) {
                                    this.context.repaint();
                                }
                            }
                        }

                        // This runs after the scrolling above, so scroll keys also reach
                        // handleCustomKey. The left soft key calls onLeftSoftKey and the
                        // right calls onCancel. keyType 8 calls onFire, except for key 53
                        // (Canvas.KEY_NUM5).
                        if (keyCode != KEY_SELECT && !isSoftKey(keyCode, keyType, true)) {
                            if (keyCode != KEY_BACK && !isSoftKey(keyCode, keyType, false)) {
                                if (keyType == 8 && keyCode != 53) {
                                    this.onFire();
                                } else {
                                    this.handleCustomKey(keyCode, keyType);
                                }
                            } else {
                                this.onCancel();
                            }
                        } else {
                            this.onLeftSoftKey();
                        }

                    } else {
                        // While the options menu is open, back closes it without running
                        // finishPending, and other keys go to optionsMenu.
                        if (keyCode != KEY_BACK && !isSoftKey(keyCode, keyType, false)) {
                            if (this.optionsMenu.handleKey(keyCode, keyType)) {
                                this.context.repaint();
                            }
                        } else {
                            this.optionsOpen = false;
                            this.context.repaint();
                        }

                    }
                } else {
                    // The main menu is open with no submenus: back closes it and applies any
                    // pending refresh, and other keys go to mainMenu.
                    if (keyCode != KEY_BACK && !isSoftKey(keyCode, keyType, false)) {
                        if (this.mainMenu.handleKey(keyCode, keyType)) {
                            this.context.repaint();
                        }
                    } else {
                        this.menuOpen = false;
                        this.context.repaint();
                        this.finishPending();
                    }
                }
            }
        }
    }

    /**
     * This relies on firstIndex being -1 on entry, as it is after resetScroll; otherwise only
     * lastIndex moves. firstIndex and lastIndex become the first and last rows whose isFocusable is
     * true, and the first of them is selected.
     */
    public void resetSelection() {
        // contentHeight is refreshed here so the scroll math matches the newly built rows.
        this.updateContentHeight();
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i].isFocusable()) {
                    if (this.firstIndex != -1) {
                        this.lastIndex = i;
                    } else {
                        this.firstIndex = this.lastIndex = i;
                    }
                }
            }
        }

        if (this.firstIndex != -1) {
            this.items[this.firstIndex].setFocused(true);
            this.selectedIndex = this.firstIndex;
        }

    }

    /**
     * Asks every row to recompute and clamp its usable width; the rows, their order and the
     * selection are kept.
     */
    public void resetItems() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].computeUsableWidth();
                this.items[i].clampWidth();
            }
        }

    }

    /**
     * A zero-length array is left in place; only a non-empty array is emptied slot by slot and
     * then dropped.
     */
    public void clearItems() {
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = null;
            }

            this.items = null;
        }

    }

    /**
     * Rows of height 30, 40 and 20 with listHeight 100 sum to 90, which is raised to 100. With no
     * rows the result is listHeight, so thumb and wrap math never work with content shorter than
     * the window.
     */
    private void updateContentHeight() {
        if (this.items != null && this.items.length != 0) {
            int total = 0;

            for (int i = 0; i < this.items.length; ++i) {
                total += this.items[i].getHeight();
            }

            if (total < this.listHeight) {
                total = this.listHeight;
            }

            this.contentHeight = total;
        } else {
            this.contentHeight = this.listHeight;
        }

        if (this.contentHeight <= this.listHeight) {
            return;
        }
    }

    /**
     * Sets the shared fontSize and initialized fields, then derives the layout. With a font 14
     * high, listTop is 16. A notification icon 20 high enlarges the footer from 16 to 24.
     * listHeight becomes height - 40, and hintOffset gains (24 - 14) / 2 = 5.
     */
    public void initLayout() {
        fontSize = MessageItem.getListFontSize();
        this.smallFont = MessageItem.getPlainFont(fontSize);
        this.largeFont = MessageItem.getBoldFont(fontSize);
        initialized = true;
        this.listTop = this.smallFont.getHeight() + 2;
        this.footerHeight = this.smallFont.getHeight() + 2;
        Image tipIcon = this.context.getResources().loadIcon("notificationmessage");
        int iconHeight = 0;
        if (tipIcon != null) {
            iconHeight = tipIcon.getHeight();
            if (iconHeight + 4 > this.footerHeight) {
                this.footerHeight = iconHeight + 4;
            }
        }

        this.listHeight = this.height - this.listTop - this.footerHeight;
        this.contentHeight = this.listHeight;
        this.textBaseline = MessageItem.getBaselineFor(this.smallFont);
        this.hintOffset = MessageItem.getBaselineFor(this.smallFont);
        // This holds only when the footer was enlarged to fit the icon, and then the footer text
        // is centered vertically.
        if (iconHeight > 0 && this.footerHeight == iconHeight + 4) {
            this.hintOffset += (this.footerHeight - this.smallFont.getHeight()) / 2;
        }

    }

    /**
     * The array grows by one on every call. The row's index is stored with setListIndex and
     * read back by selectItem, so rows must keep their position in the array.
     */
    public void addItem(ConnectTask item) {
        // The row receives its screen reference before it is stored; the whole array is copied on
        // each call.
        item.setScreen(this);
        int newSize = this.items != null ? this.items.length + 1 : 1;
        ConnectTask[] grown = new ConnectTask[newSize];
        if (this.items != null) {
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
        }

        grown[grown.length - 1] = item;
        item.setListIndex(grown.length - 1);
        this.items = grown;
    }

    /**
     * Only one row carries the focus at a time.
     */
    public void selectItem(ConnectTask item) {
        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].setFocused(false);
        }

        item.setFocused(true);
        // The index comes from the row itself, so the row must belong to this list.
        this.selectedIndex = item.getListIndex();
    }

    /**
     * index must lie within items; the previous row loses focus before the new one gains it.
     */
    public void selectIndex(int index) {
        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].setFocused(false);
        }

        this.items[index].setFocused(true);
        this.selectedIndex = index;
    }

    /**
     * Menus and dialogs stay open when the command has a submenu. The open flags are cleared
     * either way, and onItemChosen runs before finishPending.
     */
    public void onCommand(MessageItem cmd) {
        if (!cmd.hasSubmenu()) {
            this.clearMenus();
            this.clearDialogs();
        }

        this.menuOpen = false;
        this.optionsOpen = false;
        this.onItemChosen(cmd);
        this.finishPending();
    }

    /**
     * The new panel is placed 2 pixels below the current top panel, or below mainMenu when no
     * submenu is open. The source item's charIndex is passed to the panel.
     */
    public void pushMenu(MessageItem[] items, MessageItem sourceItem) {
        ScrollablePanel topPanel;
        if (this.menuStack != null && !this.menuStack.empty()) {
            topPanel = (ScrollablePanel) this.menuStack.peek();
        } else {
            topPanel = this.mainMenu;
        }

        int sourceY = sourceItem.charIndex;
        int panelTop = topPanel.getTop() + topPanel.getHeight() + 2;
        ScrollablePanel newPanel = new ScrollablePanel(items, panelTop, this, this, true, sourceY, 2);
        // The panel is stacked only when a main menu exists, and the menu is then marked open.
        if (this.mainMenu != null) {
            if (this.menuStack == null) {
                this.menuStack = new Stack();
            }

            this.menuOpen = true;
            this.menuStack.addElement(newPanel);
        }
    }

    /**
     * A dialog is stacked only when one is already showing. It is placed directly below the top
     * dialog and is 20 pixels narrower than the screen; with no dialog showing, nothing happens.
     */
    public void showDialog(MessageItem[] items, MessageItem sourceItem, String dialogId) {
        if (this.dialogStack != null && !this.dialogStack.empty()) {
            CommandMenu topDialog = (CommandMenu) this.dialogStack.peek();
            int dialogY = topDialog.getTop() + topDialog.getHeight();
            int sourceY = sourceItem.charIndex;
            CommandMenu dialog = new CommandMenu(items, this, this, dialogY, this.getWidth() - 20, dialogId, true, sourceY, 1);
            this.pushDialog(dialog);
        }

    }

    /**
     * The stack is created on first use. Any composing input field is reset, so its box does not
     * stay under the new dialog.
     */
    public void pushDialog(CommandMenu dialog) {
        if (this.dialogStack == null) {
            this.dialogStack = new Stack();
        }

        this.dialogStack.addElement(dialog);
        if (this.inputField != null && this.inputField.isComposing()) {
            this.inputField.reset();
        }

    }

    /**
     * Re-fits the title to leave room for the icon and an 8 pixel gap: width 176 with an icon 16
     * wide leaves 176 - 16 - 16 - 8 = 136 pixels.
     */
    public void setIcon(Image img) {
        this.icon = img;
        if (this.title != null) {
            int iconWidth = 0;
            if (this.icon != null) {
                iconWidth = this.icon.getWidth();
            }

            this.shownTitle = MessageItem.ellipsize(this.largeFont, this.width - 16 - iconWidth - 8, this.title);
        }

    }

    /**
     * The title is fitted to width - 16 pixels, for example 160 on a screen 176 wide; setIcon
     * narrows it further.
     */
    public void setTitle(String text) {
        this.title = text;
        // A null title leaves shownTitle null, which paint shows as the default title.
        this.shownTitle = text == null ? null : MessageItem.ellipsize(this.largeFont, this.width - 16, text);
    }

    public void setLeftLabel(String label) {
        this.leftLabel = label;
    }

    public void setRightLabel(String label) {
        this.rightLabel = label;
    }

    public synchronized void setScrollBarHeight(int height) {
        this.scrollBarHeight = height;
    }

    /**
     * Thumb length is proportional to the visible share: listHeight 100 and contentHeight 400 give
     * 25. It is never below 1, and it is 0 when the content fits. updateContentHeight runs first to refresh
     * contentHeight.
     */
    public int getThumbHeight() {
        this.updateContentHeight();
        int thumbHeight;
        if (this.getContentHeight() != 0 && this.getContentHeight() > this.listHeight) {
            thumbHeight = this.listHeight * this.listHeight / this.getContentHeight();
            if (thumbHeight < 1) {
                thumbHeight = 1;
            }

            return thumbHeight;
        } else {
            return 0;
        }
    }

    /**
     * thumbTop is listTop minus scrollOffset scaled to listHeight: listTop 16, scrollOffset -100,
     * listHeight 100 and contentHeight 400 give 16 + 25 = 41. It moves up one pixel if the thumb
     * would pass the track's bottom end.
     */
    public int getThumbY() {
        int thumbTop = this.listTop - this.getScrollOffset() * this.listHeight / this.getContentHeight();
        if (thumbTop + this.scrollBarHeight > this.height - this.footerHeight - 1) {
            --thumbTop;
        }

        return thumbTop;
    }

    /**
     * The track runs from listTop to one pixel above the footer and is shortened by the input
     * panel's height while composing.
     */
    public void drawScrollBar(Graphics g, int x) {
        int top = this.listTop;
        int bottom = this.height - this.footerHeight - 1;
        if (this.inputField != null && this.inputField.isComposing()) {
            bottom -= this.inputField.getPanelHeight();
        }

        g.drawLine(x, top, x, bottom);
    }

    /**
     * The main menu panel sits 2 pixels from the top. Passing null removes it, which also hides
     * the footer hint and stops the left soft key from opening a menu.
     */
    public void setMainMenu(MessageItem[] items) {
        this.menuItems = items;
        if (this.menuItems != null) {
            this.mainMenu = new ScrollablePanel(items, 2, this, this, false, -1, 2);
        } else {
            this.mainMenu = null;
        }

    }

    /**
     * The stack becomes null, which paint and handleKey treat the same as an empty stack.
     */
    public void clearDialogs() {
        if (this.dialogStack != null) {
            this.dialogStack.removeAllElements();
            this.dialogStack = null;
        }

    }

    public void clearMenus() {
        if (this.menuStack != null) {
            this.menuStack.removeAllElements();
            this.menuStack = null;
        }

    }

    /**
     * The right label is kept while the main menu is open.
     */
    public void clearRightLabel() {
        if (!this.menuOpen) {
            this.rightLabel = null;
        }

    }

    public ConnectTask getSelectedItem() {
        return this.selectedIndex != -1 ? this.items[this.selectedIndex] : null;
    }

    public boolean isActive() {
        return this.context.getCurrentScreen() == this;
    }

    /**
     * A null subtitle keeps the previous one; an empty string hides it.
     */
    public void setTitleAndSubtitle(String title, String subtitle) {
        this.setTitle(title);
        if (subtitle != null) {
            this.subtitle = subtitle;
        }

    }

    /**
     * Requires the whole row inside the window, which is stricter than paint's test, where partial
     * overlap is enough.
     */
    private boolean isItemVisible(ConnectTask item) {
        return item.getRowTop() >= this.listTop && item.getRowTop() + item.getHeight() <= this.listHeight + this.listTop;
    }

    /**
     * Returns false for the five action values 1, 2, 5, 6 and 8, so isSoftKey never reports a soft
     * key for a key that carries one of them.
     */
    public static boolean isNotGameAction(int action) {
        return action != 6 && action != 1 && action != 2 && action != 5 && action != 8;
    }

    // Matches the left (true) or right (false) soft key over the key codes used by different handsets
    public static boolean isSoftKey(int keyCode, int action, boolean checkSelectKey) {
        return checkSelectKey && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202 || keyCode == -1) && isNotGameAction(action) || !checkSelectKey && (keyCode == -7 || keyCode == 22 || keyCode == -22 || keyCode == -203 || keyCode == -4) && isNotGameAction(action);
    }

    /**
     * The bar width plus one pixel (5 gives 6), or 0 while the width is not positive.
     */
    public static int getBarSpan() {
        return scrollBarWidth <= 0 ? 0 : scrollBarWidth + 1;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * The number of rows, 0 when there are none.
     */
    public int getItemCount() {
        return this.items != null ? this.items.length : 0;
    }

    public int getFooterHeight() {
        return this.footerHeight;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public int getWidth() {
        return this.width;
    }

    public synchronized int getScrollBarHeight() {
        return this.scrollBarHeight;
    }

    public synchronized int getListHeight() {
        return this.listHeight;
    }

    public int getListTop() {
        return this.listTop;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isWrapAround() {
        return this.wrapAround;
    }

    public static void setInitialized(boolean initialized) {
        ListScreen2.initialized = initialized;
    }

    public static synchronized void setScrollBarWidth(int width) {
        ListScreen2.scrollBarWidth = width;
    }

    public void refresh() {
        this.context.repaint();
    }

    public void init() {
        this.reset();
    }

    /**
     * scrollBarHeight -1 hides the bar until setScrollBarHeight gives it a positive height.
     */
    public void reset() {
        this.scrollBarHeight = -1;
        this.rebuildContent();
        this.context.repaint();
    }

    /**
     * resetSelection depends on firstIndex being -1 here.
     */
    public void resetScroll() {
        this.firstIndex = -1;
        this.lastIndex = -1;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
    }

    /**
     * The order matters: rows, main menu and labels are cleared, the indices are reset, the
     * subclass adds its rows, and then the first focusable row is selected.
     */
    public void rebuildContent() {
        this.clearItems();
        this.setMainMenu(null);
        this.leftLabel = null;
        this.rightLabel = null;
        this.resetScroll();
        this.initContent();
        this.resetSelection();
    }

    public static synchronized int getScrollBarWidth() {
        return scrollBarWidth;
    }

    public static int getFontSize() {
        return fontSize;
    }

    /**
     * Static and shared by all screens; initLayout sets it to true.
     */
    public static boolean isInitialized() {
        return initialized;
    }

}
