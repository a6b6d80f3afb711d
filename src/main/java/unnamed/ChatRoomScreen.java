/*
 * Drives the chat-room flow on one screen through an integer mode: a room search form, public and
 * private join forms, a new-room password form, a search-by-name form, a paged result list, and a
 * password prompt. initContent builds the items and soft-key labels for the current mode. Each
 * later mode change is followed by reset(). onLeftSoftKey sends requests through the active
 * capability; searches register this screen as listener, while joins register the context, so only
 * search and room-config replies reach onNodeAction here. roomName and previousMode are static, so
 * every instance of the screen shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatRoomScreen extends ListScreen2 implements NodeListener, ScreenCallback {

    /**
     * Modes 6 and 7 are the result lists reached from modes 1 and 5; onCancel maps each list mode
     * back to its search mode.
     */
    private static final int MODE_SEARCH_ROOMS = 1;
    private static final int MODE_JOIN_PUBLIC_ROOM = 2;
    private static final int MODE_JOIN_PRIVATE_ROOM = 3;
    private static final int MODE_SET_PASSWORD = 4;
    private static final int MODE_SEARCH_ROOMS_BY_NAME = 5;
    private static final int MODE_LIST_ROOMS = 6;
    private static final int MODE_LIST_ROOMS_BY_NAME = 7;
    private static final int MODE_PASSWORD = 8;

    /**
     * Set by the join form, joinRoom and promptPassword, and read later by the password form and
     * prompt, possibly from another instance because it is static.
     */
    private static String roomName;
    /**
     * Holds the mode that promptPassword replaced with MODE_PASSWORD. onCancel returns to it,
     * unless it is MODE_PASSWORD itself, in which case the main screen is shown.
     */
    private static int previousMode;

    /**
     * Built only by the two search modes, yet read again when paging from a list mode, so a list
     * page depends on the search form built before it.
     */
    private CheckItem myRoomsField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField nameField;
    private TextField searchField;
    private CheckList roomList;
    /**
     * Set only in MODE_SET_PASSWORD once both entries match, and sent again when a room-config
     * response arrives in public-join mode.
     */
    private String roomPassword;

    private int mode;
    private int total;
    /**
     * Zero-based index of the first room on the shown page. A new search sets it to 0, and each
     * More adds the length of the current page.
     */
    private int offset;
    /**
     * Computed while the list is built and read by the label pass and by the More command.
     */
    private boolean hasMore;
    /**
     * Parallel columns from the last search response, stored together in onNodeAction; index i of
     * each array describes the same room.
     */
    private String[] names;
    private String[] userCounts;
    private String[] maxUsers;
    private String[] lockFlags;

    public void onItemChosen(MessageItem item) {
    }

    public boolean handleCustomKey(int keyCode, int action) {
        return false;
    }

    /**
     * Works in two passes. The first switch adds the mode's items and the second sets its soft-key
     * labels. In list modes hasMore must be computed in the first pass before the second pass
     * reads it.
     */
    public void initContent() {
        scrollBarHeight = -1;

        switch (mode) {
            case MODE_SEARCH_ROOMS:
                String title;

                // Each mode's title is ellipsized to the screen width in largeFont before being
                // set.
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_ROOMS));
                setTitle(title);
                // The search form holds a label and a check item whose state is sent as the last
                // searchRooms argument.
                addItem(new AlertDialog(0x00000000, 0x00000014, 2, 0, 2, 2, this, MainApp.getText(Strings.LABEL_ROOM_TYPE), smallFont));
                myRoomsField = new CheckItem(0x00000000, 0x00000014, 4, 0, 2, 2, this, smallFont, 1, MainApp.getText(Strings.LABEL_ROOM_CHOICE));
                addItem(myRoomsField);
                break;
            case MODE_JOIN_PUBLIC_ROOM:
            case MODE_JOIN_PRIVATE_ROOM:
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_JOIN));
                setTitle(title);

                String inputTitle;

                // Both join modes share one form; only the label above the name field differs.
                if (mode == MODE_JOIN_PUBLIC_ROOM)
                    inputTitle = MainApp.getText(Strings.LABEL_PUBLIC_ROOM);
                else
                    inputTitle = MainApp.getText(Strings.LABEL_PRIVATE_ROOM);

                addItem(new AlertDialog(0x00000000, 0x00000014, 2, 0, 2, 2, this, inputTitle, smallFont));
                nameField = new TextField(0x00000000, 0x00000014, 8, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.LABEL_ROOM_NAME), largeFont);
                addItem(nameField);
                break;
            case MODE_SET_PASSWORD:
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_JOIN));
                setTitle(title);
                // The new-room password form has two password fields, so onLeftSoftKey can compare
                // the entry with its repeat.
                addItem(new AlertDialog(0x00000000, 0x00000014, 2, 0, 2, 2, this, MainApp.getText(Strings.LABEL_NEW_ROOM_PASSWORD), smallFont));
                passwordField = new TextField(0x00000000, 0x00000014, 4, 0, 2, 2, this, smallFont, 65536, 25, MainApp.getText(Strings.PASSWORD), largeFont);
                addItem(passwordField);
                confirmField = new TextField(0x00000000, 0x00000014, 2, 0, 2, 2, this, smallFont, 65536, 25, MainApp.getText(Strings.LABEL_REPEAT_PASSWORD), largeFont);
                addItem(confirmField);
                break;
            case MODE_SEARCH_ROOMS_BY_NAME:
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_SEARCH_BY_NAME));
                setTitle(title);
                addItem(new AlertDialog(0x00000000, 0x00000014, 2, 0, 2, 2, this, MainApp.getText(Strings.LABEL_ROOM), smallFont));
                searchField = new TextField(0x00000000, 0x00000014, 8, 0, 2, 2, this, smallFont, 0, 50, MainApp.getText(Strings.LABEL_SEARCH_ROOM_NAME), largeFont);
                addItem(searchField);
                myRoomsField = new CheckItem(0x00000000, 0x00000014, 4, 0, 2, 2, this, smallFont, 1, MainApp.getText(Strings.LABEL_ROOM_CHOICE));
                addItem(myRoomsField);
                break;
            case MODE_LIST_ROOMS:
            case MODE_LIST_ROOMS_BY_NAME:
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_ROOMS));
                setTitle(title);

                // Both icons are loaded each time a list page is built and passed to the list for
                // its rows.
                Image imgJoined = context.getResources().loadIcon("chatroomjoined");
                Image imgLock = context.getResources().loadIcon("lock");
                roomList = new CheckList(width, listHeight, 4, this, imgJoined, imgLock, true, smallFont);
                addItem(roomList);

                // Example: offset 10 with 10 names and total 25 gives "11", "20" and "25", so the
                // range header reads rooms 11 to 20 of 25.
                String from = String.valueOf(offset + 1);
                String to = String.valueOf(offset + names.length);
                String count = String.valueOf(total);

                // The two values come from String.valueOf, so comparing the strings compares the
                // numbers. With offset 20, one name and total 21, from and to are both "21", and
                // the single-index format is used.
                if (!from.equals(to))
                    roomList.setHeader(MainApp.getText(Strings.ROOMS_RANGE_FMT, new String[]{from, to, count}), smallFont);
                else
                    roomList.setHeader(MainApp.getText(Strings.ROOM_INDEX_FMT, new String[]{from, count}), smallFont);

                // Each row reads name (users/max), for example a room with 3 of 20 users shows
                // "(3/20)" after its name.
                String[] values = new String[names.length];

                // userCounts and maxUsers are indexed by the names count, so both must be at least that
                // long.
                for (int i = 0; i < values.length; i++)
                    values[i] = (names[i] + " (" + userCounts[i] + "/" + maxUsers[i] + ")");

                roomList.setItems(values);

                // A row is checked when its flag reads true in any letter case, so "TRUE" and
                // "true" both check it. The loop runs over the length of lockFlags.
                for (int i = 0; i < lockFlags.length; i++)
                    roomList.setChecked(i, lockFlags[i].toLowerCase().equals("true"));

                roomList.setWrapAround(true);
                // The page size of 10 matches the count sent to searchRooms. With offset 0 and
                // total 25 there are more pages; with offset 20 and total 25, 30 is not below 25,
                // so this is the last page.
                hasMore = (offset + 10 < total);
                break;
            case MODE_PASSWORD:
                title = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.TITLE_ROOM_PASSWORD));
                setTitle(title);
                addItem(new AlertDialog(0x00000000, 0x00000014, 2, 0, 2, 2, this, MainApp.getText(Strings.LABEL_ROOM_LOCKED), smallFont));
                passwordField = new TextField(0x00000000, 0x00000014, 8, 0, 2, 2, this, smallFont, 65536, 25, MainApp.getText(Strings.PASSWORD), largeFont);
                addItem(passwordField);
                break;
        }

        switch (mode) {
            case MODE_SEARCH_ROOMS:
                setLeftLabel(MainApp.getText(Strings.CMD_SELECT));
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                break;
            case MODE_JOIN_PUBLIC_ROOM:
            case MODE_JOIN_PRIVATE_ROOM:
                setLeftLabel(MainApp.getText(Strings.CMD_JOIN));
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                break;
            case MODE_SET_PASSWORD:
                setLeftLabel(MainApp.getText(Strings.CMD_NEXT));
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                break;
            case MODE_SEARCH_ROOMS_BY_NAME:
                setLeftLabel(MainApp.getText(Strings.CMD_SELECT));
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                break;
            case MODE_LIST_ROOMS:
            case MODE_LIST_ROOMS_BY_NAME:
                // On the last page the left label is cleared with null, and pressing the key then
                // does nothing because hasMore is false.
                if (hasMore)
                    setLeftLabel(MainApp.getText(Strings.CMD_MORE));
                else
                    setLeftLabel(null);

                setRightLabel(MainApp.getText(Strings.CMD_CANCEL));
                break;
            case MODE_PASSWORD:
                setLeftLabel(MainApp.getText(Strings.CMD_NEXT));
                setRightLabel(MainApp.getText(Strings.CMD_BACK));
                break;
        }
    }

    /**
     * Runs the current mode's primary command: start a search, validate and join a room, confirm a
     * new password, fetch the next page, or submit the prompted password.
     */
    public void onLeftSoftKey() {
        // Stays empty in MODE_SEARCH_ROOMS and in MODE_LIST_ROOMS, so those searches send an empty
        // term.
        String search = "";

        switch (mode) {
            case MODE_SEARCH_ROOMS:
            case MODE_SEARCH_ROOMS_BY_NAME:
                if (mode == MODE_SEARCH_ROOMS_BY_NAME)
                    search = searchField.getText();

                // A fresh search always starts from the first page, whatever page an earlier list
                // showed.
                offset = 0;
                context.showInfo(1, null, null, MainApp.getText(Strings.STATUS_SEARCHING_ROOMS), this, null);
                // Registering this screen first makes the search response arrive in onNodeAction
                // below.
                context.getActiveCapability().setListener(this);
                // Asks for a page of 10 rooms from offset, filtered by the my-rooms check box.
                context.getActiveCapability().searchRooms(search, 10, offset, myRoomsField.isChecked());
                break;
            case MODE_JOIN_PUBLIC_ROOM:
            case MODE_JOIN_PRIVATE_ROOM:
                roomName = nameField.getText();

                // An empty name and a name that fails hasNoSpecialChars each show an alert and
                // send nothing.
                if (roomName.length() == 0)
                    context.showAlert(MainApp.getText(Strings.ROOM_NAME_EMPTY), true, false);
                else if (MessageItem.hasNoSpecialChars(roomName)) {
                    context.showInfo(1, null, null, MainApp.getText(Strings.JOINING_ROOM, roomName), this, null);
                    // The room is stored as pending and as current before the request, so the
                    // reply, which goes to the context, can be matched to it.
                    context.setPendingRoom(roomName);
                    RosterEntry room = new RosterEntry(roomName);
                    context.setCurrentRoom(room);
                    context.setMatchCurrentRoom();
                    // The context, not this screen, receives the room-info reply, so join results
                    // are handled there.
                    context.getActiveCapability().setListener(context);
                    context.getActiveCapability().requestRoomInfo(room.jid);
                } else
                    context.showAlert(MainApp.getText(Strings.ROOM_NAME_INVALID), true, false);

                break;
            case MODE_SET_PASSWORD:
                String first = passwordField.getText();
                String second = confirmField.getText();

                // Fields are checked in order: the first empty one gets focus and an error naming
                // that field, and the method returns before any comparison.
                if (first.length() == 0) {
                    selectItem(passwordField);

                    String field = MainApp.getText(Strings.PASSWORD);

                    context.showInfo(3, null, MainApp.getText(Strings.ERROR_FIELD_EMPTY_FMT, field), this);
                    return;
                }

                if (second.length() == 0) {
                    selectItem(confirmField);

                    String field = MainApp.getText(Strings.LABEL_REPEAT_PASSWORD);

                    context.showInfo(3, null, MainApp.getText(Strings.ERROR_FIELD_EMPTY_FMT, field), this);
                    return;
                }

                // Both entries must be non-empty and equal before the value is stored in
                // roomPassword and the room configuration is submitted. On a mismatch, focus returns to the first
                // field.
                if (second.equals(first)) {
                    roomPassword = first;
                    context.showInfo(1, null, null, MainApp.getText(Strings.JOINING_PASSWORD_ROOM, roomName), this, null);
                    // Sends the password for the current room; the reply is handled under
                    // isRoomConfigSubmitted below.
                    context.getActiveCapability().submitRoomConfig(context.getCurrentRoom().jid, roomPassword);
                } else {
                    selectItem(passwordField);
                    context.showInfo(3, null, MainApp.getText(Strings.PASSWORD_MISMATCH), this);
                }

                break;
            case MODE_LIST_ROOMS:
            case MODE_LIST_ROOMS_BY_NAME:
                if (hasMore) {
                    if (mode == MODE_LIST_ROOMS_BY_NAME)
                        search = searchField.getText();

                    // Moves to the next page, for example from offset 0 with 10 names to offset
                    // 10.
                    offset += names.length;
                    context.showInfo(1, null, null, MainApp.getText(Strings.STATUS_SEARCHING_ROOMS), this, null);
                    context.getActiveCapability().setListener(this);
                    // myRoomsField and searchField are the ones built by the search mode. They
                    // stay set after the switch to a list mode, which builds neither.
                    context.getActiveCapability().searchRooms(search, 10, offset, myRoomsField.isChecked());
                }

                break;
            case MODE_PASSWORD:
                // An empty password is refused with focus on the field; any other value goes to
                // joinRoom.
                String password = passwordField.getText();

                if (password.length() == 0) {
                    selectItem(passwordField);

                    String field = MainApp.getText(Strings.PASSWORD);

                    context.showInfo(3, null, MainApp.getText(Strings.ERROR_FIELD_EMPTY_FMT, field), this);
                    return;
                }

                joinRoom(roomName, password);
                break;
        }
    }

    /**
     * Starts a join: records the name in the static roomName, shows progress, makes a new
     * RosterEntry the current room, stores the password on the context (null when called from
     * onFire), then requests room info with the context as listener.
     */
    private void joinRoom(String name, String password) {
        roomName = name;
        context.showInfo(1, null, null, MainApp.getText(Strings.JOINING_ROOM_FMT, roomName), this, null);

        RosterEntry room = new RosterEntry(roomName);

        context.setCurrentRoom(room);
        context.setRoomPassword(password);
        context.getActiveCapability().setListener(context);
        context.getActiveCapability().requestRoomInfo(room.jid);
    }

    /**
     * Handles only IqStanza replies. Result 4 shows the reply's error text, or NO_RESULT when it
     * has none; other results are routed by the kind of response the parser recognises.
     */
    public void onNodeAction(XmlNode node, int result) {
        if (node instanceof IqStanza) {
            IqStanza iq = (IqStanza) node;

            if (result == 4) {
                String error = IqParser.getErrorText(iq);
                if (error != null)
                    context.showAlert(error, true, false);
                else
                    context.showAlert(MainApp.getText(Strings.NO_RESULT), true, false);
            } else if (IqParser.isRoomConfigResponse(iq)) {
                // A room-config response with result 3 either submits the stored password at once
                // in public-join mode or switches to the new-password form.
                if (result == 3) {
                    // In public-join mode a created room gets its configuration straight away. Any other
                    // mode moves on to MODE_SET_PASSWORD and rebuilds the screen.
                    if (mode == MODE_JOIN_PUBLIC_ROOM)
                        context.getActiveCapability().submitRoomConfig(context.getCurrentRoom().jid, roomPassword);
                    else {
                        mode = MODE_SET_PASSWORD;
                        // reset() comes after the mode change so the screen is rebuilt for
                        // MODE_SET_PASSWORD, and restoreScreen then replaces the progress dialog.
                        reset();
                        context.restoreScreen();
                    }
                }
            } else if (IqParser.isRoomConfigSubmitted(iq)) {
                // Once the configuration is submitted, the current room gets an open chat, goes
                // into the recent rooms and is marked joined.
                if (result == 3) {
                    RosterEntry room = context.getCurrentRoom();

                    context.openChatAndShow(room);
                    context.addRecentRoom(room);
                    room.joined = true;
                    context.restoreScreen();
                }
            } else if (IqParser.isRoomSearchResponse(iq)) {
                // Column 1 holds the room names; columns 2, 3 and 4 hold user counts, maximum
                // users and lock flags for the same rows.
                String[] names = IqParser.getRoomColumn(iq, 1);

                // A null names array means the search failed, an empty one that no room was found.
                // The other arrays and the count are only read when names are present.
                if (names != null && names.length > 0) {
                    this.userCounts = IqParser.getRoomColumn(iq, 2);
                    this.maxUsers = IqParser.getRoomColumn(iq, 3);
                    this.lockFlags = IqParser.getRoomColumn(iq, 4);
                    total = IqParser.getRoomTotal(iq);
                    this.names = names;

                    // Only MODE_SEARCH_ROOMS_BY_NAME leads to MODE_LIST_ROOMS_BY_NAME; every other
                    // mode, including both list modes after More, leads to MODE_LIST_ROOMS.
                    if (mode == MODE_SEARCH_ROOMS_BY_NAME)
                        mode = MODE_LIST_ROOMS_BY_NAME;
                    else
                        mode = MODE_LIST_ROOMS;

                    reset();
                    context.restoreScreen();
                } else
                    context.showAlert(MainApp.getText(names == null ? Strings.SEARCH_FAILED : Strings.NO_RESULT), false, false);
            }
        }
    }

    /**
     * Key 1 also leaves the current room before the screen is restored; every key restores the
     * screen.
     */
    public void onDialogCancelled(int key) {
        switch (key) {
            case 1:
                // The flag is set and the listener cleared before the leave is sent, so the reply
                // to the leave reaches no listener.
                context.ignoreNextPresence = true;
                context.getActiveCapability().setListener(null);
                context.getActiveCapability().sendLeave(context.getCurrentRoom().jid);
        }

        context.restoreScreen();
    }

    /**
     * Acts only in the two list modes; in any other mode the fire key does nothing.
     */
    public void onFire() {
        switch (mode) {
            case MODE_LIST_ROOMS_BY_NAME:
            case MODE_LIST_ROOMS:
                RosterEntry room = null;
                // The focused row index selects from names, which has one entry per row built in
                // initContent.
                String name = names[roomList.getFocusedIndex()];

                // A room with an open chat is looked up there; any other room is joined.
                Object open = context.getChatScreen() == null ? null : context.getChatScreen().findContact(name);
                if (open instanceof RosterEntry)
                    room = (RosterEntry) open;

                String password = null;

                if (room == null)
                    joinRoom(name, password);
                else {
                    // A known room is shown only if it is joined; otherwise nothing happens.
                    if (room.joined)
                        context.openChatAndShow(room);
                }

                break;
        }
    }

    /**
     * Form modes go back to the main screen, list modes go back to their search form, and the
     * password prompt goes back to the mode it replaced.
     */
    public void onCancel() {
        switch (mode) {
            case MODE_SEARCH_ROOMS:
            case MODE_JOIN_PUBLIC_ROOM:
            case MODE_JOIN_PRIVATE_ROOM:
            case MODE_SET_PASSWORD:
            case MODE_SEARCH_ROOMS_BY_NAME:
                context.showMainScreen();
                break;
            case MODE_LIST_ROOMS:
                mode = MODE_SEARCH_ROOMS;
                reset();
                break;
            case MODE_LIST_ROOMS_BY_NAME:
                mode = MODE_SEARCH_ROOMS_BY_NAME;
                reset();
                break;
            case MODE_PASSWORD:
                // Equal only when promptPassword ran while the prompt was already shown; the main
                // screen is shown then, because returning would stay in the prompt.
                if (previousMode != MODE_PASSWORD) {
                    mode = previousMode;
                    reset();
                } else
                    context.showMainScreen();
                break;
        }
    }

    public void paintContent(Graphics g) {
    }

    /**
     * Scroll offset and content height come from the list only in list modes after it has been
     * built; otherwise both report 0.
     */
    public int getScrollOffset() {
        if (roomList != null && (mode == MODE_LIST_ROOMS_BY_NAME || mode == MODE_LIST_ROOMS))
            return roomList.getScrollOffset();

        return 0;
    }

    public int getContentHeight() {
        if (roomList != null && (mode == MODE_LIST_ROOMS_BY_NAME || mode == MODE_LIST_ROOMS))
            return roomList.getContentHeight();

        return 0;
    }

    /**
     * A timed-out or confirmed dialog only restores the screen, unlike a cancel with key 1, which
     * also leaves the room.
     */
    public void onDialogTimedOut(int key) {
        context.restoreScreen();
    }

    public void onDialogConfirmed(int reason) {
        context.restoreScreen();
    }

    /**
     * Only stores the starting mode; items are built later by initContent.
     */
    public ChatRoomScreen(int mode) {
        this.mode = mode;
        this.showEmptyHint = true;
    }

    /**
     * Saves the current mode before switching to MODE_PASSWORD, so cancelling the prompt can
     * return to that mode.
     */
    public void promptPassword(String name) {
        roomName = name;
        previousMode = mode;
        mode = MODE_PASSWORD;
        reset();
    }
}
