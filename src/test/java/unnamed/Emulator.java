package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import chatserver.ChatServer;

/** Starts the MIDlet once per test run in MicroEmulator without a display, as the README does. */
final class Emulator {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    /** The screen the program showed once its start was over. */
    static ListScreen2 firstScreen;

    private Emulator() {
    }

    static MainApp start() throws InterruptedException {
        return start("memory");
    }

    /**
     * As start(), with MicroEmulator's file record store: it keeps the stores under
     * user.home/.microemulator/, so user.home is pointed at home first.
     */
    static MainApp startWithFileStore(java.io.File home) throws InterruptedException {
        System.setProperty("user.home", home.getPath());
        return start("file");
    }

    private static synchronized MainApp start(final String rms) throws InterruptedException {
        if (MainApp.getInstance() == null) {
            System.setProperty("java.awt.headless", "true");
            Thread thread = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                            "com.nimbuzz.Nimbuzz", "--propertiesjad", "app.jad"});
                }
            };
            thread.setDaemon(true);
            thread.start();
            // The start is over once the MIDlet has put its canvas and a first screen on the display.
            // The display is asked for last: asked before the MIDlet has made its own, it is another one.
            for (int i = 0; i < 200 && (com.nimbuzz.Nimbuzz.getInstance() == null || MainApp.getInstance() == null
                    || MainApp.getInstance().getCurrentScreen() == null
                    || Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance()).getCurrent() == null); i++) {
                Thread.sleep(50);
            }
            firstScreen = MainApp.getInstance().getCurrentScreen();
        }
        return MainApp.getInstance();
    }

    /**
     * Signs in from the sign-in form as the user does, over the transport already set; the first
     * sign-in's number and e-mail set-up is skipped with "Next". True once the contact list shows.
     */
    static boolean signIn(MainApp app, String user, String password) throws InterruptedException {
        app.showAccountForm(3);
        ListScreen2 form = app.getCurrentScreen();
        ((TextField) form.items[0]).setText(user);
        ((TextField) form.items[2]).setText(password);
        app.keyPressed(MainApp.lskCode);
        boolean skipped = false;
        for (int i = 0; i < 100 && !(app.getCurrentScreen() instanceof ContactListScreen); i++) {
            if (!skipped && app.getCurrentScreen() instanceof ServerSettingScreen) {
                app.keyPressed(MainApp.rskCode);
                skipped = true;
            }
            Thread.sleep(50);
        }
        return app.getCurrentScreen() instanceof ContactListScreen;
    }

    /** The chat server stand-in on this machine's ports, with these users (password "secret"). */
    static ChatServer startServer(String... users) throws java.io.IOException {
        ChatServer server = new ChatServer("127.0.0.1", 5222, 8080, "chat.localhost");
        for (int i = 0; i < users.length; i++) {
            server.addUser(users[i], "secret");
        }
        server.start();
        return server;
    }

    /** The current screen once it is of this type, or whatever shows after 5 s. */
    static ListScreen2 waitFor(Class type) throws InterruptedException {
        MainApp app = MainApp.getInstance();
        for (int i = 0; i < 100 && !type.isInstance(app.getCurrentScreen()); i++) {
            Thread.sleep(50);
        }
        return app.getCurrentScreen();
    }

    /**
     * True once the server has the user's available presence, within 5 s (the contact list may
     * show before it).
     */
    static boolean online(ChatServer server, String user) throws InterruptedException {
        for (int i = 0; i < 100 && !server.getOnlineUsers().contains(user); i++) {
            Thread.sleep(50);
        }
        return server.getOnlineUsers().contains(user);
    }

    /** Moves the contact list's focus onto item with the keys, opening the groups on the way. */
    static void focus(Object item) throws InterruptedException {
        MainApp app = MainApp.getInstance();
        for (int i = 0; i < 40 && app.getPendingSession().selection != item; i++) {
            app.keyPressed(i % 2 == 0 ? RIGHT : DOWN);
            Thread.sleep(50);
        }
        assertSame(item, app.getPendingSession().selection);
    }

    /** The program tells the user text (after a file went); OK leads back to the contact list. */
    static void assertConfirmedOnTheContactList(String text) throws Exception {
        MainApp app = MainApp.getInstance();
        assertTrue(text, waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && text.equals(((InfoScreen) app.getCurrentScreen()).message2)));
        app.keyPressed(MainApp.lskCode);
        assertTrue("the contact list", waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }

    /** A declared field, made readable. */
    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A condition that a test waits for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits in 50 ms steps, 5 s at most, until the condition holds; whether it does. */
    static boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /** The value of the object's own declared field name. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    /** Moves the focus of the menu that has the keys to the enabled entry with this id and picks it. */
    static void choose(int id) throws Exception {
        MainApp app = MainApp.getInstance();
        ListScreen2 s = app.getCurrentScreen();
        CommandMenu menu = s.dialogStack != null && !s.dialogStack.empty() ? (CommandMenu) s.dialogStack.peek()
                : s.menuStack != null && !s.menuStack.empty() ? (CommandMenu) s.menuStack.peek() : s.menuOpen ? s.mainMenu : null;
        assertNotNull("no menu open for " + id, menu);
        MessageItem[] items = (MessageItem[]) field(CommandMenu.class, "items").get(menu);
        for (int n = 0; n <= items.length; n++) {
            int selected = field(CommandMenu.class, "selected").getInt(menu);
            if (selected != -1 && items[selected].lastKey == id && items[selected].isEditing()) {
                app.keyPressed(FIRE);
                return;
            }
            app.keyPressed(DOWN);
        }
        fail("no entry " + id + " in the menu that has the keys");
    }

    /** Types the text into the text box on the display and confirms it. */
    static void enterText(String text) throws Exception {
        Display display = Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance());
        assertTrue("a text box", waitFor(() -> display.getCurrent() instanceof TextInputScreen));
        TextInputScreen box = (TextInputScreen) display.getCurrent();
        box.setString(text);
        box.commandAction((Command) field(TextInputScreen.class, "okCommand").get(box), box);
    }

    /** A start tag with these attributes in any order (the stand-in writes double quotes). */
    static String tag(String name, String... attributes) {
        StringBuilder regex = new StringBuilder("<" + name);
        for (int i = 0; i < attributes.length; i += 2) {
            regex.append("(?=[^>]*\\s" + attributes[i] + "=\"" + Pattern.quote(attributes[i + 1]) + "\")");
        }
        return regex.append("[^>]*>").toString();
    }
}
