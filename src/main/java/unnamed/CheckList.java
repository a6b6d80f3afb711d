package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of labelled rows inside one screen row, with an optional header text above them. It
 * is as high as the screen's list area and scrolls on its own: UP and DOWN move the focus from
 * row to row and return false at the first and last row (unless wrap-around is on), so the
 * screen can move on to the next screen row. The screen reports this list's getScrollOffset and
 * getContentHeight for its scroll bar.
 *
 * Modes: 1 is a multi-select list of check boxes, FIRE toggles the focused one; 2 is a plain
 * list where the focused row is the choice; 3 is a radio list whose dot follows the focus. The
 * icon constructors make plain lists whose rows start with an icon.
 *
 * Following the row classes, the list lives in the inherited fields: scrollOffset is the scroll
 * position (0 or negative), totalHeight the height of all rows plus the header, maxWidth the
 * requested width and fitWidth the width in use (maxWidth less the scroll bar, see
 * clampWidth).
 */
public class CheckList extends ConnectTask {
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_PLAIN = 2;
    public static final int MODE_RADIO = 3;

    private int mode;
    private int pad;
    private int viewHeight;
    private Font font;
    private String[] items;
    private String[] subtitles;
    private boolean[] checked;
    private int[] rowTops;
    private int[] rowHeights;
    private int focus = -1;
    private String header;
    private Font headerFont;
    private String[] headerLines;
    private int headerHeight;
    private boolean enabled = true;
    private boolean wrapAround;
    private Image defaultIcon;
    private Image[] icons;
    private int[] iconPerRow;
    private Image focusedIcon;
    private Image icon;
    private Image flagIcon;
    private boolean iconOnEveryRow = true;

    /**
     * pad is the space in pixels added to every row, half above and half below its text.
     */
    public CheckList(int width, int height, int pad, ListScreen2 owner, int mode, Font font) {
        super(0, 20, 0, 0, 0, 0, owner);
        this.mode = mode;
        this.pad = pad;
        this.viewHeight = height;
        if (font == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = font;
        }

        maxWidth = width;
        clampWidth();
    }

    /**
     * Row i shows icons[iconPerRow[i]], or defaultIcon when that index is -1 or out of range.
     */
    public CheckList(int width, int height, int pad, ListScreen2 owner, Image defaultIcon, Image[] icons, int[] iconPerRow, Font font) {
        this(width, height, pad, owner, MODE_PLAIN, font);
        this.defaultIcon = defaultIcon;
        this.icons = icons;
        this.iconPerRow = iconPerRow;
    }

    /**
     * The focused row shows focusedIcon and the others icon. Either may be null.
     */
    public CheckList(int width, int height, int pad, ListScreen2 owner, Image focusedIcon, Image icon, Font font) {
        this(width, height, pad, owner, MODE_PLAIN, font);
        this.focusedIcon = focusedIcon;
        this.icon = icon;
    }

    /**
     * Rows start with rowIcon (on every row, or only on the focused one when iconOnEveryRow is
     * false). A row marked with setChecked(i, true) shows flagIcon at its right end, such as a
     * lock on a closed room.
     */
    public CheckList(int width, int height, int pad, ListScreen2 owner, Image rowIcon, Image flagIcon, boolean iconOnEveryRow, Font font) {
        this(width, height, pad, owner, MODE_PLAIN, font);
        this.icon = rowIcon;
        this.focusedIcon = rowIcon;
        this.flagIcon = flagIcon;
        this.iconOnEveryRow = iconOnEveryRow;
    }

    /**
     * Replaces all rows. The checks are cleared, the focus goes to the first row and the list
     * scrolls to the top; a radio list puts its dot on the first row.
     */
    public void setItems(String[] items) {
        this.items = items;
        if (items != null) {
            checked = new boolean[items.length];
        } else {
            checked = null;
        }

        focus = (items != null && items.length > 0) ? 0 : -1;
        if (mode == MODE_RADIO && focus != -1) {
            checked[focus] = true;
        }

        scrollOffset = 0;
        layout();
    }

