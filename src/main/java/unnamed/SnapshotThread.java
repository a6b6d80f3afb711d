package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a camera snapshot on a separate thread.
 */
public class SnapshotThread extends Thread {
    private final CaptureSettingsScreen cs;
    private final CaptureSettingsScreen callback;

    public SnapshotThread(CaptureSettingsScreen cs, CaptureSettingsScreen callback) {
        this.cs = cs;
        this.callback = callback;
    }

    /**
     * An empty resolution falls back to the default encoding string.
     */
    public void run() {
        String format = CaptureSettingsScreen.getSelectedResolution(cs);
        if (format.equals("")) {
            format = "encoding=" + MessageItem.getSnapshotEncoding();
        }
        try {
            byte[] bytes = CaptureSettingsScreen.getVideoControl(cs).getSnapshot(format);
            String size = MessageItem.formatThousandths(bytes.length);
            CaptureSettingsScreen.getAppState(cs).showAlert(MainApp.getText(Strings.SNAPSHOT_SIZE_STATUS, size), false, false);
        } catch (MediaException e) {
            CaptureSettingsScreen.getController(cs).showInfo(40, null, MainApp.getText(Strings.SNAPSHOT_FAILED), callback);
        } catch (SecurityException e) {
            CaptureSettingsScreen.getOwner(cs).showInfo(40, null, MainApp.getText(Strings.SNAPSHOT_NOT_ALLOWED), callback);
        } catch(OutOfMemoryError e) {
        	MainApp.showConfirmExit();
        } finally {
            if (CaptureSettingsScreen.getPlayer(cs) != null) {
                CaptureSettingsScreen.getPlayer(cs).close();
            }
            CaptureSettingsScreen.setPlayer(cs, (Player) null);
            CaptureSettingsScreen.setVideoControl(cs, (VideoControl) null);
        }
    }
}
