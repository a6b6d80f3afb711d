package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.waitFor;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Calls, the call log, the audio probe and the About page, from the contact list's menus against
 * the chat server stand-in: ann is the program, bob (a raw socket client with a voice-capable
 * client) her contact.
 */
public class CallJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost";
    /** The call prompt's text with the stand-in's dial-in number. */
    private static final String DIAL_IN = MainApp.getText(Strings.CALL_NUMBER, "+15550100");
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob;
    /** The addresses the program handed to platformRequest. */
    private static final Vector<String> requested = Emulator.platformRequests();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("supports.audio.capture", "true");
        server = Emulator.startServer("ann", "bob");
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        bob = new RawClient();
        // ann and bob become contacts as in the other jobs; bob's client then announces voice.
        bob.send("<presence to='" + ANN + "' type='subscribe'/>");
        waitFor(() -> MainApp.getPendingContactCount() > 0);
        Capability ann = app.getActiveCapability();
        ann.sendSubscription(7, BOB, "0", 0);
        ann.updateRosterItem(BOB, null, 0, null);
        ann.sendSubscription(5, BOB, "0", 0);
        bob.expect(Emulator.tag("presence", "from", ANN, "type", "subscribe"));
        bob.send("<presence to='" + ANN + "' type='subscribed'/>");
        bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='x' ver='1' ext='voice pc'/></presence>");
        assertTrue(waitFor(() -> app.findAccount(BOB) != null && app.findAccount(BOB).canVoiceCall()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each job starts on the contact list, with the call prompt asking again. */
    @Before
    public void fromTheMainScreen() {
        bob.mark = bob.in.length();
        requested.clear();
        MainApp.getSettings().skipCallPrompt = false;
        app.showMainScreen();
    }

    /** "Call" in bob's popup: the prompt gives the dial-in number; placing the call reaches bob and shows it accepted. */
    @Test
    public void callOnAContactIsPlacedAndReachesHim() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Call");
        assertAcceptedOnceBobIsCalled(waitForInfo(36));
    }

    /** "Do not ask again" ticked on the call prompt: the call goes out, and the next call to bob dials the number without asking. */
    @Test
    public void doNotAskAgainDialsTheNextCallDirectly() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Call");
        InfoScreen prompt = waitForInfo(36);
        Emulator.press(Emulator.FIRE); // tick "Do not ask again"
        assertTrue(((CheckItem) Emulator.field(InfoScreen.class, "doNotAskBox").get(null)).isChecked());
        assertAcceptedOnceBobIsCalled(prompt);
        app.showMainScreen();
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Call");
        assertTrue("dialled", waitFor(() -> requested.contains("tel:+15550100")));
    }

    /** The call prompt's right key reads "Dial" and hands the dial-in number to the phone. */
    @Test
    public void dialKeyOfTheCallPromptDialsFromThePhone() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Call");
        assertEquals("Dial", waitForInfo(36).rightLabel);
        Emulator.press(MainApp.rskCode);
        assertTrue("dialled", waitFor(() -> requested.contains("tel:+15550100")));
    }

    /** "Group call" in the popup of All contacts, bob ticked: the conference prompt (37); placing it reaches bob. */
    @Test
    public void groupCallReachesTheTickedContact() throws Exception {
        Emulator.openMenuOf(app.findGroup(MainApp.getText(ContactListScreen.ID_10004)));
        Emulator.choose("Group call");
        waitFor(SignInScreen.class);
        Emulator.press(Emulator.FIRE); // tick bob
        Emulator.press(MainApp.lskCode);
        assertAcceptedOnceBobIsCalled(waitForInfo(37));
    }

    /**
     * bob calls ann three times, each ringing with the incoming-call screen (info 4). Its right key
     * declines the first: the ring stops and the contact list shows. Its left key accepts the
     * second: the ring stops and ann calls bob, the prompt giving the dial-in number. The third
     * rings out unanswered; at ann's next sign-in the call log shows it (info 4), acknowledged, and
     * Open calls bob back.
     */
    @Test
    public void incomingCallsDeclinedAcceptedAndMissed() throws Exception {
        callFromBob();
        Emulator.press(MainApp.rskCode);
        assertNull(MainApp.getRingingJid());
        assertTrue(waitFor(ContactListScreen.class) instanceof ContactListScreen);
        callFromBob();
        Emulator.press(MainApp.lskCode);
        assertNull(MainApp.getRingingJid());
        assertEquals(DIAL_IN, waitForInfo(36).message);
        app.showMainScreen();
        callFromBob();
        for (int i = 0; i < 10; i++) {
            MainApp.decrementRingCountdown(app); // the rings run out at the next tick
        }
        waitFor(() -> MainApp.getRingingJid() == null);
        app.signOut();
        Emulator.offline(server, "ann");
        Emulator.signIn(app, "ann", "secret"); // the call log's info covers the contact list
        String when = waitForInfo(4).message; // the time of the call, as the program writes dates
        assertTrue(when, when.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
        // Of the server's four entries (three calls placed, the miss reported) the one shown was acknowledged.
        final MessageItem[][] left = new MessageItem[1][];
        app.getActiveCapability().setListener(new NodeListener() {
            public void onNodeAction(XmlNode node, int type) {
                if (node instanceof IqStanza && IqParser.isCallLogResponse((IqStanza) node)) {
                    left[0] = IqParser.getCallLog((IqStanza) node);
                }
            }
        });
        app.getActiveCapability().requestCallLog();
        waitFor(() -> left[0] != null);
        app.getActiveCapability().setListener(app);
        assertEquals(3, left[0] == null ? -1 : left[0].length);
        Emulator.press(MainApp.lskCode); // Open
        assertEquals(DIAL_IN, waitForInfo(36).message);
    }

    /** "Send voice message" in bob's popup before any audio permission: the probe (62) records and plays back, then the recorder opens for bob (58). */
    @Test
    public void audioProbeAllowsTheVoiceMessage() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose("Send voice message");
        waitForInfo(62);
        Emulator.press(MainApp.lskCode); // the 5 s probe records
        waitFor(FileTransferScreen.class);
        Emulator.press(MainApp.lskCode); // play it back
        waitForInfo(64);
        Emulator.press(MainApp.rskCode); // stop
        assertEquals("Did you hear the recording?", waitForInfo(7).message);
        Emulator.press(MainApp.lskCode); // heard it: recording is allowed
        assertEquals(BOB, ((Account) Emulator.get(waitForInfo(58), "account")).jid);
    }

    /** About (Options, Settings): the contact-us link asks (info 54), then its address goes to the platform. */
    @Test
    public void aboutContactUsLinkGoesToThePlatform() throws Exception {
        Emulator.mainMenu("Options", "Settings", "About " + MainApp.getText(1));
        ListScreen2 about = waitFor(CaptureSettingsScreen.class);
        // The rows move once the screen has been laid out by its first paint; the link is the last.
        for (int i = 0; i < 50 && about.selectedIndex != about.items.length - 1; i++) {
            Thread.sleep(50);
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        waitForInfo(54);
        Emulator.press(MainApp.lskCode);
        waitFor(() -> !requested.isEmpty());
        assertEquals("http://services.messenger.example/redir/mobile/contact_us", requested.isEmpty() ? null : requested.elementAt(0));
    }

    /**
     * The prompt shows the dial-in number; accepting it places the call, bob is told, and the reply
     * is shown as accepted.
     */
    private static void assertAcceptedOnceBobIsCalled(InfoScreen prompt) throws Exception {
        assertEquals(DIAL_IN, prompt.message);
        Emulator.press(MainApp.lskCode);
        bob.expect("<x(?=[^>]*xmlns=\"chatapp:x:call\")(?=[^>]*from=\"" + ANN + "\")");
        String accepted = MainApp.getText(Strings.CALL_ACCEPTED);
        assertTrue(accepted, waitFor(() -> app.getCurrentScreen() instanceof InfoScreen
                && accepted.equals(((InfoScreen) app.getCurrentScreen()).message)));
    }

    /** bob calls ann through the stand-in; it rings at ann's with the incoming-call screen for bob. */
    private static void callFromBob() throws Exception {
        bob.mark = bob.in.length();
        bob.send("<iq type='set' id='rq'><query xmlns='chatapp:iq:call' action='request' jid='" + ANN + "/j2me'/></iq>");
        String callerId = bob.expect("callerid=\"([^\"]+)\"").group(1);
        bob.send("<iq type='set' id='pl'><query xmlns='chatapp:iq:call' action='place' callerid='" + callerId + "' type='voice'/></iq>");
        assertEquals(BOB, ((Account) Emulator.get(waitForInfo(4), "account")).jid);
        assertEquals(BOB, MainApp.getRingingJid());
    }

    private static InfoScreen waitForInfo(int mode) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ListScreen2 s = app.getCurrentScreen();
            if (s instanceof InfoScreen && InfoScreen.getMode((InfoScreen) s) == mode) {
                return (InfoScreen) s;
            }
            Thread.sleep(50);
        }
        fail("no info " + mode + " but " + app.getCurrentScreen());
        return null;
    }
}
