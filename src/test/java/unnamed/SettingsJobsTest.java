package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.field;
import static unnamed.Emulator.get;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.tag;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Settings ann changes in the program against the chat server stand-in: the connection type, the
 * reconnect choice after a lost connection, the buzz setting, the font size, a community account,
 * the number and e-mail set-up, credit and the e-mail address, the traffic counter, and a contact request
 * answered from the call log. Each test starts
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
        MainApp.getSettings().connectionType = 0; // connection type Auto, as at the first start
        if (app.isLoggedIn() && app.getActiveCapability().getConnectionType() == 1) {
            return;
        }
        if (app.isLoggedIn()) {
            app.signOut();
            assertTrue(Emulator.offline(server, "ann"));
        }
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
    }

    /** The user picks HTTP in the connection settings and saves; the next sign-in goes over HTTP. */
    @Test
    public void connectionTypeChosenInTheSettingsIsUsedByTheNextSignIn() throws Exception {
        app.showMainScreen();
        Emulator.press(MainApp.lskCode);
        choose(3); // Options, Settings, the connection entries, Connection type
        choose(33);
        choose(38);
        choose(43);
        CaptureSettingsScreen screen = (CaptureSettingsScreen) app.getCurrentScreen();
        screen.selectItem((CheckItem) field(CaptureSettingsScreen.class, "httpItem").get(screen));
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        app.signOut();
        assertTrue(Emulator.offline(server, "ann"));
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
        lost.selectItem((CheckItem) field(InfoScreen.class, "httpButton").get(null));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.online(server, "ann"));
        assertEquals(2, app.getActiveCapability().getConnectionType());
    }

    /** The buzz setting shows the server's "on"; the user unticks it and saves, and bob's buzz bounces. */
    @Test
    public void buzzSettingShowsTheServersValueAndSwitchingItOffReachesTheServer() throws Exception {
        RawClient bob = new RawClient();
        try {
            app.showMainScreen();
            Emulator.mainMenu("Options", "My account", "Buzz settings");
            ServerSettingScreen screen = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
            CheckItem toggle = (CheckItem) field(ServerSettingScreen.class, "buzzToggle").get(screen);
            assertTrue(toggle.isChecked());
            screen.selectItem(toggle);
            Emulator.press(Emulator.FIRE);
            assertFalse(toggle.isChecked());
            Emulator.press(MainApp.lskCode);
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

    /**
     * Job 41, switching on: the buzz setting ticked again and saved reaches the server (the "get" reply
     * carries the settings' value), and the save ends: "Saving buzz settings..." does not stay.
     */
    @Test
    public void buzzSwitchedBackOnReachesTheServerAndTheSaveEnds() throws Exception {
        RawClient annPc = new RawClient("ann", null, false);
        try {
            for (String value : new String[] { "False", "True" }) {
                app.showMainScreen();
                Emulator.mainMenu("Options", "My account", "Buzz settings");
                ServerSettingScreen screen = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
                screen.selectItem((CheckItem) field(ServerSettingScreen.class, "buzzToggle").get(screen));
                Emulator.press(Emulator.FIRE);
                Emulator.press(MainApp.lskCode);
                assertTrue("the save ends", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 3));
                annPc.mark = annPc.in.length();
                annPc.send("<iq type='get' id='s" + value + "'><query xmlns='chatapp:iq:settings'/></iq>");
                annPc.expect(tag("iq", "id", "s" + value) + ".*?" + tag("item", "key", "allowbuzz", "value", value));
            }
        } finally {
            annPc.close();
        }
    }

    /**
     * Job 43: "Credit" (Options, My account) shows the server's text to read; "E-mail address" opens
     * the editor with the address the server keeps: a new one typed and saved ends on the contact
     * list, and the editor opens with it again.
     */
    @Test
    public void creditIsShownAndTheEmailAddressEditedIsKept() throws Exception {
        app.showMainScreen();
        Emulator.mainMenu("Options", "My account", "Credit");
        assertEquals("Your credit: 5.00 EUR", shownText());
        app.showMainScreen();
        Emulator.mainMenu("Options", "My account", "E-mail address");
        ServerSettingScreen editor = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
        Emulator.press(Emulator.FIRE); // the address field: the text box
        Emulator.enterText("ann.new@example.org");
        Emulator.press(MainApp.lskCode); // OK
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        Emulator.mainMenu("Options", "My account", "E-mail address");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ServerSettingScreen && app.getCurrentScreen() != editor));
        assertEquals("ann.new@example.org", ((TextField) field(ServerSettingScreen.class, "addressField").get(app.getCurrentScreen())).getText());
    }

    /** Job 43: an address typed with a space at its end, which the server keeps without it, saves quietly. */
    @Test
    public void emailAddressWithASpaceAtTheEndIsSavedQuietly() throws Exception {
        app.showMainScreen();
        Emulator.mainMenu("Options", "My account", "E-mail address");
        waitFor(ServerSettingScreen.class);
        Emulator.press(Emulator.FIRE); // the address field: the text box
        Emulator.enterText("ann.fourth@example.org ");
        Emulator.press(MainApp.lskCode); // OK
        assertTrue(String.valueOf(app.getCurrentScreen()), waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }

    /** Job 44: bytes ann receives count as received, not as sent, in the traffic screen (Options, Settings, Advanced). */
    @Test
    public void trafficCounterCountsReceivedBytesAsReceived() throws Exception {
        MessageItem counts = app.getTrafficStats();
        int sent = counts.sentBytes, received = counts.receivedBytes;
        RawClient bob = new RawClient();
        try {
            bob.send("<iq type='get' id='big' to='" + ANN + "/j2me'><ping xmlns='urn:xmpp:ping'/><pad>" + new String(new char[3000]).replace('\0', 'x') + "</pad></iq>");
            bob.expect(tag("iq", "id", "big", "type", "result"));
        } finally {
            bob.close();
        }
        assertTrue("received", waitFor(() -> counts.receivedBytes - received >= 3000));
        assertTrue("sent", counts.sentBytes - sent < 3000);
        app.showMainScreen();
        Emulator.mainMenu("Options", "Settings", "Advanced", "Traffic");
        ListScreen2 screen = waitFor(CaptureSettingsScreen.class);
        String shown = MainApp.getText(Strings.RECEIVED_LABEL, MessageItem.formatThousandths(counts.receivedBytes)) + " kB";
        boolean found = false;
        for (int i = 0; i < screen.items.length; i++) {
            found |= screen.items[i] instanceof AlertDialog && shown.equals(get(screen.items[i], "text"));
        }
        assertTrue(shown, found);
    }

    /**
     * Job 46: bob asks ann to chat; at her next sign-in the request shows, and "Open" brings up the
     * request menu for bob, not the sign-in form. She asks him for a message: bob gets the request,
     * and ann is told that it waits for him; the unread popup counts bob's request as one of "calls and requests".
     */
    @Test
    public void contactRequestOpenedFromTheCallLogIsAnsweredWithARequest() throws Exception {
        RawClient bob = new RawClient();
        try {
            // The call log names only requests of contacts: ann accepts bob's subscription.
            bob.send("<presence to='" + ANN + "' type='subscribe'/>");
            assertTrue(waitFor(() -> MainApp.getPendingContactCount() > 0));
            app.getActiveCapability().sendSubscription(7, "bob@chat.localhost", "0", 0);
            app.getActiveCapability().updateRosterItem("bob@chat.localhost", null, 0, null);
            assertTrue(waitFor(() -> app.findAccount("bob@chat.localhost") != null));
            bob.send("<iq type='set' id='rq'><query xmlns='chatapp:iq:request' jid='" + ANN + "' action='chat'><text>Chat?</text></query></iq>");
            bob.expect(tag("iq", "id", "rq", "type", "result"));
            // The request's notice raises the unread popup; it is closed before the sign-out.
            assertTrue(waitFor(() -> app.getCommandMenu() != null && app.getCommandMenu().isVisible()));
            Emulator.press(MainApp.rskCode);
            app.signOut();
            assertTrue(Emulator.offline(server, "ann"));
            Emulator.signIn(app, "ann", "secret"); // the request may cover the contact list before signIn sees it
            assertTrue("the chat request", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 5));
            Emulator.press(MainApp.lskCode); // Open
            assertTrue(waitFor(ContactMenu.class) instanceof ContactMenu);
            Emulator.press(Emulator.DOWN); // the last entry: Send message
            Emulator.press(Emulator.DOWN);
            Emulator.press(MainApp.lskCode);
            bob.expect("<x(?=[^>]*xmlns=\"chatapp:x:request\")(?=[^>]*action=\"message\")");
            String pending = MainApp.getText(Strings.REQUEST_PENDING, "bob");
            assertTrue(pending, waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && pending.equals(((InfoScreen) app.getCurrentScreen()).message)));
            // A message raises the unread popup, whose line of the call log counts the request, no call.
            bob.send("<message to='" + ANN + "' type='normal'><body>Hi</body></message>");
            assertTrue(waitFor(() -> app.getCommandMenu() != null && app.getCommandMenu().isVisible()
                    && String.join("\n", (String[]) get(app.getCommandMenu(), "lines")).contains("\n1 calls and requests")));
            Emulator.press(MainApp.rskCode);
        } finally {
            bob.close();
        }
    }

    /**
     * Job 42: at sign-in the number and e-mail set-up is filled in and saved: the number and the
     * e-mail reach the server, and it ends on the main screen with the sign-in over.
     */
    @Test
    public void numberAndEmailSetUpReachTheServerAndEndsOnTheMainScreen() throws Exception {
        ServerSettingScreen setup = setUpAtSignIn();
        setup.selectItem((CheckItem) field(ServerSettingScreen.class, "radioOne").get(setup));
        Emulator.press(Emulator.FIRE);
        ((TextField) field(ServerSettingScreen.class, "phoneField").get(setup)).setText("+31205550199");
        ((TextField) field(ServerSettingScreen.class, "emailField").get(setup)).setText("ann@example.org");
        Emulator.press(MainApp.lskCode); // save
        assertTrue(waitFor(ContactListScreen.class) instanceof ContactListScreen);
        assertFalse(field(MainApp.class, "connecting").getBoolean(app));
        RawClient annPc = new RawClient("ann", null, false);
        try {
            annPc.send("<iq type='get' id='acc'><query xmlns='chatapp:iq:account'/></iq>");
            annPc.expect(tag("iq", "id", "acc") + ".*?<text>ann@example.org</text>");
        } finally {
            annPc.close();
        }
    }

    /**
     * Job 42: "Other..." in the number set-up asks the server for the operators; with the wait
     * cancelled the screen is drawn while the reply is on its way, and the list shows on it once it
     * came: the operator picked there shows.
     */
    @Test
    public void otherOperatorIsDrawnWhileItsListIsAsked() throws Exception {
        ServerSettingScreen setup = setUpAtSignIn();
        Object other = field(ServerSettingScreen.class, "radioCustom").get(setup);
        // The rows are placed by the first paint: a DOWN before it finds the focused row outside
        // the list and scrolls past it, and the focus then never leaves it.
        assertTrue("drawn first", waitFor(() -> setup.items[0].getRowTop() >= setup.listTop));
        synchronized (server) { // the stand-in answers once this is over
            for (int i = 0; i < 100 && setup.getSelectedItem() != other; i++) {
                Thread.sleep(50);
                Emulator.press(Emulator.DOWN);
            }
            assertSame("the focus, on " + app.getCurrentScreen(), other, setup.getSelectedItem());
            Emulator.press(Emulator.FIRE);
            assertTrue(app.getCurrentScreen() instanceof InfoScreen);
            Emulator.press(MainApp.rskCode); // Cancel: the set-up shows again, drawn once a paint has measured its scroll bar
            assertTrue("drawn", waitFor(() -> app.getCurrentScreen() == setup && setup.getScrollBarHeight() >= 0));
        }
        assertTrue("the operators", waitFor(() -> app.getCurrentScreen() == setup && field(ServerSettingScreen.class, "connectionList").get(setup) != null
                && ((CheckList) field(ServerSettingScreen.class, "connectionList").get(setup)).getFocusedIndex() == 0)); // (filled after it is made)
        Emulator.press(Emulator.FIRE); // the one offered
        assertEquals("Other (All operators)", ((TextField) field(ServerSettingScreen.class, "connectionField").get(setup)).getText());
        Emulator.press(MainApp.rskCode); // Next
        waitFor(AccountFormScreen.class);
        Emulator.press(MainApp.rskCode); // the profile wizard: Cancel
        assertTrue(waitFor(ContactListScreen.class) instanceof ContactListScreen);
    }

    /** Job 42: an e-mail that is no address, with no number, is refused in the set-up and not sent. */
    @Test
    public void invalidEmailWithoutNumberIsRefused() throws Exception {
        ServerSettingScreen setup = setUpAtSignIn();
        ((TextField) field(ServerSettingScreen.class, "phoneField").get(setup)).setText("");
        ((TextField) field(ServerSettingScreen.class, "emailField").get(setup)).setText("ann.example.org");
        Emulator.press(MainApp.lskCode); // save
        String invalid = MainApp.getText(Strings.invalidInput);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && invalid.equals(((InfoScreen) app.getCurrentScreen()).message)));
        Emulator.press(MainApp.rskCode); // OK: the set-up shows again
        assertSame(setup, app.getCurrentScreen());
        Emulator.press(MainApp.rskCode); // Next
        waitFor(AccountFormScreen.class);
        Emulator.press(MainApp.rskCode); // the profile wizard: Cancel
        assertTrue(waitFor(ContactListScreen.class) instanceof ContactListScreen);
    }

    /** ann signs in as at the first sign-in on this phone, which brings up the number and e-mail set-up. */
    private static ServerSettingScreen setUpAtSignIn() throws Exception {
        app.signOut();
        assertTrue(Emulator.offline(server, "ann"));
        app.setIntroPending();
        app.showAccountForm(3);
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[0]).setText("ann");
        ((TextField) form.items[2]).setText("secret");
        Emulator.press(MainApp.lskCode);
        return (ServerSettingScreen) waitFor(ServerSettingScreen.class);
    }

    /** Job 40: a community account picked in "Add linked account" (Options), its user and password saved: the server registers it. */
    @Test
    public void communityAccountAddedIsRegisteredWithTheGateway() throws Exception {
        app.showMainScreen();
        Emulator.mainMenu("Options", "Add linked account");
        ServerSettingScreen list = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
        Emulator.press(Emulator.FIRE); // the first network offered
        assertTrue("the account form", waitFor(() -> app.getCurrentScreen() != list && app.getCurrentScreen() instanceof ServerSettingScreen));
        ServerSettingScreen form = (ServerSettingScreen) app.getCurrentScreen();
        ((TextField) field(ServerSettingScreen.class, "userNameField").get(form)).setText("ann.smith");
        ((TextField) field(ServerSettingScreen.class, "passwordField").get(form)).setText("pw");
        Emulator.press(MainApp.lskCode);
        assertTrue(server.getRoster("ann").toString(), waitFor(() -> server.getRoster("ann").stream().anyMatch(jid -> jid.indexOf('@') == -1)));
    }

    /** The text of the info screen (mode 3) once it shows. */
    private static String shownText() throws Exception {
        assertTrue("an info", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 3));
        return ((InfoScreen) app.getCurrentScreen()).message;
    }

    /**
     * The user picks the large font (the small and medium rows of its group let go) and saves; it is
     * stored, and the font setting opens with it ticked.
     */
    @Test
    public void fontSizeIsSavedAndApplied() throws Exception {
        app.showMainScreen();
        Emulator.mainMenu("Options", "Settings", "Font size");
        CaptureSettingsScreen screen = (CaptureSettingsScreen) waitFor(CaptureSettingsScreen.class);
        screen.selectItem((CheckItem) field(CaptureSettingsScreen.class, "listLargeItem").get(screen));
        Emulator.press(Emulator.FIRE);
        assertFalse(((CheckItem) field(CaptureSettingsScreen.class, "listSmallItem").get(screen)).isChecked());
        assertFalse(((CheckItem) field(CaptureSettingsScreen.class, "listMediumItem").get(screen)).isChecked());
        Emulator.press(MainApp.lskCode);
        assertEquals(3, MessageStore.loadSettings().listFontSize);
        waitFor(ContactListScreen.class);
        Emulator.mainMenu("Options", "Settings", "Font size");
        screen = (CaptureSettingsScreen) waitFor(CaptureSettingsScreen.class);
        assertTrue(((CheckItem) field(CaptureSettingsScreen.class, "listLargeItem").get(screen)).isChecked());
    }
}
