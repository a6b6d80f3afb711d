/*
 * Stand-in for JSR-135's javax.microedition.media.Manager: MicroEmulator 2.0.4's Manager opens no
 * capture locator and plays no AMR, and the handset's camera, microphone and speaker are devices,
 * so this class takes its place (target/classes comes before the MicroEmulator jar on the class
 * path). It answers what the program asks of it:
 *   capture://image, capture://video  a Player with a VideoControl whose snapshot is a PNG drawn
 *                                      here (a test pattern of the source size, 320x240, or of
 *                                      the width/height the caller asks for); in USE_DIRECT_VIDEO
 *                                      mode, while started and visible, the same pattern moves
 *                                      over the canvas at the display location and size;
 *   capture://audio[?encoding=amr]     a Player with a RecordControl that writes, on commit, the
 *                                      recording's length of silence as AMR-NB ("#!AMR\n" and one
 *                                      no-data frame per 20 ms);
 *   a stream of type audio/amr         a Player that reads the frames of the stream and plays
 *                                      (silently) for their length, 20 ms a frame: STARTED,
 *                                      STOPPED, END_OF_MEDIA and CLOSED reach its listeners.
 * Both types are offered by the capture protocol; audio/amr, which plays here from a stream (no file
 * locator opens), is offered by the file protocol too, as on a handset that plays AMR, so the
 * program plays voice messages and its own clips as AMR (blank call, chat and readytocall sounds).
 * The players' state and listeners are MicroEmulator's BasicPlayer's, and each is registered with
 * MIDletBridge, which closes them when the MIDlet ends. On a real handset the platform's class is used.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    private static final String[] TYPES = { "audio/amr", "image/png" };

    /** Both types for the capture protocol (or for any, null); audio/amr for file; none for another protocol. */
    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("capture") ? TYPES
                : protocol.equals("file") ? new String[] { TYPES[0] } : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals(TYPES[0])) {
            return new String[] { "capture", "file" };
        }
        return contentType.equals(TYPES[1]) ? new String[] { "capture" } : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        Player player;
        if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
            player = new CapturePlayer("image/png");
        } else if (locator.startsWith("capture://audio")) {
            player = new CapturePlayer("audio/amr");
        } else {
            throw new MediaException("Cannot create a player for " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** Plays audio/amr; any other type (null too) is a MediaException. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/amr".equals(type)) {
            throw new MediaException("Cannot create a player for " + type);
        }
        Player player = new AmrPlayer(stream);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** The value of name in "...?a=1&name=value&..." or "encoding=png&width=..", else null. */
    static String parameter(String text, String name) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf('?') + 1;
        String[] pairs = text.substring(start).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * The states a player goes through, its media time (in microseconds) and the events its
     * listeners get; the state and the listeners are kept by MicroEmulator's BasicPlayer.
     */
    private abstract static class TimedPlayer extends BasicPlayer {
        private final String type;
        private long startedAt;
        private long mediaTime;

        TimedPlayer(String type) {
            this.type = type;
        }

        public void realize() throws MediaException {
            checkOpen();
            if (getState() < REALIZED) {
                setState(REALIZED);
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (getState() < PREFETCHED) {
                setState(PREFETCHED);
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (getState() != STARTED) {
                setState(STARTED);
                startedAt = System.currentTimeMillis();
                started(startedAt);
                notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
            }
        }

        public synchronized void stop() throws MediaException {
            checkOpen();
            if (getState() == STARTED) {
                long now = System.currentTimeMillis();
                mediaTime += (now - startedAt) * 1000;
                stopped(now);
                setState(PREFETCHED);
                notifyAll();
                notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
            }
        }

        /** At the end of the media: the player stops there (no STOPPED event; END_OF_MEDIA is the caller's). */
        synchronized void ended(long duration) {
            mediaTime = duration;
            setState(PREFETCHED);
        }

        public void deallocate() {
            if (getState() == STARTED) {
                try {
                    stop();
                } catch (MediaException e) {}
            }
            if (getState() == PREFETCHED) {
                setState(REALIZED);
            }
        }

        public void close() {
            if (getState() != CLOSED) {
                deallocate();
                setState(CLOSED);
                closed();
                MIDletBridge.removeMediaPlayer(this);
                notifyListeners(PlayerListener.CLOSED, null);
            }
        }

        void started(long now) {
        }

        void stopped(long now) {
        }

        void closed() {
        }

        public synchronized long getMediaTime() {
            return getState() == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
        }

        public String getContentType() {
            return type;
        }

        void checkOpen() {
            if (getState() == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        void notifyListeners(String event, Object data) {
            Object[] copy = getListenersVector().toArray();
            for (int i = 0; i < copy.length; i++) {
                ((PlayerListener) copy[i]).playerUpdate(this, event, data);
            }
        }
    }

    /**
     * The speaker playing AMR-NB (storage format): it reads the frames it is given and plays for
     * their length, 20 ms a frame, then tells its listeners END_OF_MEDIA. Nothing is decoded.
     */
    private static final class AmrPlayer extends TimedPlayer implements Runnable {
        /** Frame length in bytes, header included, by frame type (bits 3-6 of the header). */
        private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
        private final long duration;
        /** Set while a thread waits for the end of the media. */
        private boolean timing;

        AmrPlayer(InputStream stream) throws IOException, MediaException {
            super("audio/amr");
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1;) {
                read.write(buffer, 0, n);
            }
            byte[] data = read.toByteArray();
            if (data.length < 6 || !new String(data, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
                throw new MediaException("Not AMR-NB");
            }
            int frames = 0;
            for (int at = 6; at < data.length && at + FRAME_SIZES[data[at] >> 3 & 15] <= data.length; frames++) {
                at += FRAME_SIZES[data[at] >> 3 & 15];
            }
            duration = frames * 20000L;
        }

        public long getDuration() {
            return duration;
        }

        void started(long now) {
            if (!timing) {
                timing = true;
                Thread thread = new Thread(this, "AMR player");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /** Waits while the player runs until its media time reaches the duration. */
        public void run() {
            synchronized (this) {
                try {
                    while (getState() == STARTED && getMediaTime() < duration) {
                        wait(Math.max(1, (duration - getMediaTime()) / 1000));
                    }
                } catch (InterruptedException e) {
                    // ends as at the end of the media
                }
                timing = false;
                if (getState() != STARTED) {
                    return;
                }
                ended(duration);
            }
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String name) {
            return null;
        }
    }

    /** The camera or microphone: a player whose controls do the capturing. */
    private static final class CapturePlayer extends TimedPlayer implements VideoControl, RecordControl {
        private static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;
        // VideoControl
        private int displayX, displayY, displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;
        private boolean visible;
        private int snapshots;
        // RecordControl
        private OutputStream recordStream;
        private boolean recording;
        private long recordStartedAt;
        private long recorded;

        CapturePlayer(String type) {
            super(type);
        }

        void started(long now) {
            if (recording) {
                recordStartedAt = now;
            }
        }

        void stopped(long now) {
            if (recording) {
                recorded += now - recordStartedAt;
            }
        }

        void closed() {
            Preview.detach(this);
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("A capture has no media time to set");
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String name) {
            if (getState() == UNREALIZED || getState() == CLOSED) {
                throw new IllegalStateException();
            }
            if (name.startsWith("javax.microedition.media.control.")) {
                name = name.substring("javax.microedition.media.control.".length());
            }
            if (name.equals("VideoControl") && isVideo() || name.equals("RecordControl") && !isVideo()) {
                return this;
            }
            return null;
        }

        private boolean isVideo() {
            return getContentType().startsWith("image/");
        }

        // VideoControl: direct video is drawn over the screen by Preview.

        public Object initDisplayMode(int mode, Object arg) {
            if (mode == USE_DIRECT_VIDEO) {
                Preview.attach(this);
            }
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            displayX = x;
            displayY = y;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            displayWidth = width;
            displayHeight = height;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            Preview.refresh();
        }

        /** The moving test pattern at the display location, while the camera runs. */
        void paintPreview(Graphics g) {
            if (visible && getState() == STARTED && displayWidth > 0 && displayHeight > 0) {
                int frame = (int) (getMediaTime() / 200000);
                int[] rgb = new int[displayWidth * displayHeight];
                for (int y = 0; y < displayHeight; y++) {
                    for (int x = 0; x < displayWidth; x++) {
                        rgb[y * displayWidth + x] = pixel(x, y, displayWidth, displayHeight, frame);
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, displayWidth, displayHeight, false), displayX, displayY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        /** The test pattern's colour at x, y as 0xRRGGBB. */
        private static int pixel(int x, int y, int width, int height, int frame) {
            int r = (x * 255 / Math.max(1, width - 1) + frame * 16) & 0xff;
            int g = y * 255 / Math.max(1, height - 1);
            int b = ((x / 16 + y / 16) % 2) * 160 + 48;
            return r << 16 | g << 8 | b;
        }

        public int getSourceWidth() {
            return SOURCE_WIDTH;
        }

        public int getSourceHeight() {
            return SOURCE_HEIGHT;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public int getDisplayHeight() {
            return displayHeight;
        }

        /**
         * imageType is null, "png", "image/png" or "encoding=png[&width=W&height=H]"; other
         * encodings are not offered (video.snapshot.encodings names png only).
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            checkOpen();
            String encoding = imageType;
            int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
            if (imageType != null && imageType.startsWith("encoding=")) {
                encoding = parameter(imageType, "encoding");
                String w = parameter(imageType, "width"), h = parameter(imageType, "height");
                try {
                    if (w != null && h != null) {
                        width = Integer.parseInt(w);
                        height = Integer.parseInt(h);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("Bad size in " + imageType);
                }
            }
            if (encoding != null && !encoding.equals("png") && !encoding.equals("image/png")) {
                throw new MediaException("Unsupported snapshot encoding " + imageType);
            }
            return png(width, height, snapshots++);
        }

        /** A colour test pattern that shifts with each snapshot, as RGB PNG. */
        private static byte[] png(int width, int height, int frame) throws MediaException {
            try {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                for (int y = 0; y < height; y++) {
                    raw.write(0); // filter: none
                    for (int x = 0; x < width; x++) {
                        int rgb = pixel(x, y, width, height, frame);
                        raw.write(rgb >> 16);
                        raw.write(rgb >> 8);
                        raw.write(rgb);
                    }
                }
                Deflater deflater = new Deflater();
                deflater.setInput(raw.toByteArray());
                deflater.finish();
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (!deflater.finished()) {
                    zipped.write(buffer, 0, deflater.deflate(buffer));
                }
                deflater.end();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] { (byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n' });
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                writeInt(header, width);
                writeInt(header, height);
                header.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, truecolour, no interlace
                chunk(out, "IHDR", header.toByteArray());
                chunk(out, "IDAT", zipped.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }

        private static void chunk(ByteArrayOutputStream out, String name, byte[] data) throws IOException {
            writeInt(out, data.length);
            byte[] tag = name.getBytes("US-ASCII");
            CRC32 crc = new CRC32();
            crc.update(tag);
            crc.update(data);
            out.write(tag);
            out.write(data);
            writeInt(out, (int) crc.getValue());
        }

        private static void writeInt(OutputStream out, int value) throws IOException {
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }

        // RecordControl: the time recorded while the player ran becomes generated audio.

        public void setRecordStream(OutputStream stream) {
            if (stream == null) {
                throw new IllegalArgumentException();
            }
            recordStream = stream;
        }

        public synchronized void startRecord() {
            if (!recording) {
                recording = true;
                if (getState() == STARTED) {
                    recordStartedAt = System.currentTimeMillis();
                }
            }
        }

        public synchronized void stopRecord() {
            if (recording) {
                if (getState() == STARTED) {
                    recorded += System.currentTimeMillis() - recordStartedAt;
                }
                recording = false;
            }
        }

        public synchronized void commit() throws IOException {
            stopRecord();
            if (recordStream == null) {
                throw new IllegalStateException("no record stream");
            }
            recordStream.write(amr(recorded));
            recordStream.flush();
            recorded = 0;
        }

        /** AMR-NB storage format: the magic, then one NO_DATA frame (header 0x7C) per 20 ms. */
        private static byte[] amr(long millis) {
            int frames = (int) (millis / 20);
            byte[] data = new byte[6 + frames];
            System.arraycopy(new byte[] { '#', '!', 'A', 'M', 'R', '\n' }, 0, data, 0, 6);
            for (int i = 0; i < frames; i++) {
                data[6 + i] = 0x7C;
            }
            return data;
        }
    }
    /**
     * Direct video: stands between MicroEmulator's display and the MIDlet's screen, paints the
     * screen, then the attached players' previews over it, and repaints while one of them runs.
     */
    private static final class Preview implements DisplayAccess, Runnable {
        private static Preview current;
        private final DisplayAccess screen;
        private final Vector players = new Vector();

        private Preview(DisplayAccess screen) {
            this.screen = screen;
        }

        static synchronized void attach(CapturePlayer player) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access == null || access.getDisplayAccess() == null) {
                return;
            }
            if (current == null || access.getDisplayAccess() != current) {
                current = new Preview(access.getDisplayAccess());
                access.setDisplayAccess(current);
            }
            if (!current.players.contains(player)) {
                current.players.addElement(player);
                if (current.players.size() == 1) {
                    Thread ticker = new Thread(current, "camera preview");
                    ticker.setDaemon(true);
                    ticker.start();
                }
            }
        }

        static synchronized void detach(CapturePlayer player) {
            if (current != null) {
                current.players.removeElement(player);
                current.screen.repaint();
            }
        }

        static synchronized void refresh() {
            if (current != null) {
                current.screen.repaint();
            }
        }

        public void run() {
            while (!players.isEmpty()) {
                screen.repaint();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void paint(Graphics g) {
            screen.paint(g);
            Object[] shown = new Object[players.size()];
            players.copyInto(shown);
            for (int i = 0; i < shown.length; i++) {
                ((CapturePlayer) shown[i]).paintPreview(g);
            }
        }

        public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
            screen.commandAction(c, d);
        }

        public Display getDisplay() {
            return screen.getDisplay();
        }

        public void keyPressed(int keyCode) {
            screen.keyPressed(keyCode);
        }

        public void keyRepeated(int keyCode) {
            screen.keyRepeated(keyCode);
        }

        public void keyReleased(int keyCode) {
            screen.keyReleased(keyCode);
        }

        public void pointerPressed(int x, int y) {
            screen.pointerPressed(x, y);
        }

        public void pointerReleased(int x, int y) {
            screen.pointerReleased(x, y);
        }

        public void pointerDragged(int x, int y) {
            screen.pointerDragged(x, y);
        }

        public boolean isFullScreenMode() {
            return screen.isFullScreenMode();
        }

        public void serviceRepaints() {
            screen.serviceRepaints();
        }

        public Displayable getCurrent() {
            return screen.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return screen.getCurrentUI();
        }

        public void setCurrent(Displayable d) {
            screen.setCurrent(d);
        }

        public void sizeChanged() {
            screen.sizeChanged();
        }

        public void repaint() {
            screen.repaint();
        }

        public void clean() {
            screen.clean();
        }
    }
}
