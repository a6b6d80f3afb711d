package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.tag;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Group chats and chat rooms against the chat server stand-in: ann is the program (bob is in her
 * contact group Friends, carl in Work), bob and carl raw socket clients.
 */
public class RoomJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost", CARL = "carl@chat.localhost",
            MUC = "@conference.chat.localhost", MUC_USER = "http://jabber.org/protocol/muc#user";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob, carl;

    @BeforeClass
    public static void signInBoth() throws Exception {
        server = Emulator.startServer("ann", "bob", "carl");
        // Before the program signs in, ann (from another client) puts bob in her group Friends and carl in Work.
        RawClient annElsewhere = new RawClient("ann", null, false);
        bob = new RawClient();
        carl = new RawClient("carl", null, false);
        befriend(annElsewhere, bob, BOB, "Friends");
        befriend(annElsewhere, carl, CARL, "Work");
        annElsewhere.close();
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(waitFor(() -> app.findGroup("Friends") != null && app.findGroup("Friends").canChat()));
    }

    /** ann and the user of client are each other's contacts, in ann's group. */
    private static void befriend(RawClient ann, RawClient client, String jid, String group) throws Exception {
        ann.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + jid + "'>"
                + "<group>" + group + "</group></item></query></iq><presence to='" + jid + "' type='subscribe'/>");
        client.expect(tag("presence", "from", ANN, "type", "subscribe"));
        client.send("<presence to='" + ANN + "' type='subscribed'/><presence to='" + ANN + "' type='subscribe'/>");
        ann.expect(tag("presence", "from", jid, "type", "subscribe"));
        ann.send("<presence to='" + jid + "' type='subscribed'/>");
        assertTrue(waitFor(() -> server.getRoster("ann").contains(jid + " both")));
        // the contact's client can take part in sessions (group chats)
        client.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='x' ver='1' ext='filetransfer'/></presence>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onlyNewTraffic() {
        bob.mark = bob.in.length();
        carl.mark = carl.in.length();
        app.showMainScreen();
    }

    /**
     * Job 25: "Chat" in the popup of group Friends invites bob to a group chat; both talk in it. Its
     * "Group call" says that no one in it can take a call.
     */
    @Test
    public void groupChatWithAContactGroupReachesBobBothWays() throws Exception {
        Emulator.openMenuOf(app.findGroup("Friends"));
        Emulator.press(Emulator.FIRE); // "Chat", the first entry
        bob.expect(tag("invite", "from", ANN));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen));
        ChatScreen chat = app.getChatScreen();
        Emulator.press(Emulator.FIRE); // the line to send
        Emulator.enterText("hi friends");
        bob.expect(tag("message", "from", "friends" + MUC + "/ann", "type", "groupchat") + "<body>hi friends</body>");
        bob.send("<message to='friends" + MUC + "' type='groupchat'><body>hi ann</body></message>");
        assertTrue(waitFor(() -> Emulator.shows(chat.findContact("friends"), "hi ann")));
        Emulator.press(MainApp.lskCode);
        Emulator.choose("Group call"); // bob's client takes no calls
        assertEquals("No one in this chat can take a call.", ((InfoScreen) waitFor(InfoScreen.class)).message);
    }

    /**
     * Job 25: two group chats started from the contact picker (bob ticked) each get a room of their
     * own; the second's "add contacts" entry offers carl and invites him to that room.
     */
    @Test
    public void pickedGroupChatsGetOwnRoomsAndInviteMore() throws Exception {
        String first = pickedGroupChatWithBob(), second = pickedGroupChatWithBob();
        assertNotEquals(first, second);
        assertFalse(second, second.contains(" "));
        Emulator.press(MainApp.lskCode);
        Emulator.choose(4); // "add contacts": those neither in the group chat nor its owner
        SignInScreen picker = (SignInScreen) Emulator.waitFor(SignInScreen.class);
        CheckList contacts = (CheckList) picker.items[0];
        assertEquals(Arrays.asList("carl"), Arrays.asList(contacts.getItems()));
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        carl.expect(tag("message", "from", second) + tag("x", "xmlns", MUC_USER) + tag("invite", "from", ANN));
    }

    /** Job 25: the write box of a group chat from the picker names it by its contacts, as its tab does. */
    @Test
    public void pickedGroupChatsWriteBoxNamesItsContacts() throws Exception {
        pickedGroupChatWithBob();
        Emulator.press(Emulator.FIRE); // the line to send
        assertEquals(MainApp.getText(Strings.FMT_SEND_TO, "bob"), MainApp.getCustomScreen().getTitle());
        Emulator.enterText("");
    }

    /** Main menu, "group chat" picker, bob ticked: bob's invitation; returns the room's address. */
    private static String pickedGroupChatWithBob() throws Exception {
        bob.mark = bob.in.length();
        app.showMainScreen();
        Emulator.press(MainApp.lskCode);
        Emulator.choose(1);
        Emulator.choose(9);
        ListScreen2 picker = Emulator.waitFor(SignInScreen.class);
        CheckList contacts = (CheckList) picker.items[0];
        for (int i = 0; i < 5 && !"bob".equals(contacts.getItems()[contacts.getFocusedIndex()]); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        String room = bob.expect("<message[^>]*from=\"([^\"]+)\"[^>]*>" + tag("x", "xmlns", MUC_USER) + tag("invite", "from", ANN)).group(1);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen));
        return room;
    }

    /**
     * Job 26: a search by a name no room has finds none; "Join room" lists bob's password room with
     * a lock; it refuses a wrong password, joins with the right one.
     */
    @Test
    public void lockedRoomOfTheListJoinsOnlyWithItsPassword() throws Exception {
        bobMakesRoom("lounge", null);
        bobMakesRoom("vault", "pw");
        roomsMenu("Search rooms by name");
        ((TextField) app.getCurrentScreen().items[1]).setText("nowhere");
        Emulator.press(MainApp.lskCode);
        String none = MainApp.getText(Strings.NO_RESULT);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && none.equals(((InfoScreen) app.getCurrentScreen()).message)));
        roomsMenu("Search all rooms");
        Emulator.press(MainApp.lskCode); // search
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items[0] instanceof CheckList));
        CheckList rooms = (CheckList) app.getCurrentScreen().items[0];
        List<String> names = Arrays.asList(rooms.getItems());
        int lounge = names.indexOf("lounge (1/50)"), vault = names.indexOf("vault (1/50)");
        assertFalse(rooms.getSelectedFlags()[lounge]);
        assertTrue(rooms.getSelectedFlags()[vault]);
        for (int i = 0; i < names.size() && rooms.getFocusedIndex() != vault; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        enterPassword("wrong");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 40));
        assertEquals(MainApp.getText(Strings.ROOM_ERROR_AUTH), ((InfoScreen) app.getCurrentScreen()).message);
        Emulator.press(MainApp.lskCode);
        enterPassword("pw");
        bob.expect(tag("presence", "from", "vault" + MUC + "/ann"));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen));
    }

    /**
     * Job 26: "Create private room" asks the password twice and refuses two different entries; with
     * the same one twice the new room is password protected, as bob's disco#info of it tells.
     */
    @Test
    public void roomCreatedWithAPasswordAsksItTwice() throws Exception {
        roomsMenu("Create private room");
        ((TextField) app.getCurrentScreen().items[1]).setText("safe");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items.length == 3));
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[1]).setText("pw2");
        ((TextField) form.items[2]).setText("pw3");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen));
        assertEquals(MainApp.getText(Strings.PASSWORD_MISMATCH), ((InfoScreen) app.getCurrentScreen()).message);
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() == form));
        ((TextField) form.items[2]).setText("pw2");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().findContact("safe") != null));
        bob.send("<iq type='get' id='info-safe' to='safe" + MUC + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
        bob.expect(tag("iq", "id", "info-safe", "type", "result") + ".*?" + tag("feature", "var", "muc_passwordprotected"));
    }

    /**
     * Job 27: in a room ann owns, from the occupants' popup she makes bob moderator, kicks carl and
     * bans bob; her Moderators list takes bob back to participant; bob kicking carl shows as a kick.
     */
    @Test
    public void occupantsModeratedFromTheRoomScreens() throws Exception {
        annCreatesRoom("court");
        bob.send(bobJoins("court"));
        carl.send(bobJoins("court").replace("/bob", "/carl"));
        bob.expect(tag("presence", "from", "court" + MUC + "/carl"));
        occupantAction("bob", 21); // "Make moderator"
        bob.expect(tag("presence", "from", "court" + MUC + "/bob") + tag("x", "xmlns", MUC_USER) + tag("item", "role", "moderator"));
        bob.send("<iq type='set' id='k1' to='court" + MUC + "'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                + "<item nick='carl' role='none'/></query></iq>");
        String kicked = MainApp.getText(Strings.FMT_KICKED, "carl");
        assertTrue(waitFor(() -> Emulator.shows(app.getChatScreen().findContact("court"), kicked)));
        carl.send(bobJoins("court").replace("/bob", "/carl"));
        carl.mark = carl.in.length();
        occupantAction("carl", 13); // "Kick"
        carl.expect(tag("presence", "from", "court" + MUC + "/carl", "type", "unavailable") + ".*?" + tag("status", "code", "307"));
        bob.mark = bob.in.length();
        List<String> moderators = roleList("court", 15); // "Moderators"
        CheckList picker = (CheckList) app.getCurrentScreen().items[0];
        for (int i = 0; i < moderators.size() && picker.getFocusedIndex() != moderators.indexOf("bob"); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(MainApp.lskCode); // "Make participant"
        bob.expect(tag("presence", "from", "court" + MUC + "/bob") + tag("x", "xmlns", MUC_USER) + tag("item", "role", "participant"));
        occupantAction("bob", 20); // "Ban"
        bob.expect(tag("presence", "from", "court" + MUC + "/bob", "type", "unavailable") + ".*?" + tag("status", "code", "301"));
    }

    /**
     * Job 28: a room left while chat rooms are hidden in the General settings: ann's own leave is
     * read, and bob's next line still reaches her.
     */
    @Test
    public void roomLeftWhileChatRoomsAreHidden() throws Exception {
        annCreatesRoom("attic");
        Object attic = app.getChatScreen().findContact("attic");
        toggleRoomsHidden();
        try {
            Emulator.onEventThread(() -> app.openChatAndShow(attic));
            Emulator.press(MainApp.lskCode);
            Emulator.choose(2); // "Leave room"
            bob.send("<message to='" + ANN + "' type='chat'><body>still here</body></message>");
            assertTrue(waitFor(() -> Emulator.shows(app.findAccount(BOB), "still here")));
        } finally {
            toggleRoomsHidden();
        }
    }

    /** "Hide chat rooms" of the General settings ticked or cleared, and saved. */
    private static void toggleRoomsHidden() throws Exception {
        app.openCaptureSettings(1);
        CaptureSettingsScreen general = (CaptureSettingsScreen) app.getCurrentScreen();
        general.selectItem((CheckItem) Emulator.field(CaptureSettingsScreen.class, "hideChatRoomsItem").get(general));
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }

    /** "People in the room" of the room's chat (the room from the recent rooms), FIRE on the occupant, the popup's entry. */
    private static void occupantAction(String nick, int entry) throws Exception {
        app.showMainScreen();
        Emulator.openMenuOf(app.getRecentRooms().findByName("court"));
        ChatScreen chat = (ChatScreen) Emulator.waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose(5); // "People in the room"
        assertTrue(waitFor(() -> app.getCurrentScreen() == chat && chat.items[0] instanceof CheckList));
        CheckList occupants = (CheckList) chat.items[0];
        for (int i = 0; i < 4 && !nick.equals(occupants.getItems()[occupants.getFocusedIndex()]); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.choose(entry);
    }

    /**
     * Job 27: ann's room has no admins, which its admins list says; she makes member bob owner from
     * the members list, and member again from its owners list.
     */
    @Test
    public void memberMadeOwnerAndBackFromTheRoleLists() throws Exception {
        annCreatesRoom("board");
        bob.send(bobJoins("board"));
        roleMenu("board", 16); // "Admins"
        String none = MainApp.getText(Strings.NO_ADMINS);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && none.equals(((InfoScreen) app.getCurrentScreen()).message)));
        // an invitation makes the invitee a member of the room
        bob.send("<message to='board" + MUC + "'><x xmlns='" + MUC_USER + "'><invite to='" + BOB + "'/></x></message>");
        bob.expect(tag("invite", "from", BOB));
        assertEquals(Arrays.asList("bob"), roleList("board", 17)); // "Members"
        Emulator.press(MainApp.lskCode);
        bob.expect(tag("presence", "from", "board" + MUC + "/bob") + "<x[^>]*>" + tag("item", "affiliation", "owner"));
        List<String> owners = roleList("board", 18); // "Owners"
        assertEquals(Arrays.asList("ann", "bob"), owners);
        CheckList picker = (CheckList) app.getCurrentScreen().items[0];
        for (int i = 0; i < owners.size() && picker.getFocusedIndex() != owners.indexOf("bob"); i++) {
            Emulator.press(Emulator.DOWN);
        }
        bob.mark = bob.in.length();
        Emulator.press(MainApp.lskCode);
        bob.expect(tag("presence", "from", "board" + MUC + "/bob") + "<x[^>]*>" + tag("item", "affiliation", "member"));
    }

    /**
     * Job 28: joined rooms head the recent rooms, the last one listed at once. FIRE on a joined one
     * shows its chat; a closed one is joined again by FIRE on it, in the recent rooms as in the room
     * list; "Leave all rooms and clear list" in their popup leaves every room, closes the chats and
     * empties the group, stored rooms too.
     */
    @Test
    public void recentRoomsEnteredAndAllLeft() throws Exception {
        annCreatesRoom("nook");
        app.showMainScreen();
        Emulator.focus(app.getRecentRooms().findByName("nook")); // the recent rooms open
        annCreatesRoom("corner");
        RecentItemList recent = app.getRecentRooms();
        RosterEntry corner = recent.findByName("corner"), nook = recent.findByName("nook");
        assertSame(corner, recent.getItems().elementAt(0));
        app.showMainScreen();
        Emulator.focus(corner);
        bob.send(bobJoins("corner") + bobJoins("nook"));
        bob.expect(tag("presence", "from", "nook" + MUC + "/bob"));
        for (RosterEntry room : new RosterEntry[] {nook, corner}) {
            app.showMainScreen();
            Emulator.openMenuOf(room); // joined: its chat
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().getCurrentItem() == room));
            Emulator.press(MainApp.lskCode);
            Emulator.choose(2); // "Leave room"
            bob.expect(tag("presence", "from", room.jid + MUC + "/ann", "type", "unavailable"));
            bob.mark = bob.in.length();
        }
        app.showMainScreen();
        Emulator.openMenuOf(nook); // closed: joined again
        bob.expect(tag("presence", "from", "nook" + MUC + "/ann") + tag("x", "xmlns", MUC_USER) + tag("item", "role", "moderator"));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().getCurrentItem() == nook));
        roomsMenu("Search all rooms");
        Emulator.press(MainApp.lskCode); // search
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items[0] instanceof CheckList));
        CheckList rooms = (CheckList) app.getCurrentScreen().items[0];
        for (int i = 0; i < 20 && !rooms.getItems()[rooms.getFocusedIndex()].startsWith("corner "); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        bob.expect(tag("presence", "from", "corner" + MUC + "/ann") + tag("x", "xmlns", MUC_USER) + tag("item", "role", "moderator"));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().getCurrentItem() == app.getChatScreen().findContact("corner")));
        bob.mark = bob.in.length();
        app.showMainScreen();
        Emulator.openMenuOf(recent);
        Emulator.press(Emulator.UP); // from the first entry round to the last, "Leave all rooms and clear list"
        Emulator.press(Emulator.FIRE);
        bob.expect(tag("presence", "from", "corner" + MUC + "/ann", "type", "unavailable"));
        bob.expect(tag("presence", "from", "nook" + MUC + "/ann", "type", "unavailable"));
        assertNull(app.getChatScreen().findContact("corner"));
        assertNull(app.getChatScreen().findContact("nook"));
        assertEquals(0, recent.getCount());
        assertNull(MessageStore.loadRecentRooms());
    }

    /**
     * Job 49: ":)" typed to bob, his ":(" back and his ";)" in a room ann made show as the
     * emoticon images on the chat screen.
     */
    @Test
    public void emoticonsDrawnInSentReceivedAndRoomLines() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose(12); // "Chat"
        Emulator.enterText("hi :)");
        bob.expect("<body>hi :\\)</body>");
        bob.send("<message to='" + ANN + "' type='chat'><body>:( bye</body></message>");
        assertTrue(waitFor(() -> drawn(":)") && drawn(":(")));
        annCreatesRoom("den");
        bob.send(bobJoins("den") + "<message to='den" + MUC + "' type='groupchat'><body>;)</body></message>");
        assertTrue(waitFor(() -> drawn(";)")));
    }

    /** The chats' bar over a room's chat, whose name it cuts short, shows the chats before it on its left, and not the room again on its right. */
    @Test
    public void chatsBarPlacesARoomWithALongNameAmongTheChats() throws Exception {
        annCreatesRoom("first");
        annCreatesRoom("aroomwhosenameislongerthanthebar");
        String label = "[" + ((RosterEntry) app.getChatScreen().getCurrentItem()).jid + "]";
        List<String> texts = new java.util.ArrayList<>();
        Emulator.paint((what, x, y) -> texts.add(String.valueOf(what)));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("[first")) && texts.stream().noneMatch(t -> t.contains(label)));
    }

    /** Whether the screen, painted now, draws the image that the emoticon code stands for. */
    private static boolean drawn(String code) throws Exception {
        Image face = Item.parse(code).getPartImage(0);
        List<Object> drawn = new java.util.ArrayList<>();
        Emulator.paint((what, x, y) -> drawn.add(what));
        return drawn.contains(face);
    }

    /** bob makes a room and configures it (with a password when one is given). */
    private static void bobMakesRoom(String room, String password) throws Exception {
        bob.send(bobJoins(room));
        bob.expect(tag("presence", "from", room + MUC + "/bob") + ".*?" + tag("status", "code", "201"));
        String form = password == null ? "" : "<field var='muc#roomconfig_passwordprotectedroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_roomsecret'><value>" + password + "</value></field>";
        bob.send("<iq type='set' id='cfg-" + room + "' to='" + room + MUC + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'>" + form + "</x></query></iq>");
        bob.expect(tag("iq", "id", "cfg-" + room, "type", "result"));
    }

    /** bob's presence that joins the room. */
    private static String bobJoins(String room) {
        return "<presence to='" + room + MUC + "/bob'><x xmlns='http://jabber.org/protocol/muc'></x></presence>";
    }

    /** "Create public room" of the recent rooms' popup; done when its chat shows. */
    private static void annCreatesRoom(String room) throws Exception {
        roomsMenu("Create public room");
        ((TextField) app.getCurrentScreen().items[1]).setText(room);
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().findContact(room) != null));
    }

    /** Back on the contact list, the entry of the recent rooms' popup. */
    private static void roomsMenu(String entry) throws Exception {
        app.showMainScreen();
        Emulator.openMenuOf(app.getRecentRooms());
        Emulator.choose(entry);
    }

    /** Types the password into the room's password prompt and joins. */
    private static void enterPassword(String password) throws Exception {
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items[1] instanceof TextField));
        ((TextField) app.getCurrentScreen().items[1]).setText(password);
        Emulator.press(MainApp.lskCode);
    }

    /** The room's chat from the recent rooms, "Change role" and its list type (15-18); returns the chat screen. */
    private static ChatScreen roleMenu(String room, int type) throws Exception {
        app.showMainScreen();
        Emulator.openMenuOf(app.getRecentRooms().findByName(room));
        ChatScreen chat = (ChatScreen) Emulator.waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose(19); // "Change role"
        Emulator.choose(type);
        return chat;
    }

    /** As roleMenu; returns the names the chat screen then lists. */
    private static List<String> roleList(String room, int type) throws Exception {
        ChatScreen chat = roleMenu(room, type);
        assertTrue(waitFor(() -> app.getCurrentScreen() == chat && chat.items[0] instanceof CheckList));
        return Arrays.asList(((CheckList) chat.items[0]).getItems());
    }
}
