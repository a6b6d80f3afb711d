package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.enterText;
import static unnamed.Emulator.tag;
import static unnamed.Emulator.waitFor;

import java.util.Arrays;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The contact jobs of the contact list, done with its keys and menus against the chat server
 * stand-in. ann is the program; bob, cat and dan are her contacts from the start. annPc is ann on
 * another device, a raw client that gets the server's pushes of ann's roster.
 */
public class ContactJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost", CAT = "cat@chat.localhost",
            DAN = "dan@chat.localhost";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient annPc, bob, cat, dan;

    @BeforeClass
    public static void signIn() throws Exception {
        server = Emulator.startServer("ann", "bob", "cat", "dan", "eve", "fay");
        annPc = new RawClient("ann", null, false);
        bob = new RawClient();
        cat = new RawClient("cat", null, false);
        dan = new RawClient("dan", null, false);
        for (RawClient friend : new RawClient[] {bob, cat, dan}) {
            friend.send("<presence to='" + ANN + "' type='subscribed'/>");
        }
        for (String friend : new String[] {BOB, CAT, DAN}) {
            annPc.send("<presence to='" + friend + "' type='subscribed'/>");
        }
        assertTrue(waitFor(() -> server.getRoster("ann").containsAll(Arrays.asList(BOB + " both", CAT + " both", DAN + " both"))));
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(waitFor(() -> app.findAccount(BOB) != null && app.findAccount(CAT) != null && app.findAccount(DAN) != null));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts on the contact list with no menu open, and its clients look at new traffic only. */
    @Before
    public void onTheContactList() {
        app.showMainScreen();
        ListScreen2 list = app.getCurrentScreen();
        list.clearDialogs();
        list.clearMenus();
        list.menuOpen = false;
        for (RawClient client : new RawClient[] {annPc, bob, cat, dan}) {
            client.mark = client.in.length();
        }
    }

    /** Job 11: main menu, status, away, then status, online: bob sees ann away, then available. */
    @Test
    public void statusChosenInTheMenuReachesTheContacts() throws Exception {
        // The first enabled entry of the status menu: away while online, then online while away.
        for (String show : new String[] {"<show>away</show>", null}) {
            app.keyPressed(MainApp.lskCode);
            choose(2);
            choose(8);
            choose(84);
            String sent = bob.expect(tag("presence", "from", ANN + "/j2me") + ".*?</presence>").group();
            bob.mark = bob.in.length();
            assertTrue(sent, show != null ? sent.contains(show) : !sent.contains("<show>"));
        }
    }

    /** Job 12: fay asks to add ann; the right key denies it, the left key accepts her asking again. */
    @Test
    public void subscriptionRequestDeniedThenAccepted() throws Exception {
        RawClient fay = new RawClient("fay", null, false);
        for (String answer : new String[] {"unsubscribed", "subscribed"}) {
            fay.send("<presence to='" + ANN + "' type='subscribe'/>");
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
            assertEquals(1, ((SignInScreen) app.getCurrentScreen()).getState());
            app.keyPressed(answer.equals("subscribed") ? MainApp.lskCode : MainApp.rskCode);
            fay.expect(tag("presence", "from", ANN, "type", answer));
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        }
        // Accepting also asks fay for her presence.
        fay.expect(tag("presence", "from", ANN, "type", "subscribe"));
    }

    /** Job 13: main menu, contacts, add contact, the home network, "eve": eve gets ann's request and is listed. */
    @Test
    public void contactAddedFromTheMenuGetsTheRequest() throws Exception {
        RawClient eve = new RawClient("eve", null, false);
        app.keyPressed(MainApp.lskCode);
        choose(1);
        choose(52);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
        SignInScreen form = (SignInScreen) app.getCurrentScreen();
        app.keyPressed(Emulator.FIRE); // the home network
        assertEquals(3, form.getState());
        ((TextField) form.items[2]).setText("eve");
        app.keyPressed(MainApp.lskCode);
        eve.expect(tag("presence", "from", ANN, "type", "subscribe"));
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
        assertTrue(waitFor(() -> app.findAccount("eve@chat.localhost") != null));
    }

    /** Job 14: bob's menu, options, details, nickname "Bobby", OK: the roster and the list name him so. */
    @Test
    public void nicknameSetInTheContactDetailsGoesToTheRoster() throws Exception {
        openMenuOf(app.findAccount(BOB));
        choose(16);
        choose(18);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
        SignInScreen details = (SignInScreen) app.getCurrentScreen();
        assertEquals(4, details.getState());
        ((TextField) details.items[0]).setText("Bobby");
        app.keyPressed(MainApp.lskCode);
        annPc.expect(tag("item", "jid", BOB, "name", "Bobby"));
        assertEquals("Bobby", app.findAccount(BOB).displayName);
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
    }

    /** Job 15: cat's menu, options, remove, yes: cat leaves ann's list and roster and is told. */
    @Test
    public void contactRemovedFromTheMenuLeavesListAndRoster() throws Exception {
        openMenuOf(app.findAccount(CAT));
        choose(16);
        choose(19);
        assertTrue(app.getCurrentScreen() instanceof InfoScreen);
        app.keyPressed(MainApp.lskCode); // yes
        cat.expect(tag("presence", "from", ANN, "type", "unsubscribed"));
        annPc.expect(tag("item", "jid", CAT, "subscription", "remove"));
        // The pushes of the cancelled subscriptions list cat again until the removal's push comes.
        assertTrue(waitFor(() -> app.findAccount(CAT) == null));
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
    }

    /**
     * Job 16: main menu, contacts, new group "Friends" with dan checked; its menu, options: rename
     * to "Pals", members (bob checked too), delete. Each step reaches the roster and the list.
     */
    @Test
    public void groupCreatedRenamedGivenAMemberAndDeleted() throws Exception {
        app.keyPressed(MainApp.lskCode);
        choose(1);
        choose(54);
        enterText("Friends");
        check(DAN);
        annPc.mark = annPc.expect(tag("item", "jid", DAN) + "<group>Friends</group></item>").end();
        assertEquals(Arrays.asList(app.findAccount(DAN)), app.findGroup("Friends").getMembers());

        openMenuOf(app.findGroup("Friends"));
        choose(17);
        choose(22);
        enterText("Pals");
        annPc.mark = annPc.expect(tag("item", "jid", DAN) + "<group>Pals</group></item>").end();
        assertNull(app.findGroup("Friends"));

        openMenuOf(app.findGroup("Pals"));
        choose(17);
        choose(21);
        check(BOB);
        annPc.mark = annPc.expect(tag("item", "jid", BOB) + "(<group>[^<]*</group>)*<group>Pals</group></item>").end();
        assertTrue(app.findGroup("Pals").getMembers().containsAll(Arrays.asList(app.findAccount(BOB), app.findAccount(DAN))));

        openMenuOf(app.findGroup("Pals"));
        choose(17);
        choose(23);
        app.keyPressed(MainApp.lskCode); // yes
        annPc.mark = annPc.expect(tag("item", "jid", DAN) + "(?!<group>)").end();
        assertNull(app.findGroup("Pals"));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }



    /** In the group member editor, checks the contact's row and saves. */
    private static void check(String jid) throws Exception {
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof GroupScreen));
        CheckList rows = (CheckList) app.getCurrentScreen().items[0];
        int row = Arrays.asList(rows.getItems()).indexOf(app.findAccount(jid).displayName);
        assertTrue(Arrays.toString(rows.getItems()), row >= 0);
        for (int n = 0; n < rows.getItems().length && rows.getFocusedIndex() != row; n++) {
            app.keyPressed(Emulator.DOWN);
        }
        app.keyPressed(Emulator.FIRE);
        app.keyPressed(MainApp.lskCode);
    }

    /** Focuses the contact or group in the contact tree (opening the contact's group) and presses FIRE. */
    private static void openMenuOf(Object target) throws Exception {
        ChatService tree = (ChatService) field(ContactListScreen.class, "chatService").get(app.getCurrentScreen());
        for (int n = 0; n < 50 && tree.getSelectedItem() != target; n++) {
            Object item = tree.getSelectedItem();
            boolean closed = item instanceof AccountList && !((AccountList) item).expanded;
            app.keyPressed(closed && ((AccountList) item).getMembers().contains(target) ? -4 : Emulator.DOWN); // -4: RIGHT
        }
        assertSame(target, tree.getSelectedItem());
        app.keyPressed(Emulator.FIRE);
    }

}
