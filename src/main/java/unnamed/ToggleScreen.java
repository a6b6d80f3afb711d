package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The inbox: the entries of one log, or of all of them, in a MessageListView row. The id is the
 * MessageStore log type (1 messages, 2 sent messages, 3 call log (calls and requests), 4 incoming calls,
 * 6 files, 7 voicemail), 5 the pending authorization requests and 8 everything
 * (MainApp.getAllLogEntries). A log shows whole, its unread entries marked, whether the screen opens
 * from a menu or for a notification (flag). The row opens an entry itself (SelectionScreen and the others),
 * which come back here through MainApp.showInbox(id); Back returns to the main screen.
 */
public class ToggleScreen extends ListScreen2 {
    private final int id;

    public ToggleScreen(int id, boolean flag) {
        this.id = id;
    }

    public void initContent() {
        setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(getTitleId())));
        Vector entries = loadEntries();
        if (entries != null && entries.size() > 0) {
            MessageListView list = new MessageListView(width, listHeight, this, id);
            list.setItems(entries);
            addItem(list);
        } else {
            addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.MSG_NO_ENTRIES), smallFont));
        }
        setRightLabel(MainApp.getText(Strings.CMD_BACK));
    }

    private Vector loadEntries() {
        switch (id) {
            case 5:
                return MessageItem.wrapContacts(MainApp.getPendingContactsStatic());
            case 8:
                return context.getAllLogEntries();
            default:
                return MessageStore.getLog(id, false);
        }
    }

    private int getTitleId() {
        switch (id) {
            case 1:
                return Strings.TITLE_MESSAGES;
            case 2:
                return Strings.TITLE_SENT_MESSAGES;
            case 3:
            case 4:
                return Strings.TITLE_CALLS;
            case 5:
                return Strings.TITLE_AUTH_REQUESTS;
            case 6:
                return Strings.TITLE_FILES;
            case 7:
                return Strings.TITLE_VOICEMAIL;
            default:
                return Strings.TITLE_INBOX;
        }
    }

    public void onCancel() {
        context.showMainScreen();
    }

    /**
     * FIRE has already reached the list row, which opens the entry.
     */
    public void onFire() {
    }

    /**
     * There is no left soft key.
     */
    public void onLeftSoftKey() {
    }

    /**
     * There is no menu.
     */
    public void onItemChosen(MessageItem item) {
    }

    public boolean handleCustomKey(int keyCode, int action) {
        return false;
    }

    public void paintContent(Graphics g) {
    }
}
