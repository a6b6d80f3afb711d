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
        String format = CaptureSettingsScreen.selectedResolution(cs);
        if (format.equals("")) {
            format = "encoding=" + MessageItem.getDefaultEncoding();
        }
        try {
            byte[] bytes = CaptureSettingsScreen.getVideoControl(cs).getSnapshot(format);
            String size = MessageItem.formatSize(bytes.length);
            CaptureSettingsScreen.getStatusDisplay(cs).showStatus(NimbuzzController.formatString(Strings.SNAPSHOT_SIZE_STATUS, size), false, false);
        } catch (MediaException e) {
            CaptureSettingsScreen.getMediaErrorDisplay(cs).showDialog(40, null, NimbuzzController.getString(Strings.SNAPSHOT_FAILED), callback);
        } catch (SecurityException e) {
            CaptureSettingsScreen.getSecurityErrorDisplay(cs).showDialog(40, null, NimbuzzController.getString(Strings.SNAPSHOT_NOT_ALLOWED), callback);
        } catch(OutOfMemoryError e) {
        	NimbuzzController.handleOutOfMemory();
        } finally {
            if (CaptureSettingsScreen.getPlayer(cs) != null) {
                CaptureSettingsScreen.getPlayer(cs).close();
            }
            CaptureSettingsScreen.setPlayer(cs, (Player) null);
            CaptureSettingsScreen.setVideoControl(cs, (VideoControl) null);
        }
    }
}
