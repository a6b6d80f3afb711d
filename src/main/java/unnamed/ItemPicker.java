/*
 * Lists the Preset entries stored in MessageStore in a CheckList, either to manage them (mode 1)
 * or to pick one for the listener (mode 2). initContent loads the entries and sets up the list,
 * title, menu and soft-key labels. Keys and menu items then open a text input or a dialog, with
 * this object as its callback. onTextEntered and onDialogConfirmed write the result to
 * MessageStore and call reset(). Between these calls, editTarget tells a rename from an add, and
 * useAll together with selected says what a confirmed removal deletes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Stored Preset entries in a check list. Mode 1 adds, renames and removes entries; mode 2
 * reports the chosen entry to the listener.
 */
public class ItemPicker 
extends ListScreen2
implements KeyHandler, ScreenCallback
{
    /**
     * Null until initContent finds at least one stored entry, so each use either checks it or runs
     * only when items is non-empty.
     */
    private CheckList list;
    /**
     * Entry that had focus at the last fire or delete request; onDialogConfirmed removes it when
     * useAll is false.
     */
    private Preset selected;
    /**
     * Entries as loaded by initContent, in the same order as the list rows.
     */
    private Vector items;
    private MessageListener listener;
    /**
     * Entry being renamed; null means the next accepted text creates a new entry instead.
     */
    private Preset editTarget;
    /**
     * Set by the delete menu items: true removes every entry, false only the selected one.
     */
    private boolean useAll;
    /**
     * Any value other than 1 or 2 leaves the title unset and makes the left soft key, fire and
     * cancel do nothing.
     */
    private int mode;

    public ItemPicker(int mode,
              MessageListener listener)
    {
        this.mode = mode;
            
        this.listener = listener;
        
        showEmptyHint = true;
    }

    public int getContentHeight()
    {
        // Zero when no entries were loaded, because list is then never created.
        return list != null ? list.getContentHeight() : 0;
    }

    public int getScrollOffset()
    {
        return list != null ? list.getScrollOffset() : 0;
    }

    public void onDialogCancelled(int id)
    {
        context.restoreScreen();
    }

    public void paintContent(Graphics g)
    {
    }

    public boolean handleCustomKey(int keyCode, int actionCode)
    {
        return false;
    }

    public void onDialogTimedOut(int id)
    {
        context.repaint();
    }

    public void onCancel()
    {
        selected = null;
        
        // Mode 1 leaves for action screen 2, while mode 2 passes null to the listener in place of
        // a chosen entry.
        switch (mode) {
            case 1:     
                context.showActionScreen(2, listener);
                break;
                
            case 2:            
                selected = null;                
                
                if (listener != null) {
                    listener.onPresetChosen(selected);
                }
                break;
        }
    }

    public void onDialogConfirmed(int id)
    {
        // The dialog that asked closes first, whatever was answered.
        context.restoreScreen();
        // Dialog 2 (the limit notice) only repaints. Any other dialog carries out the removal
        // confirmed in the dialog opened from onItemChosen.
        if (id != 2) {
            if (useAll) {
                MessageStore.removeTemplates();
                reset();
            } else {
                MessageStore.removeTemplate(selected);
                reset();
            }

            context.repaint();
            return;
        }

        context.repaint();
    }

    public void onTextEntered(String fieldValue)
    {
        // Null or empty input saves nothing, but the text screen is still released below.
        if (fieldValue != null && fieldValue.length() > 0) {
            Preset item;

            // editTarget is set only when renaming from onFire. Otherwise a new entry is created.
            if (editTarget != null) {
                item = editTarget;
                item.name = fieldValue;
            } else {
                item = new Preset("", fieldValue);
            }

            // Renames and new entries both go through saveTemplate, and reset() follows each save.
            MessageStore.saveTemplate(item);
            reset();
        }

        context.releaseCustomScreen();
    }

    public void initContent()
    {
        items = MessageStore.loadTemplates();

        if (items != null && items.size() > 0) {
               
            Image templateIcon = context.getResources().loadIcon("template");
            list = new CheckList(width, listHeight, 0, this, templateIcon, templateIcon, smallFont);
            addItem(list);

            // Names are copied in stored order, so a list index is also an index into items.
            // onFire and onItemChosen rely on this.
            String[] names = new String[items.size()];

            int len = items.size();
            for (int i = 0; i < len; i++) {
                Preset item = (Preset)items.elementAt(i);
                names[i] = item.name;
            }
            list.setItems(names);
        } else {
            showEmptyHint = false;
        }

        switch (mode) {
            case 1:
                // The title is shortened with MessageItem.ellipsize to fit the screen width in the
                // large font.
                setTitle(MessageItem.ellipsize(largeFont, width, 
                        MainApp.getText(Strings.TEMPLATES_TITLE)));
                break;
            case 2:
                setTitle(MessageItem.ellipsize(largeFont, width, 
                        MainApp.getText(Strings.SELECT_TEMPLATE_TITLE)));
                break;
        }

        setRightLabel(MainApp.getText(Strings.BACK_LABEL));

        if (mode == 1) {
            // With entries, the menu ids 1 to 3 match the lastKey values that onItemChosen
            // handles. With none, only the Add soft key is shown.
            if (items != null && items.size() > 0) {
                setMainMenu(new MessageItem[]{            
                    new MessageItem(1, 
                        MainApp.getText(Strings.ADD_LABEL)),
                        
                    new MessageItem(2,
                        MainApp.getText(Strings.DELETE_ITEM_LABEL)),
                        
                    new MessageItem(3,
                        MainApp.getText(Strings.DELETE_ALL_LABEL))});
            } else {
                setMainMenu(null);            
                setLeftLabel(MainApp.getText(Strings.ADD_LABEL));
            }
        } else {
            // The chat's picker opens the list that adds, edits and deletes the entries.
            setMainMenu(null);
            setLeftLabel(MainApp.getText(Strings.TEMPLATES_TITLE));
        }
    }

    public void onLeftSoftKey()
    {
        switch (mode) {
            case 1:
                // At 50 or more entries this key does nothing, while the Add menu item shows a
                // limit notice instead. Input is capped at 250 characters.
                if (items == null || items.size() < 50) {
                    editTarget = null;
                    context.showTextInput(null, this, 
                                      MainApp.getText(Strings.INPUT_PROMPT), 
                                      null, 250, TextField.ANY, 
                                      false, null, null, false);
                }
                break;
                
            case 2:    
                context.showActionScreen(1, listener);
                break;
        }
    }

    public void onFire()
    {
        selected = null;
        
        // The index is read only when items is non-empty, which is also when list exists; with no
        // focus (-1), selected stays null.
        if (items != null && items.size() > 0 && list.getFocusedIndex() != -1) {        
            selected = (Preset)items.elementAt(list.getFocusedIndex());
        }

        switch (mode) {
            case 1: 
               if (selected != null) {
                   // Prefilling the input with the current name and setting editTarget makes
                   // onTextEntered rename this entry in place.
                   editTarget = selected;
                   context.showTextInput(null, this, 
                                     MainApp.getText(Strings.INPUT_PROMPT), 
                                     editTarget.name, 250, TextField.ANY, 
                                     false, null, null, false);        
               }
           break;
           case 2:  
               // The listener can receive null here when no row has focus. Case 2 falls through to
               // default, which only breaks.
               if (listener != null) 
                   listener.onPresetChosen(selected);
           default: break;
        }
    }

    public void onItemChosen(MessageItem item)
    {
        // lastKey carries the id given to the menu item in initContent: 1 adds, 2 deletes one, 3
        // deletes all.
        int type = item.lastKey;

        if (type == 1) {
            if (items == null || items.size() < 50) {
                editTarget = null;
                context.showTextInput(null, this, 
                                  MainApp.getText(Strings.INPUT_PROMPT), 
                                  null, 250, TextField.ANY, 
                                  false, null, null, false);
            } else {
                // Id 2 is the one onDialogConfirmed treats as a plain notice, so confirming it
                // only repaints.
                context.showInfo(2, null, 
                                    MainApp.getText(Strings.LIMIT_MESSAGE), this);
            }
        } else if (type == 2) {
            // useAll=false makes onDialogConfirmed remove only this highlighted entry.
            useAll = false;
            // Menu item 2 exists only when entries were loaded, so list is non-null here.
            selected = (Preset)items.elementAt(list.getFocusedIndex());
            // Dialog id 7 is not 2, so confirming it runs the removal.
            context.showInfo(7, null, 
                                MainApp.getText(Strings.CONFIRM_DELETE), this);
        } else if (type == 3) {
            // useAll=true makes onDialogConfirmed clear every stored entry.
            useAll = true;
            context.showInfo(7, null, 
                                MainApp.getText(Strings.CONFIRM_CLEAR), this);
        }
    }
}
