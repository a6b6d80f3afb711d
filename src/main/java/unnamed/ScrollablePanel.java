package unnamed;

public class ScrollablePanel extends CommandMenu
{
    /**
     * Static, so every instance shares it and it stays until setReady or loadState changes it.
     */
    private static boolean ready = false;
    private static int fontSize = 0;

    public static int getFontSize()
    {
        return fontSize;
    }

    public static boolean isReady()
    {
        return ready;
    }

    public static void setReady(boolean flag) {
		ready = flag;
    }

    public ScrollablePanel(MessageItem items[], int y, ScreenListener listener, ListScreen2 screen, boolean active, int sourceY, int anchor)
    {
    	super(items, listener, screen, y, screen.getWidth()-20, null, active, sourceY, anchor);
    }

    /**
     * fontSize and textSize both take the maximum height, and ready is set last so isReady
     * only reports true after the font is set.
     */
    public void loadState() {
    	textSize = MessageItem.getChatFontSize();
    	fontSize = textSize;
    	textFont = MessageItem.getPlainFont(textSize);
    	ready = true;
    }

    public void onUpdate() {
		if (active) {
			deactivate();
		}
    }

    public boolean adjustLayout(ListScreen2 listscreen) {
    	// Room for layout is the screen height minus footer, list top and a 5-pixel margin.
    	boolean scrolls = layout(listscreen, screen.getHeight()
				- listscreen.getFooterHeight() - listscreen.getListTop()
				- 5, 2);
		// Lowest allowed bottom edge, 11 pixels above the content bottom (the top of the footer). With content height 200,
		// k is 189.
		int maxBottom = (screen.getHeight()-screen.getFooterHeight()-5)-1-5;
		if (height > maxBottom) {
			height = maxBottom;
		}
		// Anchor 3 while inactive pins the bottom to k. Anchor 2 shifts the panel up when it
		// overflows, but never above y = 2.
		if ((anchor == 3) && (!active)) {
			y = (screen.getHeight()-screen.getFooterHeight()-5)-1-5 - height;
		} else {
			if ((anchor == 3) && (active)) {
				if (y < 2) {
					y = 2;
					return scrolls;
				}
			} else {
				if ((anchor == 2) && (y + height > maxBottom)) {
					y -= y + height - maxBottom;
					if (y < 2) {
						y = 2;
					}
				}
			}
		}
		return scrolls;
    }
}
