package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a header bar: the current item in the middle, the labels before it on the left and after
 * it on the right, with orange triangles between.
 */
public class ContactItemRenderer extends ConnectTask
{
    private Vector items;
    private Object item;
    private Font font;

    private int height2;
    private int fontHeight;
    private int textColor;

    public boolean isBusy()
    {
        return false;
    }

    public boolean hitTest(int i, int j)
    {
        return false;
    }

    public void paint(Graphics g)
    {
        MessageItem.drawGradientBar(g, screenX, selectedIndex, screenX + maxScroll, height2 + 1, 0xffffff, 0xcecece, false);
        g.setColor(0x999999);
        g.drawLine(screenX, selectedIndex + (height2 + 1), (screenX + maxScroll) - 1, selectedIndex + (height2 + 1));
        // Triangle size. With height2 20, the triangles are 14 pixels.
        int paddr = height2 - 6;
        String currentLabel = null;
        if(item instanceof Account)
        {
            currentLabel = ((Account)item).displayName;
        } else
        if(item instanceof AccountList)
        {
            currentLabel = (new StringBuffer()).append(MainApp.getText(Strings.GROUP_CHAT_LABEL)).append(": ").append(((AccountList)item).name).toString();
        } else
        if(item instanceof RosterEntry)
        {
            currentLabel = (new StringBuffer()).append("[").append(((RosterEntry)item).jid).append("]").toString();
        }
        String fittedLabel;
        // With more than one item, two triangle widths are kept free around the label.
        if(items.size() <= 1)
            fittedLabel = MessageItem.ellipsize(font, maxScroll, currentLabel);
        else
            fittedLabel = MessageItem.ellipsize(font, maxScroll - 2 * paddr, currentLabel);
        g.setFont(font);
        if(items.size() != 1)
        {
            // 9999 means no neighbour. k is set to the index after the current one, and rightIndex
            // to the index before it.
            int k = 9999;
            int leftIndex = 0;
            int startX = 5;
            String leftText = "";
            int rightIndex = 9999;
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
                    leftIndex = j;
            }

            for(int z = 0; z < items.size(); z++)
            {
                if(leftIndex < items.size() - 1 && leftIndex > 0)
                {
                    k = leftIndex + 1;
                    rightIndex = leftIndex - 1;
                } else
                if(leftIndex < items.size() - 1 && leftIndex == 0)
                    k = leftIndex + 1;
                if(leftIndex == items.size() - 1 && leftIndex > 0)
                    rightIndex = leftIndex - 1;
                String centerText = "";
                // The center loses paddr + 12 for each triangle shown. With maxScroll 176 and
                // paddr 14, that leaves 150 for one triangle and 132 for two.
                if(k == 9999 && rightIndex == 9999)
                    centerText = MessageItem.ellipsize(font, maxScroll, fittedLabel);
                else
                if(k == 9999 && rightIndex != 9999 || k != 9999 && rightIndex == 9999)
                    centerText = MessageItem.ellipsize(font, maxScroll - (paddr + 12), fittedLabel);
                else
                if(k != 9999 && rightIndex != 9999)
                    centerText = MessageItem.ellipsize(font, maxScroll - (paddr + paddr + 18), fittedLabel);
                String label = null;
                Object element = items.elementAt(z);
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
                // Labels up to rightIndex are joined into leftText, and labels from k onward into
                // rightText, two spaces apart.
                if(z <= rightIndex)
                {
                    if(z != 0)
                        leftText = (new StringBuffer()).append(leftText).append("  ").append(label).toString();
                    else
                        leftText = label;
                }
                if(z >= k)
                    if(z == k)
                        rightText = label;
                    else
                        rightText = (new StringBuffer()).append(rightText).append("  ").append(label).toString();
                // When the left text and center would overflow, startX goes negative so the left
                // text slides off the edge and the center stays in view. Widths 120 and 60 with
                // paddr 14 give 5 − 214 + 176 = −33.
                if(z == rightIndex && font.stringWidth(leftText) + font.stringWidth(centerText) + paddr + 20 > maxScroll && k == 9999)
                    startX = (startX - (font.stringWidth(leftText) + font.stringWidth(centerText) + paddr + 20)) + maxScroll;
                if(z == rightIndex && font.stringWidth(leftText) + font.stringWidth(centerText) + paddr + paddr + 25 > maxScroll && k != 9999)
                    startX = (startX - (font.stringWidth(leftText) + font.stringWidth(centerText) + paddr + paddr + 25)) + maxScroll;
                if(z == rightIndex)
                {
                    g.setColor(0x666666);
                    // 4 | 0x40 is Graphics.LEFT | Graphics.BASELINE.
                    g.drawString(leftText, startX, selectedIndex + fontHeight + 1, 4 | 0x40);
                    int dim = startX + font.stringWidth(leftText) + 5;
                    // The next text starts past a 5-pixel gap, the triangle and another 5 pixels.
                    startX = dim + paddr + 5;
                    int x = dim;
                    g.setColor(0xff6600);
                    MessageItem.fillTriangle(g, x, (selectedIndex + height2 / 2) + 1, x + paddr, selectedIndex + 4, x + paddr, (selectedIndex + 4) + paddr);
                }
                if(z == leftIndex)
                {
                    g.setColor(textColor);
                    g.drawString(centerText, startX, selectedIndex + fontHeight + 1, 4 | 0x40);
                }
                
                    // The right side is drawn on the final pass because rightText is complete only
                    // then.
                    if(z == items.size() - 1 && k != 9999)
                {
                    int dim1 = startX + font.stringWidth(centerText) + 5;
                    startX = dim1 + paddr + 5;
                    int cx = dim1;
                    g.setColor(0xff6600);
                    MessageItem.fillTriangle(g, cx + paddr, (selectedIndex + height2 / 2) + 1, cx, selectedIndex + 4, cx, (selectedIndex + 4) + paddr);
                    g.setColor(0x666666);
                    g.drawString(rightText, startX, selectedIndex + fontHeight + 1, 4 | 0x40);
                }
            }
        } else
        {
            g.setColor(textColor);
            // 1 | 0x40 is HCENTER | BASELINE, centering the single label on maxScroll / 2.
            g.drawString(fittedLabel, maxScroll / 2, selectedIndex + fontHeight + 1, 1 | 0x40);
        }
    }

    /**
     * Stores the state and paints at once. The font is fetched again on every call.
     */
    public void drawItems(Graphics g, Vector vector, Object obj, int screenX, int screenY, int textColor)
    {
        items = vector;
        this.screenX = screenX;
        selectedIndex = screenY;
        font = MessageItem.getBoldFont(MessageItem.getMaxWidth());
        fontHeight = MessageItem.getBaselineFor(font);
        item = obj;
        this.textColor = textColor;
        paint(g);
    }

    public ContactItemRenderer(ListScreen2 basescreen, int width, int height2)
    {
        super(0, 20, 0, 0, 0, 0, basescreen);
        // maxScroll holds the bar width used for every fit and clip in paint.
        maxScroll = width;
        scrollLimit = maxScroll;
        this.height2 = height2;
    }

    public void setHeight(int height2) {
		this.height2 = height2;
	}

    @Override
	public int getPriority()
    {
		return this.height2;
    }
}
