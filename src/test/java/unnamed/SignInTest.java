package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.waitFor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/** Signing in from the sign-in form against the chat server stand-in, over each transport. */
public class SignInTest {
    private static ChatServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startServer("ann", "annabelle.vanderberg");
        app = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void signOut() throws Exception {
        if (app.isLoggedIn()) {
            app.signOut();
        }
        waitFor(() -> server.getOnlineUsers().isEmpty());
    }

    /**
     * Signed out, an upload's send thread waits for the connection without holding its queue: a
     * chunk is still queued, and the reset of the upload ends the thread.
     */
    @Test(timeout = 10000)
    public void uploadQueueTakesChunksWhileSignedOut() throws Exception {
        Emulator.onEventThread(() -> app.showInfo(51, null, null, "upload", null, null));
        app.totalSize = 1;
        app.startTransfer("1", null);
        Thread thread = (Thread) Emulator.get(app, "sendQueue");
        Thread.sleep(500); // the thread polls for the connection
        assertTrue(app.enqueue("chunk"));
        app.resetQueue();
        thread.join();
    }

    @Test
    public void socketSignInReachesTheContactList() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
    }

    /** HTTP ticked on the sign-in form: the sign-in goes over HTTP-bind and the choice is kept in the settings. */
    @Test
    public void httpBindSignInFromTheFormsOption() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        submitWith("httpChoice");
        assertOnlineOverHttpAndKept();
        app.signOut();
        assertTrue(Emulator.offline(server, "ann"));
        // The form opens with the kept choice; Socket ticked takes the next sign-in back to the socket.
        assertTrue(((CheckItem) Emulator.get(app.getCurrentScreen(), "httpChoice")).isChecked());
        submitWith("socketChoice");
        assertTrue(Emulator.online(server, "ann"));
        assertEquals(1, app.getActiveCapability().getConnectionType());
    }

    /**
     * Job 2, Automatic ticked on the sign-in form with only HTTP-bind answering: the connection test
     * finds it, ann signs in over it, and HTTP is kept in the settings.
     */
    @Test
    public void automaticOnTheFormSignsInOverHttpBindWhenOnlyItAnswers() throws Exception {
        restartServer(0); // only HTTP-bind answers where the program looks
        try {
            submitWith("automaticChoice");
            assertOnlineOverHttpAndKept();
        } finally {
            backToTheSocket();
        }
    }

    /** Job 2, Automatic with nothing answering: "Connection failed" shows, and once the server is back Retry signs in. */
    @Test
    public void retryAfterAFailedConnectionTestSignsIn() throws Exception {
        server.stop();
        try {
            submitWith("automaticChoice");
            assertTrue(waitFor(() -> Emulator.get(app, "messageOverlay") != null
                    && MessageOverlay.getState((MessageOverlay) Emulator.get(app, "messageOverlay")) == 3));
        } finally {
            restartServer(5222);
        }
        try {
            Emulator.press(MainApp.lskCode);
            assertTrue(Emulator.online(server, "ann"));
        } finally {
            backToTheSocket();
        }
    }

    /**
     * Job 7: ann, her password remembered, picks Automatic in the connection settings and exits;
     * at the next start the connection notice shows, and as nobody chooses its connection test
     * finds only HTTP-bind answering and signs her in over it, which is kept.
     */
    @Test
    public void automaticNoticeAtStartRunsTheConnectionTest() throws Exception {
        automaticAtTheNextStart();
        assertTrue(Emulator.offline(server, "ann"));
        restartServer(0);
        try {
            InfoScreen notice = (InfoScreen) waitFor(InfoScreen.class);
            assertEquals(18, InfoScreen.getMode(notice));
            assertTrue(((String[]) Emulator.get(InfoScreen.getDialog(notice), "source"))[0].startsWith("In a few seconds the connection is tested"));
            assertNull(Emulator.get(app, "messageOverlay"));
            Thread.sleep(10000);
            assertOnlineOverHttpAndKept();
        } finally {
            backToTheSocket();
        }
    }

    /** Continue on the connection notice at start: the choices ask how to connect; by socket ann is online. */
    @Test
    public void continueOnTheAutomaticNoticeAsksHowToConnect() throws Exception {
        automaticAtTheNextStart();
        waitFor(InfoScreen.class);
        Emulator.press(MainApp.lskCode); // Continue
        assertTrue(waitFor(() -> shownTexts(app.getCurrentScreen()).startsWith("How do you want to connect?\n")));
        Emulator.press(Emulator.FIRE); // by socket
        assertTrue(Emulator.online(server, "ann"));
        MainApp.getSettings().connectionType = 0;
    }

    /** ann, her password remembered, picks Automatic in the connection settings, exits and starts the program again. */
    private static void automaticAtTheNextStart() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret", true));
        Emulator.mainMenu("Options", "Settings", "Advanced", "Connection");
        CaptureSettingsScreen screen = (CaptureSettingsScreen) waitFor(CaptureSettingsScreen.class);
        screen.selectItem((CheckItem) Emulator.get(screen, "autoItem"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        app = Emulator.exitAndStartAgain();
    }

    /** The server started again with its socket on port (0: a free one, so only HTTP-bind answers). */
    private static void restartServer(int port) throws Exception {
        server.stop();
        Thread.sleep(300); // the stopped server lets go of its ports
        server = Emulator.startServer(port, "ann");
    }

    /** ann is online over HTTP-bind, and HTTP is kept in the settings. */
    private static void assertOnlineOverHttpAndKept() throws Exception {
        assertTrue(Emulator.online(server, "ann"));
        assertEquals(2, app.getActiveCapability().getConnectionType());
        assertEquals(2, MessageStore.loadSettings().connectionType);
    }

    /** ann signed out and the server's socket back where the program looks: the other tests start from it. */
    private static void backToTheSocket() throws Exception {
        app.signOut();
        MainApp.getSettings().connectionType = 0;
        restartServer(5222);
    }

    /** Sign out, then Exit, from the main menu: the server sees ann go offline each time. */
    @Test
    public void signOutAndExitFromTheMainMenuTakeTheUserOffline() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
        Emulator.press(MainApp.lskCode);
        Emulator.choose(7);
        assertTrue(Emulator.offline(server, "ann"));
        assertEquals(3, ((AccountForm) app.getCurrentScreen()).getFormType());
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
        Emulator.press(MainApp.lskCode);
        Emulator.choose(4);
        assertTrue(Emulator.offline(server, "ann"));
    }

    /**
     * With the account's accountslocked setting, the accounts entry of the main menu opens the phone
     * registration for annabelle, her name cut to the field's first 18 characters; she types her number
     * in its text box, picks a language from the server's list and registers the number.
     */
    @Test
    public void phoneNumberIsRegisteredWithTheChosenLanguage() throws Exception {
        RawClient pc = new RawClient("annabelle.vanderberg", null, false);
        pc.send("<iq type='set' id='lock'><query xmlns='chatapp:iq:settings'><item key='accountslocked' value='True'/></query></iq>");
        pc.expect(Emulator.tag("iq", "id", "lock", "type", "result"));
        pc.close();
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "annabelle.vanderberg", "secret"));
        Emulator.press(MainApp.lskCode);
        Emulator.choose(1);
        Emulator.choose(9);
        SignInScreen form = (SignInScreen) app.getCurrentScreen();
        assertEquals("annabelle.vanderbe", ((TextField) Emulator.get(form, "userNameField")).getText());
        form.selectItem((TextField) Emulator.get(form, "phoneField"));
        Emulator.press(Emulator.FIRE);
        Emulator.enterText("+31205550199");
        form.selectItem((CheckItem) Emulator.get(form, "languageLink"));
        Emulator.press(Emulator.FIRE);
        assertTrue(waitFor(() -> app.getCurrentScreen() == form && Emulator.get(form, "languageChoice") != null
                && form.items.length > 0 && form.items[form.items.length - 1] == Emulator.get(form, "languageChoice")));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Deutsch, back on the registration form
        assertEquals("+31205550199", ((TextField) Emulator.get(form, "phoneField")).getText());
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(console, true));
        try {
            Emulator.press(MainApp.lskCode);
            assertTrue(waitFor(() -> console.toString().contains("SMS to 31205550199: [de]")));
        } finally {
            System.setOut(out);
        }
    }

    /** Ticks the connection choice on the sign-in form and signs ann in from it. */
    private void submitWith(String choice) throws Exception {
        app.showAccountForm(3);
        AccountForm form = (AccountForm) app.getCurrentScreen();
        form.selectItem((CheckItem) Emulator.get(form, choice));
        Emulator.press(Emulator.FIRE);
        assertTrue(((CheckItem) Emulator.get(form, choice)).isChecked());
        ((TextField) form.items[0]).setText("ann");
        ((TextField) form.items[2]).setText("secret");
        Emulator.press(MainApp.lskCode);
    }

    /**
     * Create account: a taken name brings the form back with the reason; a wrong confirmation shows
     * the field-check notice, whose Back returns to the form; the next Register of a new name signs in.
     */
    @Test
    public void accountFormRegistersTheNewAccountAndSignsIn() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        register("ann", "secret1", "secret1");
        String reason = MainApp.getText(Strings.REGISTRATION_ERROR);
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof AccountForm && shownTexts(app.getCurrentScreen()).indexOf(reason) >= 0));
        register("zed", "secret1", "secret2");
        assertEquals(74, InfoScreen.getMode((InfoScreen) app.getCurrentScreen()));
        Emulator.press(MainApp.rskCode);
        assertTrue(app.getCurrentScreen() instanceof AccountForm);
        assertEquals(2, ((AccountForm) app.getCurrentScreen()).getFormType());
        register("zed", "secret1", "secret1");
        // Registered, then signed in: the new account's available presence reaches the server.
        assertTrue(Emulator.online(server, "zed"));
    }

    private void register(String user, String password, String confirmation) throws Exception {
        app.showAccountForm(2);
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[0]).setText(user);
        ((TextField) form.items[1]).setText(password);
        ((TextField) form.items[3]).setText(confirmation);
        Emulator.press(MainApp.lskCode);
    }

    /**
     * A newer version on the server is offered after the first sign-in of a new account, also when
     * the first-run set-up screen is skipped before the version reply comes (it stays over the
     * profile wizard that "Next" asks for); accepting signs off.
     */
    @Test
    public void newerVersionIsOfferedAfterTheSkippedSetUpAndAcceptSignsOff() throws Exception {
        server.setConfig("latestVersion", "2.5.0");
        try {
            app.getActiveCapability().setConnectionMode(1);
            register("amy", "secret1", "secret1");
            for (long end = System.currentTimeMillis() + 5000; !(app.getCurrentScreen() instanceof ServerSettingScreen)
                    && System.currentTimeMillis() < end;) {
                Thread.yield();
            }
            synchronized (server) { // the server answers the version request once the set-up is skipped
                if (app.getCurrentScreen() instanceof ServerSettingScreen) {
                    Emulator.press(MainApp.rskCode);
                }
            }
            assertTrue(waitFor(() -> MainApp.getTopScreen() instanceof AccountFormScreen)); // the profile wizard, beneath
            assertTrue(waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 14));
            InfoScreen notice = (InfoScreen) app.getCurrentScreen();
            assertEquals(MainApp.getText(Strings.UPGRADE_FORMAT, "2.5.0"), notice.message);
            Emulator.press(MainApp.lskCode);
            assertTrue(Emulator.offline(server, "amy"));
        } finally {
            server.setConfig("latestVersion", "1.0.0");
        }
    }

    /** The server is down at sign-in: the error overlay shows, and once the server is back Retry signs in. */
    @Test
    public void retryAfterAConnectionErrorSignsIn() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        server.stop();
        try {
            submit("secret");
            assertTrue(waitFor(() -> Emulator.get(app, "messageOverlay") != null
                    && MessageOverlay.getState((MessageOverlay) Emulator.get(app, "messageOverlay")) == 3));
        } finally {
            server = Emulator.startServer("ann");
        }
        Emulator.press(MainApp.lskCode);
        assertTrue(Emulator.online(server, "ann"));
    }

    @Test
    public void wrongPasswordShowsTheErrorOnTheForm() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        submit("wrong");
        ListScreen2 screen = waitFor(AccountForm.class);
        assertTrue(screen instanceof AccountForm);
        assertTrue(shownTexts(screen).indexOf("Wrong password") >= 0);
        assertFalse(server.getOnlineUsers().contains("ann"));
    }

    private void submit(String password) throws Exception {
        app.showAccountForm(3);
        AccountForm form = (AccountForm) app.getCurrentScreen();
        ((TextField) form.items[0]).setText("ann");
        ((TextField) form.items[2]).setText(password);
        Emulator.press(MainApp.lskCode);
        Thread.sleep(300);
    }

    /** The texts of the screen's text rows, one a line. */
    static String shownTexts(ListScreen2 screen) throws Exception {
        java.lang.reflect.Field text = AlertDialog.class.getDeclaredField("text");
        text.setAccessible(true);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < screen.items.length; i++) {
            if (screen.items[i] instanceof AlertDialog) {
                shown.append(text.get(screen.items[i])).append('\n');
            }
        }
        return shown.toString();
    }
}
