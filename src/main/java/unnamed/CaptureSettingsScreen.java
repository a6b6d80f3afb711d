package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * One list screen whose content and soft keys depend on mode. Mode 1 shows options, 2 to 4 tone
 * gauges, 5 traffic counters, 6 the about page, 7 the connection type, 8 font sizes, and 10
 * snapshot resolution. Other modes show no items.
 */
public class CaptureSettingsScreen extends ListScreen2 implements ScreenCallback, PlayerListener, NodeListener {
    private CheckItem   firstItem;
    private CheckItem   secondItem;
    private CheckItem   itemC;
    private CheckItem   itemD;
    private CheckItem   itemE;
    private CheckItem   itemF;
    private CheckItem   itemG;
    private int         mode;
    private SegmentBar  firstGauge;
    private SegmentBar  secondGauge;
    private MessageItem      memoryStats;
    private String[]    resolutionValues;
    private VideoControl videoControl;
    private Player      player;
    private DelayedAction settings;
    private MainApp listener;
    private CheckItem   contactUsItem;
    private CheckItem   offItemMain;
    private CheckItem    lowItem;
    private CheckItem   highItem;
    private CheckItem   offItem;
    private CheckItem   onceItem;
    private CheckItem   alwaysItem;
    private CheckItem   onceItemAlt;
    private CheckItem   repeatItem;
    private CheckItem   continuousItem;
    private CheckItem[]  resolutionItems;
    private CheckItem    backItem;

    /**
     * Static accessors give other classes access to private state. getAppState, getController and
     * getOwner all return the same context.
     */
    public static String getSelectedResolution(CaptureSettingsScreen screen) {
        return screen.selectedResolution();
    }

    public static VideoControl getVideoControl(CaptureSettingsScreen screen) {
        return screen.videoControl;
    }

    public static Player getPlayer(CaptureSettingsScreen screen) {
        return screen.player;
    }

    public static MainApp getAppState(CaptureSettingsScreen screen) {
        return screen.context;
    }

    public static MainApp getController(CaptureSettingsScreen screen) {
        return screen.context;
    }

    public static MainApp getOwner(CaptureSettingsScreen screen) {
        return screen.context;
    }

    /**
     * Both setters return the value they stored.
     */
    public static Player setPlayer(CaptureSettingsScreen screen, Player player) {
        screen.player = player;
        return player;
    }

    public static VideoControl setVideoControl(CaptureSettingsScreen screen, VideoControl videoControl) {
        screen.videoControl = videoControl;
        return videoControl;
    }

    /**
     * super.context must already be set when this runs, because settings are read from it. Only
     * modes 2 to 4 turn off showEmptyHint.
     */
    public CaptureSettingsScreen(int mode, MainApp listener) {
        this.mode = mode;
        this.listener =  listener;
        this.settings = super.context.getSettings();
        switch (this.mode) {
            case 2: 
            case 3: 
            case 4: 
               super.showEmptyHint = false;
           return;
            default: 
                super.showEmptyHint = true;
         return;
        }
    }
    
