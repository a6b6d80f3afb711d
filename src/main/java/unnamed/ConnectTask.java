/*
 * Runs a connection attempt for an owning Capability on a background thread, and also carries row
 * layout values for a list screen: position, padding, widths and focus. connectAsync stores the
 * target and starts a thread, and run then sets up the connection. Modes other than 1 create an
 * HTTP-binding session on port 8080. Mode 1 builds a socket connection on port 5222, or, when
 * forced, resends the stream header on the existing connection. The layout part works separately:
 * computeUsableWidth and clampWidth derive usableWidth and fitWidth from the screen and maxWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConnectTask implements Runnable {
    private Capability owner;
    private Capability target;
    private int listIndex;
    public boolean focused;
    public ListScreen2 screen;
    public int screenX;
    public MainApp app;
    /**
     * When set, run keeps the current connection and restarts its stream instead of closing it and
     * building a new one.
     */
    public boolean forced;
    public int rowTop;
    public int anchor;
    /**
     * Set by computeUsableWidth; fitWidth is set by clampWidth.
     */
    public int usableWidth;
    public int padTop;
    // A row's bottom padding; ConversationView keeps its width here.
    public int width;
    public int padLeft;
    // A row's right padding; ConversationView keeps its content height here.
    public int contentHeight;
    public int scrollOffset;
    public int totalHeight;
    public int maxWidth;
    public int fitWidth;

    public void paint(Graphics g) {
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        refreshDisplay();
    }

    /**
     * Only the owner is set; the public constructor that takes a Capability and a DelayedAction
     * goes through here.
     */
    private ConnectTask(Capability owner) {
        this.owner = owner;
    }

    /**
     * Does nothing while a connection attempt or session is active unless forced. Each accepted call starts a new thread.
     */
    public void connectAsync(Capability item) {
        if (!Capability.isActive() || this.forced) {
            this.target = item;
            new Thread(this).start();
        }
    }

    public void run() {
        // The active flag is raised first, so connectAsync calls made while this runs are ignored
        // unless forced.
        Capability.setActive(true);
        try {
            Capability.setPending(this.owner, false);
            // Unless forced, any earlier connection is marked closed and detached before a new one
            // is built.
            if (Capability.getConnection(this.owner) != null && !this.forced) {
                Capability.getConnection(this.owner).markClosed();
                Capability.setConnection(this.owner, null);
            }
            if (this.owner.getServerHost() == null) {
                Capability.resolveHost(this.owner);
            }
            String host = Capability.resolveHost(this.owner);
            String httpUrl = new StringBuffer().append("http://").append(host).append(":8080/http-bind/").toString();
            // Outside mode 1, a session is created only when the state is 0, and the thread
            // returns either way.
            if (Capability.getMode(this.owner) != 1) {
                if (Capability.getState() == 0) {
                    Capability.setHttpBindStarting();
                    Capability.setSession(this.owner, new ChatSession(host, httpUrl, this.target));
                    return;
                }
                return;
            }
            try {
                if (!this.forced) {
                    Capability.setConnection(this.owner, new XmppConnection(new ChatSession(host, 5222, ""), this.target));
                } else {
                    Capability.getConnection(this.owner).sendStreamHeader();
                }
            } catch (Exception e) {
                // A failure while building or restarting the connection goes to the owner's
                // listener.
                Capability.getListener(this.owner).onConnectionError();
            }
        } catch (SecurityException e2) {
            Capability.getApp().showInfo(33, null, MainApp.getText(Strings.SECURITY_ALERT_TITLE), MainApp.getText(Strings.SECURITY_ALERT_TEXT), Capability.getApp(), null);
        } catch (OutOfMemoryError e3) {
            MainApp.showConfirmExit();
        } catch (Throwable th) {
            if (Capability.getListener(this.owner) != null) {
                Capability.getListener(this.owner).onConnectionError();
            }
            Capability.setActive(false);
        }
    }

    /**
     * fitWidth becomes the smaller of maxWidth and usableWidth.
     */
    public void clampWidth() {
        // For example, maxWidth 200 with usableWidth 170 gives 170.
        if (this.maxWidth > this.usableWidth) {
            this.fitWidth = this.usableWidth;
        } else {
            this.fitWidth = this.maxWidth;
        }
    }

    public void computeUsableWidth() {
        if (this.screen.getScrollBarHeight() > 0) {
            // A screen with a scroll bar keeps 6 pixels for it, so a width of 176 gives 170.
            this.usableWidth = (this.screen.getWidth() - 5) - 1;
        } else {
            this.usableWidth = this.screen.getWidth();
        }
    }

    public void refreshDisplay() {
        MainApp.getInstance().repaint();
    }

    public int getRowTop() {
        return this.rowTop;
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    public int getListIndex() {
        return this.listIndex;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public ListScreen2 getScreen() {
        return this.screen;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getHeight() {
        return 0;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void setScreen(ListScreen2 screen) {
        this.screen = screen;
    }

    public void setRowTop(int rowTop) {
        this.rowTop = rowTop;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void connectForced(Capability item) {
        // forced stays true after this call, so later connectAsync calls on this object also skip
        // the active check.
        this.forced = true;
        connectAsync(item);
    }

    public ConnectTask(int screenX, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 screen) {
        this.screenX = screenX;
        this.anchor = anchor;
        this.contentHeight = padRight;
        this.width = padBottom;
        this.padTop = padTop;
        this.padLeft = padLeft;
        this.screen = screen;
        this.app = MainApp.getInstance();
        // computeUsableWidth reads the screen, so screen must not be null here. padRight and
        // padBottom end up in contentHeight and width.
        computeUsableWidth();
    }

    public ConnectTask(Capability item, DelayedAction action) {
        this(item);
    }
}
