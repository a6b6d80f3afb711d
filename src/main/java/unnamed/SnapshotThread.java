/*
 * Takes one still from the capture screen's video control and reports its size as a status alert.
 * Afterwards it closes and clears the screen's player and video control, whatever the outcome.
 * Media and permission errors open an info dialog (code 40) with callback as listener, and running
 * out of memory brings up the exit confirmation.
 */
package unnamed;

import javax.microedition.media.MediaException;

/**
 * Takes a camera snapshot on a separate thread.
 */
public class SnapshotThread extends Thread {
    private final CaptureSettingsScreen screen;
    private final CaptureSettingsScreen callback;

    public SnapshotThread(CaptureSettingsScreen screen, CaptureSettingsScreen callback) {
        this.screen = screen;
        this.callback = callback;
    }

    public void run() {
        String format = CaptureSettingsScreen.getSelectedResolution(screen);
        // An empty resolution choice falls back to a format string that names only the snapshot
        // encoding.
        if (format.equals("")) {
            format = "encoding=" + MessageItem.getSnapshotEncoding();
        }
        try {
            byte[] bytes = CaptureSettingsScreen.getVideoControl(screen).getSnapshot(format);
            // The reported size is the snapshot's byte count passed through formatThousandths.
            String size = MessageItem.formatThousandths(bytes.length);
            CaptureSettingsScreen.getContext(screen).showAlert(MainApp.getText(Strings.SNAPSHOT_SIZE_STATUS, size), false, false);
        } catch (MediaException e) {
            CaptureSettingsScreen.getContext(screen).showInfo(40, null, MainApp.getText(Strings.SNAPSHOT_FAILED), callback);
        } catch (SecurityException e) {
            CaptureSettingsScreen.getContext(screen).showInfo(40, null, MainApp.getText(Strings.SNAPSHOT_NOT_ALLOWED), callback);
        } catch(OutOfMemoryError e) {
        	MainApp.showConfirmExit();
        } finally {
            // This finally block runs after success and after each caught error, so the player is
            // released even when getSnapshot throws.
            if (CaptureSettingsScreen.getPlayer(screen) != null) {
                CaptureSettingsScreen.getPlayer(screen).close();
            }
            CaptureSettingsScreen.setPlayer(screen, null);
            CaptureSettingsScreen.setVideoControl(screen, null);
        }
    }
}
