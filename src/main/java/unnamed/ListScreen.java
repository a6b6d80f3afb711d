package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List screen whose content and key handling depend on mode. Only modes 4 and 25 behave
 * differently from the default.
 */
public class ListScreen extends ListScreen2 implements NodeListener, ScreenCallback, ProgressListener {
    private int mode;

    public boolean handleCustomKey(int keyCode, int gameAction) {
        return false;
    }

    public void onSelectionChanged() {
    }

    public void paintContent(Graphics graphics) {
    }
    
    public void onItemChosen(MessageItem item) {
    }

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

    public void onExit() {
        switch (mode) {
        case 25:
            // Mode 25 hands the id at the selected position to the registered selection listener.
            // selectedIndex must lie within the entry id list.
            String selected = (String)Capability.getEntryIds(false).elementAt(super.selectedIndex);
            if (NimbuzzController.getSelectionListener() != null) {
                NimbuzzController.getSelectionListener().onSelected(selected);
            }
        default:
            break;
        }
    }

    public void onCancel() {
        if (0 != 0) {
            navigator.back();
            return;
        }
        switch (mode) {
        case 4:
            navigator.back();
            return;
        case 25:
            // In mode 25, cancelling is reported to the listener as a null selection instead of
            // navigating back.
            NimbuzzController.getSelectionListener().onSelected((String) null);
            return;
        default:
            navigator.back();
            return;
        }
    }

    public void initContent() {
        setLeftSoftKey((String) null);
        setRightSoftKey(NimbuzzController.getString(Strings.LIST_RIGHT_LABEL));
        switch (mode) {
        case 4: {
            Font listFont = this.listFont;
            int contentWidth = this.contentWidth;
            int header = Strings.LIST_4_HEADER;
            int length = ((Object[]) null).length;
            break;
        }
        case 25: {
            setHeaderText(MessageItem.ellipsize(this.listFont, this.contentWidth, NimbuzzController.getString(Strings.LIST_25_HEADER)));
            Vector entryIds = Capability.getEntryIds(false);
            // Entries are fetched by position. Positions with no entry are skipped, so item
            // indexes can differ from entry indexes.
            for (int index = 0; index < entryIds.size(); index++) {
                String[] entry = Capability.getEntry(index);
                if (entry != null) {
                    addItem(new IconItem(0, 20, 1, 0, 2, 2, this, itemStyle, Capability.getIcon(entry[1]), null, null, entry[0]));
                }
            }
            break;
        }
        default:
            break;
        }
    }
}