    public void initContent() {
        int center = super.width / 2;
        String titleText;
        switch (mode) {
            case 1: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.SETTINGS_TITLE)));
                firstItem = new CheckItem(0, 20, 1, 0, 2, 2, this, super.smallFont, 1,
                                          MainApp.getText(Strings.FIRST_OPTION_LABEL));
                addItem(firstItem);
                secondItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                           MainApp.getText(Strings.SECOND_OPTION_LABEL));
                addItem(secondItem);
                itemC = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                      MainApp.getText(Strings.OPTION_C_LABEL));
                addItem(itemC);
                itemD = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                      MainApp.getText(Strings.OPTION_D_LABEL));
                addItem(itemD);
                itemE = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                  MainApp.getText(Strings.SYNC_OPTION_LABEL));
                addItem(itemE);
                // itemF is always created, even when it is not added to the list, because its
                // checked state is set and read without checking optionFAvailable.
                itemF = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                MainApp.getText(Strings.OPTION_F_LABEL));
                if (settings.chatRoomsEnabled) {
                    addItem(this.itemF);
                }
                // itemG exists only when capture is enabled. Every later use repeats this check.
                if (Nimbuzz.isCaptureEnabled()) {
                    itemG = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                    MainApp.getText(Strings.OPTION_G_LABEL));
                    addItem(itemG);
                }
                firstItem.setChecked(settings.sortByStatus);
                secondItem.setChecked(settings.showOffline);
                itemC.setChecked(settings.hidePhoneContacts);
                itemD.setChecked(settings.vibrate);
                itemE.setChecked(settings.syncContacts);
                itemF.setChecked(settings.hideChatRooms);
                if(Nimbuzz.isCaptureEnabled()) {
                    itemG.setChecked(settings.recordingAllowed);
                }
         
                break;
            case 8: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.FONT_SIZE_TITLE)));
                // Sizes 1, 2 and 3 check the small, medium and large items. Any other value leaves
                // the group with nothing checked.
                int primarySize = MessageItem.getMaxWidth();
                int secondarySize = MessageItem.getMaxHeight();
                addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.PRIMARY_FONT_LABEL), super.smallFont));
                offItem = new CheckItem(0, 20, 1, 0, 2, 2, this, MessageItem.smallFont, 2,
                                        MainApp.getText(Strings.FONT_SMALL_LABEL));
                addItem(offItem);
                if (primarySize == 1) {
                    offItem.setChecked(true);
                }
                onceItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.defaultFont, 2,
                                         MainApp.getText(Strings.FONT_MEDIUM_LABEL));
                addItem(onceItem);
                if (primarySize == 2) {
                    onceItem.setChecked(true);
                }
                alwaysItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.largeFont, 2,
                                           MainApp.getText(Strings.FONT_LARGE_LABEL));
                addItem(alwaysItem);
                if (primarySize == 3) {
                    alwaysItem.setChecked(true);
                }
                addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.SECONDARY_FONT_LABEL), super.smallFont));
                onceItemAlt = new CheckItem(0, 20, 1, 0, 2, 2, this, MessageItem.smallFont, 2,
                                         MainApp.getText(Strings.FONT_SMALL_LABEL));
                addItem(onceItemAlt);
                if (secondarySize == 1) {
                    onceItemAlt.setChecked(true);
                }
                repeatItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.defaultFont, 2,
                                           MainApp.getText(Strings.FONT_MEDIUM_LABEL));
                addItem(repeatItem);
                if (secondarySize == 2) {
                    repeatItem.setChecked(true);
                }
                continuousItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.largeFont, 2,
                                               MainApp.getText(Strings.FONT_LARGE_LABEL));
                addItem(continuousItem);
                if (secondarySize == 3) {
                    continuousItem.setChecked(true);
                }
         
                break;
            case 2: 
            case 3: 
            case 4: 
                int glyphSize = 0;
                String panelTitleText = MainApp.getText(Strings.TONE_SETTINGS_TITLE);
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, panelTitleText));
                int nextValue = 0;
                String sectionTitleText =  "";
                switch (mode) {
                    case 2: 
                        sectionTitleText = MainApp.getText(Strings.CALL_TONE_LABEL);
                        // Gauges have 10 segments. Levels are stored in steps of 10 and lengths in
                        // steps of 200. For example, level 70 shows 7 and length 1000 shows 5.
                        // Saving multiplies back, so a stored 75 is written back as 70.
                        glyphSize = settings.callToneVolume / 10;
                        nextValue = settings.callToneLength / 200;
                        break;
                    case 3: 
                        sectionTitleText = MainApp.getText(Strings.CHAT_TONE_LABEL);
                        glyphSize = settings.chatToneVolume / 10;
                        nextValue = settings.chatToneLength / 200;
                        break;
                    case 4: 
                        sectionTitleText = MainApp.getText(Strings.MESSAGE_TONE_LABEL);
                        glyphSize = settings.delayMs / 10;
                        nextValue = settings.mode / 200;
                    // Case 4 falling through to default is harmless because default only breaks.
                    default: 
                        break;
                }
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, sectionTitleText + ":", super.smallFont));
                firstGauge = new SegmentBar(0, 20, 4, 2, 2, 2, this, super.smallFont, MainApp.getText(Strings.TONE_LEVEL_LABEL),
                                            super.smallFont.getHeight(), 10, true);
                addItem(firstGauge);
                firstGauge.setValue(glyphSize);
                secondGauge = new SegmentBar(0, 20, 4, 2, 2, 2, this, super.smallFont, MainApp.getText(Strings.TONE_LENGTH_LABEL),
                                             super.smallFont.getHeight(), 10, false);
                addItem(secondGauge);
                secondGauge.setValue(nextValue);
         
                break;
            case 5: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.TRAFFIC_TITLE)));
                // The stats object is kept so onDialogConfirmed can reset the same instance shown here.
                memoryStats = super.context.getTrafficStats();
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.TRAFFIC_SINCE_LABEL), super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, 
                                        MessageItem.formatDate(memoryStats.timestamp) + " " + 
                                        MessageItem.formatTime(memoryStats.timestamp), 
                                        super.largeFont));
                String clockTime = MessageItem.formatThousandths(memoryStats.count);
                addItem(new AlertDialog(0, 20, 16, 0, 2, 2, this, MainApp.getText(Strings.SENT_LABEL, clockTime) + " kB", super.smallFont));
                String months = MessageItem.formatThousandths(memoryStats.blocked);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.RECEIVED_LABEL, months) + " kB", super.smallFont));
         
                break;
            case 6: 
                String appName = MainApp.getText(Strings.APP_NAME);
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.ABOUT_TITLE) + " " + appName));
                Image image = MessageItem.scaleWidth(super.context.getResources().getActionIcon(), 6);
                if (image != null) {
                    addItem(new ImageLabel(center, 17, 10, 4, 0, 0, this, image));
                }
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.VERSION_LABEL) + ":", super.largeFont));
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, "1.0.0", super.smallFont));
                String revisionText = "revision: " + "2317";
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, revisionText, super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.COPYRIGHT_LABEL) + ":", super.largeFont));
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.CONNECTION_LABEL) + ":", super.largeFont));
                // Connection type 2 shows as HTTP, and every other value as TCP.
                String connectionText = super.context.getActiveCapability().getConnectionType() == 2 ? "HTTP" : "TCP";
                AlertDialog alertDialog = new AlertDialog(center, 17, 2, 0, 2, 2, this, connectionText, super.smallFont);
                addItem(alertDialog);
                // Font style 4 is Font.STYLE_UNDERLINED, so the link keeps the small font's face
                // and size but is underlined.
                this.contactUsItem = new CheckItem(0, 65, 12, 0, 4, 2, this, 
                        Font.getFont(super.smallFont.getFace(), 4, super.smallFont.getSize()), 
                        null, null, null, MainApp.getText(Strings.CONTACT_US_LABEL));
                this.contactUsItem.setLink(true);
                addItem(this.contactUsItem);
         
                break;
            case 7: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.CONNECTION_TITLE)));
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.CONNECTION_TYPE_LABEL), super.smallFont));
                this.offItemMain = new CheckItem(0, 20, 4, 0, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.SOCKET_LABEL));
                addItem(this.offItemMain);
                this.lowItem = new CheckItem(0, 20, 2, 0, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.HTTP_LABEL));
                addItem(this.lowItem);
                this.highItem = new CheckItem(0, 20, 2, 2, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.AUTO_LABEL));
                addItem(this.highItem);
                int connectionType = super.context.getActiveCapability().getConnectionType();
                if (connectionType == 1) {
                    this.offItemMain.setChecked(true);
                } else if (connectionType == 2) {
                    this.lowItem.setChecked(true);
                } else {
                    this.highItem.setChecked(true);
                }
         
                break;
            case 10: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.SNAPSHOT_TITLE)));
                resolutionValues = MessageItem.getSnapshotEncodings(super.context);
                // A null encoding list becomes a single null entry, so index 0, the default item,
                // always exists. selectedResolution turns that null into "".
                if (resolutionValues == null) {
                    resolutionValues = new String[1];
                    resolutionValues[0] = null;
                }
                String[] labels = new String[resolutionValues.length];
                this.resolutionItems = new CheckItem[resolutionValues.length];
                int tempwidth = 0;

                // entry 0 is the default choice, the others are parsed from the encoding string
                for (int i=0;i < resolutionValues.length; i++) {
                    if (i != 0) {
                        tempwidth = resolutionValues[i].indexOf("width=");
                        int height = resolutionValues[i].indexOf("height=");
                        if ((tempwidth != -1) && (height != -1)) {
                            // The offsets 6 and 7 are the lengths of "width=" and "height=", so
                            // each substring starts right after its key.
                            String resolutionWidth = MessageItem.readDigits(resolutionValues[i], tempwidth + 6);
                            String resolutionHeight = MessageItem.readDigits(resolutionValues[i], height + 7);
                            labels[i] = (resolutionWidth + " x " + resolutionHeight);
                            this.resolutionItems[i] = new CheckItem(0, 20, 2, 0, 4, 2, this,super.smallFont, 2, labels[i]);
                            addItem(this.resolutionItems[i]);
                        }
                    } else {
                        labels[0] = MainApp.getText(Strings.DEFAULT_RESOLUTION_LABEL);
                        this.resolutionItems[0] = new CheckItem(0, 20, 2, 0, 4, 2, this, super.smallFont, 2, labels[0]);
                        addItem(this.resolutionItems[0]);
                    }
                }
                // snapshotEncoding must not be null here or in onLeftSoftKey, because equals
                // is called on it. An empty value, or one matching no entry, checks the default
                // item 0. Null entries are skipped in the comparison.
                if (!super.context.getSettings().snapshotEncoding.equals("")) {
                    int j = 0;
                    for (; j < resolutionValues.length; j++) {
                        if ((resolutionValues[j] != null)
                            && (resolutionValues[j].equals(super.context.getSettings().snapshotEncoding))) {
                            break;
                        }
                    }
                    if (j >= resolutionValues.length) {
                        j = 0;
                    }
                    this.resolutionItems[j].setChecked(true);
                } else {
                    this.resolutionItems[0].setChecked(true);
                }

                this.backItem = new CheckItem(0, 20, 2, 0, 4, 2, this, 
                                Font.getFont(super.smallFont.getFace(), 4, super.smallFont.getSize()),
                                null, null, null, MainApp.getText(Strings.CAMERA_TEST_LABEL));
                this.backItem.setLink(true);
                addItem(this.backItem);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.SNAPSHOT_NOTE), super.smallFont));

         
                break;
         
           default: 
             break;
        }
        // Soft keys per mode. Mode 5 gets reset, mode 6 has no left key, modes 7 and 10 get save
        // with back, and modes 1, 2, 3, 4 and 8 get save with cancel.
        switch (this.mode) {
            case 5: 
                titleText = MainApp.getText(Strings.BACK_LABEL);
                setRightLabel(titleText);
                titleText = MainApp.getText(Strings.RESET_LABEL);
                setLeftLabel(titleText);
                return;
            case 6: 
                titleText = MainApp.getText(Strings.BACK_LABEL);
                setRightLabel(titleText);
                setLeftLabel((String)null);
              break;
            case 7: 
                titleText = MainApp.getText(Strings.BACK_LABEL);
                setRightLabel(titleText);
                titleText = MainApp.getText(Strings.SAVE_LABEL);
                setLeftLabel(titleText);
                return;
            case 1: 
            case 8: 
                titleText = MainApp.getText(Strings.CANCEL_LABEL);
                setRightLabel(titleText);
                titleText = MainApp.getText(Strings.SAVE_LABEL);
                setLeftLabel(titleText);
                return;
            case 2: 
            case 3: 
            case 4: 
                titleText = MainApp.getText(Strings.SAVE_LABEL);
                setLeftLabel(titleText);
                titleText = MainApp.getText(Strings.CANCEL_LABEL);
                setRightLabel(titleText);
                break;
            case 10: 
                titleText = MainApp.getText(Strings.BACK_LABEL);
                setRightLabel(titleText);

                titleText = MainApp.getText(Strings.SAVE_LABEL);
                setLeftLabel(titleText);
                break;
         
           default: 
             break;
        }
    }
    
    /**
     * Applies the on-screen state of the current mode to settings. flag records whether anything
     * changed, and listener.refreshAll runs only if it did.
     */
    public void onLeftSoftKey() {
        boolean flag = false;
        switch (mode) {
            case 1: 
                boolean optionGChanged = false;
                if (Nimbuzz.isCaptureEnabled()) {
                    if (settings.recordingAllowed == itemG.isChecked()) {
                        optionGChanged = false;
                    } else {
                        optionGChanged = true;
                    }
                }
                // The sync item is left out of this comparison because turning it on or off is
                // handled separately below.
                if ((settings.sortByStatus != firstItem.isChecked()) || 
                    (settings.showOffline != secondItem.isChecked()) || 
                    (settings.hidePhoneContacts != itemC.isChecked()) ||
                    (settings.vibrate != itemD.isChecked()) || 
                    (settings.hideChatRooms != itemF.isChecked()) || optionGChanged) {
                    flag = true;
                }
                if (flag) {
                    settings.sortByStatus = firstItem.isChecked();
                    settings.showOffline = secondItem.isChecked();
                    settings.hidePhoneContacts = itemC.isChecked();
                    settings.vibrate = itemD.isChecked();
                    settings.hideChatRooms = itemF.isChecked();
                    if (Nimbuzz.isCaptureEnabled()) {
                        settings.recordingAllowed = itemG.isChecked();
                    }
                }
                if (settings.syncContacts != itemE.isChecked()) {
                    // Turning sync on does not set syncEnabled here. It asks for the settings and
                    // returns early, and onNodeAction enables sync only when a usable reply arrives. The
                    // options above were already written to settings before this point.
                    if (itemE.isChecked()) {
                        if (listener != null) {
                            listener.applySettings();
                        }
                        super.context.showInfo(1, null, null, MainApp.getText(Strings.SYNC_PROGRESS_TEXT), this, null);
                        super.context.getActiveCapability().setListener(this);
                        super.context.getActiveCapability().requestSettings("get", null, null, null);
                        return;
                    }
                    // Turning sync off clears the saved accounts and counts as a change.
                    flag = true;
                    MessageStore.saveAccounts((Account[])null);
                    settings.syncContacts = false;
                }
               break;
            case 2: 
                // Modes 2 to 4 always overwrite both values and call saveChanges, whether or not
                // anything changed.
                int oldCallLevel = settings.callToneVolume;
                int oldCallLength = settings.callToneLength;
                settings.callToneVolume = (firstGauge.getValue() * 10);
                settings.callToneLength = (secondGauge.getValue() * 200);
                flag = (oldCallLevel != settings.callToneVolume) || (oldCallLength != settings.callToneLength);
                super.context.getResources().releasePlayer();
               break;
            case 3: 
                int oldTransfer = settings.chatToneVolume;
                int oldTransferBuffer = settings.chatToneLength;
                settings.chatToneVolume = (firstGauge.getValue() * 10);
                settings.chatToneLength = (secondGauge.getValue() * 200);
                flag = (oldTransfer != settings.chatToneVolume) || (oldTransferBuffer != settings.chatToneLength);
                super.context.getResources().releasePlayer();
               break;
            case 4: 
                int oldRefresh = settings.delayMs;
                int oldRefreshBuffer = settings.mode;
                settings.delayMs = (firstGauge.getValue() * 10);
                settings.mode = (secondGauge.getValue() * 200);
                flag = (oldRefresh != settings.delayMs) || (oldRefreshBuffer != settings.mode);
                super.context.getResources().releasePlayer();
             break;
            case 5: 
                // Reset only asks for confirmation here. The counters are cleared in onDialogConfirmed.
                super.context.showInfo(7, null, MainApp.getText(Strings.RESET_CONFIRM_TEXT), this);
              return;
            case 6: 
                return;
            case 7: 
                switch (mode) {
                    case 7: 
                        // Socket maps to 1, HTTP to 2 and anything else to 3. This mirrors how
                        // initContent checks the items from getConnectionType. The settings are
                        // saved immediately.
                        if (!offItemMain.isChecked()) {
                            if (!lowItem.isChecked()) {
                                settings.connectionType = 3;
                            } else {
                                settings.connectionType = 2;
                            }
                        } else {
                            settings.connectionType = 1;
                        }
                        MessageStore.saveSettings(settings);
                      break;
                    default: 
                        return;
                }
              break;
            case 8: 
                // When several items are checked, the later check wins. With none checked, the
                // primary size becomes 0 and the secondary size becomes 2. The two defaults
                // differ.
                int j = 0;
                int oldTextHeight = settings.listFontSize;
                int oldMaxHeight = settings.chatFontSize;
                if (offItem.isChecked()) {
                    j = 1;
                }
                if (onceItem.isChecked()) {
                    j = 2;
                }
                if (alwaysItem.isChecked()) {
                    j = 3;
                }
                int k = 2;
                if (onceItemAlt.isChecked()) {
                    k = 1;
                }
                if (repeatItem.isChecked()) {
                    k = 2;
                }
                if (continuousItem.isChecked()) {
                    k = 3;
                }
                flag = (oldTextHeight != j) || (oldMaxHeight != k);
                if (flag) {
                    settings.chatFontSize = k;
                    settings.listFontSize = j;
                    // The static initialized and ready flags are cleared only when a size actually
                    // changed.
                    ListScreen2.setInitialized(false);
                    ScrollablePanel.setReady(false);
                }
              break;
            case 10: 
                String oldResolution = settings.snapshotEncoding;
                String sel = selectedResolution();
                settings.snapshotEncoding = sel;
                flag = !oldResolution.equals(sel);
               break;
         
           default: 
             break;
        }
        if ((flag) && (listener != null)) {
            listener.applySettings();
        }
        // Mode 10 returns to the list instead of refreshing the current screen, the same as
        // onCancel.
        if (mode == 10) {
            super.context.onWarningDismissed();
            return;
        }
        super.context.showMainScreen();
    }

    public boolean handleCustomKey(int keyCode, int keyAction) {
        // Modes 2 to 4 preview the gauge under focus. Only action 2 with a key other than 52, or
        // action 5 with a key other than 54, triggers it. The method always returns false.
        if ((mode == 2) || (mode == 3) || (mode == 4)) {
            if (((keyAction == 2) && (keyCode != 52)) ||
                ((keyAction == 5) && (keyCode != 54))) {
                if (getSelectedItem() == firstGauge) {
                    // The tone status is set only when the chat screen has no selected value. Mode
                    // 4 uses "chat", the same as mode 3.
                    if (super.context.getResources().getDisplayText() == null) {
                        String str = null;
                        switch (mode) {
                            case 2: 
                                str = "call";
                                break;
                            case 3: 
                                str = "chat";
                                break;
                            case 4: 
                                str = "chat";
                           break;
                        }
                        super.context.getResources().loadPlayer(str);
                    }
                    // The preview uses the same scaling as saving: level = segments × 10, and
                    // length = segments × 200, applied only when the length gauge is above 0.
                    super.context.getResources().setVolume(firstGauge.getValue() * 10);
                    super.context.getResources().startPlayback();
                } else if (getSelectedItem() == secondGauge) {
                    int intValue = secondGauge.getValue();
                    if (intValue > 0) {
                        super.context.vibrate(intValue * 200);
                        return false;
                    }
                }                
            }
            return false;
        }
        return false;
    }

    /**
     * Acts on the focused item, per mode. Mode 7 makes the three connection items exclusive. Mode
     * 8 makes each three-item font group exclusive. Mode 6 follows the contact link. Mode 10 keeps
     * one resolution checked or runs the camera test. Every other mode does nothing.
     */
    public void onFire() {
        if (mode != 7) {
            if (mode != 8) {
                if (mode != 6) {
                    if (mode != 10) {
                        return;
                    }
                    // If any resolution item has focus, the camera test is skipped.
                    boolean noneSelected = true;
                    for (int i = 0; i < this.resolutionItems.length; ++i) {
                        if (!this.resolutionItems[i].isFocused()) continue;
                        noneSelected = false;
                    }
                    if (!noneSelected) {
                        // keep only the focused resolution checked
                        for (int k = 0; k < this.resolutionItems.length; ++k) {
                            if (this.resolutionItems[k].isFocused() || !this.resolutionItems[k].isChecked()) continue;
                            this.resolutionItems[k].setChecked(false);
                        }
                        return;
                    }
                    boolean failed = false;
                    // This alert is shown whenever no resolution item is focused, even if the test
                    // link is not focused either. Its action 38 makes onConfirm leave the screen.
                    this.context.showInfo(38, null, MainApp.getText(Strings.CAMERA_CHECK_TEXT), this);
                    if (this.backItem != null && this.backItem.isFocused()) {
                        this.player = null;
                        this.videoControl = null;
                        try {
                            try {
                                try {
                                    this.player = Manager.createPlayer("capture://image");
                                }
                                catch (Exception exception) {
                                    this.player = Manager.createPlayer("capture://video");
                                }
                                if (this.player != null) {
                                    this.player.realize();
                                    this.videoControl = (VideoControl)this.player.getControl("VideoControl");
                                    if (this.videoControl != null) {
                                        // Display mode 1 is VideoControl.USE_DIRECT_VIDEO, which
                                        // draws the video onto the canvas passed as the second
                                        // argument.
                                        this.videoControl.initDisplayMode(1, this.context.getCanvas());
                                        if (this.player != null) {
                                            // The listener is registered before start() so the
                                            // "started" event reaches playerUpdate, which launches
                                            // the snapshot thread.
                                            this.player.addPlayerListener(this);
                                            this.player.start();
                                        }
                                        this.videoControl.setVisible(false);
                                    }
                                }
                            }
                            catch (IOException ioException) {
                                failed = true;
                                this.context.showInfo(40, null, MainApp.getText(Strings.CAMERA_ERROR_TEXT), this);
                            }
                            catch (MediaException mediaException) {
                                failed = true;
                                this.context.showInfo(40, null, MainApp.getText(Strings.CAMERA_ERROR_TEXT), this);
                            }
                            return;
                        }
                        finally {
                            if (failed) {
                                if (this.player != null) {
                                    this.player.close();
                                }
                                this.player = null;
                                this.videoControl = null;
                            }
                        }
                    }
                    return;
                }

                if (this.contactUsItem != null && this.contactUsItem.isFocused()) {
                    super.context.platformCall = "http://services.messenger.example/redir/mobile/contact_us";
                    super.context.showInfo(54, super.context);
                    return;
                }
                return;
            }
            else {

                if (getSelectedItem() == offItem) {
                    alwaysItem.setChecked(false);
                    onceItem.setChecked(false);
                }
                else if (getSelectedItem() == onceItem) {
                    alwaysItem.setChecked(false);
                    offItem.setChecked(false);
                }
                else if (getSelectedItem() == alwaysItem) {
                    offItem.setChecked(false);
                    onceItem.setChecked(false);
                }
                else if (getSelectedItem() == onceItemAlt) {
                    continuousItem.setChecked(false);
                    repeatItem.setChecked(false);
                }
                else if (getSelectedItem() == repeatItem) {
                    continuousItem.setChecked(false);
                    onceItemAlt.setChecked(false);
                }
                else if (getSelectedItem() == continuousItem) {
                    onceItemAlt.setChecked(false);
                    repeatItem.setChecked(false);
                }
                return;
            }
        }
        else {
            if (getSelectedItem() == offItemMain) {
                lowItem.setChecked(false);
                highItem.setChecked(false);
            }
            else if (getSelectedItem() == lowItem) {
                offItemMain.setChecked(false);
                highItem.setChecked(false);
            }
            else if (getSelectedItem() == highItem) {
                offItemMain.setChecked(false);
                lowItem.setChecked(false);
            }            
            return;
        }
    }

    /**
     * The first checked item wins, and index 0 is used when none is checked. The result is never
     * null: a null encoding is returned as "".
     */
    private String selectedResolution() {
        int i = 0;
        for (;i < this.resolutionItems.length;i++) {
            if (this.resolutionItems[i].isChecked()) {
                break;
            }
        }
        if (i >= this.resolutionItems.length) {
            i = 0;
        }
        
        String value = resolutionValues[i];
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Mode 5 goes back. Otherwise it goes back only in mode 1 or for action 38, the camera check
     * alert.
     */
    public void onDialogCancelled(int action) {
        if (mode == 5) {
            super.context.restoreScreen();
        } else if ((mode == 1) || (38 == action)) {
            super.context.restoreScreen();
            return;
        }
    }
    
    /**
     * Only mode 5 resets anything. resetTime becomes now and both byte counters become 0 on the
     * shared stats object before settings are saved. Every mode then goes back.
     */
    public void onDialogConfirmed(int action) {
        if (mode == 5) {
            memoryStats.timestamp = System.currentTimeMillis();
            memoryStats.blocked = 0;
            memoryStats.count = 0;
            MessageStore.saveSettings(settings);
            reset();
        }
        super.context.restoreScreen();
    }

    /**
     * Reply to the settings asked for when sync was turned on. Sync is enabled only for a settings
     * reply with a non-null value when isAllowed accepts all contacts. If saving fails, an alert
     * is shown and the screen stays. In every other case the screen refreshes and goes back, and
     * sync stays off.
     */
    public void onNodeAction(XmlNode aNode, int action) {
        if ((aNode instanceof IqStanza)) {
            IqStanza iq = (IqStanza)aNode;
            if (IqParser.isSettingsReply(iq)) {
                String value = IqParser.getQueryValue(iq);
                if ((value != null) && (IqParser.isAllowed(super.context.getSortedContacts(false)))) {
                    settings.rosterVersion = value;
                    settings.syncContacts = true;
                    if (!MessageStore.saveSettings(settings)) {
                        super.context.showInfo(3, null, "Failed to write settings.", this);
                        return;
                    }
                }
            }
        }
        super.context.showMainScreen();
        super.context.restoreScreen();
    }

    public void onItemChosen(MessageItem item) {
    }

    public void paintContent(Graphics graphics) {
    }

    /**
     * Only the about page, mode 6, is disabled.
     */
    public boolean isEnabled() {
        if (mode == 6) {
            return false;
        }
        return true;
    }

    /**
     * Modes 7 and 8 take the default path. Mode 10 returns to the list, and every other mode
     * refreshes.
     */
    public void onCancel() {
        switch (mode) {
            case 7: 
            case 8: 
            default: 
                if (mode == 10) {
                    super.context.onWarningDismissed();
                    return;
                }
                super.context.showMainScreen();
               break;
        }
    }
    
    /**
     * Only mode 1 reports a sync failure.
     */
    public void onDialogTimedOut(int action) {
        if (mode == 1) {
            super.context.showInfo(3, null, "Failed to synchronize contact list.", this);
        }
    }

    /**
     * Only the "started" event, PlayerListener.STARTED, starts a snapshot thread, once for each
     * such event.
     */
    public void playerUpdate(Player updatedPlayer, String event, Object eventData) {
        if (event.equals("started")) {
            new SnapshotThread(this, this).start();
        }
    }
}
