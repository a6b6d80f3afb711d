package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Labelled text entry row: the label on one line and the value in a white box below it. FIRE on
 * an editable field opens the phone's editor through MainApp.showTextInput; the editor hands the
 * result back with setText. constraints takes the values of javax.microedition.lcdui.TextField
 * (0 ANY, 1 EMAILADDR, 2 NUMERIC, 3 PHONENUMBER, 65536 PASSWORD, ...). A PASSWORD field shows
 * one '*' per character.
 */
public class TextField extends ConnectTask {
    private Font valueFont;
    private Font labelFont;
    private String label;
    private String text = "";
    private int constraints;
    private int maxSize;
    private boolean editable = true;
    private boolean focusable;
    private ListListener listener;
    private int boxHeight;

    public TextField(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Font valueFont, int constraints, int maxSize, String label, Font labelFont) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        this.valueFont = valueFont == null ? MessageItem.defaultFont : valueFont;
        this.labelFont = labelFont == null ? MessageItem.boldFont : labelFont;
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.label = label == null ? "" : label;
        this.boxHeight = this.valueFont.getHeight() + 4;
    }

    public String getText() {
        return text;
    }

    /**
     * null becomes the empty text. A text longer than maxSize is cut. The listener, if any, is
     * told the new text.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }

        if (maxSize > 0 && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }

        this.text = text;
        if (listener != null) {
            listener.select(text);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Keeps a read-only field focusable, so it can still be selected.
     */
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    private boolean isPassword() {
        return (constraints & javax.microedition.lcdui.TextField.PASSWORD) != 0;
    }

    /**
     * The text as shown: '*' for each character of a password.
     */
    private String getShownText() {
        if (!isPassword()) {
            return text;
        }

        StringBuffer stars = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            stars.append('*');
        }

        return stars.toString();
    }

    public int getHeight() {
        return labelFont.getHeight() + 2 + boxHeight + padTop + width;
    }

    public boolean isFocusable() {
        return editable || focusable;
    }

    /**
     * FIRE (not the '5' key) opens the editor with the label as title. Word prediction is only
     * offered for plain text.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (!editable || gameAction != 8 || keyCode == 53) {
            return false;
        }

        boolean predictive = (constraints & javax.microedition.lcdui.TextField.CONSTRAINT_MASK) == javax.microedition.lcdui.TextField.ANY && !isPassword();
        app.showTextInput(this, null, label, text, maxSize, constraints, true, null, null, predictive);
        return true;
    }

    public void paint(Graphics g) {
        int top = rowTop + padTop;
        int left = screenX + padLeft;
        int right = usableWidth - contentHeight;
        int rowHeight = labelFont.getHeight() + 2 + boxHeight;
        if (focused) {
            MessageItem.drawFocusBar(g, left - 1, top - 1, right - left + 2, rowHeight + 2);
        }

        g.setFont(labelFont);
        if (focused) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }

        g.drawString(MessageItem.ellipsize(labelFont, right - left, label), left, top, Graphics.LEFT | Graphics.TOP);
        int boxY = top + labelFont.getHeight() + 2;
        int boxWidth = right - left - 2;
        if (editable) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xE0E0E0);
        }

        g.fillRect(left, boxY, boxWidth, boxHeight);
        g.setColor(focused ? 0xFF6600 : 0x999999);
        g.drawRect(left, boxY, boxWidth, boxHeight);
        g.setFont(valueFont);
        g.setColor(editable ? 0x000000 : 0x666666);
        g.drawString(MessageItem.ellipsize(valueFont, boxWidth - 6, getShownText()), left + 3, boxY + 2, Graphics.LEFT | Graphics.TOP);
    }
}
