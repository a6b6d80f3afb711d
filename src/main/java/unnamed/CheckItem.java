package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One focusable row with a label: a check box (kind 1), a radio button (kind 2), or an icon or
 * link row (built with images, kind 0). FIRE toggles a check box and checks a radio or icon row;
 * radio groups are kept exclusive by the screen, which unchecks the others. A link row
 * (setLink) is a button: FIRE leaves its checked state alone and only the screen reacts.
 */
public class CheckItem extends ConnectTask {
    public static final int KIND_ICON = 0;
    public static final int KIND_CHECK = 1;
    public static final int KIND_RADIO = 2;

    private Font font;
    private String label;
    private int kind;
    private boolean checked;
    private boolean link;
    private boolean disabled;
    private Image icon;
    private Image focusedIcon;
    private Image checkedIcon;
    private int boxSize;
    private int rowHeight;

    public CheckItem(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Font font, int kind, String label) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        this.kind = kind;
        init(font, label);
    }

    /**
     * Icon or link row. Only icon is required to show an image; focusedIcon replaces it while
     * the row has focus and checkedIcon while it is checked. With all three null the row is plain
     * text, as used for underlined links.
     */
    public CheckItem(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Font font, Image icon, Image focusedIcon, Image checkedIcon, String label) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        this.kind = KIND_ICON;
        this.icon = icon;
        this.focusedIcon = focusedIcon;
        this.checkedIcon = checkedIcon;
        init(font, label);
    }

    /**
     * The row is as high as the font or the tallest image, whichever is larger. The check box
     * is a square slightly smaller than the font height, and at least 7 px.
     */
    private void init(Font font, String label) {
        if (font == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = font;
        }

        if (label == null) {
            this.label = "";
        } else {
            this.label = label;
        }

        rowHeight = this.font.getHeight();
        rowHeight = Math.max(rowHeight, imageHeight(icon));
        rowHeight = Math.max(rowHeight, imageHeight(focusedIcon));
        rowHeight = Math.max(rowHeight, imageHeight(checkedIcon));
        boxSize = this.font.getHeight() - 4;
        if (boxSize < 7) {
            boxSize = 7;
        }
    }

    private static int imageHeight(Image image) {
        return image == null ? 0 : image.getHeight();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The label; a radio's label is the value it stands for.
     */
    public String getValue() {
        return label;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    /**
     * A disabled row is drawn grey and is skipped by focus.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getHeight() {
        return rowHeight + padTop + width;
    }

    public boolean isFocusable() {
        return !disabled;
    }

    /**
     * Only FIRE (game action 8) is handled, and not from the '5' key (53), which screens use as
     * a shortcut of their own.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (disabled || gameAction != 8 || keyCode == 53) {
            return false;
        }

        if (link) {
            return false;
        }

        if (kind == KIND_CHECK) {
            checked = !checked;
        } else {
            checked = true;
        }

        return true;
    }

    public void paint(Graphics g) {
        int top = rowTop + padTop;
        int left = screenX + padLeft;
        int right = usableWidth - contentHeight;
        if (focused) {
            MessageItem.drawFocusBar(g, left - 1, top - 1, right - left + 2, rowHeight + 2);
        }

        int textColor;
        if (disabled) {
            textColor = 0xA8A8A8;
        } else if (focused) {
            textColor = 0xFFFFFF;
        } else {
            textColor = 0x000000;
        }

        int x = left + 1;
        if (kind == KIND_CHECK || kind == KIND_RADIO) {
            int boxY = top + (rowHeight - boxSize) / 2;
            g.setColor(0xFFFFFF);
            if (kind == KIND_CHECK) {
                g.fillRect(x, boxY, boxSize, boxSize);
                g.setColor(disabled ? 0xA8A8A8 : 0x000000);
                g.drawRect(x, boxY, boxSize, boxSize);
                if (checked) {
                    // A tick from the left middle down to the bottom third, then up to the
                    // top right corner.
                    g.setColor(disabled ? 0xA8A8A8 : 0xFF6600);
                    int midY = boxY + boxSize / 2;
                    int lowX = x + boxSize / 3;
                    int lowY = boxY + boxSize - 2;
                    g.drawLine(x + 2, midY, lowX, lowY);
                    g.drawLine(x + 2, midY + 1, lowX, lowY + 1);
                    g.drawLine(lowX, lowY, x + boxSize - 2, boxY + 2);
                    g.drawLine(lowX, lowY + 1, x + boxSize - 2, boxY + 3);
                }
            } else {
                g.fillArc(x, boxY, boxSize, boxSize, 0, 360);
                g.setColor(disabled ? 0xA8A8A8 : 0x000000);
                g.drawArc(x, boxY, boxSize, boxSize, 0, 360);
                if (checked) {
                    g.setColor(disabled ? 0xA8A8A8 : 0xFF6600);
                    g.fillArc(x + 3, boxY + 3, boxSize - 5, boxSize - 5, 0, 360);
                }
            }

            x += boxSize + 5;
        } else {
            Image image = icon;
            if (checked && checkedIcon != null) {
                image = checkedIcon;
            } else if (focused && focusedIcon != null) {
                image = focusedIcon;
            }

            if (image != null) {
                g.drawImage(image, x, top + (rowHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                x += image.getWidth() + 4;
            }
        }

        g.setColor(textColor);
        g.setFont(font);
        String text = MessageItem.ellipsize(font, right - x, label);
        int textY = top + (rowHeight - font.getHeight()) / 2;
        if ((anchor & Graphics.HCENTER) != 0 && kind == KIND_ICON && icon == null) {
            // A centred text link, such as the "contact us" row.
            g.drawString(text, (left + right) / 2, textY, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(text, x, textY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
