package unnamed;

import java.util.TimerTask;

public class ConnectTimeoutTask extends TimerTask {
    private final InfoScreen infoScreen;

    public void run() {
        // Cancelling the whole timer makes this task run only once.
        this.infoScreen.timer.cancel();
        // In mode 1 the timeout message is shown and the application paused. The 3 s sleep keeps
        // that message up before the listener is notified.
        if (InfoScreen.getMode(this.infoScreen) == 1) {
            if (InfoScreen.getDialog(this.infoScreen) != null && InfoScreen.getDialog(this.infoScreen).getContent() != null) {
                InfoScreen.getDialog(this.infoScreen).getContent().onExit();
            }

            if (InfoScreen.getDialog(this.infoScreen) != null) {
                InfoScreen.getDialog(this.infoScreen).setMessages(new String[]{NimbuzzController.localize(Strings.CONNECT_TIMEOUT)});
                InfoScreen.getMidlet(this.infoScreen).pause();
            }

            InfoScreen.getDisplay(this.infoScreen).firstQueuedContact = null;

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        } else if (InfoScreen.getMode(this.infoScreen) == 18) {
            InfoScreen.getCanvas(this.infoScreen).getScrollOffset();
            return;
        }

        if (InfoScreen.getListener(this.infoScreen) != null) {
            InfoScreen.getListener(this.infoScreen).onSelect(InfoScreen.getMode(this.infoScreen));
        }

    }

    private ConnectTimeoutTask(InfoScreen screen) {
        this.infoScreen = screen;
    }

    public ConnectTimeoutTask(InfoScreen infoScreen, Capability credential) {
        this(infoScreen);
    }
}
