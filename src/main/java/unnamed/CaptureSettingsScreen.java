/*
 * A settings screen that builds a different page for each integer mode given at construction:
 * general options (1), tone volume and length (2 to 4), traffic counters (5), about (6),
 * connection type (7), font sizes (8), and snapshot resolution with a camera test (10).
 * initContent adds the items and soft-key labels for the mode, and onFire keeps the radio-style
 * check groups exclusive. onLeftSoftKey copies item and gauge state into the shared settings
 * object and calls listener.applySettings when a value changed. The screen is also the callback
 * for its dialogs and for the contact-sync settings reply. It is also the camera player's
 * listener, starting a SnapshotThread once the player reports started. The static accessors let
 * that thread read and replace the player and video control.
 */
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

public class CaptureSettingsScreen extends ListScreen2 implements ScreenCallback, PlayerListener, NodeListener {
    private CheckItem   sortByStatusItem;
    private CheckItem   showOfflineItem;
    private CheckItem   hidePhoneContactsItem;
    private CheckItem   vibrateItem;
    private CheckItem   syncItem;
    private CheckItem   hideChatRoomsItem;
    private CheckItem   soundRecordingItem;
    /**
     * Chooses which page initContent builds and how every callback reacts. Only 1 to 8 and 10
     * build anything; any other value leaves the list empty.
     */
    private int         mode;
    private SegmentBar  volumeGauge;
    private SegmentBar  lengthGauge;
    private MessageItem      trafficStats;
    /**
     * Parallel to resolutionItems. Entry 0 backs the default item and may be null, in which case
     * selecting the default yields "".
     */
    private String[]    resolutionValues;
    /**
     * Set during the camera test in onFire or through setVideoControl. It is nulled again when the
     * test fails with an IOException or MediaException.
     */
    private VideoControl videoControl;
    private Player      player;
    /**
     * The settings object taken from context in the constructor. Every write in onLeftSoftKey and
     * onNodeAction changes this shared instance directly, before any save.
     */
    private DelayedAction settings;
    /**
     * May be null. Every call to applySettings checks it first.
     */
    private MainApp listener;
    private CheckItem   contactUsItem;
    private CheckItem   socketItem;
    private CheckItem    httpItem;
    private CheckItem   autoItem;
    private CheckItem   listSmallItem;
    private CheckItem   listMediumItem;
    private CheckItem   listLargeItem;
    private CheckItem   chatSmallItem;
    private CheckItem   chatMediumItem;
    private CheckItem   chatLargeItem;
    /**
     * Built only in mode 10, with the same length as resolutionValues. An entry after 0 stays null
     * when its encoding has no width= or height= part.
     */
    private CheckItem[]  resolutionItems;
    private CheckItem    cameraTestItem;

    /**
     * Static accessors give SnapshotThread access to private state.
     */
    public static String getSelectedResolution(CaptureSettingsScreen screen) {
        // resolutionItems exists only after initContent ran in mode 10, so this is meaningful only
        // for a snapshot-mode screen.
        return screen.selectedResolution();
    }

    public static VideoControl getVideoControl(CaptureSettingsScreen screen) {
        return screen.videoControl;
    }

    public static Player getPlayer(CaptureSettingsScreen screen) {
        return screen.player;
    }

    public static MainApp getContext(CaptureSettingsScreen screen) {
        // context is the field inherited from ListScreen2, exposed here for the snapshot thread.
        return screen.context;
    }

    public static Player setPlayer(CaptureSettingsScreen screen, Player player) {
        // Returns the value it stored so a caller can assign and use it in one expression.
        screen.player = player;
        return player;
    }

    public static VideoControl setVideoControl(CaptureSettingsScreen screen, VideoControl videoControl) {
        screen.videoControl = videoControl;
        return videoControl;
    }

