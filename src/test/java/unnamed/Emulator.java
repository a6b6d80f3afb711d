package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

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
     * The user ends the program with Exit of the main menu and starts it again: a new MIDlet on
     * the same device, its record store kept.
     */
    static MainApp exitAndStartAgain() throws Exception {
        MainApp old = MainApp.getInstance();
        mainMenu("Exit");
        assertTrue(waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(com.nimbuzz.Nimbuzz.getInstance()) == null));
        ((org.microemu.app.Common) field(org.microemu.app.Common.class, "instance").get(null)).initMIDlet(true);
        assertTrue(waitFor(() -> MainApp.getInstance() != old));
        return MainApp.getInstance();
    }

    /**
     * Signs in from the sign-in form as the user does, over the transport already set; the first
     * sign-in's number and e-mail set-up is skipped with "Next", and the profile wizard after it
     * with "Cancel". True once the contact list shows.
     */
    static boolean signIn(MainApp app, String user, String password) throws Exception {
        return signIn(app, user, password, false);
    }

    /** As signIn, with the form's box that remembers the password ticked when remember. */
    static boolean signIn(MainApp app, String user, String password, boolean remember) throws Exception {
        app.showAccountForm(3);
        ListScreen2 form = app.getCurrentScreen();
        if (remember) {
            form.selectItem((CheckItem) get(form, "autoSignInBox"));
            press(FIRE);
        }
        ((TextField) form.items[0]).setText(user);
        ((TextField) form.items[2]).setText(password);
        press(MainApp.lskCode);
        boolean skipped = false;
        for (int i = 0; i < 200 && !(app.getCurrentScreen() instanceof ContactListScreen); i++) {
            if (!skipped && app.getCurrentScreen() instanceof ServerSettingScreen) {
                press(MainApp.rskCode);
                skipped = true;
            }
            if (app.getCurrentScreen() instanceof AccountFormScreen) {
                press(MainApp.rskCode);
            }
            Thread.sleep(50);
        }
        return app.getCurrentScreen() instanceof ContactListScreen;
    }

    /** The chat server stand-in on this machine's ports, with these users (password "secret"). */
    /** ann, on her other client, and each friend authorize each other: ann's roster on the server has them both ways. */
    static void befriend(ChatServer server, RawClient ann, RawClient... friends) throws Exception {
        for (RawClient friend : friends) {
            friend.send("<presence to='" + ann.jid + "' type='subscribed'/>");
            ann.send("<presence to='" + friend.jid + "' type='subscribed'/>");
        }
        for (RawClient friend : friends) {
            assertTrue(waitFor(() -> server.getRoster("ann").contains(friend.jid + " both")));
        }
    }

    static ChatServer startServer(String... users) throws java.io.IOException {
        return startServer(5222, users);
    }

    /** As startServer, its socket on port: 0 takes any free one, so only HTTP-bind answers where the program looks. */
    static ChatServer startServer(int port, String... users) throws java.io.IOException {
        ChatServer server = new ChatServer("127.0.0.1", port, 8080, "chat.localhost");
        for (int i = 0; i < users.length; i++) {
            server.addUser(users[i], "secret");
        }
        server.start();
        return server;
    }

    /** The current screen once it is of this type, or whatever shows after 10 s. */
    static ListScreen2 waitFor(Class type) throws InterruptedException {
        MainApp app = MainApp.getInstance();
        for (int i = 0; i < 200 && !type.isInstance(app.getCurrentScreen()); i++) {
            Thread.sleep(50);
        }
        return app.getCurrentScreen();
    }

    /**
     * True once the server has the user's available presence, within 10 s (the contact list may
     * show before it).
     */
    static boolean online(ChatServer server, String user) throws InterruptedException {
        for (int i = 0; i < 200 && !server.getOnlineUsers().contains(user); i++) {
            Thread.sleep(50);
        }
        return server.getOnlineUsers().contains(user);
    }

    /** The program tells the user text (after a file went); OK leads back to the contact list. */
    static void assertConfirmedOnTheContactList(String text) throws Exception {
        MainApp app = MainApp.getInstance();
        assertTrue(text, waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && text.equals(((InfoScreen) app.getCurrentScreen()).message)));
        press(MainApp.lskCode);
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

    /** DOWN until the screen's link (its field named link) has the focus, then FIRE on it. */
    static void pressLink(ListScreen2 screen, String link) throws Exception {
        ConnectTask item = (ConnectTask) get(screen, link);
        for (int i = 0; i < 30 && !item.isFocused(); i++) {
            press(DOWN);
            Thread.sleep(50);
        }
        assertTrue(link, item.isFocused());
        press(FIRE);
    }

    /** Whether the user's sessions on the server have ended (waited for as waitFor waits). */
    static boolean offline(ChatServer server, String user) throws Exception {
        return waitFor(() -> !server.getOnlineUsers().contains(user));
    }

    /** Waits in 50 ms steps, 10 s at most, until the condition holds; whether it does. */
    static boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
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
        choose(id, null);
    }

    /** As choose(id), for the enabled entry that shows this text. */
    static void choose(String text) throws Exception {
        choose(0, text);
    }

    private static void choose(int id, String text) throws Exception {
        MainApp app = MainApp.getInstance();
        ListScreen2 s = app.getCurrentScreen();
        CommandMenu menu = s.dialogStack != null && !s.dialogStack.empty() ? (CommandMenu) s.dialogStack.peek()
                : s.menuStack != null && !s.menuStack.empty() ? (CommandMenu) s.menuStack.peek() : s.menuOpen ? s.mainMenu
                : s.optionsOpen ? s.optionsMenu : null;
        assertNotNull("no menu open for " + (text == null ? id : text), menu);
        MessageItem[] items = (MessageItem[]) field(CommandMenu.class, "items").get(menu);
        for (int n = 0; n <= items.length; n++) {
            int selected = field(CommandMenu.class, "selected").getInt(menu);
            if (selected != -1 && (text == null ? items[selected].lastKey == id : text.equals(items[selected].displayText))
                    && items[selected].isEditing()) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        fail("no entry " + (text == null ? id : text) + " in the menu that has the keys");
    }

    /**
     * On the contact list (a popup still open closes first), moves the focus onto the row with DOWN,
     * RIGHT opening the closed group (or recent rooms) that holds it on the way; 2.5 s at most.
     */
    static void focus(Object row) throws Exception {
        MainApp app = MainApp.getInstance();
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        if (app.getCurrentScreen().dialogStack != null) {
            press(MainApp.rskCode);
        }
        ChatService tree = tree();
        for (int n = 0; n < 50 && tree.getSelectedItem() != row; n++) {
            Object node = tree.getSelectedItem();
            boolean holds = node instanceof AccountList && ((AccountList) node).getMembers().contains(row)
                    || node instanceof RecentItemList && ((RecentItemList) node).getItems().contains(row);
            press(holds && !((ListBase) node).expanded ? RIGHT : DOWN);
            Thread.sleep(50); // a contact just come online shows once the tree is rebuilt
        }
        assertSame(String.valueOf(app.getCurrentScreen()), row, tree.getSelectedItem());
    }

    /** The contact list's tree of groups, contacts and rooms. */
    static ChatService tree() throws Exception {
        return (ChatService) field(ContactListScreen.class, "chatService").get(MainApp.getInstance().getContactScreen());
    }

    /**
     * Focuses the row (a contact, group or room) on the contact list and opens it, or its popup, with
     * FIRE. While something is unread FIRE opens the notifications instead: every log is read first.
     */
    static void openMenuOf(Object row) throws Exception {
        focus(row);
        readAll();
        press(FIRE);
    }

    /** Every log read, and the contact list's notification icon gone with it. */
    static void readAll() throws Exception {
        for (int log = 1; log <= 7; log++) {
            java.util.Vector unread = MessageStore.getLog(log, true);
            for (int i = 0; i < unread.size(); i++) {
                MessageStore.setRead(log, ((MessageItem) unread.elementAt(i)).top, true);
            }
        }
        onEventThread(() -> MainApp.getInstance().getContactScreen().updateNotifications());
    }

    /** On the contact list, the left soft key opens the main menu; the entries with these texts are chosen in turn. */
    static void mainMenu(String... path) throws Exception {
        MainApp app = MainApp.getInstance();
        assertTrue(waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
        press(MainApp.lskCode);
        for (String entry : path) {
            choose(entry);
        }
    }

    /** Shows the contact list with no popup, menu or main menu open. */
    static void home() {
        MainApp app = MainApp.getInstance();
        app.showMainScreen();
        ListScreen2 list = app.getCurrentScreen();
        list.clearDialogs();
        list.clearMenus();
        list.menuOpen = false;
    }

    /**
     * The device hands the program its keys and commands on the display's event thread, which also
     * dispatches the repaints: a step of a test runs there too, and is waited for. (MicroEmulator's
     * repaint queue can fail a repaint asked for on another thread while it dispatches one.)
     */
    static void onEventThread(Runnable step) throws Exception {
        com.nimbuzz.Nimbuzz midlet = com.nimbuzz.Nimbuzz.getInstance();
        if (org.microemu.MIDletBridge.getMIDletContext(midlet) == null) {
            step.run(); // the MIDlet has ended: nothing dispatches any more
            return;
        }
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<Object>(step, null);
        Display.getDisplay(midlet).callSerially(task);
        try {
            task.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** The user presses the key. */
    static void press(int key) throws Exception {
        onEventThread(() -> MainApp.getInstance().keyPressed(key));
    }

    /**
     * Types the text into the text box on the display and confirms it. Once a test has ended the
     * MIDlet (Exit, an accepted upgrade) its display shows nothing more: the box is then the one the
     * program opened last.
     */
    static void enterText(String text) throws Exception {
        boolean ended = org.microemu.MIDletBridge.getMIDletContext(com.nimbuzz.Nimbuzz.getInstance()) == null;
        java.util.concurrent.Callable<Object> shown = () -> ended ? get(MainApp.getInstance(), "customScreen")
                : Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance()).getCurrent();
        assertTrue("a text box", waitFor(() -> shown.call() instanceof TextInputScreen));
        TextInputScreen box = (TextInputScreen) shown.call();
        box.setString(text);
        Command ok = (Command) field(TextInputScreen.class, "okCommand").get(box);
        onEventThread(() -> box.commandAction(ok, box));
    }

    private static java.util.Vector<String> requested;

    /**
     * The addresses the program has handed to platformRequest since the first call of this
     * (MicroEmulator without a display reports them as messages).
     */
    static synchronized java.util.Vector<String> platformRequests() {
        if (requested == null) {
            requested = new java.util.Vector<String>();
            org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    String prefix = "MIDlet requests that the device handle the following URL: ";
                    if (text != null && text.startsWith(prefix)) {
                        requested.add(text.substring(prefix.length()));
                    }
                }
            });
        }
        return requested;
    }

    /**
     * Whether the chat screen shows the line (or a notice ending in it) in its conversation with chat,
     * found as the program finds it (a new sign-in gives a contact a new Account).
     */
    static boolean shows(Object chat, String text) throws Exception {
        ConversationView view = (ConversationView) field(ChatScreen.class, "chatModel").get(MainApp.getInstance().getChatScreen());
        java.lang.reflect.Method find = ConversationView.class.getDeclaredMethod("indexOfConversation", Object.class);
        find.setAccessible(true);
        int index = (Integer) find.invoke(view, chat);
        java.util.Vector<?> lists = (java.util.Vector) field(ConversationView.class, "messageLists").get(view);
        Object[] lines = index < 0 ? new Object[0] : ((java.util.Vector) lists.elementAt(index)).toArray();
        for (Object line : lines) {
            if (((Item) line).text.endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /** What a test records of a paint: each string or image drawn, with where it goes. */
    interface Recorder {
        void drawn(Object what, int x, int y);
    }

    /**
     * Paints the program's current screen now, on the display's event thread, onto a blank image
     * of its size, handing each string and image drawn to the recorder instead of drawing it.
     */
    static void paint(Recorder recorder) throws Exception {
        ListScreen2 screen = MainApp.getInstance().getCurrentScreen();
        J2SEMutableImage shot = (J2SEMutableImage) Image.createImage(screen.width, screen.height);
        java.awt.Graphics2D g = (java.awt.Graphics2D) shot.getImage().getGraphics();
        g.setClip(0, 0, screen.width, screen.height); // (the paint may narrow the clip)
        onEventThread(() -> MainApp.getInstance().paint(new J2SEDisplayGraphics(g, shot) {
            public void drawString(String text, int x, int y, int anchor) {
                recorder.drawn(text, x, y);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                recorder.drawn(image, x, y);
            }
        }));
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
