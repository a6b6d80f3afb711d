package unnamed;

/**
 * Callbacks of a dialog screen (InfoScreen and the screens' own dialogs) to the screen that opened
 * it. Each call carries the dialog id (the InfoScreen mode).
 */
public interface ScreenCallback {
    /**
     * The dialog was confirmed with the left soft key.
     */
    void onDialogConfirmed(int id);

    /**
     * The dialog was cancelled with the right soft key.
     */
    void onDialogCancelled(int id);

    /**
     * The dialog timed out (ConnectTimeoutTask).
     */
    void onDialogTimedOut(int id);
}
