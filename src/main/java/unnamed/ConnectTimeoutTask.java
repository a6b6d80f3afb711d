package unnamed;

import java.util.TimerTask;

public class ConnectTimeoutTask extends TimerTask {
    private final InfoScreen infoScreen;

    public void run() {
        // Cancelling the whole timer makes this task run only once.
        this.infoScreen.timer.cancel();
        // In mode 1 the timeout message is shown, the running task stopped and the awaited jid
        // forgotten. The 3 s sleep keeps that message up before the listener is notified. Mode 18
        // (the connection notice) starts the connection-type test when nobody chose in time.
        if (InfoScreen.getMode(this.infoScreen) == 1) {
            if (InfoScreen.getDialog(this.infoScreen) != null && InfoScreen.getDialog(this.infoScreen).getContentItem() != null) {
                InfoScreen.getDialog(this.infoScreen).getContentItem().stop();
            }

            if (InfoScreen.getDialog(this.infoScreen) != null) {
                InfoScreen.getDialog(this.infoScreen).setMessages(new String[]{MainApp.getText(Strings.CONNECT_TIMEOUT)});
                InfoScreen.getContext(this.infoScreen).stopTask();
            }

            InfoScreen.getContext(this.infoScreen).awaitedJid = null;

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        } else if (InfoScreen.getMode(this.infoScreen) == 18) {
            InfoScreen.getContext(this.infoScreen).runConnectionTest();
            return;
        }

        if (InfoScreen.getListener(this.infoScreen) != null) {
            InfoScreen.getListener(this.infoScreen).onDialogTimedOut(InfoScreen.getMode(this.infoScreen));
        }

    }

    private ConnectTimeoutTask(InfoScreen screen) {
        this.infoScreen = screen;
    }

    public ConnectTimeoutTask(InfoScreen infoScreen, Object credential) {
        this(infoScreen);
    }
}
