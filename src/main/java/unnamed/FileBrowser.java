package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;

/**
 * The phone's side of a file transfer (JSR-75 FileConnection and the camera), for
 * FileTransferScreen and the "send a file" flows of SignInScreen and MainApp. Every job runs on
 * a thread of its own and reports to the ActionListener:
 * - showRoots lists the file system roots: onItems(3, entries);
 * - setTarget + openTarget opens an entry: a directory is listed with onItems(1, entries)
 *   (".." goes up), a file is chosen with onItemSelected(index, file);
 * - takeSnapshot(VideoControl) takes a snapshot with the camera: onCaptured(bytes);
 * - sendChosenFile uploads the chosen file and sendData the given bytes, as base64 chunks of 4096 bytes
 *   through MainApp's send queue (attach(MainApp) first, after MainApp.startTransfer).
 * Errors go to onSecurityError. An entry is a MessageItem: displayText is the directory URL,
 * sender the name ("name/" for a directory), timestamp the size of a file.
 */
public class FileBrowser implements Runnable {
    private static final int CHUNK_SIZE = 4096;
    private static final String ROOT_URL = "file:///";
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int LIST_ROOTS = 1;
    private static final int OPEN = 2;
    private static final int SNAPSHOT = 3;
    private static final int SEND_FILE = 4;
    private static final int SEND_DATA = 5;

    private final ActionListener listener;
    private MainApp app;
    private VideoControl camera;
    // URL of the directory listed last; null while the roots are shown
    private String directory;
    private String target;
    private Vector entries;
    private MessageItem chosen;
    private byte[] data;
    private boolean active;
    private int job;

    public FileBrowser(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Lists the roots of the file system.
     */
    public void showRoots() {
        start(LIST_ROOTS);
    }

    /**
     * The URL of the entry openTarget opens (directory URL plus name), or "..".
     */
    public void setTarget(String target) {
        this.target = target;
    }

    public void openTarget() {
        start(OPEN);
    }

    /**
     * True while a root directory is listed: its ".." leads back to the list of roots.
     */
    public boolean isAtRoot() {
        return directory == null || parentOf(directory) == null;
    }

    /**
     * Shows the list of roots again.
     */
    public void goUp() {
        start(LIST_ROOTS);
    }

    /**
     * The controller whose send queue carries the upload.
     */
    public void attach(MainApp app) {
        this.app = app;
    }

    /**
     * The camera's viewfinder: a snapshot is taken from it at once.
     */
    public void takeSnapshot(VideoControl camera) {
        this.camera = camera;
        if (camera != null) {
            start(SNAPSHOT);
        }
    }

    /**
     * Uploads the file chosen last.
     */
    public void sendChosenFile() {
        start(SEND_FILE);
    }

    /**
     * Uploads these bytes (a snapshot, or a file again after an error).
     */
    public void sendData(byte[] data) {
        this.data = data;
        start(SEND_DATA);
    }

    /**
     * false stops a running upload after the chunk it is on.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void close() {
        active = false;
        camera = null;
    }

    private synchronized void start(int job) {
        this.job = job;
        active = true;
        new Thread(this).start();
    }

    public void run() {
        int current;
        synchronized (this) {
            current = job;
        }
        try {
            switch (current) {
                case LIST_ROOTS:
                    listRoots();
                    break;
                case OPEN:
                    open(target);
                    break;
                case SNAPSHOT:
                    listener.onCaptured(camera.getSnapshot(MessageItem.getSnapshotEncoding()));
                    break;
                case SEND_FILE:
                    send(readFile(chosen.displayText + chosen.sender));
                    break;
                case SEND_DATA:
                    send(data);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            listener.onSecurityError(e);
        }
    }

    private void listRoots() {
        directory = null;
        entries = new Vector();
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = (String) roots.nextElement();
            entries.addElement(entry(ROOT_URL + root, root, 0L));
        }
        listener.onItems(3, entries);
    }

    /**
     * A URL ending in '/' is a directory and is listed; any other is a file and is chosen.
     */
    private void open(String url) throws IOException {
        if (url.equals("..")) {
            url = directory == null ? null : parentOf(directory);
            if (url == null) {
                listRoots();
                return;
            }
        }
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (url.endsWith("/")) {
                Vector list = new Vector();
                Enumeration names = connection.list();
                while (names.hasMoreElements()) {
                    list.addElement(entry(url, (String) names.nextElement(), 0L));
                }
                directory = url;
                entries = list;
                listener.onItems(1, list);
                return;
            }
            int slash = url.lastIndexOf('/');
            chosen = entry(url.substring(0, slash + 1), url.substring(slash + 1), connection.fileSize());
            listener.onItemSelected(indexOf(chosen.sender), chosen);
        } finally {
            connection.close();
        }
    }

    private static MessageItem entry(String directory, String name, long size) {
        MessageItem item = new MessageItem();
        item.displayText = directory;
        item.sender = name;
        item.timestamp = size;
        return item;
    }

    private int indexOf(String name) {
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if (((MessageItem) entries.elementAt(i)).sender.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * "file:///E:/a/b/" gives "file:///E:/a/"; a root such as "file:///E:/" has none (null).
     */
    private static String parentOf(String url) {
        String path = url.substring(ROOT_URL.length(), url.length() - 1);
        int slash = path.lastIndexOf('/');
        if (slash == -1) {
            return null;
        }
        return ROOT_URL + path.substring(0, slash + 1);
    }

    private static byte[] readFile(String url) throws IOException {
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
        InputStream input = null;
        try {
            byte[] bytes = new byte[(int) connection.fileSize()];
            input = connection.openInputStream();
            int read = 0;
            while (read < bytes.length) {
                int count = input.read(bytes, read, bytes.length - read);
                if (count == -1) {
                    break;
                }
                read += count;
            }
            return bytes;
        } finally {
            if (input != null) {
                input.close();
            }
            connection.close();
        }
    }

    /**
     * Each chunk waits while the queue is full (MainApp.enqueue refuses the 16th). Once all are
     * queued, setAllChunksQueued(true) lets the send thread close the transfer when the queue runs dry.
     */
    private void send(byte[] bytes) throws InterruptedException {
        if (app == null || bytes == null) {
            return;
        }
        for (int offset = 0; offset < bytes.length && active; offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, bytes.length - offset);
            String chunk = encode(bytes, offset, length);
            while (active && !app.enqueue(chunk)) {
                app.notifyQueue();
                Thread.sleep(500);
            }
            app.notifyQueue();
        }
        if (active) {
            app.setAllChunksQueued(true);
            app.notifyQueue();
        }
    }

    /**
     * Base64 (RFC 4648) with '=' padding, as IqParser.decodePayload reads it.
     */
    private static String encode(byte[] bytes, int offset, int length) {
        StringBuffer text = new StringBuffer((length + 2) / 3 * 4);
        int end = offset + length;
        for (int i = offset; i < end; i += 3) {
            int b0 = bytes[i] & 0xFF;
            int b1 = i + 1 < end ? bytes[i + 1] & 0xFF : 0;
            int b2 = i + 2 < end ? bytes[i + 2] & 0xFF : 0;
            text.append(BASE64[b0 >> 2]);
            text.append(BASE64[((b0 & 3) << 4) | (b1 >> 4)]);
            text.append(i + 1 < end ? BASE64[((b1 & 15) << 2) | (b2 >> 6)] : '=');
            text.append(i + 2 < end ? BASE64[b2 & 63] : '=');
        }
        return text.toString();
    }
}
