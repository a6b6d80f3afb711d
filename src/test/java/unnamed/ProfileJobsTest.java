package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.enterText;
import static unnamed.Emulator.openMenuOf;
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
        app.getSettings().showOffline = true; // offline contacts are listed: bob, asked, is not yet seen
        // ann's first sign-in on this phone: "Next" on the number set-up opens the profile wizard,
        // where she gives her nickname.
        app.showAccountForm(3);
        ((TextField) app.getCurrentScreen().items[0]).setText("ann");
        ((TextField) app.getCurrentScreen().items[2]).setText("secret");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(ServerSettingScreen.class) instanceof ServerSettingScreen);
        Emulator.press(MainApp.rskCode); // Next
        ListScreen2 wizard = waitFor(AccountFormScreen.class);
        assertEquals(9, Emulator.get(wizard, "mode"));
        ((TextField) wizard.items[1]).setText("Ann W.");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> "Ann W.".equals(app.getLoginInfo().nickname)));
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
        Emulator.home();
    }

    /** Job 19: bob's menu, "Contact info" shows what the server holds on him. */
    @Test
    public void contactInfoShowsBobsDetailsFromTheServer() throws Exception {
        openMenuOf(app.findAccount(BOB));
        choose(97);
        String shown = SignInTest.shownTexts(waitFor(AccountFormScreen.class));
        assertTrue(shown, shown.contains("Bobby\n") && shown.contains("busy bee\n"));
    }

    /** Job 20: bob's menu, "Profile" shows his profile, read only. */
    @Test
    public void profileOfAContactShowsHisFields() throws Exception {
        openMenuOf(app.findAccount(BOB));
        choose(15);
        String shown = SignInTest.shownTexts(waitFor(AccountFormScreen.class));
        assertTrue(shown, shown.contains("Bobby\n") && shown.contains("Norway\n"));
    }

    /** Job 22: ann searches "pal", pages to the second page, picks Chat on pal11 and writes to him in the chat's text box. */
    @Test
    public void searchPagesAndChatsWithAResult() throws Exception {
        ListScreen2 page1 = search("pal");
        assertEquals(10, ((CheckList) page1.items[0]).getItems().length);
        Emulator.press(MainApp.lskCode);
        waitFor(() -> app.getCurrentScreen() != page1 && app.getCurrentScreen() instanceof AccountFormScreen);
        ListScreen2 page2 = app.getCurrentScreen();
        assertEquals(Arrays.asList("pal11", "pal12"), Arrays.asList(((CheckList) page2.items[0]).getItems()));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(waitFor(ChatScreen.class) instanceof ChatScreen);
        Emulator.press(MainApp.rskCode);
        enterText("hello pal");
        waitFor(() -> server.getOfflineCount("pal11") > 0);
        assertEquals(1, server.getOfflineCount("pal11"));
    }

    /** Job 22: ann searches "pal05" and picks Add contact on the result; the server adds it to her roster. */
    @Test
    public void searchResultIsAddedAsContact() throws Exception {
        search("pal05");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitFor(() -> server.getRoster("ann").toString().contains("pal05@"));
        assertTrue(server.getRoster("ann").toString(), server.getRoster("ann").toString().contains("pal05@chat.localhost"));
    }

    /**
     * Job 21: bob, asking the server, gets the nickname ann gave in the profile wizard of her first
     * sign-in; then she edits her profile from the main menu (settings, profile) and saves, and bob
     * gets the new one.
     */
    @Test
    public void ownProfileEditedIsWhatBobGets() throws Exception {
        assertTrue(annsProfile().contains("<nickname>Ann W.</nickname>"));
        Emulator.press(MainApp.lskCode);
        choose(3);
        choose(33);
        choose(39);
        ListScreen2 form = waitFor(AccountFormScreen.class);
        ((TextField) form.items[0]).setText("out to lunch");
        ((TextField) form.items[1]).setText("Annie");
        Emulator.press(MainApp.lskCode);
        assertTrue(waitFor(() -> "Annie".equals(app.getLoginInfo().nickname)));
        String saved = MainApp.getText(Strings.PROFILE_SAVED); // the save ends on its notice
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && saved.equals(((InfoScreen) app.getCurrentScreen()).message)));
        String profile = annsProfile();
        assertTrue(profile, profile.contains("<nickname>Annie</nickname>") && profile.contains("<status>out to lunch</status>"));
    }

    /** ann's profile as the server gives it to bob. */
    private static String annsProfile() throws Exception {
        bob.mark = bob.in.length();
        bob.send("<iq type='get' id='ap'><query xmlns='chatapp:iq:profile' jid='" + ANN + "'/></iq>");
        return bob.expect(Emulator.tag("iq", "id", "ap", "type", "result") + ".*?</iq>").group();
    }

    /** Opens the search form (menu 53), searches term and returns the results screen. */
    private static ListScreen2 search(String term) throws Exception {
        Emulator.press(MainApp.lskCode);
        choose(1);
        choose(53);
        ListScreen2 form = waitFor(AccountFormScreen.class);
        ((TextField) form.items[1]).setText(term);
        Emulator.press(MainApp.lskCode);
        waitFor(() -> app.getCurrentScreen() != form && app.getCurrentScreen() instanceof AccountFormScreen);
        return app.getCurrentScreen();
    }


}
