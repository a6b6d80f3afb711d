package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text row: the text is word-wrapped to the row width once, in the constructor, so
 * getHeight (the row height) is valid before the row is added. It never takes focus. An anchor
 * with HCENTER (17) centres every line on x; any other anchor starts the lines at x plus the left
 * padding.
 */
public class AlertDialog extends ConnectTask {
    private String text;
    private Font font;
    private String[] lines;
    private int lineHeight;
    private int color = 0x000000;

    public AlertDialog(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, String text, Font font) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        if (font == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = font;
        }

        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }

        this.lineHeight = this.font.getHeight();
        wrap();
    }

    private boolean isCentered() {
        return (anchor & Graphics.HCENTER) != 0;
    }

    /**
     * Wraps to the space between the paddings. A centred row may use the whole usable width
     * (usableWidth); a left-aligned one starts at x. With width 240 and no scroll bar, x 0 and
     * paddings 0 and 2, a left-aligned row wraps at 238 px.
     */
    private void wrap() {
        int wrapWidth;
        if (isCentered()) {
            wrapWidth = usableWidth - padLeft - contentHeight;
        } else {
            wrapWidth = usableWidth - screenX - padLeft - contentHeight;
        }

        lines = MessageItem.wrapTextLines(text, font, wrapWidth, wrapWidth, true);
        if (lines == null) {
            lines = new String[] { text };
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void computeUsableWidth() {
        int oldLimit = usableWidth;
        super.computeUsableWidth();
        // The scroll bar appearing or disappearing changes the width, so the text is wrapped
        // again.
        if (text != null && oldLimit != usableWidth) {
            wrap();
        }
    }

    public int getHeight() {
        return lines.length * lineHeight + padTop + width;
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(color);
        int y = rowTop + padTop;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null) {
                if (isCentered()) {
                    g.drawString(lines[i], screenX, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(lines[i], screenX + padLeft, y, Graphics.LEFT | Graphics.TOP);
                }
            }

            y += lineHeight;
        }
    }
}
