package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Arrays;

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
        // FIRE on the phone contacts node of the contact tree opens the phone contacts.
        ChatService tree = (ChatService) field(ContactListScreen.class, "chatService").get(app.getCurrentScreen());
        for (int i = 0; i < 10 && !(tree.getSelectedItem() instanceof SortedItemList); i++) {
            app.keyPressed(Emulator.DOWN);
        }
        app.keyPressed(Emulator.FIRE);
        SelectionScreen2 screen = (SelectionScreen2) app.getCurrentScreen();
        // Menu: "Contacts" reads the phone book.
        app.keyPressed(MainApp.lskCode);
        Field selected = field(CommandMenu.class, "selected");
        Field items = field(CommandMenu.class, "items");
        for (int i = 0; i < 10 && ((MessageItem[]) items.get(screen.mainMenu))[selected.getInt(screen.mainMenu)].lastKey != 5; i++) {
            app.keyPressed(Emulator.DOWN);
        }
        app.keyPressed(MainApp.lskCode);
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
        assertEquals(Arrays.asList("+33 1 23 45 67 89", "Carol Jones", "Dave Smith", "Erin"), Arrays.asList(list.getItems()));
    }

    private static void signIn() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
    }
}
