package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;
import static unnamed.Emulator.waitFor;

import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The camera and the microphone, as run.sh offers them (video.snapshot.encodings and
 * supports.audio.capture set): the camera test of the snapshot settings, a photo sent to a
 * contact, voice messages sent to contacts; bob and carl are raw socket clients of the stand-in server.
 */
public class DeviceCaptureTest {
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob, carl;
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=png");
        System.setProperty("supports.audio.capture", "true");
        server = Emulator.startServer("ann", "bob", "carl");
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        bob = new RawClient();
        carl = new RawClient("carl", null, false);
        // Each asks ann, who accepts with the left key; each accepts her in turn.
        for (RawClient friend : new RawClient[] { bob, carl }) {
            friend.send("<presence to='" + ANN + "' type='subscribe'/>");
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
            Emulator.press(MainApp.lskCode);
            friend.expect(Emulator.tag("presence", "from", ANN, "type", "subscribe"));
            friend.send("<presence to='" + ANN + "' type='subscribed'/>");
            assertTrue(waitFor(() -> app.findAccount(friend.jid) != null && app.findAccount(friend.jid).isReachable()));
        }
        MainApp.getSettings().recordingAsked = MainApp.getSettings().recordingAllowed = true; // the audio probe has allowed recording
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each job starts on the contact list. */
    @Before
    public void fromTheMainScreen() {
        app.showMainScreen();
    }

    @Test
    public void cameraTestOfTheSnapshotSettingsShowsTheSnapshotSize() throws Exception {
        Emulator.mainMenu("Options", "Settings", "Camera");
        CaptureSettingsScreen screen = (CaptureSettingsScreen) waitFor(CaptureSettingsScreen.class);
        ConnectTask testLink = (ConnectTask) field(CaptureSettingsScreen.class, "cameraTestItem").get(screen);
        // The rows move once the screen has been laid out by its first paint.
        for (int i = 0; i < 50 && !testLink.isFocused(); i++) {
            Thread.sleep(50);
            Emulator.press(Emulator.DOWN);
        }
        assertTrue(testLink.isFocused());
        Emulator.press(Emulator.FIRE);
        String template = MainApp.getText(Strings.SNAPSHOT_SIZE_STATUS, "\u0000");
        Pattern shown = Pattern.compile(Pattern.quote(template).replace("\u0000", "\\E[1-9]\\d*\\.\\d\\Q"));
        String message = null;
        for (int i = 0; i < 100 && (message == null || !shown.matcher(message).matches()); i++) {
            Thread.sleep(50);
            if (app.getCurrentScreen() instanceof InfoScreen) {
                message = ((InfoScreen) app.getCurrentScreen()).message;
            }
        }
        assertTrue(message, shown.matcher(message).matches());
    }

    /** Job 33: a photo taken with the camera goes to bob; ann is told and is back on the contact list. */
    @Test
    public void photoTakenWithTheCameraReachesTheContact() throws Exception {
        bob.mark = bob.in.length();
        // "Send picture" in bob's popup; the first upload warns once first.
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Send picture");
        if (app.getCurrentScreen() instanceof InfoScreen) {
            Emulator.press(MainApp.rskCode);
        }
        FileTransferScreen screen = (FileTransferScreen) waitFor(FileTransferScreen.class);
        Emulator.press(MainApp.lskCode); // capture
        TextField name = null;
        for (int i = 0; i < 100 && name == null; i++) {
            Thread.sleep(50);
            name = (TextField) field(FileTransferScreen.class, "nameField").get(screen);
        }
        name.setText("beach");
        waitFor(FileTransferScreen.class);
        Emulator.press(MainApp.lskCode); // send
        byte[] photo = bob.download("chatapp:x:file", "ann@chat.localhost");
        assertArrayEquals(new byte[] { (byte) 137, 'P', 'N', 'G' }, java.util.Arrays.copyOf(photo, 4));
        assertNotNull(javax.microedition.lcdui.Image.createImage(photo, 0, photo.length));
        Emulator.assertConfirmedOnTheContactList(MainApp.getText(Strings.SENT));
    }

    /**
     * Job 30: a voice message recorded with the microphone for bob and carl, picked in "Send voice
     * message" (Messages), goes to both, its send screen naming them as several contacts; ann is told
     * and is back on the contact list.
     */
    @Test
    public void voiceMessageRecordedWithTheMicrophoneReachesTheContacts() throws Exception {
        bob.mark = bob.in.length();
        carl.mark = carl.in.length();
        Emulator.mainMenu();
        Emulator.choose(100); // Messages
        Emulator.choose("Send voice message");
        waitFor(SignInScreen.class);
        Emulator.press(Emulator.FIRE); // bob and carl ticked
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode); // Continue
        assertTrue(details(record()).matches("To: several contacts\nTime: [1-9] s\nSize: 0 kB"));
        Emulator.press(MainApp.lskCode); // send
        for (RawClient friend : new RawClient[] { bob, carl }) {
            byte[] voice = friend.download("chatapp:x:voicemail", "ann@chat.localhost");
            assertEquals("#!AMR\n", new String(voice, 0, 6, "US-ASCII"));
            assertTrue("about a second of 20 ms frames", voice.length > 6 + 40);
        }
        Emulator.assertConfirmedOnTheContactList(MainApp.getText(Strings.VOICE_SENT));
    }

    /**
     * Job 30, begun in the chat with bob (its menu's "Send voice message"): the send screen tells to
     * whom, how long and how large; its OK link plays the recording, whose dialog gives way to the
     * send screen at the end; Decline drops it and shows the chat.
     */
    @Test
    public void voiceMessagePlayedBackThenDeclined() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose(12); // Chat: its first line asked
        Emulator.enterText("hi");
        ChatScreen chat = (ChatScreen) waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose("Send voice message");
        FileTransferScreen screen = record();
        assertTrue(details(screen).matches("To: bob\nTime: [1-9] s\nSize: 0 kB"));
        Emulator.pressLink(screen, "playButton");
        assertTrue("playing", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 60));
        assertTrue("played to its end", waitFor(() -> app.getCurrentScreen() == screen));
        Emulator.pressLink(screen, "declineButton");
        assertSame("the chat", chat, waitFor(ChatScreen.class));
        assertNull("the recording", field(MainApp.class, "fileTransferScreen").get(app));
    }

    /** The send screen's details. */
    private static String details(FileTransferScreen screen) throws Exception {
        return (String) field(AlertDialog.class, "text").get(java.util.Arrays.stream(screen.items).filter(item -> item instanceof AlertDialog).findFirst().get());
    }

    /** From the recording prompt: about a second recorded and stopped (kept). */
    private static FileTransferScreen record() throws Exception {
        Emulator.press(MainApp.lskCode); // record
        waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 59);
        assertEquals(59, InfoScreen.getMode((InfoScreen) app.getCurrentScreen()));
        Thread.sleep(1000);
        assertEquals("Stop", app.getCurrentScreen().rightLabel);
        Emulator.press(MainApp.rskCode); // stop: what was recorded is kept
        return (FileTransferScreen) waitFor(FileTransferScreen.class);
    }
}