    public String[] getItems() {
        return items;
    }

    /**
     * Second, smaller line under each label; null entries have none.
     */
    public void setSubtitles(String[] subtitles) {
        this.subtitles = subtitles;
        layout();
    }

    /**
     * Text shown above the rows, word-wrapped. null removes it.
     */
    public void setHeader(String header, Font font) {
        this.header = header;
        if (font == null) {
            this.headerFont = this.font;
        } else {
            this.headerFont = font;
        }

        layout();
    }

    public int getFocusedIndex() {
        return focus;
    }

    /**
     * Moves the focus; a radio list moves its dot along. Call ensureVisible to scroll to it.
     */
    public void setFocus(int index) {
        if (items != null && index >= 0 && index < items.length) {
            focus = index;
            if (mode == MODE_RADIO) {
                checkOnly(index);
            }
        }
    }

    /**
     * In a radio list checking a row unchecks the others and focuses it. In the other modes the
     * flag of that row is just set or cleared.
     */
    public void setChecked(int index, boolean value) {
        if (checked == null || index < 0 || index >= checked.length) {
            return;
        }

        if (mode == MODE_RADIO && value) {
            focus = index;
            checkOnly(index);
        } else {
            checked[index] = value;
        }
    }

    private void checkOnly(int index) {
        for (int i = 0; i < checked.length; ++i) {
            checked[i] = i == index;
        }
    }

    /**
     * One flag per row, in row order (a copy).
     */
    public boolean[] getSelectedFlags() {
        if (checked == null) {
            return new boolean[0];
        }

        boolean[] flags = new boolean[checked.length];
        System.arraycopy(checked, 0, flags, 0, checked.length);
        return flags;
    }

    public int getSelectedCount() {
        int count = 0;
        if (checked != null) {
            for (int i = 0; i < checked.length; ++i) {
                if (checked[i]) {
                    ++count;
                }
            }
        }

        return count;
    }

    public void setSelectAll(boolean value) {
        if (checked != null) {
            for (int i = 0; i < checked.length; ++i) {
                checked[i] = value;
            }
        }
    }

