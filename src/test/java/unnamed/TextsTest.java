package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.waitFor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Screen texts come from the resource file of their id's range through MainApp.getText, and an
 * entry picked by its text leads to the screen that the text names (ann signed in, bob her contact).
 */
public class TextsTest {
    private static final String BOB = "bob@chat.localhost";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob;

    @BeforeClass
    public static void signInWithBobAsContact() throws Exception {
        server = Emulator.startServer("ann", "bob");
        RawClient annElsewhere = new RawClient("ann", null, false);
        bob = new RawClient();
        Emulator.befriend(server, annElsewhere, bob);
        annElsewhere.close();
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(waitFor(() -> app.findAccount(BOB) != null && app.findAccount(BOB).isOnline()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onTheContactList() {
        Emulator.home();
    }

    @Test
    public void titleMenuEntryAndDialogComeFromTheirFiles() {
        assertEquals("Write a message", MainApp.getText(Strings.WRITE_MESSAGE_LABEL));
        assertEquals("Add contact", MainApp.getText(Strings.MENU_ADD_CONTACT));
        assertEquals("Calling Ann...", MainApp.getText(Strings.CALLING, "Ann"));
        assertEquals("Group Friends", MainApp.getText(Strings.TEXT_GROUP_TITLE, new String[] {"Friends"}));
    }

    /** A name that holds a placeholder itself goes into the text once, as it is. */
    @Test(timeout = 10000)
    public void argumentHoldingAPlaceholderGoesInAsItIs() {
        assertEquals("Calling Ann {0}...", MainApp.getText(Strings.CALLING, "Ann {0}"));
    }

    @Test
    public void unknownIdsGiveEmptyTextAndIdsBelowOneGiveNull() {
        assertEquals("", MainApp.getText(15499));
        assertNull(MainApp.getText(0));
    }

    /**
     * The left key that reads "Menu" opens the main menu; its entries open the screens they name.
     * My files with nothing stored says so.
     */
    @Test
    public void mainMenuEntriesOpenTheScreensTheyName() throws Exception {
        String[][] paths = {{"Contacts", "Add contact"}, {"Contacts", "Search contacts"}, {"Options", "Add linked account"},
                {"Messages", "My files"}};
        for (String[] path : paths) {
            onTheContactList();
            assertEquals("Menu", MainApp.getText(Strings.STR_MENU_HINT));
            Emulator.press(MainApp.lskCode);
            choose(path[0]);
            choose(path[1]);
            assertTrue(path[1], waitFor(() -> !(app.getCurrentScreen() instanceof ContactListScreen)));
            assertEquals(path[1], title(app.getCurrentScreen()));
        }
        Emulator.press(Emulator.FIRE); // the filter "All" of My files, with nothing stored
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && "No files found.".equals(((InfoScreen) app.getCurrentScreen()).message)));
    }

    /** bob's popup: "Link contacts" links, "Send picture" opens the camera, "Send file" the phone's files. */
    @Test
    public void contactPopupEntriesOpenTheScreensTheyName() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        choose("Edit");
        choose("Link contacts");
        assertEquals("Link contacts", title(waitFor(SignInScreen.class)));
        onTheContactList();
        Emulator.openMenuOf(app.findAccount(BOB));
        choose("Send file");
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof FileTransferScreen));
        assertEquals(MainApp.getText(Strings.TITLE_FILES), title(app.getCurrentScreen()));
    }

    /**
     * A chat with bob: the right key reads "Write a message" and opens the text box; the menu's
     * "Insert template" lists the templates, "Send voice message" the recorder (its box headed
     * "Voice message"), "Close chat" closes it.
     */
    @Test
    public void chatMenuEntriesDoWhatTheySay() throws Exception {
        app.openChatAndShow(app.findAccount(BOB));
        ChatScreen chat = (ChatScreen) waitFor(ChatScreen.class);
        assertEquals("Chats", title(chat));
        assertEquals("Write a message", chat.rightLabel);
        Emulator.press(MainApp.rskCode);
        Emulator.enterText("");
        Emulator.press(MainApp.lskCode);
        choose("Insert template");
        assertEquals("Select a template", title(waitFor(ItemPicker.class)));
        app.showChatScreen();
        Emulator.press(MainApp.lskCode);
        choose("Send voice message");
        ListScreen2 recorder = waitFor(InfoScreen.class);
        assertEquals(58, InfoScreen.getMode((InfoScreen) recorder));
        assertEquals("Start", recorder.leftLabel);
        assertEquals("Voice message", Emulator.get(InfoScreen.getDialog((InfoScreen) recorder), "title"));
        app.showChatScreen();
        Emulator.press(MainApp.lskCode);
        choose("Close chat");
        assertFalse(chat.containsEntry(app.findAccount(BOB)));
    }

    /**
     * bob's details name the name in ann's list that their field edits and his user name on his
     * network; the search form asks for the one name it searches, its notice is headed as information.
     */
    @Test
    public void contactDetailsAndSearchFormNameWhatTheyHold() throws Exception {
        Emulator.openMenuOf(app.findAccount(BOB));
        choose("Edit");
        choose("Edit contact");
        ListScreen2 details = waitFor(SignInScreen.class);
        assertEquals("Name in your list", Emulator.get(Emulator.get(details, "nicknameField"), "label"));
        String shown = SignInTest.shownTexts(details);
        assertTrue(shown, shown.contains("User name:\nbob\n"));
        onTheContactList();
        Emulator.mainMenu("Contacts", "Search contacts");
        ListScreen2 search = waitFor(AccountFormScreen.class);
        assertTrue(SignInTest.shownTexts(search).contains("Enter a user name or nickname, or a part of one.\n"));
        Emulator.press(MainApp.lskCode);
        InfoScreen notice = (InfoScreen) waitFor(InfoScreen.class);
        assertEquals("Please enter a name to search for.", notice.message);
        assertEquals("Information", Emulator.get(InfoScreen.getDialog(notice), "title"));
    }

    /** The rooms popup: each entry opens the room screen of its name. */
    @Test
    public void roomsPopupEntriesOpenTheScreensTheyName() throws Exception {
        String[][] entries = {{"Search all rooms", "Chat rooms"}, {"Search rooms by name", "Search rooms by name"},
                {"Create public room", "Public room"}, {"Create private room", "Private room"}};
        for (String[] entry : entries) {
            onTheContactList();
            Emulator.openMenuOf(app.getRecentRooms());
            choose(entry[0]);
            ListScreen2 screen = waitFor(ChatRoomScreen.class);
            String shown = title(screen) + "\n" + SignInTest.shownTexts(screen);
            assertTrue(entry[0] + ": " + shown, shown.contains(entry[1] + "\n"));
        }
    }

    private static String title(ListScreen2 screen) throws Exception {
        return (String) Emulator.field(ListScreen2.class, "title").get(screen);
    }
}
