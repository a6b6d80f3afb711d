/*
 * Drives real screens of a freshly started MainApp with Emulator key presses and checks what
 * menus, dialogs, check rows, check lists, plain lists and room lists do with them. Each test
 * opens one screen through a MainApp show or open call, presses keys, then reads the screen's
 * items, focus index or selection flags. Before every test the app is started again and stored
 * templates are removed. Two helpers build data: a one-name contact, and a room-search reply
 * handed straight to the room screen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Keys reaching the menu, the dialog, check rows and check lists of real screens. */
public class WidgetKeysTest {
    private static final int LSK = MainApp.lskCode, RSK = MainApp.rskCode;
    private MainApp app;

    @Before
    public void start() throws Exception {
        app = Emulator.start();
        // Without this, templates left by an earlier test would change the count checked after the
        // picker's delete.
        MessageStore.removeTemplates();
    }

    @Test
    public void menuReportsOnlyTheChosenEnabledItem() throws Exception {
        // The manage screen with no stored contacts: Send (disabled), Send all, -, Roster, Save (disabled), -, Add.
        app.showSelection(9, null);
        ListScreen2 screen = app.getCurrentScreen();
        Emulator.press(LSK);
        assertTrue(screen.menuOpen);
        // The focus starts on Send, which is disabled, so FIRE must leave the menu open.
        Emulator.press(Emulator.FIRE);
        assertTrue("a disabled item is not reported", screen.menuOpen);
        // Four DOWN presses bring the focus to Add, which LSK then chooses; the check below proves
        // it was Add.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(LSK);
        assertFalse(screen.menuOpen);
        assertTrue("Add turns the screen into the add form", screen.items[0] instanceof TextField);
    }

    @Test
    public void dialogSoftKeysReachTheScreenThatOpenedIt() throws Exception {
        app.openCaptureSettings(5);
        ListScreen2 traffic = app.getCurrentScreen();
        MessageItem stats = app.getTrafficStats();
        // A nonzero count shows whether the statistics were reset: it stays 7 unless the dialog is
        // confirmed.
        stats.sentBytes = 7;
        Emulator.press(LSK);
        assertTrue(app.getCurrentScreen() instanceof InfoScreen);
        // RSK here, and key 22 below, close the dialog without resetting, returning to the same
        // traffic screen.
        Emulator.press(RSK);
        assertSame(traffic, app.getCurrentScreen());
        assertEquals(7, stats.sentBytes);
        Emulator.press(LSK);
        Emulator.press(22); // the right soft key of handsets that send 22
        assertSame(traffic, app.getCurrentScreen());
        assertEquals(7, stats.sentBytes);
        // The first LSK opens the dialog again, the second confirms it, and sentBytes drops from 7
        // to 0.
        Emulator.press(LSK);
        Emulator.press(LSK);
        assertSame(traffic, app.getCurrentScreen());
        assertEquals(0, stats.sentBytes);
    }

    @Test
    public void emptyListScreenOpens() throws Exception {
        app.showChatRoomList(4);
        assertTrue(app.getCurrentScreen() instanceof ListScreen);
    }

    @Test
    public void fireTogglesACheckBoxRow() throws Exception {
        app.openCaptureSettings(1);
        CheckItem first = (CheckItem) app.getCurrentScreen().items[0];
        boolean was = first.isChecked();
        Emulator.press(Emulator.FIRE);
        assertEquals(!was, first.isChecked());
        Emulator.press(Emulator.FIRE);
        assertEquals(was, first.isChecked());
    }

    @Test
    public void multiListMovesInsideItsRowsAndFireTogglesTheFocusedOne() throws Exception {
        app.showSelection(2, new ContactInfo[] {contact("ann"), contact("bob")});
        CheckList list = (CheckList) app.getCurrentScreen().items[0];
        // UP on the first row keeps the focus at 0 instead of leaving the list.
        Emulator.press(Emulator.UP);
        assertEquals(0, list.getFocusedIndex());
        // With two rows, the second DOWN stays on row 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, list.getFocusedIndex());
        // The first FIRE ticks row 1 only, giving {false, true}; the second unticks it, so no row
        // stays selected.
        Emulator.press(Emulator.FIRE);
        assertArrayEquals(new boolean[] {false, true}, list.getSelectedFlags());
        Emulator.press(Emulator.FIRE);
        assertEquals(0, list.getSelectedCount());
    }