    /**
     * While disabled FIRE does not change the checks; moving the focus still works.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With wrap-around, DOWN on the last row goes to the first and UP on the first to the last,
     * instead of leaving the list.
     */
    public void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
    }

    /**
     * The visible height, normally the screen's listHeight; screens shrink it while their
     * search box is open.
     */
    public void setHeight(int height) {
        this.viewHeight = height;
        clampOffset();
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        clampOffset();
    }

    /**
     * Header and rows together, but never less than the visible height, so a list that fits
     * gives the screen no scroll thumb.
     */
    public int getContentHeight() {
        return totalHeight > viewHeight ? totalHeight : viewHeight;
    }

    /**
     * Scrolls just enough to show the whole focused row. The first row brings the header back
     * into view.
     */
    public void ensureVisible() {
        if (focus == -1 || rowTops == null) {
            clampOffset();
            return;
        }

        int top = focus == 0 ? 0 : rowTops[focus];
        int bottom = rowTops[focus] + rowHeights[focus];
        if (top + scrollOffset < 0) {
            scrollOffset = -top;
        } else if (bottom + scrollOffset > viewHeight) {
            scrollOffset = viewHeight - bottom;
        }

        clampOffset();
    }

    /**
     * Keeps scrollOffset between viewHeight - totalHeight and 0: with 400 px of rows in a 100 px
     * view that is -300..0.
     */
    private void clampOffset() {
        int min = viewHeight - totalHeight;
        if (min > 0) {
            min = 0;
        }

        if (scrollOffset < min) {
            scrollOffset = min;
        }

        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Narrows the list to the space left of a visible scroll bar, then lays it out again.
     */
    public void clampWidth() {
        super.clampWidth();
        layout();
    }

    private int textLeft() {
        int left = screenX + 2;
        if (mode == MODE_MULTIPLE || mode == MODE_RADIO) {
            left += boxSize() + 5;
        }

        int iconWidth = maxIconWidth();
        if (iconWidth > 0) {
            left += iconWidth + 4;
        }

        return left;
    }

    private int boxSize() {
        int size = font.getHeight() - 4;
        return size < 7 ? 7 : size;
    }

    private int maxIconWidth() {
        int w = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; ++i) {
                if (icons[i] != null && icons[i].getWidth() > w) {
                    w = icons[i].getWidth();
                }
            }
        }

        w = Math.max(w, defaultIcon == null ? 0 : defaultIcon.getWidth());
        w = Math.max(w, icon == null ? 0 : icon.getWidth());
        w = Math.max(w, focusedIcon == null ? 0 : focusedIcon.getWidth());
        return w;
    }

    private int maxIconHeight() {
        int h = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; ++i) {
                if (icons[i] != null && icons[i].getHeight() > h) {
                    h = icons[i].getHeight();
                }
            }
        }

        h = Math.max(h, defaultIcon == null ? 0 : defaultIcon.getHeight());
        h = Math.max(h, icon == null ? 0 : icon.getHeight());
        h = Math.max(h, focusedIcon == null ? 0 : focusedIcon.getHeight());
        h = Math.max(h, flagIcon == null ? 0 : flagIcon.getHeight());
        return h;
    }

    /**
     * Row i is max(font, icon) + pad high, plus one font line for a subtitle. The header takes
     * its wrapped lines plus 4 px. totalHeight becomes the total.
     */
    private void layout() {
        if (font == null) {
            // Called from the row constructor, before this constructor has run.
            return;
        }

        headerHeight = 0;
        headerLines = null;
        if (header != null && header.length() > 0) {
            int wrapWidth = fitWidth - 4;
            headerLines = MessageItem.wrapTextLines(header, headerFont, wrapWidth, wrapWidth, true);
            if (headerLines == null) {
                headerLines = new String[] { header };
            }

            headerHeight = headerLines.length * headerFont.getHeight() + 4;
        }

        int y = headerHeight;
        int count = items == null ? 0 : items.length;
        rowTops = new int[count];
        rowHeights = new int[count];
        int lineHeight = Math.max(font.getHeight(), maxIconHeight()) + pad;
        if (lineHeight < font.getHeight() + 2) {
            lineHeight = font.getHeight() + 2;
        }

        for (int i = 0; i < count; ++i) {
            rowTops[i] = y;
            rowHeights[i] = lineHeight;
            if (subtitles != null && i < subtitles.length && subtitles[i] != null) {
                rowHeights[i] += font.getHeight();
            }

            y += rowHeights[i];
        }

        totalHeight = y;
        clampOffset();
    }

    private Image rowIcon(int row) {
        if (iconPerRow != null) {
            if (row < iconPerRow.length && iconPerRow[row] >= 0 && icons != null && iconPerRow[row] < icons.length && icons[iconPerRow[row]] != null) {
                return icons[iconPerRow[row]];
            }

            return defaultIcon;
        }

        if (row == focus && focused) {
            return focusedIcon;
        }

        return iconOnEveryRow ? icon : null;
    }

    public int getHeight() {
        return viewHeight + padTop + width;
    }

    public boolean isFocusable() {
        return items != null && items.length > 0;
    }

    /**
     * UP and DOWN (not from the '2' and '8' keys, which the screen's search box uses) move the
     * focus; FIRE toggles the focused check box in mode 1. Returns false when the key is not
     * used, including UP on the first and DOWN on the last row.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (items == null || items.length == 0) {
            return false;
        }

        if (gameAction == 6 && keyCode != 56) {
            if (focus < items.length - 1) {
                setFocus(focus + 1);
            } else if (wrapAround) {
                setFocus(0);
            } else {
                return false;
            }

            ensureVisible();
            return true;
        }

        if (gameAction == 1 && keyCode != 50) {
            if (focus > 0) {
                setFocus(focus - 1);
            } else if (wrapAround) {
                setFocus(items.length - 1);
            } else {
                return false;
            }

            ensureVisible();
            return true;
        }

        if (gameAction == 8 && keyCode != 53 && enabled && focus != -1) {
            if (mode == MODE_MULTIPLE) {
                checked[focus] = !checked[focus];
                return true;
            }

            if (mode == MODE_RADIO) {
                checkOnly(focus);
                return true;
            }
        }

        return false;
    }

    public void paint(Graphics g) {
        int top = rowTop + padTop;
        // Rows scrolled out of the list's own window are cut off.
        g.setClip(screenX, top, fitWidth, viewHeight);
        int y = top + scrollOffset;
        if (headerLines != null) {
            g.setFont(headerFont);
            g.setColor(0x000000);
            for (int i = 0; i < headerLines.length; ++i) {
                g.drawString(headerLines[i], screenX + 2, y + 2 + i * headerFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }

        if (items != null) {
            int textX = textLeft();
            int right = screenX + fitWidth - 2;
            for (int i = 0; i < items.length; ++i) {
                int rowY = y + rowTops[i];
                if (rowY + rowHeights[i] < top || rowY > top + viewHeight) {
                    continue;
                }

                paintRow(g, i, rowY, textX, right);
            }
        }

        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
    }

    private void paintRow(Graphics g, int row, int rowY, int textX, int right) {
        boolean highlighted = row == focus && focused;
        int lineHeight = rowHeights[row];
        boolean hasSubtitle = subtitles != null && row < subtitles.length && subtitles[row] != null;
        if (hasSubtitle) {
            lineHeight -= font.getHeight();
        }

        if (highlighted) {
            MessageItem.drawFocusBar(g, screenX + 1, rowY, fitWidth - 2, rowHeights[row]);
        }

        int x = screenX + 2;
        int centerY = rowY + lineHeight / 2;
        if (mode == MODE_MULTIPLE || mode == MODE_RADIO) {
            int size = boxSize();
            int boxY = centerY - size / 2;
            g.setColor(0xFFFFFF);
            if (mode == MODE_MULTIPLE) {
                g.fillRect(x, boxY, size, size);
                g.setColor(0x000000);
                g.drawRect(x, boxY, size, size);
                if (checked[row]) {
                    g.setColor(0xFF6600);
                    int lowX = x + size / 3;
                    int lowY = boxY + size - 2;
                    g.drawLine(x + 2, boxY + size / 2, lowX, lowY);
                    g.drawLine(x + 2, boxY + size / 2 + 1, lowX, lowY + 1);
                    g.drawLine(lowX, lowY, x + size - 2, boxY + 2);
                    g.drawLine(lowX, lowY + 1, x + size - 2, boxY + 3);
                }
            } else {
                g.fillArc(x, boxY, size, size, 0, 360);
                g.setColor(0x000000);
                g.drawArc(x, boxY, size, size, 0, 360);
                if (checked[row]) {
                    g.setColor(0xFF6600);
                    g.fillArc(x + 3, boxY + 3, size - 5, size - 5, 0, 360);
                }
            }

            x += size + 5;
        }

        Image image = rowIcon(row);
        if (image != null) {
            g.drawImage(image, x, centerY - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }

        int textRight = right;
        if (flagIcon != null && checked[row]) {
            g.drawImage(flagIcon, right, centerY - flagIcon.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
            textRight -= flagIcon.getWidth() + 2;
        }

        g.setFont(font);
        g.setColor(highlighted ? 0xFFFFFF : 0x000000);
        if (items[row] != null) {
            g.drawString(MessageItem.ellipsize(font, textRight - textX, items[row]), textX, centerY - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }

        if (hasSubtitle) {
            g.setColor(highlighted ? 0xFFFFFF : 0x666666);
            g.drawString(MessageItem.ellipsize(font, right - textX, subtitles[row]), textX, rowY + lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
