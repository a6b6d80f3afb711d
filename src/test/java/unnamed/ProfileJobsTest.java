package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.waitFor;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Profiles, contact info and user search, asked for from ann's menus (the
 * program) against the chat server stand-in; bob, a raw socket client, is her contact.
 */
public class ProfileJobsTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost";
    private static ChatServer server;
    private static MainApp app;
    private static RawClient bob;

    @BeforeClass
    public static void signInWithBobAsContact() throws Exception {
        server = Emulator.startServer("ann", "bob", "pal01", "pal02", "pal03", "pal04", "pal05", "pal06", "pal07",
                "pal08", "pal09", "pal10", "pal11", "pal12");
        app = Emulator.start();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        bob = new RawClient();
        bob.send("<iq type='set' id='p'><query xmlns='chatapp:iq:profile' step='5'><nickname>Bobby</nickname>"
                + "<status>busy bee</status><country>Norway</country></query></iq>");
        bob.expect(Emulator.tag("iq", "id", "p", "type", "result"));
        app.addContact(BOB);
        waitFor(() -> app.findAccount(BOB) != null);
        assertNotNull(app.findAccount(BOB));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onTheContactList() {
        bob.mark = bob.in.length();
        app.showMainScreen();
    }

    /** Job 19: "Contact info" (menu 97) on bob shows what the server holds on him. */
    @Test
    public void contactInfoShowsBobsDetailsFromTheServer() throws Exception {
        app.getContactScreen().setSelectedItem(app.findAccount(BOB));
        app.getContactScreen().onItemChosen(new MessageItem(97, ""));
        String shown = SignInTest.shownTexts(waitFor(AccountFormScreen.class));
        assertTrue(shown, shown.contains("Bobby\n") && shown.contains("busy bee\n"));
    }

    /** Job 20: "Profile" (menu 15) on bob shows his profile, read only. */
    @Test
    public void profileOfAContactShowsHisFields() throws Exception {
        app.getContactScreen().setSelectedItem(app.findAccount(BOB));
        app.getContactScreen().onItemChosen(new MessageItem(15, ""));
        String shown = SignInTest.shownTexts(waitFor(AccountFormScreen.class));
        assertTrue(shown, shown.contains("Bobby\n") && shown.contains("Norway\n"));
    }

    /** Job 22: ann searches "pal", pages to the second page, picks Chat on pal11 and writes to him. */
    @Test
    public void searchPagesAndChatsWithAResult() throws Exception {
        ListScreen2 page1 = search("pal");
        assertEquals(10, ((CheckList) page1.items[0]).getItems().length);
        app.keyPressed(MainApp.lskCode);
        waitFor(() -> app.getCurrentScreen() != page1 && app.getCurrentScreen() instanceof AccountFormScreen);
        ListScreen2 page2 = app.getCurrentScreen();
        assertEquals(Arrays.asList("pal11", "pal12"), Arrays.asList(((CheckList) page2.items[0]).getItems()));
        app.keyPressed(Emulator.FIRE);
        app.keyPressed(Emulator.FIRE);
        assertTrue(waitFor(ChatScreen.class) instanceof ChatScreen);
        app.getChatScreen().onTextEntered("hello pal");
        waitFor(() -> server.getOfflineCount("pal11") > 0);
        assertEquals(1, server.getOfflineCount("pal11"));
    }

    /** Job 22: ann searches "pal05" and picks Add contact on the result; the server adds it to her roster. */
    @Test
    public void searchResultIsAddedAsContact() throws Exception {
        search("pal05");
        app.keyPressed(Emulator.FIRE);
        app.keyPressed(Emulator.DOWN);
        app.keyPressed(Emulator.FIRE);
        waitFor(() -> server.getRoster("ann").toString().contains("pal05@"));
        assertTrue(server.getRoster("ann").toString(), server.getRoster("ann").toString().contains("pal05@chat.localhost"));
    }

    /** Job 21: ann edits her profile (menu 39) and saves; bob, asking the server for it, gets the new one. */
    @Test
    public void ownProfileEditedIsWhatBobGets() throws Exception {
        app.getContactScreen().onItemChosen(new MessageItem(39, ""));
        ListScreen2 form = waitFor(AccountFormScreen.class);
        ((TextField) form.items[0]).setText("out to lunch");
        ((TextField) form.items[1]).setText("Annie");
        app.keyPressed(MainApp.lskCode);
        waitFor(() -> "Annie".equals(app.getTaskCapability().nickname));
        bob.send("<iq type='get' id='ap'><query xmlns='chatapp:iq:profile' jid='" + ANN + "'/></iq>");
        String reply = bob.expect(Emulator.tag("iq", "id", "ap", "type", "result") + ".*?</iq>").group();
        assertTrue(reply, reply.contains("<nickname>Annie</nickname>") && reply.contains("<status>out to lunch</status>"));
    }

    /** Opens the search form (menu 53), searches term and returns the results screen. */
    private static ListScreen2 search(String term) throws Exception {
        app.getContactScreen().onItemChosen(new MessageItem(53, ""));
        ListScreen2 form = waitFor(AccountFormScreen.class);
        ((TextField) form.items[1]).setText(term);
        app.keyPressed(MainApp.lskCode);
        waitFor(() -> app.getCurrentScreen() != form && app.getCurrentScreen() instanceof AccountFormScreen);
        return app.getCurrentScreen();
    }


}
