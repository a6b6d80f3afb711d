package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Stored Capability entries in a check list. Mode 1 adds, renames and removes entries; mode 2
 * reports the chosen entry to the listener.
 */
public class ItemPicker 
extends ListScreen2
implements KeyHandler, ScreenCallback
{
    private CheckList list;
    private Capability selected;
    private Vector items;
    private MessageListener listener;
    private Capability editTarget;
    private boolean useAll;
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
        // The list only exists when stored entries were found, so an empty picker reports zero
        // height.
        return list != null ? list.getTotalHeight() : 0;
    }

    public int getScrollOffset()
    {
        // No list means nothing to scroll.
        return list != null ? list.getScrollPosition() : 0;
    }

    public void onLayout(int contentHeight)
    {
        context.updateDisplay();
    }

    public void paintContent(Graphics g)
    {
    }

    public boolean handleCustomKey(int keyCode, int actionCode)
    {
        return false;
    }

    public void onSelect(int itemIndex)
    {
        context.updateDisplay();
    }

    public void onCancel()
    {
        selected = null;
        
        switch (mode) {
            case 1:     
                context.goBack();
                break;
                
            case 2:            
                selected = null;                
                
                if (listener != null) {
                    // In mode 2, cancelling always reports null to the listener, so "nothing
                    // chosen" reaches it the same way as a chosen entry.
                    listener.onMessage(selected);
                }
                break;
        }
    }

    public void onKeyPressed(int key)
    {
        // Key 2 only repaints. Any other key carries out the removal confirmed in the dialog
        // opened from onItemChosen.
        if (key != 2) {
            // useAll tells whether that dialog was for one entry or for all of them.
            if (useAll) {
                Capability.removeAll();
                reset();
            } else {
                Capability.remove(selected);
                reset();
            }

            context.updateDisplay();
            return;
        }

        context.updateDisplay();
    }

    public void onInputEntered(String fieldValue)
    {
        // Null or empty input saves nothing, but the input screen is still closed.
        if (fieldValue != null && fieldValue.length() > 0) {
            Capability item;

            // editTarget is set only when renaming from onExit. Otherwise a new entry is created.
            if (editTarget != null) {
                item = editTarget;
                item.name = fieldValue;
            } else {
                item = new Capability("", fieldValue);
            }

            Capability.save(item);
            reset();
        }

        context.finish();
    }

    public void initContent()
    {
        items = Capability.loadAll();

        if (items != null && items.size() > 0) {
               
            Image activeTemplate = context.getResources().loadImage("template");
            Image normalTemplate = activeTemplate;
            list = new CheckList(width, listHeight, 0, this, activeTemplate, normalTemplate, smallFont);
            addItem(list);

            // Names are copied in stored order, so a list index is also an index into items.
            // onExit and onItemChosen rely on this.
            String[] str = new String[items.size()];

            int len = items.size();
            for (int i = 0; i < len; i++) {
                Capability item = (Capability)items.elementAt(i);
                str[i] = item.name;
            }
            list.setItems(str);
        } else {
            showEmptyHint = false;
        }

        switch (mode) {
            case 1:
                addCommand(MessageItem.create(largeFont, width, 
                        NimbuzzController.getString(ContactListScreen.ADD_ITEM_TITLE)));
                break;
            case 2:
                addCommand(MessageItem.create(largeFont, width, 
                        NimbuzzController.getString(ContactListScreen.EDIT_ITEM_TITLE)));
                break;
        }

        setRightLabel(NimbuzzController.getString(ContactListScreen.SELECT_LABEL));

        // With no entries there is nothing to edit or remove, so the left key only offers Add.
        if (mode == 1) {
            if (items != null && items.size() > 0) {
                setMainMenu(new MessageItem[]{            
                    new MessageItem(1, 
                        NimbuzzController.getString(ContactListScreen.ADD_LABEL)),
                        
                    new MessageItem(2,
                        NimbuzzController.getString(ContactListScreen.EDIT_LABEL)),
                        
                    new MessageItem(3,
                        NimbuzzController.getString(ContactListScreen.DELETE_LABEL))});
            } else {
                setMainMenu(null);            
                setLeftLabel(NimbuzzController.getString(ContactListScreen.ADD_LABEL));
            }
        } else
            setMainMenu((MessageItem[])null);
    }

    public void onSelectionChanged()
    {
        switch (mode) {
            case 1:
                // New entries are allowed only while fewer than 50 are stored. Here the limit is
                // silently ignored, while onItemChosen shows LIMIT_MESSAGE.
                if (items == null || items.size() < 50) {
                    editTarget = null;
                    context.showInput(null, this, 
                                      NimbuzzController.getString(ContactListScreen.INPUT_PROMPT), 
                                      null, TextField.ANY, 250, 
                                      false, null, null, false);
                }
                break;
                
            case 2:    
                break;
        }
    }

    public void onExit()
    {
        selected = null;
        
        // The list is only read when entries exist, since it is never created otherwise.
        if (items != null && items.size() > 0 && list.getSelectedIndex() != -1) {        
            selected = (Capability)items.elementAt(list.getSelectedIndex());
        }

        switch (mode) {
            case 1: 
               if (selected != null) {
                   editTarget = selected;
                   context.showInput(null, this, 
                                     NimbuzzController.getString(ContactListScreen.INPUT_PROMPT), 
                                     editTarget.name, TextField.ANY, 250, 
                                     false, null, null, false);        
               }
           break;
           case 2:  
               // Falls through to default, which only breaks.
               if (listener != null) 
                   listener.onMessage(selected);
           default: break;
        }
    }

    public void onItemChosen(MessageItem item)
    {
        int type = item.lastKey;

        if (type == 1) {
            if (items == null || items.size() < 50) {
                editTarget = null;
                context.showInput(null, this, 
                                  NimbuzzController.getString(ContactListScreen.INPUT_PROMPT), 
                                  null, TextField.ANY, 250, 
                                  false, null, null, false);
            } else {
                context.showMessage(2, null, 
                                    NimbuzzController.getString(ContactListScreen.LIMIT_MESSAGE), this);
            }
        } else if (type == 2) {
            // useAll=false makes onKeyPressed remove only this highlighted entry.
            useAll = false;
            selected = (Capability)items.elementAt(list.getSelectedIndex());
            context.showMessage(7, null, 
                                NimbuzzController.getString(ContactListScreen.CONFIRM_DELETE), this);
        } else if (type == 3) {
            // useAll=true makes onKeyPressed clear every stored entry.
            useAll = true;
            context.showMessage(7, null, 
                                NimbuzzController.getString(ContactListScreen.CONFIRM_CLEAR), this);
        }
    }
}
