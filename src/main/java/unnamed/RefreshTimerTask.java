package unnamed;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask {
    private final MessageBox box;

    /**
     * The blink toggles only while visible. The interval is reset to 500 ms on every run, and the
     * countdown is redrawn only while active and not paused.
     */
    public void run() {
        if (MessageBox.isBlinking(this.box)) {
            MessageBox.setBlinkOn(this.box, !MessageBox.isBlinkOn(this.box));
        }
        MessageBox.setInterval(this.box, 500L);
        if (MessageBox.isScrolling(this.box)) {
            MessageBox.scrollTitle(this.box);
        }
        if (MessageBox.isCountingDown(this.box) && !MessageBox.isPaused(this.box)) {
            MainApp.getInstance().repaint();
        }
        MessageBox.tick(this.box);
    }

    public RefreshTimerTask(MessageBox box) {
        this.box = box;
    }
}
