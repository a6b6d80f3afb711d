package unnamed;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask {
    private final MessageBox ticker;

    /**
     * The blink toggles only while visible. The interval is reset to 500 ms on every run, and the
     * countdown is redrawn only while active and not paused.
     */
    public void run() {
        if (MessageBox.isVisible(this.ticker)) {
            MessageBox.setBlinkOn(this.ticker, !MessageBox.isBlinkOn(this.ticker));
        }
        MessageBox.setInterval(this.ticker, 500L);
        if (MessageBox.isScrolling(this.ticker)) {
            MessageBox.scrollText(this.ticker);
        }
        if (MessageBox.isActive(this.ticker) && !MessageBox.isPaused(this.ticker)) {
            MainApp.getInstance().repaint();
        }
        MessageBox.tick(this.ticker);
    }

    public RefreshTimerTask(MessageBox ticker) {
        this.ticker = ticker;
    }
}
