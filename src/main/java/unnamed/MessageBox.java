package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framed content box of an InfoScreen: a title bar (with an optional icon or an animated
 * throbber), a wrapped message that scrolls with UP/DOWN, and for progress dialogs a SegmentBar
 * with a hint line. A RefreshTimerTask ticks it every 500 ms (blinking hint, scrolling title,
 * countdown of setDelay); a DelayedAction thread runs the throbber (mode 1) and rebuilds the text
 * after setMessages (mode 2).
 */
public class MessageBox extends ConnectTask {
    private static Image[] frames;

    private ListScreen2 owner;
    private Font font;
    private boolean framed;
    private int boxWidth;
    private int boxHeight;
    private int headerHeight;
    private int lineHeight;
    private int color = 0x000000;

    private String title;
    private Image titleIcon;
    private Image image;
    private boolean centered;
    private boolean scrollable;
    private boolean selectable;
    private String[] source;
    private String[] lines;
    private boolean wrap;
    private int topLine;
    private int selectedLine = -1;

    private SegmentBar bar;
    private String buttonLabel;

    private boolean animated;
    private boolean animating;
    private int frame;
    private boolean started;
    private Timer refreshTimer;
    private boolean pending;
    private boolean blinking;
    private boolean blinkOn = true;
    private boolean unread;
    private boolean paused;
    private int titleOffset;
    private long interval = 500L;
    private long delay;
    private long elapsed;
    private boolean countdown;
    private boolean autoClose;
    private boolean autoDismiss;

    /**
     * A text box. centered centres each line; scrollable lets UP/DOWN scroll the text; animated
     * shows the throbber in the title bar while the box is loading.
     */
    public MessageBox(boolean framed, int padX, int padY, ListScreen2 owner, int width, int height, Font font, String text, Image image, boolean centered, boolean scrollable, Image titleIcon, boolean animated, String title) {
        this(framed, padX, padY, owner, width, height, font, image, titleIcon, title);
        this.centered = centered;
        this.scrollable = scrollable;
        this.animated = animated;
        setContent(this, true, new String[] { text == null ? "" : text });
    }

    /**
     * A list of lines, one entry each; when selectable, UP/DOWN move a highlight over them.
     */
    public MessageBox(boolean framed, int padX, int padY, ListScreen2 owner, int width, int height, Font font, String[] lines, Image image, Image titleIcon, boolean selectable, String title) {
        this(framed, padX, padY, owner, width, height, font, image, titleIcon, title);
        this.scrollable = true;
        this.selectable = selectable;
        setContent(this, false, lines);
        if (selectable && this.lines != null && this.lines.length > 0) {
            selectedLine = 0;
        }
    }

    /**
     * A progress box: the bar with the hint below it. With buttonStyle the first text is drawn as
     * a button under the hint instead of as the title.
     */
    public MessageBox(ListScreen2 owner, int width, int height, Font font, SegmentBar bar, boolean buttonStyle, String title, String hint) {
        this(true, 2, 2, owner, width, height, font, null, null, buttonStyle ? null : title);
        this.bar = bar;
        if (buttonStyle) {
            this.buttonLabel = title;
        }
        this.centered = true;
        this.scrollable = true;
        setContent(this, true, new String[] { hint == null ? "" : hint });
    }

    private MessageBox(boolean framed, int padX, int padY, ListScreen2 owner, int width, int height, Font font, Image image, Image titleIcon, String title) {
        super(padX, 20, padY, 0, 0, padY, owner);
        this.owner = owner;
        this.framed = framed;
        this.boxWidth = width;
        this.boxHeight = height;
        this.font = font != null ? font : MessageItem.defaultFont;
        this.image = image;
        this.titleIcon = titleIcon;
        this.lineHeight = this.font.getHeight() + 1;
        setTitle(title);
    }

    // ---- row behaviour ----

