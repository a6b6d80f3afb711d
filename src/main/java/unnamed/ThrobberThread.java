package unnamed;

/**
 * Animates the throbber of a MessageOverlay: while running it steps the overlay's frame index
 * through the six throbber frames and repaints the controller's canvas.
 */
public class ThrobberThread extends Thread {
    private final MessageOverlay overlay;
    private volatile boolean running;

    public ThrobberThread(MessageOverlay overlay) {
        this.overlay = overlay;
        this.running = true;
    }

    /**
     * Stops the loop after the current frame; the thread then ends on its own.
     */
    public void halt() {
        running = false;
    }

    public void run() {
        while (running) {
            try {
                Thread.sleep(120L);
            } catch (InterruptedException e) {
            }
            if (!running) {
                break;
            }
            // Frames 0..5; the index wraps back to the first frame after the sixth.
            MessageOverlay.setFrame(overlay, (MessageOverlay.getFrame(overlay) + 1) % 6);
            // MainApp.paint draws the overlay, so the repaint goes through the controller.
            MessageOverlay.getApp(overlay).repaint();
        }
    }
}
