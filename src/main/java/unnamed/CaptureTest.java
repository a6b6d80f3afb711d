package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * The two tests MainApp runs on a thread of their own. startRecording records from the microphone
 * for a given time: the 5 s probe that asks for the audio permission and the 30 s voice message.
 * The bytes go back through ActionListener.onRecorded, errors through onMediaError.
 * startConnectionTest is the check of the automatic connection mode: it tries the socket, then
 * HTTP, and reports each result through MainApp.onConnectionChosen (1 works, 2 fails, 0 not tried).
 */
public class CaptureTest implements Runnable {
    private final MainApp app;
    // 0 runs the connection test, otherwise the recording length in milliseconds
    private long duration;
    private Player player;
    private RecordControl recorder;
    private boolean stopped;
    private boolean discarded;

    public CaptureTest(MainApp app) {
        this.app = app;
    }

    /**
     * Records for duration milliseconds. Once the microphone runs, MainApp.showRecordingProgress shows
     * the progress dialog of the test that set pendingCode (59 or 63).
     */
    public void startRecording(long duration) {
        this.duration = duration;
        new Thread(this).start();
    }

    /**
     * Starts the connection test of mode 3 (info screen 18 and the sign-in form's Automatic run it through MainApp.runConnectionTest).
     */
    public void startConnectionTest() {
        duration = 0;
        new Thread(this).start();
    }

    /**
     * Ends the test at once and drops what was recorded; nothing is reported.
     */
    public synchronized void discard() {
        discarded = true;
        stopped = true;
        notify();
    }

    /**
     * Cuts the recording short: it stops now and what was recorded so far is reported as if the
     * time had run out.
     */
    public synchronized void stop() {
        stopped = true;
        notify();
    }

    public void run() {
        if (duration > 0) {
            record();
        } else {
            testConnections();
        }
    }

    private void record() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // capture://audio records in the platform's default format; AMR is asked for when
            // the capture probe of MessageItem registered it.
            String locator = "capture://audio";
            if ("audio/amr".equals(app.captureType)) {
                locator = locator + "?encoding=amr";
            }
            player = Manager.createPlayer(locator);
            player.realize();
            recorder = (RecordControl) player.getControl("RecordControl");
            if (recorder == null) {
                throw new MediaException("RecordControl");
            }
            recorder.setRecordStream(output);
            recorder.startRecord();
            player.start();
            long started = System.currentTimeMillis();
            if (!stopped) {
                app.showRecordingProgress();
            }
            synchronized (this) {
                long left = duration;
                while (!stopped && left > 0) {
                    wait(left);
                    left = duration - (System.currentTimeMillis() - started);
                }
            }
            recorder.stopRecord();
            recorder.commit();
            long length = System.currentTimeMillis() - started;
            close();
            if (!discarded) {
                app.onRecorded(output.toByteArray(), length);
            }
        } catch (SecurityException e) {
            close();
            if (!discarded) {
                app.onMediaError(e, true);
            }
        } catch (Exception e) {
            // IOException, MediaException, or an InterruptedException while waiting
            close();
            if (!discarded) {
                app.onMediaError(e, true);
            }
        }
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
        recorder = null;
    }

    /**
     * The socket (5222) is tried first; only when it fails is HTTP-bind (8080) tried.
     */
    private void testConnections() {
        String host = Capability.resolveHost(app.getActiveCapability());
        if (canOpenSocket(host)) {
            app.onConnectionChosen(1, 0);
            return;
        }
        app.onConnectionChosen(2, 0);
        if (canReachHttp(host)) {
            app.onConnectionChosen(2, 1);
        } else {
            app.onConnectionChosen(2, 2);
        }
    }

    private static boolean canOpenSocket(String host) {
        StreamConnection socket = null;
        try {
            socket = (StreamConnection) Connector.open("socket://" + host + ":5222");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Any HTTP answer of the bind address counts, whatever its status code.
     */
    private static boolean canReachHttp(String host) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open("http://" + host + ":8080/http-bind/");
            return connection.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {}
            }
        }
    }
}
