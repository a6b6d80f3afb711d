package unnamed;

/**
 * Idle timer of the footer search box (MessageItem's multi-tap input). While the box is composing
 * it wakes every 100 ms; once no key has been pressed for 500 ms, the same pause that ends a
 * multi-tap letter, the current text is passed to the screen with select(text) so the list
 * jumps to the matching row. Each text is reported once. reset() on the box cancels the task.
 */
public class KeyTimeoutTask implements Runnable {
    private final MessageItem item;
    private boolean cancelled;
    private String reported;

    /**
     * tag is always null.
     */
    public KeyTimeoutTask(MessageItem item, Object tag) {
        this.item = item;
        this.cancelled = false;
    }

    public void run() {
        while (!isCancelled()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            if (isCancelled()) {
                return;
            }

            // lastKeyTime is 0 before the first press and after reset, so nothing is reported
            // then.
            if (item.lastKeyTime != 0L && System.currentTimeMillis() - item.lastKeyTime > 500L) {
                String text = item.getText();
                if (text != null && text.length() > 0 && !text.equals(reported)) {
                    reported = text;
                    ListListener screen = MessageItem.getScreen(item);
                    if (screen != null) {
                        screen.select(text);
                    }
                }
            }
        }
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }
}
