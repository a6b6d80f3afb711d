package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.enterText;
import static unnamed.Emulator.get;
import static unnamed.Emulator.waitFor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Messages, files and templates as ann does them in the program, from its menus and keys, with
 * bob (RawClient) as her contact in her group "friends" on the chat server stand-in.
 */
public class MessageJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost";
    /** The logs of received files and of voice messages. */
    private static final int FILES = 6, VOICE = 7;
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob;

    @BeforeClass
    public static void signInBoth() throws Exception {
        server = Emulator.startServer("ann", "bob");
        app = Emulator.start();
        Capability ann = app.getActiveCapability();
        ann.setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        bob = new RawClient();
        // bob asks, ann files him under "friends" and accepts him, bob accepts her.
        bob.send("<presence to='" + ANN + "' type='subscribe'/>");
        assertTrue("bob's request", waitFor(() -> MainApp.getPendingContactCount() > 0));
        ann.updateRosterItem(BOB, null, 0, new String[] { "friends" });
        ann.sendSubscription(7, BOB, "0", 0);
        ann.sendSubscription(5, BOB, "0", 0);
        bob.expect(Emulator.tag("presence", "from", ANN, "type", "subscribe"));
        bob.send("<presence to='" + ANN + "' type='subscribed'/>");
        assertTrue("bob in friends", waitFor(() -> app.findGroup("friends") != null && app.findAccount(BOB).subscription == 3));
        // A file kept in ann's store, so that "My files" always has a list to show.
        offerFromBob("kept.jpg", null, new byte[] { 0 }, FILES);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each job starts on the contact list, the unread popup closed, and looks only at the traffic it makes. */
    @Before
    public void home() throws Exception {
        app.showMainScreen();
        if (popupShown()) {
            Emulator.press(MainApp.rskCode);
        }
        bob.mark = bob.in.length();
    }

    /**
     * Job 23: "Chat" on bob asks for the first line, sends it and shows the chat; back on the
     * contact list, FIRE while his answer is unread shows it in the chat.
     */
    @Test
    public void job23ChatWithAContact() throws Exception {
        Account contact = app.findAccount(BOB);
        if (app.getChatScreen() != null && app.getChatScreen().containsEntry(contact)) {
            app.getChatScreen().selectConversation(contact);
            app.getChatScreen().leaveChat(false);
        }
        Emulator.openMenuOf(contact);
        Emulator.choose(12); // "Chat"
        enterText("hi bob");
        bob.expect(Emulator.tag("message", "type", "chat") + "<body>hi bob</body>");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen));
        home(); // his answer comes while the contact list shows
        bob.send("<message to='" + ANN + "' type='chat'><body>hi ann</body></message>");
        assertTrue(waitFor(() -> MainApp.notificationIcon != -1)); // the notification icon
        Emulator.focus(contact);
        Emulator.press(Emulator.FIRE);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && Emulator.shows(contact, "hi ann")));
    }

    /** Job 23 with a community account linked (job 40): the chat menu's "Send my address" lists it, and the address picked reaches bob. */
    @Test
    public void job23SendMyLinkedAddress() throws Exception {
        Emulator.mainMenu("Options", "Add linked account");
        ServerSettingScreen list = (ServerSettingScreen) waitFor(ServerSettingScreen.class);
        String network = (String) ((Vector) get(list, "accountList")).elementAt(0);
        Emulator.press(Emulator.FIRE); // the first network offered
        assertTrue("the account form", waitFor(() -> app.getCurrentScreen() != list && app.getCurrentScreen() instanceof ServerSettingScreen));
        ((TextField) get(app.getCurrentScreen(), "userNameField")).setText("ann.smith");
        ((TextField) get(app.getCurrentScreen(), "passwordField")).setText("pw");
        Emulator.press(MainApp.lskCode);
        assertTrue("linked", waitFor(() -> app.getServiceNames() != null && app.getServiceNames().contains(network)));
        home();
        boolean chatting = app.getChatScreen() != null && app.getChatScreen().containsEntry(app.findAccount(BOB));
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose(12); // "Go to chat", or "Chat" and its first line
        if (!chatting) {
            enterText("hi");
        }
        waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose("Send my address");
        Emulator.choose("ann.smith (" + Account.getCommunityLabel(network) + ")");
        bob.expect(Emulator.tag("message", "type", "chat") + "<body>ann.smith@" + network + ".chat.localhost</body>");
    }

    /**
     * Job 23: from the chat, the unread popup's View shows bob's message, whose "Go to chat" leads back
     * to the chat; closed there, the chat shows again, and bob's next line shows in it.
     */
    @Test
    public void job23ChatClosedAfterViewingAMessageTakesTheNextLine() throws Exception {
        Account contact = app.findAccount(BOB);
        boolean chatting = app.getChatScreen() != null && app.getChatScreen().containsEntry(contact);
        Emulator.openMenuOf(contact);
        Emulator.choose(12); // "Go to chat", or "Chat" and its first line
        if (!chatting) {
            enterText("hi");
        }
        waitFor(ChatScreen.class);
        Emulator.readAll();
        bob.send("<message to='" + ANN + "' type='normal'><body>still there?</body></message>");
        assertTrue(waitFor(MessageJobsTest::popupShown));
        Emulator.press(MainApp.lskCode); // View
        waitFor(SelectionScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose(1); // "Contact"
        Emulator.choose(12); // "Go to chat"
        waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose(2); // "Close chat"
        bob.send("<message to='" + ANN + "' type='chat'><body>back again</body></message>");
        assertTrue(waitFor(() -> Emulator.shows(app.getChatScreen().getCurrentItem(), "back again")));
    }

    /** Job 24: "Send message" on bob, a text typed: bob gets it as one normal message. */
    @Test
    public void job24MessageToAContact() throws Exception {
        menu(app.findAccount(BOB), "Send message");
        enterText("hello by message");
        bob.expect(Emulator.tag("message", "from", ANN + "/j2me", "type", "normal") + "<body>hello by message</body>");
    }

    /** Job 24: "Send message" on the group "friends", and "Message to all contacts" with bob ticked: each sends a group message. */
    @Test
    public void job24MessageToAGroupAndToAllContacts() throws Exception {
        menu(app.findGroup("friends"), "Message to group");
        enterText("hello friends");
        bob.expect(Emulator.tag("message", "type", "normal") + "<body>hello friends</body><x xmlns=\"chatapp:x:group\"");
        menu(null, "Send message");
        waitFor(SignInScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        enterText("hello all");
        bob.expect(Emulator.tag("message", "type", "normal") + "<body>hello all</body><x xmlns=\"chatapp:x:group\"");
    }

    /** Job 24: a message to the group "crew", emptied while it is written (bob filed back under friends alone), still ends as sent. */
    @Test
    public void job24MessageToAGroupEmptiedWhileWritten() throws Exception {
        app.getActiveCapability().updateRosterItem(BOB, null, 0, new String[] { "friends", "crew" });
        assertTrue(waitFor(() -> app.findGroup("crew") != null && app.findGroup("crew").getMemberCount() == 1));
        menu(app.findGroup("crew"), "Message to group");
        app.getActiveCapability().updateRosterItem(BOB, null, 0, new String[] { "friends" });
        assertTrue(waitFor(() -> app.findGroup("crew").getMemberCount() == 0));
        enterText("anyone?");
        assertEquals(MainApp.getText(Strings.MESSAGE_SENT), ((InfoScreen) waitFor(InfoScreen.class)).message);
    }

    /**
     * Every stanza is read whole when an element in it closes itself after a space ({@code <x />}).
     */
    @Test
    public void selfClosingElementWithASpaceKeepsItsStanzaWhole() throws Exception {
        List<String> events = new ArrayList<>();
        new ChatSession(new ResultListener() {
            public void onElementStart(String name, java.util.Hashtable attributes) {
                events.add("<" + name);
            }

            public void onElementEnd(String name) {
                events.add("/" + name);
            }

            public void onText(String text) {
            }
        }).parse(new java.io.StringReader("<message from='bob'><x xmlns='a' /><body>hi</body></message>"));
        assertEquals(Arrays.asList("<message", "<x", "/x", "<body", "/body", "/message"), events);
    }

    /**
     * Job 34: "Send file" on bob, three times: the file browser opens the first root, then a file (each
     * "Loading..." gives way to the list or the file); the left key sends it, bob gets its bytes in
     * as many 4096-byte chunks as the upload counts, and ann is told it went and is back on the contact list.
     */
    @Test
    public void job34SendFilesFromTheFileBrowser() throws Exception {
        byte[][] files = { "first file".getBytes("US-ASCII"), new byte[5000], new byte[4096] };
        for (int n = 0; n < files.length; n++) {
            String name = "send" + n + ".bin";
            FileConnection file = (FileConnection) Connector.open("file:///" + FileSystemRegistry.listRoots().nextElement() + name);
            if (!file.exists()) {
                file.create();
            }
            file.truncate(0);
            OutputStream out = file.openOutputStream();
            out.write(files[n]);
            out.close();
            file.close();
            home();
            Emulator.openMenuOf(app.findAccount(BOB)); // the file browser reads the focused contact once it has the roots
            Emulator.choose("Send file");
            FileTransferScreen screen = (FileTransferScreen) waitFor(FileTransferScreen.class);
            Emulator.press(Emulator.FIRE); // the first root
            // (the rows, ".." and the files, are built after the list, and the focus is set after them)
            assertTrue("the root's files", waitFor(() -> app.getCurrentScreen() == screen && ids(screen).contains(name) && screen.items.length == ids(screen).size() + 1 && screen.selectedIndex == 0));
            for (int i = 0; i < 40 && screen.selectedIndex != ids(screen).indexOf(name) + 1; i++) { // row 0 is ".."
                Emulator.press(Emulator.DOWN);
                Thread.sleep(50); // a DOWN before the rows are first drawn scrolls instead of moving the focus
            }
            assertEquals(ids(screen).indexOf(name) + 1, screen.selectedIndex);
            Emulator.press(Emulator.FIRE);
            assertTrue("the file", waitFor(() -> app.getCurrentScreen() == screen && get(screen, "currentFile") != null));
            bob.mark = bob.in.length();
            Emulator.press(MainApp.lskCode); // send
            assertArrayEquals(files[n], bob.download("chatapp:x:file", ANN));
            assertEquals(name, (files[n].length + 4095) / 4096, app.chunkCount);
            Emulator.assertConfirmedOnTheContactList(MainApp.getText(Strings.SENT));
        }
    }

    /**
     * Job 32: bob's voice message opened with the unread popup's View shows its length and date (no note, as none was sent); its
     * "Get" link downloads it byte for byte. It plays with the playback dialog, which gives way to
     * the message when it has played to its end; the message stays on the server.
     */
    @Test
    public void job32ListenToAVoiceMessage() throws Exception {
        byte[] voice = new byte[6 + 150]; // the AMR magic and 150 empty 20 ms frames: 3 s
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, voice, 0, 6);
        Arrays.fill(voice, 6, voice.length, (byte) 0x7C);
        String id = viewOnThePopup("VM1.amr", voice, VOICE);
        FileTransferScreen screen = (FileTransferScreen) app.getCurrentScreen();
        String date = MainApp.getText(Strings.VOICE_DATE, MessageItem.formatDate(System.currentTimeMillis()));
        assertTrue(texts(screen).toString(), texts(screen).contains(MainApp.getText(Strings.VOICE_DURATION, "3"))
                && texts(screen).stream().anyMatch(text -> text.startsWith(date))
                && texts(screen).stream().noneMatch(text -> text.startsWith(MainApp.getText(Strings.NOTE)))); // sent without a note
        Emulator.pressLink(screen, "confirmButton");
        assertTrue("the download", waitFor(() -> get(screen, "fileData") != null));
        assertArrayEquals(voice, (byte[]) get(screen, "fileData"));
        Emulator.pressLink(screen, "confirmButton"); // play
        assertTrue("the playback dialog", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen
                && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 66));
        assertTrue("playing", waitFor(() -> (Boolean) get(screen, "mediaPlaying")));
        assertTrue("back on the message", waitFor(() -> app.getCurrentScreen() == screen));
        Emulator.press(MainApp.lskCode);
        assertTrue(id + " kept", ids(openMyFiles()).contains(id));
    }

    /**
     * Job 35: "My files" lists bob's files by name, with the note of the one sent with a note; FIRE
     * opens one (name and size shown) and its forward link forwards it to bob; the left key deletes it
     * from the store, and "The file was deleted." gives way to the list. The filter "Voice messages"
     * lists bob's voice message.
     */
    @Test
    public void job35OpenForwardAndDeleteOwnMedia() throws Exception {
        String id = offerFromBob("own.jpg", null, new byte[3000], FILES);
        offerFromBob("noted.jpg", "the plan", new byte[] { 1 }, FILES);
        String voice = offerFromBob("VM35.amr", null, "#!AMR\n|".getBytes("US-ASCII"), VOICE);
        FileTransferScreen screen = openMyFiles();
        assertTrue(Arrays.asList((String[]) Emulator.field(CheckList.class, "subtitles").get(get(screen, "mediaList"))).containsAll(Arrays.asList(
                MainApp.getText(Strings.FILE_FROM, "own.jpg"), MainApp.getText(Strings.FILE_FROM, "noted.jpg") + ", " + MainApp.getText(Strings.NOTE) + ": the plan")));
        focus(screen, id);
        Emulator.press(Emulator.FIRE); // open
        assertEquals("own.jpg", ((MessageItem) get(screen, "currentFile")).sender);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(MainApp.getText(Strings.FILE_FROM, "own.jpg"),
                MainApp.getText(Strings.FILE_SIZE, "2"))));
        forwardToBob(screen, id);
        FileTransferScreen list = openMyFiles();
        focus(list, id);
        Emulator.press(MainApp.lskCode);
        waitFor(InfoScreen.class);
        Emulator.press(MainApp.lskCode); // OK to the delete question
        assertTrue("the list again", waitFor(() -> app.getCurrentScreen() == list));
        assertFalse(id + " still in My files", ids(openMyFiles()).contains(id));
        menu(null, "My files");
        ListScreen2 filters = waitFor(FileTransferScreen.class);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Voice messages
        assertTrue("the voice messages", waitFor(() -> app.getCurrentScreen() != filters && app.getCurrentScreen() instanceof FileTransferScreen
                && ids((FileTransferScreen) app.getCurrentScreen()).contains(voice)));
    }

    /** Job 35: "My files" gives each file's date and time in the phone's zone, also while the zone's daylight saving time is not in effect. */
    @Test
    public void job35FileTimesInTheLocalZone() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(
                java.util.TimeZone.getTimeZone("Europe/Amsterdam").inDaylightTime(new java.util.Date()) ? "Australia/Sydney" : "Europe/Amsterdam"));
        try {
            java.text.SimpleDateFormat local = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm");
            for (Object file : (Vector) get(openMyFiles(), "fileItems")) {
                assertEquals(local.format(java.util.Date.from(java.time.Instant.parse(((MessageItem) file).displayText))), ((MessageItem) file).detail);
            }
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /**
     * Job 36: file offers of bob opened with the unread popup's View, each showing its name and size (and the note sent with it): one
     * accepted (the save link; the store's answer closes "Sending..." over the contact list), one forwarded to bob
     * (forward link), one deleted (delete link, OK).
     */
    @Test
    public void job36AcceptForwardAndDeleteFileOffers() throws Exception {
        Emulator.readAll();
        offerFromBob("accept.jpg", "the plan", new byte[2048], FILES);
        Emulator.press(MainApp.lskCode); // View
        FileTransferScreen offer = (FileTransferScreen) waitFor(FileTransferScreen.class);
        assertTrue(texts(offer).toString(), texts(offer).containsAll(Arrays.asList(MainApp.getText(Strings.FILE_FROM, "accept.jpg"),
                MainApp.getText(Strings.FILE_SIZE, "2"), MainApp.getText(Strings.NOTE) + ": the plan")));
        Emulator.pressLink(offer, "saveButton");
        assertTrue("the store's answer", waitFor(() -> app.getCurrentScreen() == app.getContactScreen()));
        String id = viewOnThePopup("forward.jpg", new byte[] { 4, 5 }, FILES);
        forwardToBob((FileTransferScreen) app.getCurrentScreen(), id);
        id = viewOnThePopup("delete.jpg", new byte[] { 6 }, FILES);
        Emulator.pressLink(app.getCurrentScreen(), "deleteButton");
        waitFor(InfoScreen.class);
        Emulator.press(MainApp.lskCode); // OK to the delete question
        assertFalse(id + " still in My files", ids(openMyFiles()).contains(id));
    }

    /**
     * Job 37: two file offers raise the unread popup ("2 received files"); its "View" opens the
     * files inbox (one opens the file itself, as in jobs 32 and 36), where FIRE opens the newest.
     */
    @Test
    public void job37UnreadPopupViewOpensTheFilesInbox() throws Exception {
        Emulator.readAll();
        offerFromBob("popup1.jpg", null, new byte[] { 7 }, FILES);
        String id = offerFromBob("popup2.jpg", null, new byte[] { 7 }, FILES);
        // the second notice puts up a new popup in place of the first
        assertTrue(waitFor(() -> popupShown() && String.join(" ", (String[]) get(app.getCommandMenu(), "lines")).contains("2 " + MainApp.getText(Strings.RECEIVED_FILES))));
        Emulator.press(MainApp.lskCode); // View
        waitFor(ToggleScreen.class);
        Emulator.press(Emulator.FIRE);
        assertEquals(id, ((MessageItem) get(waitFor(FileTransferScreen.class), "currentFile")).sender);
    }

    /**
     * Job 37: with bob's message and file unread, FIRE on the contact list pops up the notifications
     * with both counts, and each entry opens its log; with the message alone unread FIRE opens it,
     * and with nothing unread FIRE opens the focused contact's menu again.
     */
    @Test
    public void job37FireOpensTheNotifications() throws Exception {
        Emulator.readAll();
        bob.send("<message to='" + ANN + "' type='normal'><body>by fire</body></message>");
        assertTrue("the icon for the message alone", waitFor(() -> MainApp.notificationIcon != -1));
        String id = offerFromBob("fire.jpg", null, new byte[] { 9 }, FILES);
        fireOnBob(true);
        Emulator.choose("Messages (1)");
        assertEquals(1, get(waitFor(ToggleScreen.class), "id"));
        fireOnBob(true);
        Emulator.choose("Files (1)");
        assertEquals(id, ((MessageItem) get(waitFor(FileTransferScreen.class), "currentFile")).sender);
        fireOnBob(true);
        assertEquals("by fire", get(waitFor(SelectionScreen.class), "notice"));
        fireOnBob(false);
        Emulator.choose("Send message");
    }

    /**
     * Job 37: with bob's message and a file offer unread, the contact list draws the notification icon
     * at the right of its footer; not while a search is being typed, and no more once nothing is unread.
     */
    @Test
    public void job37NotificationIconDrawnWhileSomethingIsUnread() throws Exception {
        Emulator.readAll();
        bob.send("<message to='" + ANN + "' type='normal'><body>see the icon</body></message>");
        offerFromBob("icon.jpg", null, new byte[] { 3 }, FILES);
        home();
        assertTrue("drawn", waitFor(() -> iconDrawn()));
        Emulator.press(50); // a search: "a"
        assertTrue(waitFor(() -> MainApp.notificationIcon > 0));
        assertFalse("drawn over the search", iconDrawn());
        Emulator.press(MainApp.rskCode);
        Emulator.press(MainApp.rskCode);
        Emulator.readAll();
        assertFalse("drawn with nothing unread", iconDrawn());
    }

    /**
     * Job 37: bob's call and chat requests made while ann was away come at her next sign-in as two
     * unread rows of "Calls (2)": FIRE on each opens the chat with bob and the row's text, marks it read
     * in the call log and acknowledges it to the server; Delete on a read row removes it from that log
     * alone; then FIRE on bob opens his menu.
     */
    @Test
    public void job37CallLogRowsAreReadAndDeletedInTheCallLog() throws Exception {
        Emulator.readAll();
        app.signOut();
        assertTrue(Emulator.offline(server, "ann"));
        for (String action : new String[] { "call", "chat" }) {
            bob.send("<iq type='set' id='rq-" + action + "'><query xmlns='chatapp:iq:request' jid='" + ANN + "' action='" + action + "'/></iq>");
            bob.expect(Emulator.tag("iq", "id", "rq-" + action, "type", "result"));
        }
        int calls = MessageStore.getLog(4, false).size();
        Emulator.signIn(app, "ann", "secret");
        assertTrue("the chat request", waitFor(() -> app.getCurrentScreen() instanceof InfoScreen));
        fireOnBob(true);
        Emulator.choose("Calls (2)");
        waitFor(ToggleScreen.class);
        String text = ((MessageItem) MessageStore.getLog(3, false).elementAt(0)).detail;
        Emulator.press(Emulator.FIRE);
        assertTrue("the chat", waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && Emulator.shows(app.findAccount(BOB), text)));
        fireOnBob(true);
        Emulator.choose("Calls (1)");
        waitFor(ToggleScreen.class);
        Emulator.press(Emulator.FIRE); // the row read
        waitFor(SelectionScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose("Delete");
        waitFor(InfoScreen.class);
        Emulator.press(MainApp.lskCode); // Yes
        assertEquals("left in the call log", 1, MessageStore.getLog(3, false).size());
        assertEquals("the incoming calls", calls, MessageStore.getLog(4, false).size());
        waitFor(ToggleScreen.class);
        Emulator.press(Emulator.FIRE); // the row unread
        assertTrue("all read", waitFor(() -> app.getCurrentScreen() instanceof ChatScreen && MessageStore.getUnreadCount(3) == 0));
        Object ann = ((Map) Emulator.field(ChatServer.class, "users").get(server)).get("ann");
        assertTrue("acknowledged", waitFor(() -> ((List) get(ann, "callLog")).isEmpty()));
        Emulator.readAll(); // the requests' notices in the inbox
        fireOnBob(false);
        Emulator.choose("Send message");
    }

    /** Whether the contact list, painted now, draws an image at the right of its footer. */
    private static boolean iconDrawn() throws Exception {
        ListScreen2 list = app.getContactScreen();
        boolean[] drawn = { false };
        Emulator.paint((what, x, y) -> drawn[0] |= what instanceof Image && y >= list.height - list.footerHeight && x > list.width / 2);
        return drawn[0];
    }

    /** Back on the contact list, FIRE on bob once the notification icon shows, or is gone. */
    private void fireOnBob(boolean icon) throws Exception {
        home();
        Emulator.focus(app.findAccount(BOB));
        assertTrue(waitFor(() -> (MainApp.notificationIcon != -1) == icon));
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Job 37: a normal message from bob lands in the messages log, not in a chat: the Inbox (100, 101)
     * lists it and FIRE shows its text; "Sent messages" (100, 102) lists the whole sent log, whose
     * entries open titled with their recipient.
     */
    @Test
    public void job37MessageFromBobInTheInboxAndSentMessagesListed() throws Exception {
        bob.send("<message to='" + ANN + "' type='normal'><body>lunch at noon?</body></message>");
        // (looked for by its text: the log's size also moves with other entries, and not at all once full)
        assertTrue("the message in the log", waitFor(() -> MessageStore.getLog(1, false).stream().anyMatch(entry -> "lunch at noon?".equals(((MessageItem) entry).detail))));
        menu(null);
        Emulator.choose(101); // "Inbox (1)"
        MessageListView list = (MessageListView) waitFor(ToggleScreen.class).items[0];
        Vector entries = (Vector) get(list, "items");
        for (int i = 0; i < entries.size() && !"lunch at noon?".equals(((MessageItem) entries.elementAt((Integer) get(list, "selection"))).detail); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("lunch at noon?", get(waitFor(SelectionScreen.class), "notice"));
        MessageStore.addLogEntry(2, new MessageItem(0, BOB, "bob", null, true), "see you");
        menu(null, "Sent messages");
        list = (MessageListView) waitFor(ToggleScreen.class).items[0];
        assertEquals(MessageStore.getLog(2, false).size(), ((Vector) get(list, "items")).size());
        Emulator.press(Emulator.FIRE); // a sent message is titled by its recipient
        String title = (String) Emulator.field(ListScreen2.class, "title").get(waitFor(SelectionScreen.class));
        assertTrue(title, title.startsWith("To: "));
    }

    /**
     * Job 38: in the chat with bob the template picker (the chat menu's "Insert template") has Add, which opens the template
     * list; a template added there and picked back in the picker reaches bob, and the chat shows again.
     */
    @Test
    public void job38AddATemplateAndUseItInAChat() throws Exception {
        MessageStore.removeTemplates();
        boolean chatting = app.getChatScreen() != null && app.getChatScreen().containsEntry(app.findAccount(BOB));
        Emulator.openMenuOf(app.findAccount(BOB));
        Emulator.choose(12); // "Go to chat", or "Chat" and its first line
        if (!chatting) {
            enterText("hi");
        }
        ChatScreen chat = (ChatScreen) waitFor(ChatScreen.class);
        Emulator.press(MainApp.lskCode);
        Emulator.choose("Insert template");
        ItemPicker picker = (ItemPicker) waitFor(ItemPicker.class);
        Emulator.press(MainApp.lskCode); // Add: the template list
        assertTrue("the template list", waitFor(() -> app.getCurrentScreen() != picker && app.getCurrentScreen() instanceof ItemPicker));
        Emulator.press(MainApp.lskCode); // Add
        enterText("see you at eight");
        Emulator.press(MainApp.rskCode); // back to the chat's picker
        waitFor(ItemPicker.class);
        Emulator.press(Emulator.FIRE);
        bob.expect(Emulator.tag("message", "type", "chat") + "<body>see you at eight</body>");
        assertSame(chat, waitFor(ChatScreen.class));
    }

    /** bob sends ann data as a file named name; returns its id once ann's log has it and the unread popup shows. */
    private static String offerFromBob(String name, String note, byte[] data, int log) throws Exception {
        int before = MessageStore.getLog(log, false).size();
        bob.mark = bob.in.length();
        bob.send("<iq type='set' id='offer'><query xmlns='chatapp:iq:files' action='send' sid='" + name + "' name='" + name
                + "' size='" + data.length + "'><item jid='" + ANN + "'/>" + (note == null ? "" : "<note>" + note + "</note>") + "</query></iq><iq type='set' id='chunk'><data xmlns='"
                + "http://jabber.org/protocol/ibb' sid='" + name + "' seq='0'>" + Base64.getEncoder().encodeToString(data)
                + "</data></iq><iq type='set' id='close'><close xmlns='http://jabber.org/protocol/ibb' sid='" + name + "'/></iq>");
        String id = bob.expect("<query(?=[^>]*status=\"created\")[^>]*\\sid=\"([^\"]+)\"").group(1);
        assertTrue("the notice of " + name, waitFor(() -> MessageStore.getLog(log, false).size() == before + 1 && popupShown()));
        return id;
    }

    private static boolean popupShown() {
        return app.getCommandMenu() != null && app.getCommandMenu().isVisible();
    }

    /** Back on the contact list, the entries chosen in the item's popup (or, with no item, in the main menu's Messages). */
    private void menu(Object item, String... path) throws Exception {
        home();
        if (item != null) {
            Emulator.openMenuOf(item);
        } else {
            Emulator.press(MainApp.lskCode);
            Emulator.choose(100); // "Messages", with the unread count
        }
        for (String entry : path) {
            Emulator.choose(entry);
        }
    }

    /** bob's file (no note) as the only unread item: the unread popup's "View" opens it. Returns its id. */
    private static String viewOnThePopup(String name, byte[] data, int log) throws Exception {
        Emulator.readAll();
        String id = offerFromBob(name, null, data, log);
        Emulator.press(MainApp.lskCode); // View
        waitFor(FileTransferScreen.class);
        return id;
    }

    /** "My files" (main menu, Messages) with the filter "all": the list of the files in ann's store. */
    private FileTransferScreen openMyFiles() throws Exception {
        menu(null, "My files");
        ListScreen2 filters = waitFor(FileTransferScreen.class);
        Emulator.press(Emulator.FIRE);
        assertTrue("the list", waitFor(() -> app.getCurrentScreen() != filters && app.getCurrentScreen() instanceof FileTransferScreen));
        return (FileTransferScreen) app.getCurrentScreen();
    }

    /** The texts that the screen shows. */
    private static List<String> texts(ListScreen2 screen) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : screen.items) {
            if (item instanceof AlertDialog) {
                texts.add((String) get(item, "text"));
            }
        }
        return texts;
    }

    /** The ids of the files in the screen's media list (or its file browser list). */
    private static List<String> ids(FileTransferScreen screen) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Object file : (Vector) get(screen, "fileItems")) {
            ids.add(((MessageItem) file).sender);
        }
        return ids;
    }

    /** DOWN over the media list until the file id has the focus. */
    private static void focus(FileTransferScreen screen, String id) throws Exception {
        CheckList list = (CheckList) get(screen, "mediaList");
        for (int i = 0; i < 40 && list.getFocusedIndex() != ids(screen).indexOf(id); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertTrue(id + " focused", ids(screen).contains(id) && list.getFocusedIndex() == ids(screen).indexOf(id));
    }

    /** The open file's forward link, bob ticked with FIRE, the left key: bob gets the file, ann is told it went. */
    private static void forwardToBob(FileTransferScreen screen, String id) throws Exception {
        Emulator.pressLink(screen, "forwardButton");
        Emulator.press(Emulator.FIRE);
        bob.mark = bob.in.length();
        Emulator.press(MainApp.lskCode);
        bob.expect("<x(?=[^>]*xmlns=\"chatapp:x:file\")(?=[^>]*id=\"" + id + "\")");
        String sent = MainApp.getText(Strings.SENT);
        assertTrue(sent, waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && sent.equals(((InfoScreen) app.getCurrentScreen()).message)));
    }
}
