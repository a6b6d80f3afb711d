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
        server = Emulator.startServer("ann");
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
        for (int i = 0; i < 100 && !server.getOnlineUsers().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void socketSignInReachesTheContactList() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
    }

    @Test
    public void httpBindSignInReachesTheContactList() throws Exception {
        app.getActiveCapability().setConnectionMode(2);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
    }

    @Test
    public void accountFormRegistersTheNewAccountAndSignsIn() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        app.showAccountForm(2);
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[0]).setText("zed");
        ((TextField) form.items[1]).setText("secret1");
        ((TextField) form.items[3]).setText("secret1");
        app.keyPressed(MainApp.lskCode);
        // Registered, then signed in: the new account's available presence reaches the server.
        assertTrue(Emulator.online(server, "zed"));
    }

    @Test
    public void newerVersionOnTheServerIsOfferedAfterSignIn() throws Exception {
        server.setConfig("latestVersion", "2.5.0");
        try {
            app.getActiveCapability().setConnectionMode(1);
            submit("secret");
            InfoScreen notice = (InfoScreen) waitFor(InfoScreen.class);
            assertEquals(14, InfoScreen.getMode(notice));
            assertEquals(MainApp.getText(Strings.UPGRADE_FORMAT, "2.5.0"), notice.message2);
        } finally {
            server.setConfig("latestVersion", "1.0.0");
        }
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
        app.keyPressed(MainApp.lskCode);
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
