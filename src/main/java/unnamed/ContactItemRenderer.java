/*
 * Paints a one-row bar that shows the selected entry of a list of accounts, group chats and roster
 * entries. The labels of the entries before it appear in grey on the left and those after it on
 * the right, each side marked by an orange triangle. drawItems stores the list, selection,
 * position and colour in fields and then calls paint, so paint relies on drawItems having run
 * first. Each label comes from the entry's type: an account's display name, a group-chat prefix
 * plus the list name, or a bracketed jid. The row is not focusable and consumes no keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ContactItemRenderer extends ConnectTask
{
    /**
     * The entries to lay out; their order decides which labels fall left and right of the
     * selection.
     */
    private Vector items;
    /**
     * The selected entry; paint finds it in items by comparing derived labels, not by identity.
     */
    private Object current;
    private Font font;

    /**
     * Bar height in pixels; it also sets the triangle size (barHeight - 6) and the value getHeight
     * reports.
     */
    private int barHeight;
    /**
     * Baseline offset of the bold font, added to rowTop to place every string on the bar.
     */
    private int fontHeight;
    private int textColor;

    public boolean isFocusable()
    {
        return false;
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        return false;
    }

    public void paint(Graphics g)
    {
        // The background is drawn barHeight + 1 tall, and the grey rule sits at its bottom edge,
        // rowTop + barHeight + 1, ending one pixel inside the width.
        MessageItem.drawGradientBar(g, screenX, rowTop, screenX + maxWidth, barHeight + 1, 0xffffff, 0xcecece, false);
        g.setColor(0x999999);
        g.drawLine(screenX, rowTop + (barHeight + 1), (screenX + maxWidth) - 1, rowTop + (barHeight + 1));
        // Triangle size. With barHeight 20, the triangles are 14 pixels.
        int triangleSize = barHeight - 6;
        String currentLabel = null;
        if(current instanceof Account)
        {
            currentLabel = ((Account)current).displayName;
        } else
        if(current instanceof AccountList)
        {
            currentLabel = (new StringBuffer()).append(MainApp.getText(Strings.GROUP_CHAT_LABEL)).append(": ").append(((AccountList)current).name).toString();
        } else
        if(current instanceof RosterEntry)
        {
            currentLabel = (new StringBuffer()).append("[").append(((RosterEntry)current).jid).append("]").toString();
        }
        String fittedLabel;
        // With at most one entry no triangles are drawn, so the label may use the full width;
        // otherwise room for two triangles is reserved, e.g. 176 - 28 = 148.
        if(items.size() <= 1)
            fittedLabel = MessageItem.ellipsize(font, maxWidth, currentLabel);
        else
            fittedLabel = MessageItem.ellipsize(font, maxWidth - 2 * triangleSize, currentLabel);
        g.setFont(font);
        // An empty list also takes this branch; both loops then run zero times, so only the bar
        // and the rule appear.
        if(items.size() != 1)
        {
            // 9999 means no neighbour. nextIndex is set to the index after the current one, and previousIndex
            // to the index before it.
            int nextIndex = 9999;
            int currentIndex = 0;
            int startX = 5;
            String leftText = "";
            int previousIndex = 9999;
            String rightText = "";
            // find the position of the current item in the list
            for(int j = 0; j < items.size(); j++)
            {
                String label = null;
                Object element = items.elementAt(j);
                if(element instanceof Account)
                {
                    label = ((Account)element).displayName;
                } else
                if(element instanceof AccountList)
                {
                    label = (new StringBuffer()).append(MainApp.getText(Strings.GROUP_CHAT_LABEL)).append(": ").append(((AccountList)element).name).toString();
                } else
                if(element instanceof RosterEntry)
                {
                    label = (new StringBuffer()).append("[").append(((RosterEntry)element).jid).append("]").toString();
                }
                // Compared with the full label, as ellipsize may have shortened fittedLabel. With
                // case-insensitive duplicates, the last match wins.
                if(label != null && label.toLowerCase().equals(currentLabel.toLowerCase()))
                    currentIndex = j;
            }

            // The neighbour indices depend only on currentIndex, so every pass computes the same
            // values. With 4 items and currentIndex 2, previousIndex is 1 and nextIndex is 3; with
            // currentIndex 0 only nextIndex is set, and with currentIndex 3 only previousIndex is
            // set.
            for(int i = 0; i < items.size(); i++)
            {
                if(currentIndex < items.size() - 1 && currentIndex > 0)
                {
                    nextIndex = currentIndex + 1;
                    previousIndex = currentIndex - 1;
                } else
                if(currentIndex < items.size() - 1 && currentIndex == 0)
                    nextIndex = currentIndex + 1;
                // This is a separate test, not part of the chain above, and it covers the last
                // entry.
                if(currentIndex == items.size() - 1 && currentIndex > 0)
                    previousIndex = currentIndex - 1;
                String centerText = "";
                // The center loses triangleSize + 12 for each triangle shown. With maxWidth 176 and
                // triangleSize 14, that leaves 150 for one triangle and 132 for two.
                if(nextIndex == 9999 && previousIndex == 9999)
                    centerText = MessageItem.ellipsize(font, maxWidth, fittedLabel);
                else
                if(nextIndex == 9999 && previousIndex != 9999 || nextIndex != 9999 && previousIndex == 9999)
                    centerText = MessageItem.ellipsize(font, maxWidth - (triangleSize + 12), fittedLabel);
                else
                if(nextIndex != 9999 && previousIndex != 9999)
                    centerText = MessageItem.ellipsize(font, maxWidth - (triangleSize + triangleSize + 18), fittedLabel);
                String label = null;
                Object element = items.elementAt(i);
                if(element instanceof Account)
                {
                    label = ((Account)element).displayName;
                } else
                if(element instanceof AccountList)
                {
                    label = (new StringBuffer()).append(MainApp.getText(Strings.GROUP_CHAT_LABEL)).append(": ").append(((AccountList)element).name).toString();
                } else
                if(element instanceof RosterEntry)
                {
                    label = (new StringBuffer()).append("[").append(((RosterEntry)element).jid).append("]").toString();
                }
                // Labels up to previousIndex are joined into leftText, and labels from nextIndex onward into
                // rightText, two spaces apart.
                if(i <= previousIndex)
                {
                    // The left side covers indices 0 to previousIndex, so index 0 starts leftText
                    // and later indices are appended to it.
                    if(i != 0)
                        leftText = (new StringBuffer()).append(leftText).append("  ").append(label).toString();
                    else
                        leftText = label;
                }
                if(i >= nextIndex)
                    if(i == nextIndex)
                        rightText = label;
                    else
                        rightText = (new StringBuffer()).append(rightText).append("  ").append(label).toString();
                // When the left text and center would overflow, startX goes negative so the left
                // text slides off the edge and the center stays in view. Widths 120 and 60 with
                // triangleSize 14 give 5 − 214 + 176 = −33.
                if(i == previousIndex && font.stringWidth(leftText) + font.stringWidth(centerText) + triangleSize + 20 > maxWidth && nextIndex == 9999)
                    startX = (startX - (font.stringWidth(leftText) + font.stringWidth(centerText) + triangleSize + 20)) + maxWidth;
                // The two-triangle case shifts the same way, counting both triangle widths and a
                // margin of 25.
                if(i == previousIndex && font.stringWidth(leftText) + font.stringWidth(centerText) + triangleSize + triangleSize + 25 > maxWidth && nextIndex != 9999)
                    startX = (startX - (font.stringWidth(leftText) + font.stringWidth(centerText) + triangleSize + triangleSize + 25)) + maxWidth;
                // This runs once, at the previous index, when leftText holds every left label. The
                // left-pointing triangle follows the text by 5 pixels, and startX then moves past
                // it so the center text comes after it: a leftText width of 40 from startX 5 puts
                // the triangle at 50 and the center at 69.
                if(i == previousIndex)
                {
                    g.setColor(0x666666);
                    // Anchor 4 | 0x40 is LEFT | BASELINE.
                    g.drawString(leftText, startX, rowTop + fontHeight + 1, 4 | 0x40);
                    int leftTriangleX = startX + font.stringWidth(leftText) + 5;
                    startX = leftTriangleX + triangleSize + 5;
                    int x = leftTriangleX;
                    g.setColor(0xff6600);
                    MessageItem.fillTriangle(g, x, (rowTop + barHeight / 2) + 1, x + triangleSize, rowTop + 4, x + triangleSize, (rowTop + 4) + triangleSize);
                }
                // The center text starts at startX, which is still 5 when no left side was drawn.
                if(i == currentIndex)
                {
                    g.setColor(textColor);
                    g.drawString(centerText, startX, rowTop + fontHeight + 1, 4 | 0x40);
                }
                
                    // The right side is drawn on the last pass, when rightText holds every label
                    // from nextIndex on. Drawing the center text did not move startX, so the
                    // right-pointing triangle is placed from the center's measured width plus 5.
                    if(i == items.size() - 1 && nextIndex != 9999)
                {
                    int rightTriangleX = startX + font.stringWidth(centerText) + 5;
                    startX = rightTriangleX + triangleSize + 5;
                    int cx = rightTriangleX;
                    g.setColor(0xff6600);
                    MessageItem.fillTriangle(g, cx + triangleSize, (rowTop + barHeight / 2) + 1, cx, rowTop + 4, cx, (rowTop + 4) + triangleSize);
                    g.setColor(0x666666);
                    g.drawString(rightText, startX, rowTop + fontHeight + 1, 4 | 0x40);
                }
            }
        } else
        {
            g.setColor(textColor);
            // 1 | 0x40 is HCENTER | BASELINE, centering the single label on maxWidth / 2.
            g.drawString(fittedLabel, maxWidth / 2, rowTop + fontHeight + 1, 1 | 0x40);
        }
    }

    /**
     * This must run before paint, which reads every field set here; the font is the bold list font
     * and fontHeight is its baseline.
     */
    public void drawItems(Graphics g, Vector entries, Object selected, int screenX, int screenY, int textColor)
    {
        items = entries;
        this.screenX = screenX;
        rowTop = screenY;
        font = MessageItem.getBoldFont(MessageItem.getListFontSize());
        fontHeight = MessageItem.getBaselineFor(font);
        current = selected;
        this.textColor = textColor;
        paint(g);
    }

    public ContactItemRenderer(ListScreen2 screen, int width, int barHeight)
    {
        super(0, 20, 0, 0, 0, 0, screen);
        // maxWidth holds the bar width used for every fit and clip in paint.
        maxWidth = width;
        fitWidth = maxWidth;
        this.barHeight = barHeight;
    }

    /**
     * A new barHeight resizes the triangles and the painted row on the next paint, and getHeight
     * reports it.
     */
    public void setHeight(int barHeight) {
		this.barHeight = barHeight;
	}

    @Override
	public int getHeight()
    {
		return this.barHeight;
    }
}
