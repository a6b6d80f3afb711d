package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a connection attempt on its own thread and also carries scroll and layout fields for a
 * screen.
 */
public class ConnectTask implements Runnable {
    private Capability owner;
    private Capability target;
    private int progressValue;
    public boolean done;
    public ListScreen2 canvas;
    public int screenX;
    public MainApp midlet;
    public boolean forced;
    public int selectedIndex;
    public int screenY;
    public int marginLeft;
    public int marginTop;
    public int width;
    public int height;
    public int contentHeight;
    public int scrollOffset;
    public int scrollTop;
    public int maxScroll;
    public int scrollLimit;

    public void paint(Graphics g) {
    }

    public void setDone(boolean done) {
        this.done = done;
        refreshDisplay();
    }

    private ConnectTask(Capability item) {
        this.owner = item;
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
        Capability.setActive(true);
        try {
            Capability.setPending(this.owner, false);
            // An unforced attempt first closes the old session. A forced one keeps it and only
            // resends the stream header.
            if (Capability.getConnection(this.owner) != null && !this.forced) {
                Capability.getConnection(this.owner).markClosed();
                Capability.setConnection(this.owner, (XmppConnection) null);
            }
            if (this.owner.getServerHost() == null) {
                Capability.resolveHost(this.owner);
            }
            String host = Capability.resolveHost(this.owner);
            // Modes other than 1 use this HTTP binding URL, and a session is created only when the
            // state is 0. Mode 1 opens a direct connection on 5222.
            String httpUrl = new StringBuffer().append("http://").append(host).append(":8080/http-bind/").append("").toString();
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
     * scrollLimit becomes the smaller of maxScroll and marginLeft.
     */
    public void clampScroll() {
        if (this.maxScroll > this.marginLeft) {
            this.scrollLimit = this.marginLeft;
        } else {
            this.scrollLimit = this.maxScroll;
        }
    }

    /**
     * Reserves 6 px for a visible scroll bar. Example: width 240 gives 234.
     */
    public void computeLimit() {
        if (this.canvas.getScrollBarHeight() > 0) {
            this.marginLeft = (this.canvas.getWidth() - 5) - 1;
        } else {
            this.marginLeft = this.canvas.getWidth();
        }
    }

    public void refreshDisplay() {
        MainApp.getInstance().repaint();
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getScrollTop() {
        return this.scrollTop;
    }

    public int getProgressValue() {
        return this.progressValue;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public boolean isDone() {
        return this.done;
    }

    public ListScreen2 getCanvas() {
        return this.canvas;
    }

    public boolean isBusy() {
        return false;
    }

    public int getPriority() {
        return 0;
    }

    public boolean hitTest(int x, int y) {
        return false;
    }

    public void setCanvas(ListScreen2 canvas) {
        this.canvas = canvas;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void connectForced(Capability item) {
        this.forced = true;
        connectAsync(item);
    }

    public ConnectTask(int screenX, int screenY, int marginTop, int height, int contentHeight, int width, ListScreen2 canvas) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.contentHeight = contentHeight;
        this.width = width;
        this.marginTop = marginTop;
        this.height = height;
        this.canvas = canvas;
        this.midlet = MainApp.getInstance();
        computeLimit();
    }

    public ConnectTask(Capability item, DelayedAction action) {
        this(item);
    }
}
