package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.field;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.tag;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Settings ann changes in the program against the chat server stand-in: the connection type, the
 * reconnect choice after a lost connection, the buzz setting and the font size. Each test starts
 * with ann signed in over the socket, so the tests run in any order.
 */
public class SettingsJobsTest {
    private static final String ANN = "ann@chat.localhost";
    private static ChatServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        app = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void startServer() throws Exception {
        server = Emulator.startServer("ann", "bob");
    }

    /** ann signed in over the socket with the connection type on Auto, whatever the test before left. */
    @Before
    public void annSignedInOverTheSocket() throws Exception {
        MainApp.getSettings().level = 0; // connection type Auto, as at the first start
        if (app.isLoggedIn() && app.getActiveCapability().getConnectionType() == 1) {
            return;
        }
        if (app.isLoggedIn()) {
            app.signOut();
            assertTrue(offline("ann"));
        }
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
    }

    /** The user picks HTTP in the connection settings and saves; the next sign-in goes over HTTP. */
    @Test
    public void connectionTypeChosenInTheSettingsIsUsedByTheNextSignIn() throws Exception {
        app.showMainScreen();
        app.keyPressed(MainApp.lskCode);
        choose(3); // Options, Settings, the connection entries, Connection type
        choose(33);
        choose(38);
        choose(43);
        CaptureSettingsScreen screen = (CaptureSettingsScreen) app.getCurrentScreen();
        screen.selectItem((CheckItem) field(CaptureSettingsScreen.class, "lowItem").get(screen));
        app.keyPressed(Emulator.FIRE);
        app.keyPressed(MainApp.lskCode);
        app.signOut();
        assertTrue(offline("ann"));
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
        assertEquals(2, app.getActiveCapability().getConnectionType());
    }

    /** The server goes away: the reconnect screen shows, the user picks HTTP and is back online over it. */
    @Test
    public void reconnectChoiceAfterALostConnectionUsesThePickedTransport() throws Exception {
        app.showMainScreen();
        server.stop();
        InfoScreen lost = (InfoScreen) waitFor(InfoScreen.class);
        assertEquals(9, InfoScreen.getMode(lost));
        startServer();
        lost.selectItem((CheckItem) field(InfoScreen.class, "secondButton").get(null));
        app.keyPressed(Emulator.FIRE);
        assertTrue(Emulator.online(server, "ann"));
        assertEquals(2, app.getActiveCapability().getConnectionType());
    }

    /** The buzz setting shows the server's "on"; the user unticks it and saves, and bob's buzz bounces. */
    @Test
    public void buzzSettingShowsTheServersValueAndSwitchingItOffReachesTheServer() throws Exception {
        RawClient bob = new RawClient();
        try {
            app.showMainScreen();
            ((ContactListScreen) app.getCurrentScreen()).onItemChosen(new MessageItem(46, "buzz"));
            ServerSettingScreen screen = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
            CheckItem toggle = (CheckItem) field(ServerSettingScreen.class, "buzzToggle").get(screen);
            assertTrue(toggle.isChecked());
            screen.selectItem(toggle);
            app.keyPressed(Emulator.FIRE);
            assertFalse(toggle.isChecked());
            app.keyPressed(MainApp.lskCode);
            // Two pings answered one after the other: by then ann has handled the server's reply to
            // the switch-off and whatever it sends back, so the buzz meets the setting ann leaves.
            for (int i = 1; i <= 2; i++) {
                bob.send("<iq type='get' id='ping" + i + "' to='" + ANN + "/j2me'><ping xmlns='urn:xmpp:ping'/></iq>");
                bob.expect(tag("iq", "id", "ping" + i, "type", "result"));
            }
            bob.send("<message to='" + ANN + "' id='buzz'><attention xmlns='urn:xmpp:attention:0'/></message>");
            bob.expect(tag("message", "id", "buzz", "type", "error"));
        } finally {
            bob.close();
        }
    }

    /** The user picks the large font and saves; it is stored, and the font setting opens with it ticked. */
    @Test
    public void fontSizeIsSavedAndApplied() throws Exception {
        app.openCaptureSettings(8);
        CaptureSettingsScreen screen = (CaptureSettingsScreen) app.getCurrentScreen();
        screen.selectItem((CheckItem) field(CaptureSettingsScreen.class, "alwaysItem").get(screen));
        app.keyPressed(Emulator.FIRE);
        app.keyPressed(MainApp.lskCode);
        assertEquals(3, MessageStore.loadSettings().priority);
        app.openCaptureSettings(8);
        screen = (CaptureSettingsScreen) app.getCurrentScreen();
        assertTrue(((CheckItem) field(CaptureSettingsScreen.class, "alwaysItem").get(screen)).isChecked());
        assertFalse(((CheckItem) field(CaptureSettingsScreen.class, "onceItem").get(screen)).isChecked());
    }

    private static boolean offline(String user) throws InterruptedException {
        for (int i = 0; i < 100 && server.getOnlineUsers().contains(user); i++) {
            Thread.sleep(50);
        }
        return !server.getOnlineUsers().contains(user);
    }
}
