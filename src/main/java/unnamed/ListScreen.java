/*
 * A list screen whose content and key handling depend on the mode code given to the constructor.
 * Mode 4 shows a search title and the empty-list hint, and mode 25 fills the list with one check
 * item per stored entry and reports the chosen entry id to the app's selection listener. Cancel
 * returns to the main screen in every mode except 25, which reports null to the listener instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListScreen extends ListScreen2 implements ScreenCallback {
    private int mode;

    public boolean handleCustomKey(int keyCode, int gameAction) {
        return false;
    }

    public void onLeftSoftKey() {
    }

    public void paintContent(Graphics graphics) {
    }
    
    public void onItemChosen(MessageItem item) {
    }

    /**
     * Only mode 4 turns the inherited empty-list hint on; every other mode turns it off.
     */
    public ListScreen(int mode) {
        this.mode = mode;
        switch (this.mode) {
        case 4:
            super.showEmptyHint = true;
            break;
        default:
            super.showEmptyHint = false;
            break;
        }
    }

    public void onFire() {
        switch (mode) {
        case 25:
            // The selected row index is used directly as an index into the entry id vector, so the
            // rows must be in the same order as the ids that initContent walks.
            String selected = (String)MessageStore.getEntryIds(false).elementAt(super.selectedIndex);
            if (MainApp.getSelectionListener() != null) {
                MainApp.getSelectionListener().onTextEntered(selected);
            }
        default:
            break;
        }
    }

    public void onCancel() {
        switch (mode) {
        case 4:
            context.showMainScreen();
            return;
        case 25:
            // A null text tells the selection listener that nothing was picked.
            MainApp.getSelectionListener().onTextEntered(null);
            return;
        default:
            context.showMainScreen();
            return;
        }
    }

    public void initContent() {
        setLeftLabel(null);
        setRightLabel(MainApp.getText(Strings.LIST_RIGHT_LABEL));
        switch (mode) {
        case 4: {
            setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_SEARCH_BY_NAME)));
            break;
        }
        case 25: {
            setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.TITLE_ROOMS)));
            Vector entryIds = MessageStore.getEntryIds(false);
            // Entries are fetched by position, and any position whose entry is null adds no row.
            for (int index = 0; index < entryIds.size(); index++) {
                String[] entry = MessageStore.getEntry(index);
                if (entry != null) {
                    // entry[0] supplies the row text, and entry[1] chooses the icon through
                    // MessageStore.getIcon.
                    addItem(new CheckItem(0, 20, 1, 0, 2, 2, this, smallFont, MessageStore.getIcon(entry[1]), null, null, entry[0]));
                }
            }
            break;
        }
        default:
            break;
        }
    }
}
