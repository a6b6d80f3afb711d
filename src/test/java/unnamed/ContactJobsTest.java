package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.enterText;
import static unnamed.Emulator.get;
import static unnamed.Emulator.openMenuOf;
import static unnamed.Emulator.tag;
import static unnamed.Emulator.waitFor;

import java.util.Arrays;
import java.util.Map;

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
            DAN = "dan@chat.localhost", GIL = "gil@chat.localhost";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient annPc, bob, cat, dan;

    @BeforeClass
    public static void signIn() throws Exception {
        server = Emulator.startServer("ann", "bob", "cat", "dan", "eve", "fay", "gil");
        annPc = new RawClient("ann", null, false);
        bob = new RawClient();
        cat = new RawClient("cat", null, false);
        dan = new RawClient("dan", null, false);
        Emulator.befriend(server, annPc, bob, cat, dan);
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
        Emulator.home();
        for (RawClient client : new RawClient[] {annPc, bob, cat, dan}) {
            client.mark = client.in.length();
        }
    }

    /** Job 11: main menu, status, away, then status, online: bob sees ann away, then available. */
    @Test
    public void statusChosenInTheMenuReachesTheContacts() throws Exception {
        // The first enabled entry of the status menu: away while online, then online while away.
        for (String show : new String[] {"<show>away</show>", null}) {
            Emulator.press(MainApp.lskCode);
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
            Emulator.press(answer.equals("subscribed") ? MainApp.lskCode : MainApp.rskCode);
            fay.expect(tag("presence", "from", ANN, "type", answer));
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        }
        // Accepting also asks fay for her presence.
        fay.expect(tag("presence", "from", ANN, "type", "subscribe"));
    }

    /**
     * Job 13: main menu, contacts, add contact, the home network (named "Messenger" as on the screen
     * before), "eve": eve gets ann's request and is listed.
     */
    @Test
    public void contactAddedFromTheMenuGetsTheRequest() throws Exception {
        RawClient eve = new RawClient("eve", null, false);
        Emulator.press(MainApp.lskCode);
        choose(1);
        choose(52);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
        SignInScreen form = (SignInScreen) app.getCurrentScreen();
        Emulator.press(Emulator.FIRE); // the home network
        assertEquals(3, form.getState());
        assertTrue(SignInTest.shownTexts(form).contains("Enter the Messenger user name of your contact:"));
        ((TextField) form.items[2]).setText("eve");
        Emulator.press(MainApp.lskCode);
        eve.expect(tag("presence", "from", ANN, "type", "subscribe"));
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
        assertTrue(waitFor(() -> app.findAccount("eve@chat.localhost") != null));
    }

    /**
     * Job 14: dan's roster name "Danny", given on ann's other device, shows in his details; changed
     * there to "Dan", it reaches the roster and the list keeps it over his own nickname "Kitty".
     */
    @Test
    public void nicknameSetInTheContactDetailsGoesToTheRoster() throws Exception {
        push(DAN, " name='Danny'", "");
        assertTrue(waitFor(() -> app.findAccount(DAN) != null && "Danny".equals(app.findAccount(DAN).displayName)));
        openMenuOf(app.findAccount(DAN));
        choose(16);
        choose(18);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof SignInScreen));
        SignInScreen details = (SignInScreen) app.getCurrentScreen();
        assertEquals(4, details.getState());
        assertEquals("Danny", ((TextField) details.items[0]).getText());
        ((TextField) details.items[0]).setText("Dan");
        Emulator.press(MainApp.lskCode);
        annPc.expect(tag("item", "jid", DAN, "name", "Dan"));
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
        dan.send("<presence><nick xmlns='http://jabber.org/protocol/nick'>Kitty</nick></presence>");
        assertTrue(waitFor(() -> app.findAccount(DAN) != null && "Kitty".equals(app.findAccount(DAN).nickname)));
        assertEquals("Dan", app.findAccount(DAN).displayName);
        dan.send("<presence/>");
    }

    /**
     * Job 14: gil, first listed with the roster name "Gilly", gets his nickname field emptied in the
     * text box: his roster item goes without a name and the list names him "gil".
     */
    @Test
    public void nicknameEmptiedInTheContactDetailsLeavesTheRoster() throws Exception {
        push(GIL, " name='Gilly'", "");
        Emulator.befriend(server, annPc, new RawClient("gil", null, false));
        assertTrue(waitFor(() -> app.findAccount(GIL) != null && app.findAccount(GIL).subscription == 3));
        openMenuOf(app.findAccount(GIL));
        choose(16);
        choose(18);
        waitFor(SignInScreen.class);
        Emulator.press(Emulator.FIRE);
        enterText("");
        Emulator.press(MainApp.lskCode);
        annPc.expect("<item(?![^>]*name=)" + tag("", "jid", GIL).substring(1));
        assertTrue(waitFor(() -> "gil".equals(app.findAccount(GIL).displayName)));
    }

    /** Job 14: bob busy (dnd) reads "Busy" in his details, in the row of his device as in his status. */
    @Test
    public void busyContactReadsBusyInBothRowsOfTheDetails() throws Exception {
        bob.send("<presence><show>dnd</show></presence>");
        assertTrue(waitFor(() -> app.findAccount(BOB).getPresence() == 3));
        openMenuOf(app.findAccount(BOB));
        choose(16);
        choose(18);
        String shown = SignInTest.shownTexts(Emulator.waitFor(SignInScreen.class));
        bob.send("<presence/>");
        assertTrue(shown, shown.contains(" (Busy)\n") && shown.contains("\nBusy\n"));
    }

    /**
     * Job 14: dan, renamed "Dante" on ann's other device, is named so beyond the list too: in the
     * notice that he is already a contact, and in the text box of his "Send message".
     */
    @Test
    public void renamedContactIsNamedSoInNoticesAndPrompts() throws Exception {
        push(DAN, " name='Dante'", "");
        assertTrue(waitFor(() -> "Dante".equals(app.findAccount(DAN).displayName)));
        Emulator.press(MainApp.lskCode);
        choose(1);
        choose(52);
        SignInScreen form = (SignInScreen) waitFor(SignInScreen.class);
        Emulator.press(Emulator.FIRE); // the home network
        ((TextField) form.items[2]).setText("dan");
        Emulator.press(MainApp.lskCode);
        String exists = MainApp.getText(Strings.CONTACT_EXISTS, "Dante");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && exists.equals(((InfoScreen) app.getCurrentScreen()).message)));
        Emulator.home();
        openMenuOf(app.findAccount(DAN));
        choose("Send message");
        assertEquals(MainApp.getText(Strings.TEXT_MESSAGE_PROMPT, "Dante"), MainApp.getCustomScreen().getTitle());
        enterText("");
    }

    /**
     * Job 10: ann's other device files bob under "Work" and "Home" and dan under "Home", then takes
     * bob out of "Work": the list moves him, and the empty "Work" deleted leaves bob's "Home" on
     * the server. bob busy shows the busy icon, dan extended away the away icon.
     */
    @Test
    public void contactListFollowsGroupPushesAndPresence() throws Exception {
        push(BOB, "", "<group>Work</group><group>Home</group>");
        push(DAN, "", "<group>Home</group>");
        assertTrue(waitFor(() -> app.findGroup("Home") != null && app.findGroup("Home").getMemberCount() == 2));
        push(BOB, "", "<group>Home</group>");
        assertTrue(waitFor(() -> app.findGroup("Work").getMemberCount() == 0));
        openMenuOf(app.findGroup("Work"));
        choose(17);
        choose(23);
        Emulator.press(MainApp.lskCode); // yes
        assertTrue(waitFor(() -> app.findGroup("Work") == null));
        annPc.send("<iq type='get' id='r10'><query xmlns='jabber:iq:roster'/></iq>");
        annPc.expect("id=\"r10\".*?" + tag("item", "jid", BOB) + "<group>Home</group>");

        bob.send("<presence><show>dnd</show></presence>");
        dan.send("<presence><show>xa</show></presence>");
        assertTrue(waitFor(() -> app.findAccount(BOB).getStatus() == 3 && app.findAccount(DAN).getStatus() == 4));
        // (a paint loading the same icon at once may keep its own copy: asked again, the two agree)
        assertTrue(waitFor(() -> tree("getIcon", String.class, "dnd") == tree("getIconFor", Object.class, app.findAccount(BOB))));
        assertTrue(waitFor(() -> tree("getIcon", String.class, "away") == tree("getIconFor", Object.class, app.findAccount(DAN))));
        bob.send("<presence/>");
        dan.send("<presence/>");
        push(BOB, "", "");
        push(DAN, "", "");
    }

    /**
     * Job 17: on the contact list, the key 3 (d) moves the focus to dan. The right key, its hint
     * "Delete", deletes the letter; then, its hint "Close", it closes the typing.
     */
    @Test
    public void typingALetterFindsTheContact() throws Exception {
        Emulator.press(51);
        ChatService tree = Emulator.tree();
        assertTrue(waitFor(() -> tree.getSelectedItem() == app.findAccount(DAN)));
        MessageItem typed = app.getContactScreen().inputField;
        assertEquals("Delete", typed.getHint());
        Emulator.press(MainApp.rskCode);
        assertEquals("", typed.getText());
        assertEquals("Close", typed.getHint());
        Emulator.press(MainApp.rskCode);
        assertFalse(typed.isComposing());
    }

    /**
     * Job 17: All contacts open, cat then filed under "Gym", that group closed and focused: typing "c"
     * (the key 2 three times) finds cat under All contacts. The right key twice clears the search.
     */
    @Test
    public void typingALetterSkipsTheClosedGroup() throws Exception {
        Emulator.focus(app.findAccount(CAT));
        push(CAT, "", "<group>Gym</group>");
        assertTrue(waitFor(() -> app.findGroup("Gym") != null && app.findGroup("Gym").getMemberCount() == 1));
        Emulator.focus(app.findGroup("Gym"));
        for (int i = 0; i < 3; i++) {
            Emulator.press(50);
        }
        ChatService tree = Emulator.tree();
        boolean found = waitFor(() -> tree.getSelectedItem() == app.findAccount(CAT));
        Emulator.press(MainApp.rskCode);
        Emulator.press(MainApp.rskCode);
        push(CAT, "", "");
        assertTrue(String.valueOf(tree.getSelectedItem()), found);
    }

    /**
     * Job 18: bob's menu, options, link contacts, dan checked, OK: the server links dan to bob. The
     * notice's key leaves the focus where the user then puts it.
     */
    @Test
    public void contactsLinkedFromTheMenu() throws Exception {
        openMenuOf(app.findAccount(BOB));
        choose(16);
        choose(20);
        check(SignInScreen.class, app.findAccount(DAN).name);
        Object user = ((Map) field(ChatServer.class, "users").get(server)).get("ann");
        assertTrue(waitFor(() -> Arrays.asList(DAN).equals(((Map) get(user, "links")).get(BOB))));
        assertTrue(app.getCurrentScreen() instanceof InfoScreen);
        Emulator.press(MainApp.lskCode);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        ChatService tree = Emulator.tree();
        int focused = tree.getFocusedIndex();
        Thread.sleep(2500);
        assertEquals(focused, tree.getFocusedIndex());
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
    }

    /** Job 15: cat's menu, options, remove, yes: cat leaves ann's list and roster and is told. */
    @Test
    public void contactRemovedFromTheMenuLeavesListAndRoster() throws Exception {
        openMenuOf(app.findAccount(CAT));
        choose(16);
        choose(19);
        assertTrue(app.getCurrentScreen() instanceof InfoScreen);
        Emulator.press(MainApp.lskCode); // yes
        cat.expect(tag("presence", "from", ANN, "type", "unsubscribed"));
        annPc.expect(tag("item", "jid", CAT, "subscription", "remove"));
        // The pushes of the cancelled subscriptions list cat again until the removal's push comes.
        assertTrue(waitFor(() -> app.findAccount(CAT) == null));
        assertTrue(app.getCurrentScreen() instanceof ContactListScreen);
    }

    /**
     * Job 18: ann's roster emptied on her other device while she was away, her next sign-in offers
     * the contacts she had; OK restores them to the roster and asks each again.
     */
    @Test
    public void contactsRestoredAfterTheRosterWasEmptied() throws Exception {
        app.signOut();
        for (String item : server.getRoster("ann")) {
            push(item.split(" ")[0], " subscription='remove'", "");
        }
        assertTrue(waitFor(() -> server.getRoster("ann").isEmpty()));
        Emulator.signIn(app, "ann", "secret"); // the offer may cover the contact list at once
        assertEquals(6, ((SignInScreen) waitFor(SignInScreen.class)).getState());
        Emulator.press(MainApp.lskCode); // OK: every contact is checked
        for (RawClient friend : new RawClient[] {bob, dan}) {
            friend.expect(tag("presence", "from", ANN, "type", "subscribe"));
        }
        assertTrue(waitFor(() -> app.findAccount(BOB) != null && app.findAccount(DAN) != null));
        Emulator.befriend(server, annPc, bob, cat, dan);
    }

    /**
     * Job 16: main menu, contacts, new group "Friends" with dan checked; its menu, options: rename
     * to "Pals", members (bob checked too), delete. Each step reaches the roster and the list.
     */
    @Test
    public void groupCreatedRenamedGivenAMemberAndDeleted() throws Exception {
        push(DAN, " name='Danny'", "");
        assertTrue(waitFor(() -> app.findAccount(DAN) != null && "Danny".equals(app.findAccount(DAN).displayName)));
        Emulator.press(MainApp.lskCode);
        choose(1);
        choose(54);
        enterText("Friends");
        check(GroupScreen.class, "Danny");
        annPc.mark = annPc.expect(tag("item", "jid", DAN, "name", "Danny") + "<group>Friends</group></item>").end();
        settled();
        assertEquals(Arrays.asList(app.findAccount(DAN)), app.findGroup("Friends").getMembers());

        openMenuOf(app.findGroup("Friends"));
        choose(17);
        choose(22);
        enterText("Pals");
        annPc.mark = annPc.expect(tag("item", "jid", DAN, "name", "Danny") + "<group>Pals</group></item>").end();
        settled();
        assertNull(app.findGroup("Friends"));

        openMenuOf(app.findGroup("Pals"));
        choose(17);
        choose(21);
        check(GroupScreen.class, app.findAccount(BOB).displayName);
        annPc.mark = annPc.expect(tag("item", "jid", BOB) + "(<group>[^<]*</group>)*<group>Pals</group></item>").end();
        settled();
        assertTrue(app.findGroup("Pals").getMembers().containsAll(Arrays.asList(app.findAccount(BOB), app.findAccount(DAN))));

        openMenuOf(app.findGroup("Pals"));
        choose(17);
        choose(23);
        Emulator.press(MainApp.lskCode); // yes
        annPc.mark = annPc.expect(tag("item", "jid", DAN, "name", "Danny") + "(?!<group>)").end();
        assertNull(app.findGroup("Pals"));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }



    /**
     * Waits until the program has handled what the server sent it so far (its copies of the pushes
     * that annPc saw): it answers bob's ping after those.
     */
    private static void settled() throws Exception {
        bob.send("<iq type='get' id='settled' to='" + ANN + "/j2me'><ping xmlns='urn:xmpp:ping'/></iq>");
        bob.mark = bob.expect(tag("iq", "id", "settled", "type", "result")).end();
    }

    /** ann's other device sets the roster item of jid with these attributes and groups. */
    private static void push(String jid, String attributes, String groups) throws Exception {
        annPc.send("<iq type='set' id='push'><query xmlns='jabber:iq:roster'><item jid='" + jid + "'" + attributes + ">" + groups
                + "</item></query></iq>");
    }

    /** What the contact tree's private method gives for the argument. */
    private static Object tree(String method, Class type, Object argument) throws Exception {
        java.lang.reflect.Method m = ChatService.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(Emulator.tree(), argument);
    }

    /** In the contact chooser (the group member editor, the link form), checks the row and saves. */
    private static void check(Class screen, String row) throws Exception {
        assertTrue(waitFor(() -> screen.isInstance(app.getCurrentScreen())));
        CheckList rows = (CheckList) app.getCurrentScreen().items[0];
        int index = Arrays.asList(rows.getItems()).indexOf(row);
        assertTrue(Arrays.toString(rows.getItems()), index >= 0);
        for (int n = 0; n < rows.getItems().length && rows.getFocusedIndex() != index; n++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
    }

}