    public int getHeight() {
        return padTop + boxHeight + width;
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * UP/DOWN scroll the text (or move the highlight of a selectable list); LEFT/RIGHT go to the
     * bar. Key codes 50 and 56 (the 2 and 8 keys) are left to the screen.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (bar != null && (gameAction == 2 || gameAction == 5)) {
            return bar.handleKey(keyCode, gameAction);
        }
        if (lines == null || !scrollable) {
            return false;
        }
        int visible = getVisibleLineCount();
        if (gameAction == 1 && keyCode != 50) {
            if (selectable && selectedLine > 0) {
                selectedLine--;
                if (selectedLine < topLine) {
                    topLine = selectedLine;
                }
                return true;
            }
            if (!selectable && topLine > 0) {
                topLine--;
                return true;
            }
        } else if (gameAction == 6 && keyCode != 56) {
            if (selectable && selectedLine < lines.length - 1) {
                selectedLine++;
                if (selectedLine >= topLine + visible) {
                    topLine = selectedLine - visible + 1;
                }
                return true;
            }
            if (!selectable && topLine + visible < lines.length) {
                topLine++;
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics g) {
        // The timer and the throbber start with the first paint, so a box that is never shown
        // runs no threads.
        if (!started) {
            start();
        }
        int x = screenX;
        int y = rowTop + padTop;
        if (framed) {
            g.setColor(0xffffff);
            g.fillRect(x, y, boxWidth, boxHeight);
        }
        if (title != null) {
            paintHeader(g, x, y);
        }
        int top = y + headerHeight + 2;
        int bottom = y + boxHeight - 2;
        if (buttonLabel != null) {
            bottom -= lineHeight + 6;
            int buttonWidth = font.stringWidth(buttonLabel) + 12;
            int buttonX = x + (boxWidth - buttonWidth) / 2;
            MessageItem.drawOrangeBox(g, buttonX, bottom + 3, buttonWidth, lineHeight + 2);
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString(buttonLabel, x + boxWidth / 2, bottom + 4, Graphics.HCENTER | Graphics.TOP);
        }
        if (image != null) {
            g.drawImage(image, x + boxWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
            top += image.getHeight() + 2;
        }
        if (bar != null) {
            bar.setX(x);
            bar.setRowTop(top);
            bar.paint(g);
            top += bar.getHeight() + 2;
        }
        paintLines(g, x, top, bottom);
        if (framed) {
            g.setColor(0xcd3400);
            g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        }
    }

    private void paintHeader(Graphics g, int x, int y) {
        MessageItem.drawOrangeBox(g, x, y, boxWidth, headerHeight);
        int textX = x + 4;
        Image icon = titleIcon;
        if (animating && frames != null && frames[frame] != null) {
            icon = frames[frame];
        }
        if (icon != null) {
            g.drawImage(icon, textX, y + (headerHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + 4;
        }
        // An unread box shows a blinking dot at the right end of the title bar.
        if (unread && blinkOn) {
            g.setColor(0xffffff);
            g.fillArc(x + boxWidth - 9, y + headerHeight / 2 - 2, 5, 5, 0, 360);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(textX, y, x + boxWidth - 10 - textX, headerHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(title, textX - titleOffset, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintLines(Graphics g, int x, int top, int bottom) {
        if (lines == null) {
            return;
        }
        // A blinking hint is hidden every other tick.
        if (blinking && !blinkOn && bar != null) {
            return;
        }
        g.setFont(font);
        int lineY = top;
        for (int i = topLine; i < lines.length && lineY + lineHeight <= bottom; i++) {
            if (i == selectedLine) {
                g.setColor(0x6699cc);
                g.fillRect(x + 2, lineY, boxWidth - 4, lineHeight);
                g.setColor(0xffffff);
            } else {
                g.setColor(color);
            }
            if (centered) {
                g.drawString(lines[i], x + boxWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(lines[i], x + 4, lineY, Graphics.TOP | Graphics.LEFT);
            }
            lineY += lineHeight;
        }
        // Arrows on the right edge mark text hidden above or below.
        int arrowX = x + boxWidth - 8;
        g.setColor(0xcd3400);
        if (topLine > 0) {
            MessageItem.fillTriangle(g, arrowX, top + 5, arrowX + 6, top + 5, arrowX + 3, top + 1);
        }
        if (topLine + getVisibleLineCount() < lines.length) {
            MessageItem.fillTriangle(g, arrowX, bottom - 5, arrowX + 6, bottom - 5, arrowX + 3, bottom - 1);
        }
    }

    /**
     * Lines that fit below the title bar, the image and the bar.
     */
    private int getVisibleLineCount() {
        int room = getTextAreaHeight();
        int count = room / lineHeight;
        return count < 1 ? 1 : count;
    }

    private int getTextAreaHeight() {
        int room = boxHeight - headerHeight - 4;
        if (image != null) {
            room -= image.getHeight() + 2;
        }
        if (bar != null) {
            room -= bar.getHeight() + 2;
        }
        if (buttonLabel != null) {
            room -= lineHeight + 6;
        }
        return room;
    }

    // ---- what InfoScreen asks ----

    public boolean isEmpty() {
        return lines == null || lines.length == 0;
    }

    /**
     * The text height in list pixels: the list height plus the part of the text that does not
     * fit, so ListScreen2's thumb shows the visible share of the text.
     */
    public int getContentHeight() {
        int hidden = (lines == null ? 0 : lines.length * lineHeight) - getTextAreaHeight();
        if (hidden < 0) {
            hidden = 0;
        }
        return owner.getListHeight() + hidden;
    }

    /**
     * Zero or negative, as ListScreen2.getScrollOffset.
     */
    public int getScrollOffset() {
        return -topLine * lineHeight;
    }

    /**
     * The title bar part of the box, or null when the box has none. InfoScreen places the scroll
     * bar below it and calls its stop.
     */
    public MessageBox getContentItem() {
        return title != null ? this : null;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Stops the throbber and the refresh timer.
     */
    public void stop() {
        animating = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void setTitle(String title) {
        this.title = title;
        titleOffset = 0;
        headerHeight = 0;
        if (title != null) {
            headerHeight = font.getHeight() + 4;
            Image icon = titleIcon;
            if (animated && frames != null && frames[0] != null) {
                icon = frames[0];
            }
            if (icon != null && icon.getHeight() + 4 > headerHeight) {
                headerHeight = icon.getHeight() + 4;
            }
        }
        refreshDisplay();
    }

    /**
     * Replaces the text. The lines are rebuilt by a DelayedAction (mode 2) on its own thread.
     */
    public void setMessages(String[] messages) {
        source = messages;
        pending = true;
        new Thread(new DelayedAction(this, 2, 0)).start();
    }

    public void refresh() {
        setContent(this, wrap, source);
        refreshDisplay();
    }

    /**
     * While loading, an animated box runs its throbber.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            animated = true;
            if (title != null) {
                setTitle(title);
            }
            if (started) {
                startAnimation();
            }
        } else {
            animating = false;
        }
        refreshDisplay();
    }

    public void setProgress(int value) {
        if (bar != null) {
            bar.setValue(value);
        }
        refreshDisplay();
    }

    /**
     * A visible waiting box blinks its hint.
     */
    public void setBlinking(boolean visible) {
        blinking = visible;
    }

    /**
     * Starts a countdown of ms milliseconds, shown on the bar.
     */
    public void setDelay(long ms) {
        delay = ms;
        elapsed = 0;
        countdown = ms > 0;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * When the countdown ends the refresh timer stops.
     */
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * When the countdown ends the InfoScreen's listener is told of the timeout.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        refreshDisplay();
    }

    /**
     * A paused box keeps blinking but its countdown stands still.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Starts the refresh timer and, for an animated box, the throbber.
     */
    public void start() {
        started = true;
        if (animated) {
            startAnimation();
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTimerTask(this), interval, interval);
        }
    }

    private void startAnimation() {
        if (frames == null) {
            frames = new Image[6];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = MainApp.getInstance().getResources().loadIcon("throbber-" + (i + 1));
            }
            if (title != null) {
                setTitle(title);
            }
        }
        if (!animating) {
            animating = true;
            new Thread(new DelayedAction(this, 1, 0)).start();
        }
    }

    /**
     * The countdown as the fill of a filled bar.
     */
    private void showCountdown() {
        if (bar != null && delay > 0) {
            int max = bar.getTotalWidth() - 2;
            bar.setValue((int) (elapsed * max / delay));
        }
    }

    // ---- accessors for DelayedAction (animation, rebuild) ----

    public static boolean isAnimating(MessageBox box) {
        return box.animating;
    }

    public static void advanceFrame(MessageBox box, int step) {
        box.frame = (box.frame + step) % 6;
    }

    public static void repaintBox(MessageBox box) {
        if (box.owner.isActive()) {
            box.refreshDisplay();
        }
    }

    public static boolean isPending(MessageBox box) {
        return box.pending;
    }

    public static void setPending(MessageBox box, boolean pending) {
        box.pending = pending;
    }

    public static void clearContent(MessageBox box) {
        box.lines = null;
    }

    public static String[] getContent(MessageBox box) {
        return box.source;
    }

    /**
     * With wrap each entry of text is wrapped to the box width; otherwise the entries are the
     * lines.
     */
    public static void setContent(MessageBox box, boolean wrap, String[] text) {
        box.source = text;
        box.wrap = wrap;
        if (text == null || !wrap) {
            box.lines = text;
            return;
        }
        int wrapWidth = box.boxWidth - 8 - 8;
        java.util.Vector all = new java.util.Vector();
        for (int i = 0; i < text.length; i++) {
            if (text[i] == null) {
                continue;
            }
            String[] wrapped = MessageItem.wrapTextLines(text[i], box.font, wrapWidth, wrapWidth, true);
            if (wrapped != null) {
                for (int j = 0; j < wrapped.length; j++) {
                    all.addElement(wrapped[j]);
                }
            }
        }
        String[] result = new String[all.size()];
        all.copyInto(result);
        box.lines = result;
    }

    /**
     * The horizontal offset of a scrolling title.
     */
    public static void setTitleOffset(MessageBox box, int offset) {
        box.titleOffset = offset;
    }

    public static void setTopLine(MessageBox box, int line) {
        box.topLine = line;
    }

    public static void setSelectedLine(MessageBox box, int line) {
        box.selectedLine = line;
        if (line == -1 && box.selectable && box.lines != null && box.lines.length > 0) {
            box.selectedLine = 0;
        }
    }

    // ---- accessors for RefreshTimerTask (blink, title scroll, countdown) ----

    public static boolean isBlinking(MessageBox box) {
        return box.blinking || box.unread;
    }

    public static boolean isBlinkOn(MessageBox box) {
        return box.blinkOn;
    }

    public static void setBlinkOn(MessageBox box, boolean on) {
        box.blinkOn = on;
    }

    public static void setInterval(MessageBox box, long ms) {
        box.interval = ms;
    }

    /**
     * True when the title is wider than the title bar.
     */
    public static boolean isScrolling(MessageBox box) {
        if (box.title == null) {
            return false;
        }
        int room = box.boxWidth - 14;
        if (box.titleIcon != null) {
            room -= box.titleIcon.getWidth() + 4;
        }
        return box.font.stringWidth(box.title) > room;
    }

    /**
     * Moves the title 4 px left; after its end has passed it starts over.
     */
    public static void scrollTitle(MessageBox box) {
        box.titleOffset += 4;
        if (box.titleOffset > box.font.stringWidth(box.title)) {
            box.titleOffset = 0;
        }
    }

    /**
     * A countdown is running.
     */
    public static boolean isCountingDown(MessageBox box) {
        return box.countdown;
    }

    public static boolean isPaused(MessageBox box) {
        return box.paused;
    }

    /**
     * One timer step: the countdown moves on by the interval. At its end the timer stops
     * (autoClose) and the InfoScreen's listener hears the timeout (autoDismiss).
     */
    public static void tick(MessageBox box) {
        if (box.countdown && !box.paused) {
            box.elapsed += box.interval;
            box.showCountdown();
            if (box.elapsed >= box.delay) {
                box.countdown = false;
                if (box.autoClose) {
                    box.stop();
                }
                if (box.autoDismiss && box.owner instanceof InfoScreen) {
                    InfoScreen screen = (InfoScreen) box.owner;
                    if (InfoScreen.getListener(screen) != null) {
                        InfoScreen.getListener(screen).onDialogTimedOut(InfoScreen.getMode(screen));
                    }
                }
            }
        }
        // Only a box on the current screen that blinks, scrolls or counts down needs a repaint.
        if (box.owner.isActive() && (isBlinking(box) || isScrolling(box) || box.countdown)) {
            box.refreshDisplay();
        }
    }
}