    public CaptureSettingsScreen(int mode, MainApp listener) {
        this.mode = mode;
        this.listener =  listener;
        // super.context is read here, so it must already be set by the ListScreen2 constructor.
        this.settings = super.context.getSettings();
        // The tone pages (2 to 4) turn the empty-list hint off; every other mode turns it on.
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
    
    /**
     * Runs in two passes: the first switch adds the items for the mode, and the second sets the
     * soft-key labels. center, half the screen width, is the x position of the centered rows on
     * the traffic and about pages.
     */
    public void initContent() {
        int center = super.width / 2;
        switch (mode) {
            case 1: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.SETTINGS_TITLE)));
                sortByStatusItem = new CheckItem(0, 20, 1, 0, 2, 2, this, super.smallFont, 1,
                                          MainApp.getText(Strings.SORT_BY_STATUS_LABEL));
                addItem(sortByStatusItem);
                showOfflineItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                           MainApp.getText(Strings.SHOW_OFFLINE_LABEL));
                addItem(showOfflineItem);
                hidePhoneContactsItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                      MainApp.getText(Strings.HIDE_PHONE_CONTACTS_LABEL));
                addItem(hidePhoneContactsItem);
                vibrateItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                      MainApp.getText(Strings.VIBRATE_LABEL));
                addItem(vibrateItem);
                syncItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                  MainApp.getText(Strings.SYNC_OPTION_LABEL));
                addItem(syncItem);
                // hideChatRoomsItem is always created, even when it is not added to the list, because its
                // checked state is set and read without checking settings.chatRoomsEnabled.
                hideChatRoomsItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                MainApp.getText(Strings.HIDE_CHAT_ROOMS_LABEL));
                if (settings.chatRoomsEnabled) {
                    addItem(this.hideChatRoomsItem);
                }
                // soundRecordingItem exists only when capture is enabled. Every later use repeats this check.
                if (Nimbuzz.isCaptureEnabled()) {
                    soundRecordingItem = new CheckItem(0, 20, 0, 0, 2, 2, this, super.smallFont, 1,
                                    MainApp.getText(Strings.ALLOW_RECORDING_LABEL));
                    addItem(soundRecordingItem);
                }
                // The checked states are applied after all items are added, and the recording item
                // is guarded a second time because it is null when capture is disabled.
                sortByStatusItem.setChecked(settings.sortByStatus);
                showOfflineItem.setChecked(settings.showOffline);
                hidePhoneContactsItem.setChecked(settings.hidePhoneContacts);
                vibrateItem.setChecked(settings.vibrate);
                syncItem.setChecked(settings.syncContacts);
                hideChatRoomsItem.setChecked(settings.hideChatRooms);
                if(Nimbuzz.isCaptureEnabled()) {
                    soundRecordingItem.setChecked(settings.recordingAllowed);
                }
         
                break;
            case 8: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.FONT_SIZE_TITLE)));
                // Sizes 1, 2 and 3 check the small, medium and large item of each group. Any other
                // stored value leaves that group with nothing checked.
                int listSize = MessageItem.getListFontSize();
                int chatSize = MessageItem.getChatFontSize();
                // A non-checkable text row that heads the list-font group. The same kind of row
                // heads the chat-font group below.
                addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.PRIMARY_FONT_LABEL), super.smallFont));
                listSmallItem = new CheckItem(0, 20, 1, 0, 2, 2, this, MessageItem.smallFont, 2,
                                        MainApp.getText(Strings.FONT_SMALL_LABEL));
                addItem(listSmallItem);
                if (listSize == 1) {
                    listSmallItem.setChecked(true);
                }
                listMediumItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.defaultFont, 2,
                                         MainApp.getText(Strings.FONT_MEDIUM_LABEL));
                addItem(listMediumItem);
                if (listSize == 2) {
                    listMediumItem.setChecked(true);
                }
                listLargeItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.largeFont, 2,
                                           MainApp.getText(Strings.FONT_LARGE_LABEL));
                addItem(listLargeItem);
                if (listSize == 3) {
                    listLargeItem.setChecked(true);
                }
                addItem(new AlertDialog(1, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.SECONDARY_FONT_LABEL), super.smallFont));
                chatSmallItem = new CheckItem(0, 20, 1, 0, 2, 2, this, MessageItem.smallFont, 2,
                                         MainApp.getText(Strings.FONT_SMALL_LABEL));
                addItem(chatSmallItem);
                if (chatSize == 1) {
                    chatSmallItem.setChecked(true);
                }
                chatMediumItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.defaultFont, 2,
                                           MainApp.getText(Strings.FONT_MEDIUM_LABEL));
                addItem(chatMediumItem);
                if (chatSize == 2) {
                    chatMediumItem.setChecked(true);
                }
                chatLargeItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MessageItem.largeFont, 2,
                                               MainApp.getText(Strings.FONT_LARGE_LABEL));
                addItem(chatLargeItem);
                if (chatSize == 3) {
                    chatLargeItem.setChecked(true);
                }
         
                break;
            case 2: 
            case 3: 
            case 4: 
                // Stored values are scaled down to gauge segments: volume by 10 and length by 200.
                // Example: a callToneVolume of 70 and a callToneLength of 1000 give level 7 and
                // length 5.
                int level = 0;
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.TONE_SETTINGS_TITLE)));
                int length = 0;
                String sectionTitleText =  "";
                switch (mode) {
                    case 2: 
                        sectionTitleText = MainApp.getText(Strings.CALL_TONE_LABEL);
                        level = settings.callToneVolume / 10;
                        length = settings.callToneLength / 200;
                        break;
                    case 3: 
                        sectionTitleText = MainApp.getText(Strings.CHAT_TONE_LABEL);
                        level = settings.chatToneVolume / 10;
                        length = settings.chatToneLength / 200;
                        break;
                    case 4: 
                        sectionTitleText = MainApp.getText(Strings.MESSAGE_TONE_LABEL);
                        // Mode 4 uses the settings fields delayMs and mode as its level and
                        // length, and onLeftSoftKey writes them back on the same scales.
                        level = settings.delayMs / 10;
                        length = settings.mode / 200;
                    default: 
                        break;
                }
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, sectionTitleText + ":", super.smallFont));
                // Both gauges have 10 segments. Because onLeftSoftKey multiplies back by 10 and
                // 200, a stored value that is not a multiple is truncated on save: 75 shows as 7
                // and is saved as 70.
                volumeGauge = new SegmentBar(0, 20, 4, 2, 2, 2, this, super.smallFont, MainApp.getText(Strings.TONE_LEVEL_LABEL),
                                            super.smallFont.getHeight(), 10, true);
                addItem(volumeGauge);
                volumeGauge.setValue(level);
                lengthGauge = new SegmentBar(0, 20, 4, 2, 2, 2, this, super.smallFont, MainApp.getText(Strings.TONE_LENGTH_LABEL),
                                             super.smallFont.getHeight(), 10, false);
                addItem(lengthGauge);
                lengthGauge.setValue(length);
         
                break;
            case 5: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.TRAFFIC_TITLE)));
                // The stats object is kept so onDialogConfirmed can reset the same instance shown here.
                trafficStats = super.context.getTrafficStats();
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.TRAFFIC_SINCE_LABEL), super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, 
                                        MessageItem.formatDate(trafficStats.timestamp) + " " + 
                                        MessageItem.formatTime(trafficStats.timestamp), 
                                        super.largeFont));
                // Both byte counters go through formatThousandths before being labelled with "
                // kB".
                String sentKb = MessageItem.formatThousandths(trafficStats.sentBytes);
                addItem(new AlertDialog(0, 20, 16, 0, 2, 2, this, MainApp.getText(Strings.SENT_LABEL, sentKb) + " kB", super.smallFont));
                String receivedKb = MessageItem.formatThousandths(trafficStats.receivedBytes);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.RECEIVED_LABEL, receivedKb) + " kB", super.smallFont));
         
                break;
            case 6: 
                String appName = MainApp.getText(Strings.APP_NAME);
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.ABOUT_TITLE) + " " + appName));
                // cropWidth may return null, and in that case the about page has no image row.
                Image image = MessageItem.cropWidth(super.context.getResources().getActionIcon(), 6);
                if (image != null) {
                    addItem(new ImageLabel(center, 17, 10, 4, 0, 0, this, image));
                }
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.VERSION_LABEL) + ":", super.largeFont));
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, "1.0.0", super.smallFont));
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, "revision: 2317", super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.COPYRIGHT_LABEL) + ":", super.largeFont));
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), super.smallFont));
                addItem(new AlertDialog(center, 17, 4, 0, 2, 2, this, MainApp.getText(Strings.CONNECTION_LABEL) + ":", super.largeFont));
                // Only connection type 2 shows HTTP. Every other type, including the auto choice 3
                // that mode 7 can save, shows TCP.
                String connectionText = super.context.getActiveCapability().getConnectionType() == 2 ? "HTTP" : "TCP";
                addItem(new AlertDialog(center, 17, 2, 0, 2, 2, this, connectionText, super.smallFont));
                // Style 4 is Font.STYLE_UNDERLINED, so the contact link uses an underlined form of
                // the small font. onFire reacts when this item is focused.
                this.contactUsItem = new CheckItem(0, 65, 12, 0, 4, 2, this, 
                        Font.getFont(super.smallFont.getFace(), 4, super.smallFont.getSize()), 
                        null, null, null, MainApp.getText(Strings.CONTACT_US_LABEL));
                this.contactUsItem.setLink(true);
                addItem(this.contactUsItem);
         
                break;
            case 7: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.CONNECTION_TITLE)));
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.CONNECTION_TYPE_LABEL), super.smallFont));
                this.socketItem = new CheckItem(0, 20, 4, 0, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.SOCKET_LABEL));
                addItem(this.socketItem);
                this.httpItem = new CheckItem(0, 20, 2, 0, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.HTTP_LABEL));
                addItem(this.httpItem);
                this.autoItem = new CheckItem(0, 20, 2, 2, 2, 2, this, super.smallFont, 2, MainApp.getText(Strings.AUTO_LABEL));
                addItem(this.autoItem);
                // The active connection type maps 1 to socket and 2 to HTTP. Anything else checks
                // auto, which matches the values mode 7 saves (1, 2, 3).
                int connectionType = super.context.getActiveCapability().getConnectionType();
                if (connectionType == 1) {
                    this.socketItem.setChecked(true);
                } else if (connectionType == 2) {
                    this.httpItem.setChecked(true);
                } else {
                    this.autoItem.setChecked(true);
                }
         
                break;
            case 10: 
                setTitle(MessageItem.ellipsize(super.largeFont, super.width, MainApp.getText(Strings.SNAPSHOT_TITLE)));
                // When no encodings are returned, a single null entry remains, so the page offers
                // only the default resolution.
                resolutionValues = MessageItem.getSnapshotEncodings(super.context);
                if (resolutionValues == null) {
                    resolutionValues = new String[1];
                    resolutionValues[0] = null;
                }
                String[] labels = new String[resolutionValues.length];
                this.resolutionItems = new CheckItem[resolutionValues.length];
                int widthAt = 0;

                // entry 0 is the default choice, the others are parsed from the encoding string
                for (int i=0;i < resolutionValues.length; i++) {
                    // Entry 0 is never parsed. It always becomes the localized default item,
                    // whatever its encoding string is.
                    if (i != 0) {
                        widthAt = resolutionValues[i].indexOf("width=");
                        int heightAt = resolutionValues[i].indexOf("height=");
                        if ((widthAt != -1) && (heightAt != -1)) {
                            // readDigits starts just past the 6-character "width=" and the
                            // 7-character "height=". Example: "encoding=jpeg&width=640&height=480"
                            // gives the label "640 x 480".
                            String resolutionWidth = MessageItem.readDigits(resolutionValues[i], widthAt + 6);
                            String resolutionHeight = MessageItem.readDigits(resolutionValues[i], heightAt + 7);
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
                // settings.snapshotEncoding must not be null here or in onLeftSoftKey, because equals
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
                    // No entry matched the saved encoding, so the default item 0 is checked.
                    if (j >= resolutionValues.length) {
                        j = 0;
                    }
                    this.resolutionItems[j].setChecked(true);
                } else {
                    this.resolutionItems[0].setChecked(true);
                }

                // The camera test is a link row in the underlined small font. onFire starts the
                // capture player when it is focused.
                this.cameraTestItem = new CheckItem(0, 20, 2, 0, 4, 2, this, 
                                Font.getFont(super.smallFont.getFace(), 4, super.smallFont.getSize()),
                                null, null, null, MainApp.getText(Strings.CAMERA_TEST_LABEL));
                this.cameraTestItem.setLink(true);
                addItem(this.cameraTestItem);
                addItem(new AlertDialog(0, 20, 4, 0, 2, 2, this, MainApp.getText(Strings.SNAPSHOT_NOTE), super.smallFont));

         
                break;
         
           default: 
             break;
        }
        // Mode 6 clears the left label, matching onLeftSoftKey returning at once for that mode.
        // Modes 5 and 7 get Back, while 1, 2 to 4 and 8 get Cancel on the right.
        switch (this.mode) {
            case 5: 
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                setLeftLabel(MainApp.getText(Strings.RESET_LABEL));
                return;
            case 6: 
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                setLeftLabel(null);
              break;
            case 7: 
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));
                setLeftLabel(MainApp.getText(Strings.SAVE_LABEL));
                return;
            case 1: 
            case 8: 
                setRightLabel(MainApp.getText(Strings.CANCEL_LABEL));
                setLeftLabel(MainApp.getText(Strings.SAVE_LABEL));
                return;
            case 2: 
            case 3: 
            case 4: 
                setLeftLabel(MainApp.getText(Strings.SAVE_LABEL));
                setRightLabel(MainApp.getText(Strings.CANCEL_LABEL));
                break;
            case 10: 
                setRightLabel(MainApp.getText(Strings.BACK_LABEL));

                setLeftLabel(MainApp.getText(Strings.SAVE_LABEL));
                break;
         
           default: 
             break;
        }
    }
    
    /**
     * Applies the on-screen state of the current mode to settings. changed records whether anything
     * changed, and listener.applySettings runs only if it did.
     */
    public void onLeftSoftKey() {
        boolean changed = false;
        switch (mode) {
            case 1: 
                // Stays false when capture is disabled, because soundRecordingItem was never
                // created.
                boolean soundRecordingChanged = false;
                if (Nimbuzz.isCaptureEnabled()) {
                    if (settings.recordingAllowed == soundRecordingItem.isChecked()) {
                        soundRecordingChanged = false;
                    } else {
                        soundRecordingChanged = true;
                    }
                }
                // syncItem is left out of this check. Its change is handled separately below,
                // because turning sync on needs a server round trip.
                if ((settings.sortByStatus != sortByStatusItem.isChecked()) || 
                    (settings.showOffline != showOfflineItem.isChecked()) || 
                    (settings.hidePhoneContacts != hidePhoneContactsItem.isChecked()) ||
                    (settings.vibrate != vibrateItem.isChecked()) || 
                    (settings.hideChatRooms != hideChatRoomsItem.isChecked()) || soundRecordingChanged) {
                    changed = true;
                }
                if (changed) {
                    settings.sortByStatus = sortByStatusItem.isChecked();
                    settings.showOffline = showOfflineItem.isChecked();
                    settings.hidePhoneContacts = hidePhoneContactsItem.isChecked();
                    settings.vibrate = vibrateItem.isChecked();
                    settings.hideChatRooms = hideChatRoomsItem.isChecked();
                    if (Nimbuzz.isCaptureEnabled()) {
                        settings.recordingAllowed = soundRecordingItem.isChecked();
                    }
                }
                // Turning sync off counts as a change, passes null to saveAccounts and clears the
                // flag without asking the server.
                if (settings.syncContacts != syncItem.isChecked()) {
                    // Turning sync on does not set settings.syncContacts here. It asks for the settings and
                    // returns early, and onNodeAction enables sync only when a usable reply arrives. The
                    // options above were already written to settings before this point.
                    if (syncItem.isChecked()) {
                        // applySettings runs here because the early return below skips the normal
                        // call at the end, and the other options may already have been written.
                        if (listener != null) {
                            listener.applySettings();
                        }
                        super.context.showInfo(1, null, null, MainApp.getText(Strings.SYNC_PROGRESS_TEXT), this, null);
                        // The screen registers as the capability listener so the settings reply
                        // arrives in onNodeAction.
                        super.context.getActiveCapability().setListener(this);
                        super.context.getActiveCapability().requestSettings("get", null, null, null);
                        return;
                    }
                    changed = true;
                    MessageStore.saveAccounts(null);
                    settings.syncContacts = false;
                }
               break;
            case 2: 
                // Modes 2 to 4 always overwrite both values and call releasePlayer, whether or not
                // anything changed.
                int oldCallLevel = settings.callToneVolume;
                int oldCallLength = settings.callToneLength;
                // Gauge segments are scaled back up. Example: volume 3 and length 4 save 30 and
                // 800.
                settings.callToneVolume = (volumeGauge.getValue() * 10);
                settings.callToneLength = (lengthGauge.getValue() * 200);
                changed = (oldCallLevel != settings.callToneVolume) || (oldCallLength != settings.callToneLength);
                // Frees the preview tone that handleCustomKey may have loaded while the gauges
                // were edited.
                super.context.getResources().releasePlayer();
               break;
            case 3: 
                int oldChatLevel = settings.chatToneVolume;
                int oldChatLength = settings.chatToneLength;
                settings.chatToneVolume = (volumeGauge.getValue() * 10);
                settings.chatToneLength = (lengthGauge.getValue() * 200);
                changed = (oldChatLevel != settings.chatToneVolume) || (oldChatLength != settings.chatToneLength);
                super.context.getResources().releasePlayer();
               break;
            case 4: 
                int oldMessageLevel = settings.delayMs;
                int oldMessageLength = settings.mode;
                settings.delayMs = (volumeGauge.getValue() * 10);
                settings.mode = (lengthGauge.getValue() * 200);
                changed = (oldMessageLevel != settings.delayMs) || (oldMessageLength != settings.mode);
                super.context.getResources().releasePlayer();
             break;
            case 5: 
                // Reset only asks for confirmation here. The counters are cleared in onDialogConfirmed.
                super.context.showInfo(7, null, MainApp.getText(Strings.RESET_CONFIRM_TEXT), this);
              return;
            case 6: 
                return;
            case 7: 
                // Socket checked saves 1, otherwise HTTP checked saves 2, otherwise 3.
                switch (mode) {
                    case 7: 
                        if (!socketItem.isChecked()) {
                            if (!httpItem.isChecked()) {
                                settings.connectionType = 3;
                            } else {
                                settings.connectionType = 2;
                            }
                        } else {
                            settings.connectionType = 1;
                        }
                        // The connection type is saved right away, and changed stays false, so
                        // applySettings is not called for this mode.
                        MessageStore.saveSettings(settings);
                      break;
                    default: 
                        return;
                }
              break;
            case 8: 
                // When several items are checked, the later check wins. With none checked, the
                // list size becomes 0 and the chat size becomes 2. The two defaults
                // differ.
                int listSize = 0;
                int oldListSize = settings.listFontSize;
                int oldChatSize = settings.chatFontSize;
                if (listSmallItem.isChecked()) {
                    listSize = 1;
                }
                if (listMediumItem.isChecked()) {
                    listSize = 2;
                }
                if (listLargeItem.isChecked()) {
                    listSize = 3;
                }
                int chatSize = 2;
                if (chatSmallItem.isChecked()) {
                    chatSize = 1;
                }
                if (chatMediumItem.isChecked()) {
                    chatSize = 2;
                }
                if (chatLargeItem.isChecked()) {
                    chatSize = 3;
                }
                changed = (oldListSize != listSize) || (oldChatSize != chatSize);
                // Fonts and both flags are touched only when a size actually differs from the
                // stored one.
                if (changed) {
                    settings.chatFontSize = chatSize;
                    settings.listFontSize = listSize;
                    ListScreen2.setInitialized(false);
                    ScrollablePanel.setReady(false);
                }
              break;
            case 10: 
                String oldResolution = settings.snapshotEncoding;
                // selectedResolution never returns null, because a null encoding becomes "". The
                // equals below therefore compares two strings, given the stored value is non-null.
                String sel = selectedResolution();
                settings.snapshotEncoding = sel;
                changed = !oldResolution.equals(sel);
               break;
         
           default: 
             break;
        }
        if ((changed) && (listener != null)) {
            listener.applySettings();
        }
        // The snapshot page leaves through onWarningDismissed, as onCancel does. Every other mode
        // that reaches this point returns to the main screen.
        if (mode == 10) {
            super.context.onWarningDismissed();
            return;
        }
        super.context.showMainScreen();
    }

    /**
     * Only the tone pages react: key action 2 without key code 52, or action 5 without key code
     * 54, previews the focused gauge. The method returns false on every path.
     */
    public boolean handleCustomKey(int keyCode, int keyAction) {
        if ((mode == 2) || (mode == 3) || (mode == 4)) {
            if (((keyAction == 2) && (keyCode != 52)) ||
                ((keyAction == 5) && (keyCode != 54))) {
                if (getSelectedItem() == volumeGauge) {
                    // A tone is loaded only when none is loaded yet (getDisplayText holds the loaded
                    // tone's name). Mode 4 uses "chat", the same as mode 3.
                    if (super.context.getResources().getDisplayText() == null) {
                        String tone = null;
                        switch (mode) {
                            case 2: 
                                tone = "call";
                                break;
                            case 3: 
                                tone = "chat";
                                break;
                            case 4: 
                                tone = "chat";
                           break;
                        }
                        super.context.getResources().loadPlayer(tone);
                    }
                    // Playback volume uses the same scale as the saved value: gauge level 6 plays
                    // at 60.
                    super.context.getResources().setVolume(volumeGauge.getValue() * 10);
                    super.context.getResources().startPlayback();
                } else if (getSelectedItem() == lengthGauge) {
                    // The length preview vibrates for length times 200, so a level of 3 asks for
                    // 600. A level of 0 does not vibrate.
                    int length = lengthGauge.getValue();
                    if (length > 0) {
                        super.context.vibrate(length * 200);
                        return false;
                    }
                }                
            }
            return false;
        }
        return false;
    }

    /**
     * Dispatch by mode: 7 and 8 keep their check groups exclusive, 6 opens the contact link, and
     * 10 handles resolution choice and the camera test. Any other mode does nothing.
     */
    public void onFire() {
        if (mode != 7) {
            if (mode != 8) {
                if (mode != 6) {
                    if (mode != 10) {
                        return;
                    }
                    // noneSelected ends true only when no resolution item has focus. In that case
                    // control falls through to the camera-test handling.
                    boolean noneSelected = true;
                    for (int i = 0; i < this.resolutionItems.length; ++i) {
                        if (!this.resolutionItems[i].isFocused()) continue;
                        noneSelected = false;
                    }
                    if (!noneSelected) {
                        // keep only the focused resolution checked
                        for (int k = 0; k < this.resolutionItems.length; ++k) {
                            // Every checked item other than the focused one is unchecked. The
                            // focused item's own state is left as it is.
                            if (this.resolutionItems[k].isFocused() || !this.resolutionItems[k].isChecked()) continue;
                            this.resolutionItems[k].setChecked(false);
                        }
                        return;
                    }
                    boolean failed = false;
                    // This alert is shown whenever no resolution item is focused, even if the test
                    // link is not focused either. Its action 38 makes onDialogCancelled leave the screen.
                    this.context.showInfo(38, null, MainApp.getText(Strings.CAMERA_CHECK_TEXT), this);
                    if (this.cameraTestItem != null && this.cameraTestItem.isFocused()) {
                        // Both fields are cleared before each attempt so a failed start never
                        // leaves the previous player visible to SnapshotThread.
                        this.player = null;
                        this.videoControl = null;
                        try {
                            try {
                                try {
                                    // Tries the MMAPI image-capture locator first and falls back
                                    // to video capture when creating that player throws.
                                    this.player = Manager.createPlayer("capture://image");
                                }
                                catch (Exception exception) {
                                    this.player = Manager.createPlayer("capture://video");
                                }
                                if (this.player != null) {
                                    this.player.realize();
                                    // Controls are fetched only after realize, since a player's
                                    // VideoControl is looked up once it is realized.
                                    this.videoControl = (VideoControl)this.player.getControl("VideoControl");
                                    if (this.videoControl != null) {
                                        // Mode 1 is USE_DIRECT_VIDEO, drawing onto the
                                        // application's canvas.
                                        this.videoControl.initDisplayMode(1, this.context.getCanvas());
                                        if (this.player != null) {
                                            // The listener is added before start so the "started"
                                            // event reaches playerUpdate, which launches the
                                            // snapshot thread.
                                            this.player.addPlayerListener(this);
                                            this.player.start();
                                        }
                                        this.videoControl.setVisible(false);
                                    }
                                }
                            }
                            catch (IOException ioException) {
                                // Only IOException and MediaException are caught. Each sets failed
                                // and shows the camera error alert with action 40.
                                failed = true;
                                this.context.showInfo(40, null, MainApp.getText(Strings.CAMERA_ERROR_TEXT), this);
                            }
                            catch (MediaException mediaException) {
                                failed = true;
                                this.context.showInfo(40, null, MainApp.getText(Strings.CAMERA_ERROR_TEXT), this);
                            }
                            // The finally block still runs after this return. It closes and nulls
                            // the player only when failed is set, so a started player stays for
                            // SnapshotThread.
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
                    // The link target is stored in context.platformCall, and showInfo with action
                    // 54 gets the context as its callback.
                    super.context.platformCall = "http://services.messenger.example/redir/mobile/contact_us";
                    super.context.showInfo(54, super.context);
                    return;
                }
                return;
            }
            else {

                // Selecting one font item unchecks the other two in its own group, so each group
                // behaves like a radio choice. The other group is not touched.
                if (getSelectedItem() == listSmallItem) {
                    listLargeItem.setChecked(false);
                    listMediumItem.setChecked(false);
                }
                else if (getSelectedItem() == listMediumItem) {
                    listLargeItem.setChecked(false);
                    listSmallItem.setChecked(false);
                }
                else if (getSelectedItem() == listLargeItem) {
                    listSmallItem.setChecked(false);
                    listMediumItem.setChecked(false);
                }
                else if (getSelectedItem() == chatSmallItem) {
                    chatLargeItem.setChecked(false);
                    chatMediumItem.setChecked(false);
                }
                else if (getSelectedItem() == chatMediumItem) {
                    chatLargeItem.setChecked(false);
                    chatSmallItem.setChecked(false);
                }
                else if (getSelectedItem() == chatLargeItem) {
                    chatSmallItem.setChecked(false);
                    chatMediumItem.setChecked(false);
                }
                return;
            }
        }
        else {
            // The same radio behavior for the three connection choices.
            if (getSelectedItem() == socketItem) {
                httpItem.setChecked(false);
                autoItem.setChecked(false);
            }
            else if (getSelectedItem() == httpItem) {
                socketItem.setChecked(false);
                autoItem.setChecked(false);
            }
            else if (getSelectedItem() == autoItem) {
                socketItem.setChecked(false);
                httpItem.setChecked(false);
            }            
            return;
        }
    }

    /**
     * Returns the encoding of the first checked item, or of item 0 when none is checked. Example:
     * with item 2 checked it returns resolutionValues[2]. A null encoding, possible only for entry
     * 0 of a missing list, becomes "".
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
     * Mode 5 restores the screen for any cancelled dialog. Otherwise only mode 1 or action 38, the
     * camera check alert, restores it, and other cancels leave the screen as it is.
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
     * Only mode 5 resets anything. timestamp becomes now and both byte counters become 0 on the
     * shared stats object before settings are saved. Every mode then goes back.
     */
    public void onDialogConfirmed(int action) {
        if (mode == 5) {
            trafficStats.timestamp = System.currentTimeMillis();
            trafficStats.receivedBytes = 0;
            trafficStats.sentBytes = 0;
            MessageStore.saveSettings(settings);
            // The counters are changed and saved before reset, so the saved settings already carry
            // the new timestamp and zero counts.
            reset();
        }
        // Runs in every mode, so confirming any dialog from this screen restores the previous
        // screen.
        super.context.restoreScreen();
    }

    /**
     * Reply to the settings asked for when sync was turned on. Sync is enabled only for a settings
     * reply with a non-null value when hasContacts finds a contact. If saving fails, an alert
     * is shown and the screen stays. In every other case the screen refreshes and goes back, and
     * sync stays off.
     */
    public void onNodeAction(XmlNode aNode, int action) {
        if ((aNode instanceof IqStanza)) {
            IqStanza iq = (IqStanza)aNode;
            if (IqParser.isSettingsReply(iq)) {
                String value = IqParser.getQueryValue(iq);
                // Both conditions must hold. A reply with a null value, or no contact found by
                // hasContacts, falls through with sync still off.
                if ((value != null) && (IqParser.hasContacts(super.context.getSortedContacts(false)))) {
                    settings.rosterVersion = value;
                    settings.syncContacts = true;
                    if (!MessageStore.saveSettings(settings)) {
                        // Returning here keeps the screen and skips the navigation below, so the
                        // user sees the write failure.
                        super.context.showInfo(3, null, "Failed to write settings.", this);
                        return;
                    }
                }
            }
        }
        // The main screen is shown before restoreScreen, in that order, on every path except the
        // failed save.
        super.context.showMainScreen();
        super.context.restoreScreen();
    }

    public void onItemChosen(MessageItem item) {
    }

    public void paintContent(Graphics graphics) {
    }

    /**
     * Only the about page, mode 6, does not wrap around.
     */
    public boolean isWrapAround() {
        if (mode == 6) {
            return false;
        }
        return true;
    }

    /**
     * Every mode takes the same path. The snapshot page leaves through onWarningDismissed, and
     * every other page returns to the main screen.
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
     * Only mode 1 sends a request with a timed progress dialog, the sync settings request, so only
     * it reports a timeout.
     */
    public void onDialogTimedOut(int action) {
        if (mode == 1) {
            super.context.showInfo(3, null, "Failed to synchronize contact list.", this);
        }
    }

    public void playerUpdate(Player updatedPlayer, String event, Object eventData) {
        // Only the player's "started" event counts. Each such event creates and starts a new
        // SnapshotThread, with this screen passed as both arguments.
        if (event.equals("started")) {
            new SnapshotThread(this, this).start();
        }
    }
}
