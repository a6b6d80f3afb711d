package unnamed;

/**
 * Runs after MainApp.openWapClient has handed the WAP client's address to the browser: the web
 * client takes over the account, so once the browser has had a moment to open, this client
 * signs off and closes (MainApp.exitApplication).
 */
public class WapLauncher extends Thread {
    // Time the platform gets to bring the browser up before the sign-off starts
    private static final long BROWSER_DELAY = 2000L;
    private final MainApp app;

    public WapLauncher(MainApp app) {
        this.app = app;
    }

    public void run() {
        try {
            sleep(BROWSER_DELAY);
        } catch (InterruptedException e) {}
        app.exitApplication();
    }
}
