package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The phone book, read through the JSR-75 PIM stand-in from a contacts file, in the program's
 * phone-contacts screen.
 */
public class PhoneBookTest {
    private static ChatServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        contacts.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(contacts), "UTF-8");
        out.write("# given|family|type:number,...\n"
                + "Dave|Smith|work:+1 555 0100\n"
                + "Carol|Jones|mobile+preferred:+44 20 7946 0018,home:+44 20 7946 0019\n"
                + "Nobody|Home|\n"
                + "Erin||mobile:+49 30 1234567\n"
                + "||none:+33 1 23 45 67 89\n");
        out.close();
        // The device offers the phone book (the MIDlet class's hasContactInfo), served from the file.
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.pim.contacts", contacts.getPath());
        server = Emulator.startServer("ann");
        app = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void phoneBookListsTheDeviceContacts() throws Exception {
        signIn();
        CheckList list = listDeviceContacts(openPhoneBook());
        assertEquals(Arrays.asList("+33 1 23 45 67 89", "Carol Jones", "Dave Smith", "Erin"), Arrays.asList(list.getItems()));
    }

    /**
     * Job 39: "Send all" with nothing stored says so; Carol and Dave ticked and saved; Carol's
     * second number, picked in her menu, goes to the phone's message editor; "Send all" uploads
     * them, and "Synchronize contacts" (menu 41) lists dave, whose number is Dave's; ticked under
     * General, it ends once the server answers.
     */
    @Test
    public void phoneBookSavedSentAndSynchronized() throws Exception {
        signIn();
        Vector<String> requested = Emulator.platformRequests();
        SelectionScreen2 screen = openPhoneBook();
        menu(screen, 8); // Send all
        Emulator.press(MainApp.lskCode);
        assertEquals(MainApp.getText(Strings.MSG_NO_ENTRIES), shownInfo());
        Emulator.press(MainApp.lskCode);
        Emulator.press(MainApp.rskCode); // back to the phone book
        listDeviceContacts(screen);
        for (int i = 0; i < 2; i++) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE); // Carol, then Dave
        }
        Emulator.press(MainApp.lskCode); // Select
        assertEquals(MainApp.getText(Strings.MSG_SAVED), shownInfo());
        Emulator.press(MainApp.lskCode);
        SelectionScreen2 listed = screen; // the stored contacts come back in a new phone book screen
        assertTrue(Emulator.waitFor(() -> app.getCurrentScreen() instanceof SelectionScreen2 && app.getCurrentScreen() != listed));
        Emulator.press(Emulator.FIRE); // Carol's menu: her numbers
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> requested.contains("sms:+44 20 7946 0019")));
        menu((SelectionScreen2) app.getCurrentScreen(), 8);
        Emulator.press(MainApp.lskCode);
        assertEquals(MainApp.getText(Strings.MSG_ADD_DONE), shownInfo());
        new RawClient("dave", "+1 555 0100", true).close();
        app.showMainScreen();
        app.getContactScreen().onItemChosen(new MessageItem(41, ""));
        ListScreen2 found = Emulator.waitFor(AccountFormScreen.class);
        assertEquals("dave@chat.localhost", ((Account) ((Vector) Emulator.get(found, "formData")).elementAt(0)).jid);
        // "Synchronize contacts" ticked under General and saved: the settings reply ends it.
        app.openCaptureSettings(1);
        CaptureSettingsScreen general = (CaptureSettingsScreen) app.getCurrentScreen();
        general.selectItem((CheckItem) field(CaptureSettingsScreen.class, "syncItem").get(general));
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        assertTrue(Emulator.waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen));
    }

    /**
     * Job 39, compose (mode 8): Frank added through "Add"; FIRE on his entry under the phone
     * contacts node opens the message to phone contacts; his number, ticked and Done, goes to the
     * invitation form (sign-in state 14), whose language comes from the second list (state 15);
     * Register sends it: the server texts the number, and the program says the invitation was sent;
     * Frank is deleted again from his menu in the phone book.
     */
    @Test
    public void composedInvitationIsTextedToThePickedNumber() throws Exception {
        signIn();
        SelectionScreen2 screen = openPhoneBook();
        menu(screen, 4); // Add
        Emulator.press(MainApp.lskCode);
        assertEquals("Name is required.", shownInfo());
        Emulator.press(MainApp.lskCode);
        Emulator.press(Emulator.FIRE);
        Emulator.enterText("Frank");
        assertTrue(Emulator.waitFor(() -> !(Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance()).getCurrent() instanceof TextInputScreen)));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN); // past the description to the number
        Emulator.press(Emulator.FIRE);
        Emulator.enterText("+31 20 555 0123");
        Emulator.press(MainApp.lskCode);
        assertEquals(MainApp.getText(Strings.MSG_ADDED), shownInfo());
        Emulator.press(MainApp.lskCode);
        app.showMainScreen();
        ChatService tree = Emulator.tree();
        for (int i = 0; i < 50 && !(tree.getSelectedItem() instanceof SortedItemList); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(-4); // RIGHT: the phone contacts open
        for (int i = 0; i < 10 && !(tree.getSelectedItem() instanceof ContactInfo && "Frank".equals(((ContactInfo) tree.getSelectedItem()).getFullName())); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        SelectionScreen2 compose = (SelectionScreen2) app.getCurrentScreen();
        Emulator.press(MainApp.lskCode);
        Emulator.choose(0); // Select
        CheckList list = (CheckList) Emulator.get(compose, "list");
        for (int i = 0; i < 10 && !list.getItems()[list.getFocusedIndex()].startsWith("Frank"); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(MainApp.lskCode);
        Emulator.choose(1); // Done
        SignInScreen form = (SignInScreen) app.getCurrentScreen();
        assertEquals(14, Emulator.get(form, "state"));
        form.selectItem((CheckItem) Emulator.get(form, "languageLink"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get(form, "state") == 15 && app.getCurrentScreen() == form));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // the second language, back on the invitation form
        assertEquals(14, Emulator.get(form, "state"));
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(console, true));
        try {
            Emulator.press(MainApp.lskCode); // Register
            assertTrue(Emulator.waitFor(() -> console.toString().contains("SMS to 31205550123: [en] ")));
        } finally {
            System.setOut(out);
        }
        assertEquals(MainApp.getText(Strings.INVITE_SENT), shownInfo());
        // Frank's menu in the phone book deletes him again: the store is left as it was found.
        SelectionScreen2 book = openPhoneBook();
        CheckList stored = (CheckList) Emulator.get(book, "list");
        for (int i = 0; i < 10 && !"Frank".equals(stored.getItems()[stored.getFocusedIndex()]); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.choose(11); // Delete
        Emulator.press(MainApp.lskCode);
        assertTrue(Emulator.waitFor(() -> app.getContactInfoGroup().find(new ContactInfo("Frank", "", new String[] {"+31 20 555 0123"}, new int[] {0})) == null));
    }

    /** FIRE on the phone contacts node of the contact tree opens the phone book (SelectionScreen2). */
    private static SelectionScreen2 openPhoneBook() throws Exception {
        app.showMainScreen();
        ChatService tree = Emulator.tree();
        for (int i = 0; i < 50 && !(tree.getSelectedItem() instanceof SortedItemList); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        return (SelectionScreen2) app.getCurrentScreen();
    }

    /** The phone book's menu entry id, picked. */
    private static void menu(SelectionScreen2 screen, int id) throws Exception {
        Emulator.press(MainApp.lskCode);
        Field selected = field(CommandMenu.class, "selected");
        Field items = field(CommandMenu.class, "items");
        for (int i = 0; i < 10 && ((MessageItem[]) items.get(screen.mainMenu))[selected.getInt(screen.mainMenu)].lastKey != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(MainApp.lskCode);
    }

    /** Menu "Contacts" reads the device's phone book into the screen's check list. */
    private static CheckList listDeviceContacts(SelectionScreen2 screen) throws Exception {
        menu(screen, 5);
        CheckList list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Thread.sleep(50);
            for (int k = 0; app.getCurrentScreen() == screen && screen.items != null && k < screen.items.length; k++) {
                if (screen.items[k] instanceof CheckList) {
                    list = (CheckList) screen.items[k];
                }
            }
        }
        assertNotNull("the phone book was not listed", list);
        return list;
    }

    /** The text of the info screen (mode 3) once it shows. */
    private static String shownInfo() throws Exception {
        assertTrue("an info", Emulator.waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 3));
        return ((InfoScreen) app.getCurrentScreen()).message;
    }

    private static void signIn() throws Exception {
        if (app.isLoggedIn()) {
            return;
        }
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
    }
}