    @Test
    public void radioListKeepsItsDotOnTheFocusedRow() throws Exception {
        app.showServerSettings(4, null);
        CheckList list = (CheckList) app.getCurrentScreen().items[0];
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // After two DOWN presses FIRE puts the dot on row 2, and a radio list keeps just that one
        // selected.
        Emulator.press(Emulator.FIRE);
        boolean[] flags = list.getSelectedFlags();
        assertTrue(flags[2]);
        assertEquals(1, list.getSelectedCount());
    }

    @Test
    public void plainListReportsTheFocusedEntryToItsListener() throws Exception {
        MessageStore.saveTemplate(new Preset("", "hello"));
        MessageStore.saveTemplate(new Preset("", "see you"));
        final Preset[] chosen = new Preset[1];
        app.showActionScreen(2, new MessageListener() {
            public void onPresetChosen(Preset preset) {
                chosen[0] = preset;
            }
        });
        // The focus starts on the first template, so one DOWN and FIRE report the second, "see
        // you".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("see you", chosen[0].name);
    }

    @Test
    public void roomListWrapsAroundAtBothEnds() throws Exception {
        app.showChatRoomScreen(1);
        ChatRoomScreen rooms = (ChatRoomScreen) app.getCurrentScreen();
        // Three rooms, so UP from row 0 wraps to row 2 and DOWN from row 2 wraps back to 0.
        rooms.onNodeAction(roomSearchReply(new String[] {"one", "two", "three"}), 3);
        CheckList list = (CheckList) rooms.items[0];
        Emulator.press(Emulator.UP);
        assertEquals(2, list.getFocusedIndex());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, list.getFocusedIndex());
    }

    @Test
    public void pickerMenuDeleteAsksAndEitherAnswerReturnsToThePicker() throws Exception {
        MessageStore.saveTemplate(new Preset("", "hello"));
        MessageStore.saveTemplate(new Preset("", "see you"));
        app.showActionScreen(1, null);
        ListScreen2 picker = app.getCurrentScreen();
        // The first pass answers with RSK, the second with LSK; both return to the same picker,
        // and only "hello" is gone afterwards.
        for (int answer = 0; answer < 2; answer++) {
            Emulator.press(LSK);
            Emulator.press(Emulator.DOWN);
            Emulator.press(LSK);
            assertTrue(app.getCurrentScreen() instanceof InfoScreen);
            Emulator.press(answer == 0 ? RSK : LSK);
            assertSame(picker, app.getCurrentScreen());
        }
        assertEquals(1, MessageStore.loadTemplates().size());
        assertEquals("see you", ((Preset) MessageStore.loadTemplates().elementAt(0)).name);
    }

    private static ContactInfo contact(String name) {
        // The contact's name is also the only entry of its string array, with one 0 beside it.
        return new ContactInfo(name, null, new String[] {name}, new int[] {0});
    }

    /** The server's answer to a room search, as the connection hands it to the screen. */
    private static IqStanza roomSearchReply(String[] names) {
        // The reply carries the room search id, type result and a total equal to the number of
        // names, so three names give total "3".
        IqStanza iq = new IqStanza(null, null);
        iq.setAttribute("id", "Client_RoomSearch");
        iq.setAttribute("type", "result");
        XmlNode query = new XmlNode("query", iq, null);
        iq.addChild(query);
        query.setAttribute("total", String.valueOf(names.length));
        for (int i = 0; i < names.length; i++) {
            // Each node is built with its parent and then added to it, and every room gets the
            // same users, max and locked values.
            XmlNode room = new XmlNode("room", query, null);
            room.setAttribute("name", names[i]);
            room.setAttribute("users", "1");
            room.setAttribute("max", "10");
            room.setAttribute("locked", "false");
            query.addChild(room);
        }
        return iq;
    }
}
