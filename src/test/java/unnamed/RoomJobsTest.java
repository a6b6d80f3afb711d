package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.field;
import static unnamed.Emulator.tag;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Group chats and chat rooms against the chat server stand-in: ann is the program (bob is in her
 * contact group Friends), bob a raw socket client.
 */
public class RoomJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost", MUC = "@conference.chat.localhost",
            MUC_USER = "http://jabber.org/protocol/muc#user";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob;

    @BeforeClass
    public static void signInBoth() throws Exception {
        server = Emulator.startServer("ann", "bob");
        // Before the program signs in, ann (from another client) puts bob in her group Friends.
        RawClient annElsewhere = new RawClient("ann", null, false);
        bob = new RawClient();
        annElsewhere.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + BOB + "' name='bob'>"
                + "<group>Friends</group></item></query></iq><presence to='" + BOB + "' type='subscribe'/>");
        bob.expect(tag("presence", "from", ANN, "type", "subscribe"));
        bob.send("<presence to='" + ANN + "' type='subscribed'/><presence to='" + ANN + "' type='subscribe'/>");
        annElsewhere.expect(tag("presence", "from", BOB, "type", "subscribe"));
        annElsewhere.send("<presence to='" + BOB + "' type='subscribed'/>");
        assertTrue(waitFor(() -> server.getRoster("ann").contains(BOB + " both")));
        annElsewhere.close();
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(waitFor(() -> app.findGroup("Friends") != null && app.findGroup("Friends").canChat()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onlyNewTraffic() {
        bob.mark = bob.in.length();
        app.showMainScreen();
    }

    /** Job 25: "Chat" in the popup of group Friends invites bob to a group chat; both talk in it. */
    @Test
    public void groupChatWithAContactGroupReachesBobBothWays() throws Exception {
        openPopupOf(app.findGroup("Friends"));
        app.keyPressed(Emulator.FIRE); // "Chat", the first entry
        bob.expect(tag("invite", "from", ANN));
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen));
        ChatScreen chat = app.getChatScreen();
        chat.onTextEntered("hi friends");
        bob.expect(tag("message", "from", "friends" + MUC + "/ann", "type", "groupchat") + "<body>hi friends</body>");
        bob.send("<message to='friends" + MUC + "' type='groupchat'><body>hi ann</body></message>");
        assertTrue(waitFor(() -> shows(chat.findContact("friends"), "hi ann")));
    }

    /** Job 26: "Join room" lists bob's password room with a lock; it refuses a wrong password, joins with the right one. */
    @Test
    public void lockedRoomOfTheListJoinsOnlyWithItsPassword() throws Exception {
        bobMakesRoom("lounge", null);
        bobMakesRoom("vault", "pw");
        app.showChatRoomScreen(1);
        app.keyPressed(MainApp.lskCode); // search all rooms
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items[0] instanceof CheckList));
        CheckList rooms = (CheckList) app.getCurrentScreen().items[0];
        List<String> names = Arrays.asList(rooms.getItems());
        int lounge = names.indexOf("lounge (1/50)"), vault = names.indexOf("vault (1/50)");
        assertFalse(rooms.getSelectedFlags()[lounge]);
        assertTrue(rooms.getSelectedFlags()[vault]);
        for (int i = 0; i < names.size() && rooms.getFocusedIndex() != vault; i++) {
            app.keyPressed(Emulator.DOWN);
        }
        app.keyPressed(Emulator.FIRE);
        enterPassword("wrong");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 40));
        assertEquals(MainApp.getText(Strings.ROOM_ERROR_AUTH), ((InfoScreen) app.getCurrentScreen()).message2);
        app.keyPressed(MainApp.lskCode);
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
        app.showChatRoomScreen(3);
        ((TextField) app.getCurrentScreen().items[1]).setText("safe");
        app.keyPressed(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items.length == 3));
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[1]).setText("pw2");
        ((TextField) form.items[2]).setText("pw3");
        app.keyPressed(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen));
        assertEquals(MainApp.getText(Strings.PASSWORD_MISMATCH), ((InfoScreen) app.getCurrentScreen()).message2);
        app.keyPressed(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() == form));
        ((TextField) form.items[2]).setText("pw2");
        app.keyPressed(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().findContact("safe") != null));
        bob.send("<iq type='get' id='info-safe' to='safe" + MUC + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
        bob.expect(tag("iq", "id", "info-safe", "type", "result") + ".*?" + tag("feature", "var", "muc_passwordprotected"));
    }

    /** Job 27: ann makes member bob owner from her room's members list, and member again from its owners list. */
    @Test
    public void memberMadeOwnerAndBackFromTheRoleLists() throws Exception {
        annCreatesRoom("board");
        bob.send(bobJoins("board"));
        // an invitation makes the invitee a member of the room
        bob.send("<message to='board" + MUC + "'><x xmlns='" + MUC_USER + "'><invite to='" + BOB + "'/></x></message>");
        bob.expect(tag("invite", "from", BOB));
        assertEquals(Arrays.asList("bob"), roleList("board", 17)); // "Members"
        app.keyPressed(MainApp.lskCode);
        bob.expect(tag("presence", "from", "board" + MUC + "/bob") + "<x[^>]*>" + tag("item", "affiliation", "owner"));
        List<String> owners = roleList("board", 18); // "Owners"
        assertEquals(Arrays.asList("ann", "bob"), owners);
        CheckList picker = (CheckList) app.getCurrentScreen().items[0];
        for (int i = 0; i < owners.size() && picker.getFocusedIndex() != owners.indexOf("bob"); i++) {
            app.keyPressed(Emulator.DOWN);
        }
        bob.mark = bob.in.length();
        app.keyPressed(MainApp.lskCode);
        bob.expect(tag("presence", "from", "board" + MUC + "/bob") + "<x[^>]*>" + tag("item", "affiliation", "member"));
    }

    /** Job 28: a joined room heads the recent rooms; "Clear group chats" in their popup empties them, stored ones too. */
    @Test
    public void clearGroupChatsEmptiesTheRecentRooms() throws Exception {
        annCreatesRoom("corner");
        RecentItemList recent = app.getRecentRooms();
        assertEquals("corner", ((RosterEntry) recent.getItems().elementAt(0)).jid);
        assertNotNull(MessageStore.loadRecentRooms());
        app.showMainScreen();
        openPopupOf(recent);
        app.keyPressed(Emulator.UP); // from the first entry round to the last, "Clear group chats"
        app.keyPressed(Emulator.FIRE);
        assertEquals(0, recent.getCount());
        assertNull(MessageStore.loadRecentRooms());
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

    /** "Create public room" of the rooms popup; done when its chat shows. */
    private static void annCreatesRoom(String room) throws Exception {
        app.showChatRoomScreen(2);
        ((TextField) app.getCurrentScreen().items[1]).setText(room);
        app.keyPressed(MainApp.lskCode);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && app.getChatScreen().findContact(room) != null));
    }

    /** Types the password into the room's password prompt and joins. */
    private static void enterPassword(String password) throws Exception {
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatRoomScreen && app.getCurrentScreen().items[1] instanceof TextField));
        ((TextField) app.getCurrentScreen().items[1]).setText(password);
        app.keyPressed(MainApp.lskCode);
    }

    /** Chooses a list (15-18) of the room's "Role" submenu; returns the names the chat screen then lists. */
    private static List<String> roleList(String room, int type) throws Exception {
        ChatScreen chat = app.getChatScreen();
        chat.addToChat(chat.findContact(room));
        chat.onItemChosen(new MessageItem(type, "list"));
        assertTrue(waitFor(() -> app.getCurrentScreen() == chat && chat.items[0] instanceof CheckList));
        return Arrays.asList(((CheckList) chat.items[0]).getItems());
    }

    /** Moves the contact list's focus onto the node with DOWN and opens its popup with FIRE. */
    private static void openPopupOf(Object node) throws Exception {
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        if (app.getCurrentScreen().dialogStack != null) {
            app.keyPressed(MainApp.rskCode); // a popup still open closes first
        }
        ChatService list = (ChatService) app.getCurrentScreen().items[0];
        for (int i = 0; i < 20 && list.getSelectedItem() != node; i++) {
            app.keyPressed(Emulator.DOWN);
        }
        assertSame(node, list.getSelectedItem());
        app.keyPressed(Emulator.FIRE);
    }

    /** Whether the chat screen shows the line in its conversation with chat. */
    private static boolean shows(Object chat, String text) throws Exception {
        ConversationView view = (ConversationView) field(ChatScreen.class, "chatModel").get(app.getChatScreen());
        int index = view.getConversations().indexOf(chat);
        Vector<?> lists = (Vector) field(ConversationView.class, "messageLists").get(view);
        Vector<?> lines = index < 0 ? new Vector() : (Vector) lists.elementAt(index);
        return lines.stream().anyMatch(line -> text.equals(((Item) line).text));
    }


}
