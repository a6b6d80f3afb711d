/*
 * Central controller of a mobile messaging client. It keeps the session's shared state in static
 * fields and receives events from the Capability connection as its listener. Replies reach
 * onNodeAction and onPresence, which move startup forward in order: startLogin and connect,
 * authentication, onAuthenticated, the fresh or cached roster into loadRoster, then the settings
 * reply that shows the main screen. topScreen is where restoreScreen returns, and currentScreen is
 * what paint draws and keys reach; infoScreen dialogs and messageOverlay sit above them. Numbered
 * dialogs answer through onDialogConfirmed and onDialogCancelled, and getText reads display texts
 * from resource files through a bounded cache.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

public class MainApp implements ActionListener, NodeListener, StateListener, ScreenCallback
{
    /**
     * Codes from the room info reply (getRoomCodes). On our own join they are listed, comma
     * separated, in the room's welcome notice instead of the plain welcome text.
     */
    private static String[] roomCodes;
    /**
     * The room being entered or created. enterRoom sets it before the room info request, and the
     * reply, the join presences and several room error texts read its jid.
     */
    private static RosterEntry currentRoom;
    /**
     * Texts already read by getText, keyed by the id's decimal string; only texts actually found
     * in a resource file are stored, through addBounded.
     */
    private static BoundedTable textCache = new BoundedTable();
    /**
     * The single controller, set at the start of the constructor. It is the callback of alerts and
     * connection dialogs.
     */
    private static MainApp controller;
    /**
     * Loaded by getSettingsInstance. Most handlers read it without a null check, so onStartup
     * loads it before anything else uses it.
     */
    private static DelayedAction settings;
    private static LoginInfo loginInfo;
    /**
     * Byte counters fed by addSentBytes and addReceivedBytes. getTrafficStats must have loaded
     * them first, and exitApplication saves them when signed in.
     */
    private static MessageItem trafficStats;
    /**
     * The roster by jid. findAccount looks keys up lowercased and without the resource, while
     * addAccount stores contact.jid as given, so a contact is found only when its jid is stored in
     * that bare lowercase form.
     */
    private static Hashtable accountMap;
    /**
     * Account notice state from the settings reply (active, message) and the code from the status
     * reply; onAuthenticated also reads active on a reconnect.
     */
    private static ChatSession accountState;
    /**
     * The partial line carried between 256-byte reads in getText; it is shared, which is why
     * getText(int) is synchronized.
     */
    private static StringBuffer lineBuffer;
    private static MessageOverlay messageOverlay;
    private static FileTransferScreen fileTransferScreen;
    private static ChatRoomScreen chatRoomScreen;
    private static SignInScreen signInScreen;
    private static ChatScreen chatScreen;
    private static TextInputScreen customScreen;
    private static ItemPicker actionScreen;
    private static ContactListScreen contactScreen;
    private static AccountForm accountForm;
    /**
     * The screen restoreScreen returns to. When it is null, restoreScreen opens account form 2
     * instead.
     */
    private static ListScreen2 topScreen;
    /**
     * Copy of settings taken when the settings screen opens. applySettings diffs against it once
     * and then clears it.
     */
    private static DelayedAction settingsSnapshot;
    /**
     * Contact requests awaiting an answer, oldest first. Every read or change of its contents
     * synchronizes on the vector itself.
     */
    private static Vector pendingContacts;
    private static ChatSession defaultSession;
    private static MessageItem resources;
    /**
     * The screen that paint draws and that key events reach; null while the message overlay owns
     * the canvas.
     */
    private static ListScreen2 currentScreen;
    /**
     * The contact tree: optional phone contacts, optional recent rooms, named groups, and the
     * all-contacts list last (see loadRoster).
     */
    private static Vector contactGroups;
    private static Capability capability;
    private static Vector serviceNames;
    /**
     * Capacity of the chunk queue, enforced by enqueue.
     */
    private static int maxQueueSize;
    /**
     * Makes reconnect register before logging in; the register reply and onAuthenticated clear it.
     */
    private static boolean registering;
    /**
     * Version from the roster version reply; it is stored in settings only after a fresh roster
     * has been saved.
     */
    private static String rosterVersion;
    private static String roomPassword;
    /**
     * Whether the current connect is a resume. It decides the loading overlays and whether
     * loadRoster shows the contact screen and requests settings.
     */
    private static boolean resumeFlag;
    /**
     * Name of a room being created. The creation presences are matched against it, and it is
     * cleared once the room is confirmed.
     */
    private static String roomTarget;
    private static boolean loggedIn;
    /**
     * Result of the UTF-8 probe in onStartup.
     */
    private static boolean utf8Supported;
    private static boolean refetchRoster;
    private static boolean forceResume;
    private static boolean introPending;
    /**
     * Set by disconnect when signing off, so onDisconnected closes the application instead of
     * reconnecting.
     */
    private static boolean exiting;
    /**
     * When false, a disconnect caused by an error does not reconnect; connect sets it true again.
     */
    private static boolean reconnectOnError;
    /**
     * One-shot: the next room presence updates the role and affiliation of currentRoom instead of
     * those of the open chat.
     */
    private static boolean matchCurrentRoom;
    /**
     * Set while messages arrive with the chat screen hidden and cleared when the chat screen is
     * shown. Slot 4 of unreadCounts mirrors it.
     */
    private static boolean chatUnread;
    /**
     * Key code of the left soft key; applySoftKeys can replace this default.
     */
    public static int lskCode = -6;
    /**
     * One count per notification kind; see refreshCounts for the slot layout.
     */
    public static int[] unreadCounts;
    public static InfoScreen infoScreen;
    public static int rskCode = -7;
    public static int notificationIcon;
    public static String capsExt;
    /**
     * While set, stopAutoTimerIfIdle keeps the periodic timer running.
     */
    public static boolean indicatorBlinking;
    public static boolean indicatorShown;
    private boolean pendingRetry;
    private boolean autoLogin;
    private boolean buzzWait;
    private boolean captureSupported;
    private boolean warningPending;
    private boolean sessionEnded;
    private boolean loggingOut;
    private Object[] pendingObjects;
    private Display display;
    private MainCanvas canvas;
    private AccountFormScreen formScreen;
    private Nimbuzz midlet;
    /**
     * Rings left on an incoming call. onNotification 4 starts it at 10, and the ring task counts
     * it down through decrementRingCountdown.
     */
    private short ringCountdown;
    private Timer ringTimer;
    private Account[] transferContacts;
    /**
     * Outgoing chunks waiting for the send thread. Its own monitor guards it, and enqueue,
     * notifyQueue and resetQueue all lock on it.
     */
    private Vector queue;
    private SendQueueThread sendQueue;
    private Account pendingContact;
    private CommandMenu commandMenu;
    private Timer autoTimer;
    private ChatScreen savedChat;
    private AccountFormScreen savedAccountForm;
    private Account[] selectedContacts;
    /** Whether the voice message being recorded was begun in a chat (else on the contact list). */
    private boolean voiceFromChat;
    private CaptureTest captureTest;
    private long lastSync;
    private InfoScreen pendingInfo;
    /** The cached roster, when the server's came back empty: offered for restoring after sign-in. */
    private Account[] lostContacts;
    private ListScreen2 savedScreen;
    private long dialogDelay;
    private ServerConfig serverConfig;
    private Vector serviceJids;
    /**
     * Lowercased jids of the rooms joined in this session; loadRoster recreates it. Room presences
     * count as coming from a joined room only when the room is listed here.
     */
    private Vector joinedRooms;
    /**
     * Id of the current file transfer; resetQueue sets it back to "0".
     */
    private String transferId;
    private int chunkIndex;
    private String upgradeUrl;
    /**
     * Which dialog showRecordingProgress reopens: 59 after the capture test, 63 after the
     * permission probe, and -1 before either has run.
     */
    private int pendingCode = -1;
    private boolean allChunksQueued;
    private String pendingTitle;
    private String mediaExtension;
    private String mediaMime;
    private String platform;
    /**
     * Set while the first-login intro or confirm screens are in front. It keeps the chat screen,
     * message tones, request prompts and the unread summary from taking over; showMainScreen,
     * restoreScreen and finishConnecting clear it.
     */
    private boolean connecting;
    /**
     * Marks that the next recording result or media error comes from the 5-second permission probe
     * rather than from a real voice message.
     */
    private boolean probingAudio;
    private boolean amrSupported;
    private boolean restoreChat;
    public boolean resumeOnly;
    public long lastActivity;
    public String awaitedJid;
    public String pendingNickname;
    public String pendingAvatar;
    public boolean ignoreNextPresence;
    public int optionIndex;
    public String platformCall;
    public String fileFilter;
    public boolean snapshotSupported;
    public static ProgressListener progressListener;
    public int chunkCount;
    public long totalSize;
    public String captureType;
    private static KeyHandler selectionListener;
    private static PhonebookSync phonebook;
    private static Account ownAccount;
    // The call that rings (onIncomingCall) until UpdateTask's last ring; jid null when none
    private static String ringingJid;
    private static String ringingSource;

    static {
        // The send queue holds at most 15 chunks; all seven unread slots start at zero.
        maxQueueSize = 15;
        unreadCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        notificationIcon = -1;
    }

    /**
     * Requires currentScreen to be set.
     */
    public static int getScreenItemCount() {
        return currentScreen.getItemCount();
    }

    /**
     * Sums all seven slots, including slot 4, which is 1 while chatUnread is set.
     */
    public static int getUnreadCount() {
        return unreadCounts[0] + unreadCounts[1] + unreadCounts[2] + unreadCounts[3] + unreadCounts[4] + unreadCounts[5] + unreadCounts[6];
    }

    /**
     * The same sum without slot 4, the chatUnread flag.
     */
    public static int getUnreadCountExcludingFlag() {
        return unreadCounts[0] + unreadCounts[1] + unreadCounts[2] + unreadCounts[3] + unreadCounts[5] + unreadCounts[6];
    }

    /**
     * Frees memory and stops the connection task before asking. The controller answers dialog 33:
     * cancelling it falls through to quitApp, and onDialogConfirmed takes no action for it.
     */
    public static void showConfirmExit() {
        System.gc();
        controller.stopTask();
        controller.showInfo(33, null, getText(Strings.EXIT_TITLE), getText(Strings.EXIT_REQUIRED), controller, null);
    }

    /**
     * getText decodes resource bytes with the platform's default encoding; this re-encodes with
     * that encoding and decodes the bytes as UTF-8. Any exception, such as a missing UTF-8
     * decoder, returns the text unchanged, and null stays null.
     */
    private static String toUtf8(String text) {
        if (text != null) {
            try {
                return new String(text.getBytes(), "UTF-8");
            } catch (Exception e) {}
        }
        return text;
    }

    /**
     * Outside of connecting, the main screen shows whatever the reply's id. While connecting,
     * finishConnecting picks the chat or the main screen and shows any pending contact request.
     */
    private void handleResult(IqStanza result) {
        if (!connecting) {
            if (result.getId() == null) {
                showMainScreen();
                return;
            }
            showMainScreen();
            return;
        }
        finishConnecting();
    }

    public static void applyServerConfig(MainApp app) {
        // Copies the stored server config values into the connection; getServerConfig must return
        // a config here.
        capability.setValues(app.getServerConfig().getValues());
    }

    /**
     * User "ann" and domain "d" give "ann@d/" followed by the resource. loginInfo must be
     * set.
     */
    public String getSelfJid() {
        return loginInfo.userName + "@" + capability.getDomain() + "/" + Capability.resource;
    }

    /**
     * Post-increment: with chunkIndex 3 this returns 3 and leaves 4.
     */
    public static int incrementChunkIndex(MainApp app) {
        return app.chunkIndex++;
    }

    /**
     * Post-decrement: starting from 10 it returns 10 and leaves 9, so the tenth call returns 1 and
     * the eleventh returns 0.
     */
    public static short decrementRingCountdown(MainApp app) {
        return app.ringCountdown--;
    }

    public int getScreenHeight() {
        return canvas.getScreenHeight();
    }

    public int getScreenWidth() {
        return canvas.getScreenWidth();
    }

    /**
     * The text input goes straight to the Display rather than through the canvas. showCustomScreen
     * brings it back, and releaseCustomScreen drops it.
     */
    public void showTextInput(TextField field, KeyHandler handler, String title, String text, int maxSize, int constraints, boolean optional, String leftLabel, String rightLabel, boolean focused) {
        customScreen = new TextInputScreen(title, text, maxSize, constraints, this, field, handler, optional, leftLabel, rightLabel, focused);
        display.setCurrent(customScreen);
    }

    public void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * Maps a call-log entry type to the dialog id that onNodeAction shows for it: "call" gives 4,
     * "chat" gives 5, and anything else gives 6. A null type throws.
     */
    public int getActionCode(String type) {
        if (!type.equals("call")) {
            if (!type.equals("chat")) {
                return 6;
            }
            return 5;
        }
        return 4;
    }

    /**
     * Chooses the account form mode from the reply's request id: the profile settings request
     * gives 10, the profile wizard request gives 9, and any other or missing id gives 2.
     */
    private int profileScreenId(IqStanza iq) {
        String id = iq.getId();
        if (id != null) {
            if (id.equals("Nimbuzz_ProfileSettings_Get")) {
                return 10;
            }
            if (id.equals("Nimbuzz_ProfileWizard_Get")) {
                return 9;
            }
        }
        return 2;
    }

    /**
     * restoreScreen closes the picker dialog first. Mode 3 marks the transfer as an invite.
     * Contacts given earlier through setPendingObjects are used with screen id 1; otherwise the
     * contact screen's selection is used with id 0.
     */
    public void onItems(int mode, Vector numbers) {
        restoreScreen();
        int invite;
        if (mode == 3) {
            invite = 1;
        } else {
            invite = 0;
        }
        if (invite != 0) {
            if (pendingObjects != null) {
                openFileTransfer(1, numbers, true, (Account[]) pendingObjects, null, 0L);
                return;
            }
            openFileTransfer(0, numbers, true, contactScreen.getSelectedContacts(), null, 0L);
            return;
        }
        if (pendingObjects != null) {
            openFileTransfer(1, numbers, false, (Account[]) pendingObjects, null, 0L);
            return;
        }
        openFileTransfer(0, numbers, false, contactScreen.getSelectedContacts(), null, 0L);
    }

    /**
     * Slot layout: 0 log 1, 1 log 3, 2 log 4, 3 pending requests, 4 chatUnread flag, 5 log 6 (files),
     * 6 log 7 (voice messages). The counters and the summary index by these positions.
     */
    public void refreshCounts() {
        unreadCounts[0] = MessageStore.getUnreadCount(1);
        unreadCounts[1] = MessageStore.getUnreadCount(3);
        unreadCounts[2] = MessageStore.getUnreadCount(4);
        unreadCounts[3] = getPendingContactCount();
        int flag;
        if (chatUnread) {
            flag = 1;
        } else {
            flag = 0;
        }
        unreadCounts[4] = flag;
        unreadCounts[5] = MessageStore.getUnreadCount(6);
        unreadCounts[6] = MessageStore.getUnreadCount(7);
    }

    /**
     * With resumeOnly set, the connection is only asked to resume and everything below is skipped.
     * Otherwise the steps run in order: the UTF-8 probe, settings, traffic counters, the
     * capabilities extension reset, the connection mode, then startLogin.
     */
    public void onStartup() {
        if (resumeOnly) {
            resumeOnly = false;
            capability.resume();
            return;
        }
        try {
            // Constructing a String with a charset name throws UnsupportedEncodingException when
            // the platform lacks UTF-8.
            new String("test".getBytes(), "UTF-8");
            utf8Supported = true;
        } catch (UnsupportedEncodingException e) {
            utf8Supported = false;
        }
        // Settings must be loaded before connectionType is read below. getSettingsInstance falls
        // back to defaults when nothing is stored, so settings is never null after this.
        getSettingsInstance();
        getTrafficStats();
        resetCapsExt();
        // Connection types 1 and 2 set that mode; 0, 3 or any other value leaves the connection's
        // own default.
        if (settings.connectionType > 0) {
            if (settings.connectionType != 1) {
                if (settings.connectionType == 2) {
                    capability.setConnectionMode(2);
                }
            } else {
                capability.setConnectionMode(1);
            }
        }
        startLogin();
    }

    public void onConnectionError() {
        // Leaves the connection closed with reconnectOnError set, then shows overlay state 3 with
        // retry off.
        System.out.println("NimbuzzController.errorConnecting()");
        disconnect(false, true);
        openMessageOverlay(3, false);
    }

    public void runConnectionTest() {
        // Retry after a failed test logs in without connect, which otherwise sets this listener.
        capability.setListener(controller);
        new CaptureTest(this).startConnectionTest();
    }

    /**
     * Clears the account form and both screen references, so paint draws only the overlay and
     * keyPressed sends keys to it. A screen must be set again before it shows after the overlay.
     */
    public void openMessageOverlay(int state, boolean retry) {
        accountForm = null;
        currentScreen = null;
        topScreen = null;
        messageOverlay = new MessageOverlay(this);
        messageOverlay.setState(state);
        messageOverlay.setActive(retry);
        showCanvas();
    }

    public void setDialogDelay(long dialogDelay) {
        this.dialogDelay = dialogDelay;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public void onItemSelected(int code, MessageItem item) {}

    public void onDestroy() {}

    public void onResume() {}

    public void onFocusChanged(boolean focused) {}

    public void onCaptured(byte[] data) {}

    public void onEntries(ChatSession[] sessions) {}

    public void onCommandChosen(MessageItem item) {}

    public void addRecentRoom(RosterEntry room) {
        // Expects the recent rooms group to be shown; getRecentRooms returns null when chat rooms
        // are hidden. The whole list is saved after each addition.
        RecentItemList rooms = getRecentRooms();
        rooms.addItem(room);
        MessageStore.saveRecentRooms(rooms.toArray());
        refreshContacts();
    }

    /** A room of the recent rooms: its chat when it is joined, else it is joined again. */
    public void enterRoom(RosterEntry room) {
        if (room.joined && chatScreen != null && chatScreen.containsEntry(room)) {
            openChatAndShow(room);
            return;
        }
        // The joining notice stays until the room info reply, handled in onNodeAction, sends the
        // join with the password current then. Any earlier password is cleared here so it is not
        // reused.
        showInfo(1, null, null, getText(Strings.JOINING_ROOM_FMT, room.jid), contactScreen, null);
        currentRoom = room;
        roomPassword = null;
        capability.setListener(this);
        capability.requestRoomInfo(room.jid);
    }

    public void setCurrentScreen(ListScreen2 screen) {
        // Every screen switch repaints, since the canvas draws whatever currentScreen holds.
        currentScreen = screen;
        repaint();
    }

    /**
     * The audio content type the platform can capture ("audio/amr", or plain "audio"), as found
     * by the MessageItem capture probe.
     */
    public void registerContentType(String contentType) {
        captureType = contentType;
    }

    public static KeyHandler getSelectionListener() {
        return selectionListener;
    }

    /**
     * Sets the subscription state (2 from, 3 both) of a roster contact locally, before the roster
     * push confirms it, and refreshes the groups and the list. An unknown jid is ignored.
     */
    public void setContactState(String jid, int state) {
        Account contact = findAccount(jid);
        if (contact != null) {
            contact.subscription = state;
            updateInGroups(contact);
            refreshContacts();
        }
    }

    public void setPendingRoom(String room) {
        roomTarget = room;
    }

    public void setRoomPassword(String password) {
        roomPassword = password;
    }

    public void setCurrentRoom(RosterEntry room) {
        currentRoom = room;
    }

    public void setTopScreen(ListScreen2 screen) {
        topScreen = screen;
    }

    public void setForceResume(boolean force) {
        forceResume = force;
    }

    public void setRefetchRoster(boolean refetch) {
        refetchRoster = refetch;
    }

    public static void setChatUnread(boolean value) {
        chatUnread = value;
    }

    public void clearContactScreen() {
        contactScreen = null;
    }

    public void setIntroPending() {
        introPending = true;
    }

    public void setMatchCurrentRoom() {
        matchCurrentRoom = true;
    }

    public void closeUnlessLoggedIn() {
        capability.closeUnlessLoggedIn();
    }

    public void stopTask() {
        capability.stopTask();
    }

    /**
     * Resets capsExt, which drops any notice tag appended after login.
     */
    public void resetCapsExt() {
        capsExt = Capability.defaultExtensions;
    }

    public String[] getDeviceCapabilities() {
        return resources.loadDeviceCapabilities();
    }

    public static Vector setQueue(MainApp app, Vector queue) {
        // Returns its argument, so a caller can assign the new queue and use it in one expression.
        app.queue = queue;
        return queue;
    }

    public void showInbox(int id) {
        showInbox(id, false);
    }

    public void addSentBytes(int amount) {
        // trafficStats must have been loaded; onStartup calls getTrafficStats for this.
        trafficStats.sentBytes += amount;
    }

    public void addReceivedBytes(int amount) {
        trafficStats.receivedBytes += amount;
    }

    public void showAccountFormScreen(int id, Object data, boolean wizard, boolean editable) {
        showAccountFormScreen(id, data, wizard, editable, 0, 0, 0);
    }

    public void showInfo(int id, ScreenCallback callback) {
        showInfo(id, null, null, callback);
    }

    public void showVoicePrompt(Account[] contacts) {
        // voiceFromChat records where the send began. Confirming dialog 58 starts the capture
        // test, and cancelling it restores the previous screen.
        this.selectedContacts = contacts;
        voiceFromChat = topScreen instanceof ChatScreen;
        showInfo(58, Account.selectAccount(this.selectedContacts), null, this);
    }

    /** The voice send screen's Decline: the recording is dropped, and the chat or contact list the send began on shows. */
    public void cancelVoiceMessage() {
        fileTransferScreen = null;
        if (voiceFromChat) {
            showChatScreen();
        } else {
            showMainScreen();
        }
    }

    public void showRecordingProgress() {
        // pendingCode is 59 after startCaptureTest and 63 after the permission probe; at -1
        // nothing reopens.
        if (pendingCode == 59) {
            showInfo(59, Account.selectAccount(selectedContacts), null, this);
            return;
        }
        if (pendingCode == 63) {
            showInfo(63, this);
        }
    }

    public ServerConfig getServerConfig() {
        // Loaded once. If the store has none, it stays null and is looked up again on the next
        // call.
        if (serverConfig == null) {
            serverConfig = MessageStore.loadServerConfig();
        }
        return serverConfig;
    }

    public long getDialogDelay() {
        return dialogDelay;
    }

    public long getLastSyncStamp() {
        return lastSync;
    }

    public boolean isResumeOnly() {
        return resumeOnly;
    }

    public boolean isSessionEnded() {
        return sessionEnded;
    }

    public boolean isCaptureSupported() {
        return captureSupported;
    }

    public String getPlatformName() {
        return platform;
    }

    public String getMediaExtension() {
        return mediaExtension;
    }

    public String getMediaMimeType() {
        return mediaMime;
    }

    public String getPendingTitle() {
        return pendingTitle;
    }

    public static String getTransferId(MainApp app) {
        return app.transferId;
    }

    public static int getChunkIndex(MainApp app) {
        return app.chunkIndex;
    }

    public static boolean isAllChunksQueued(MainApp app) {
        return app.allChunksQueued;
    }

    public static String getRingingJid() {
        return ringingJid;
    }

    public static String getRingingSource() {
        return ringingSource;
    }

    /**
     * The ring is over; the call is no longer pending.
     */
    public static void clearRingingCall() {
        ringingJid = null;
        ringingSource = null;
    }

    public static short getRingCountdown(MainApp app) {
        return app.ringCountdown;
    }

    public static Vector getQueue(MainApp app) {
        return app.queue;
    }

    public static Account[] getTransferContacts(MainApp app) {
        return app.transferContacts;
    }

    public MainCanvas getCanvas() {
        return canvas;
    }

    public CommandMenu getCommandMenu() {
        return commandMenu;
    }

    public Display getDisplay() {
        return display;
    }

    public Vector getContactGroups() {
        return contactGroups;
    }

    public static ListScreen2 getTopScreen() {
        return topScreen;
    }

    public static DelayedAction getSettings() {
        return settings;
    }

    public static FileTransferScreen getFileTransferScreen() {
        return fileTransferScreen;
    }

    public static MainApp getInstance() {
        return controller;
    }

    public static TextInputScreen getCustomScreen() {
        return customScreen;
    }

    public static boolean isUtf8() {
        return utf8Supported;
    }

    public static boolean isLoggedInStatic() {
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isChatUnread() {
        return chatUnread;
    }

    public ChatSession getPendingSession() {
        return defaultSession;
    }

    /**
     * Returns serviceNames, the service names gathered from the roster.
     */
    public Vector getServiceNames() {
        return serviceNames;
    }

    /**
     * The progress view currently shown; the send queue, playback and download threads move it.
     */
    public ProgressListener getProgressView() {
        return progressListener;
    }

    /**
     * The shared image loader (loadIcon). It is the same item that plays the tones.
     */
    public MessageItem getResources() {
        return resources;
    }

    public static MessageItem getResourcesStatic() {
        return resources;
    }

    public static ListScreen2 getCurrentScreenStatic() {
        return currentScreen;
    }

    public ListScreen2 getCurrentScreen() {
        return currentScreen;
    }

    public ContactListScreen getContactScreen() {
        return contactScreen;
    }

    public MessageOverlay getMessageOverlay() {
        return messageOverlay;
    }

    public InfoScreen getInfoScreen() {
        return infoScreen;
    }

    public ChatScreen getChatScreen() {
        return chatScreen;
    }

    public ChatSession getAccountState() {
        return accountState;
    }

    public RosterEntry getCurrentRoom() {
        return currentRoom;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public Capability getActiveCapability() {
        return capability;
    }

    public static Capability getCapabilityStatic() {
        return capability;
    }

    public static Vector getPendingContactsStatic() {
        return pendingContacts;
    }

    public Vector getAllLogEntries() {
        Vector messages = MessageStore.getLog(1, false);
        Vector missedCalls = MessageStore.getLog(3, false);
        Vector incomingCalls = MessageStore.getLog(4, false);
        Vector voicemails = MessageStore.getLog(7, false);
        Vector files = MessageStore.getLog(6, false);
        Vector requests = MessageItem.wrapContacts(pendingContacts);
        Vector names = new Vector<>();
        MessageItem.copyItems(messages, names);
        MessageItem.copyItems(missedCalls, names);
        MessageItem.copyItems(incomingCalls, names);
        MessageItem.copyItems(voicemails, names);
        MessageItem.copyItems(files, names);
        MessageItem.copyItems(requests, names);
        return MessageItem.sortByDate(names);
    }

    public void startTransfer(String id, Account[] contacts) {
        // resetQueue stops the previous sender and sets transferId to "0", so the new id must be
        // assigned after it. A fresh queue and sender thread follow.
        resetQueue();
        allChunksQueued = false;
        transferId = id;
        this.transferContacts = contacts;
        queue = new Vector<>();
        sendQueue = new SendQueueThread(this);
        sendQueue.start();
    }

    public void showSignIn(int id, Account contact) {
        showSignIn(id, contact, false);
    }

    public void openFileTransfer(int id, MessageItem item) {
        // The old screen reference is dropped before the next one is built.
        fileTransferScreen = null;
        fileTransferScreen = new FileTransferScreen(id, item);
        displayFileTransferScreen();
    }

    public void openFileTransfer(int id, MessageItem item, int index) {
        fileTransferScreen = null;
        fileTransferScreen = new FileTransferScreen(id, item, index);
        displayFileTransferScreen();
    }

    public void showSignIn(int id, Account contact, Account[] contacts) {
        // Each sign-in variant builds the screen, initializes it, and makes it both topScreen and
        // currentScreen, so restoreScreen returns to it.
        signInScreen = new SignInScreen(id, contact, contacts, this);
        signInScreen.init();
        topScreen = signInScreen;
        setCurrentScreen(signInScreen);
    }

    public void showSignIn(int id, Account contact, int index) {
        signInScreen = new SignInScreen(id, contact, this, index);
        signInScreen.init();
        topScreen = signInScreen;
        setCurrentScreen(signInScreen);
    }

    public void showSignIn(int id, Account contact, boolean flag) {
        signInScreen = new SignInScreen(id, contact, this, flag);
        signInScreen.init();
        topScreen = signInScreen;
        setCurrentScreen(signInScreen);
    }

    public void showSignIn(int id, Object data) {
        signInScreen = new SignInScreen(id, data);
        signInScreen.init();
        topScreen = signInScreen;
        setCurrentScreen(signInScreen);
    }

    public void showActionScreen(int id, MessageListener handler) {
        actionScreen = new ItemPicker(id, handler);
        actionScreen.init();
        topScreen = actionScreen;
        setCurrentScreen(actionScreen);
    }

    public void showInbox(int id, boolean flag) {
        ToggleScreen screen = new ToggleScreen(id, flag);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showSelection(ChatSession[] sessions, boolean flag) {
        SelectionScreen2 screen = new SelectionScreen2(sessions, flag);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showSelection(int id, ContactInfo[] entries) {
        SelectionScreen2 screen = new SelectionScreen2(id, entries);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showAccountList(int id, AccountList group) {
        GroupScreen screen = new GroupScreen(id, group);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showServerSettings(int id, Object data) {
        ServerSettingScreen screen = new ServerSettingScreen(id, data);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showSelectionScreen(int id, MessageItem item, boolean flag) {
        SelectionScreen screen = new SelectionScreen(id, item, flag);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showSelectionScreen(int id, MessageItem item, int index) {
        SelectionScreen screen = new SelectionScreen(id, item, index);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void openContactMenu(Account contact) {
        ContactMenu screen = new ContactMenu(contact);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    /**
     * The overlay is cleared so that paint draws the list, and showCanvas brings the canvas back
     * if a text input was on the Display.
     */
    public void showChatRoomList(int id) {
        messageOverlay = null;
        ListScreen screen = new ListScreen(id);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
        showCanvas();
    }

    public void openCaptureSettings(int id) {
        // Field-by-field copy in the constructor's parameter order. applySettings compares the
        // live settings with this copy when the screen is done.
        settingsSnapshot = new DelayedAction(settings.sortByStatus, settings.showOffline, settings.callToneVolume, settings.callToneLength,
                settings.chatToneVolume, settings.chatToneLength, settings.delayMs, settings.mode,
                settings.statusText, settings.userName, settings.vibrate, settings.enabled,
                settings.title, settings.flagE, settings.syncContacts, settings.rosterVersion,
                settings.connectionType, settings.listFontSize, settings.chatFontSize, settings.connectionChosen,
                settings.skipCallPrompt, settings.version, settings.cameraNoticeShown, settings.hideChatRooms,
                settings.hidePhoneContacts, settings.snapshotEncoding, settings.uploadWarningShown, settings.recordingAsked,
                settings.recordingAllowed, settings.chatRoomsEnabled);
        CaptureSettingsScreen screen = new CaptureSettingsScreen(id, this);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
    }

    public void showChatRoomScreen(int id) {
        chatRoomScreen = new ChatRoomScreen(id);
        chatRoomScreen.init();
        topScreen = chatRoomScreen;
        setCurrentScreen(chatRoomScreen);
    }

    private void displayFileTransferScreen() {
        topScreen = fileTransferScreen;
        fileTransferScreen.init();
        setCurrentScreen(fileTransferScreen);
    }

    public void setSessionEnded() {
        sessionEnded = true;
    }

    public void clearLoggingOut() {
        loggingOut = false;
    }

    public void setPendingContact(Account contact) {
        this.pendingContact = contact;
    }

    public void setSavedScreen(ListScreen2 screen) {
        this.savedScreen = screen;
    }

    public void setPendingTitle(String title) {
        this.pendingTitle = title;
    }

    public void setSelectedContacts(Account[] contacts) {
        this.selectedContacts = contacts;
    }

    public void setPendingObjects(Account[] objects) {
        this.pendingObjects = objects;
    }

    public void setSavedFormScreen(AccountFormScreen screen) {
        this.savedAccountForm = screen;
    }

    public void setSavedChat(ChatScreen screen) {
        this.savedChat = screen;
    }

    public void setAllChunksQueued(boolean value) {
        this.allChunksQueued = value;
    }

    public void setResumeOnly(boolean value) {
        this.resumeOnly = value;
    }

    public void setAutoLogin(boolean value) {
        autoLogin = value;
    }

    private void saveAudioPermission(boolean allowed) {
        // Ends any probe. recordingAsked stops checkAudioPermission from asking again, and the
        // choice is stored at once.
        probingAudio = false;
        settings.recordingAsked = true;
        settings.recordingAllowed = allowed;
        MessageStore.saveSettings(settings);
    }

    private void applyChatRoomSetting(IqStanza iq, boolean failed) {
        // On a failed authentication nothing changes. Otherwise the room setting in the reply
        // decides chatRoomsEnabled, and hideChatRooms is always set to its opposite.
        if (!failed) {
            settings.chatRoomsEnabled = IqParser.isChatRoomsEnabled(iq);
            boolean hide;
            if (settings.chatRoomsEnabled) {
                hide = false;
            } else {
                hide = true;
            }
            settings.hideChatRooms = hide;
            MessageStore.saveSettings(settings);
        }
    }

    /**
     * Type 1 formats the connection text with the primary or secondary label, type 2 gives the
     * default text, and any other type gives an empty string.
     */
    private String describeConnection(int type, boolean primary) {
        String label;
        if (primary) {
            label = getText(Strings.LABEL_PRIMARY);
        } else {
            label = getText(Strings.LABEL_SECONDARY);
        }
        switch (type) {
            case 1:
                return getText(Strings.CONNECTION_TYPE_FORMAT, label);
            case 2:
                return getText(Strings.CONNECTION_TYPE_DEFAULT);
            default:
                return "";
        }
    }

    /**
     * exit true signs off, or quits at once when not connected. exit false only closes the
     * connection. exiting and reconnectOnError carry exit and notify to onDisconnected.
     */
    public void disconnect(boolean exit, boolean notify) {
        reconnectOnError = notify;
        if (capability != null && capability.isConnected()) {
            exiting = exit;
            if (!exit) {
                capability.closeConnection();
                return;
            }
            capability.signOff();
        } else if (exit) {
            Nimbuzz.quitApp();
            return;
        }
    }

    public void startAutoTimer(long period) {
        // At most one timer runs. PeriodicCheck starts at once (delay 0) and repeats every period
        // milliseconds until stopAutoTimer or stopAutoTimerIfIdle cancels it.
        if (autoTimer == null) {
            autoTimer = new Timer();
            autoTimer.schedule(new PeriodicCheck(this), 0L, period);
        }
    }

    public void refreshContacts() {
        if (contactScreen != null) {
            contactScreen.refreshList();
        }
    }

    /**
     * Created once and reused; a reused screen only resets its scroll bar to -1 (hidden until the
     * next paint measures it).
     */
    public void showContactScreen() {
        if (contactScreen == null) {
            contactScreen = new ContactListScreen();
            contactScreen.init();
            contactScreen.refreshList();
        } else {
            contactScreen.setScrollBarHeight(-1);
        }
        topScreen = contactScreen;
    }

    public void reconnect() {
        // While signing out, reconnect requests are dropped, and autoLogin is cleared after one
        // use. A pending registration registers and logs in with the stored server; otherwise a
        // plain login is sent.
        if (!loggingOut) {
            if (autoLogin) {
                autoLogin = false;
            }
            if (registering) {
                capability.registerAndLogin(loginInfo.userName, loginInfo.password, loginInfo.server);
                return;
            }
            capability.login(loginInfo.userName, loginInfo.password);
            return;
        }
        System.out.println("-> Ignored!!!");
    }

    public void createCanvas() {
        // Replaces the canvas built by the constructor and puts it on the Display.
        canvas = new MainCanvas(this);
        display.setCurrent(canvas);
    }

    public void showCanvas() {
        display.setCurrent(canvas);
        repaint();
    }

    public void closeCommandMenu() {
        commandMenu = null;
        repaint();
    }

    public void showExitMenu() {
        // Menu type 3 with exit and cancel labels, laid over the current screen.
        showCommandMenu(CommandMenu.create(3, getText(Strings.EXIT_MENU_TEXT), this, currentScreen, getText(Strings.CMD_EXIT), null, getText(Strings.CMD_CANCEL), null));
    }

    public void onTimeout() {
        // The recording window ran out. Any probe ends, and the main screen shows with a notice.
        probingAudio = false;
        showMainScreen();
        showAlert(getText(Strings.RECORDING_TIMEOUT), false, false);
    }

    public void onSecurityError(Exception error) {
        // Only security exceptions produce an alert; other errors pass silently.
        if (error instanceof SecurityException) {
            showAlert(getText(Strings.SECURITY_ERROR), false, false);
        }
    }

    public void addRoomInfo(Object room, String text) {
        // Empty or null room info adds no notice; chatScreen must exist.
        if (text != null && text.length() > 0) {
            chatScreen.addNotice(room, "ROOMINFO", text);
        }
    }

    public void addContactInfoGroup() {
        // Always inserted at index 0, as the group order requires; its entries come from the
        // stored contact info.
        SortedItemList group = new SortedItemList(getText(Strings.CONTACT_INFO_TITLE));
        contactGroups.insertElementAt(group, 0);
        ContactInfo[] entries = MessageStore.loadContactInfo();
        if (entries != null) {
            group.setAll(entries);
        }
    }

    public void onTransferIq(IqStanza iq, int type) {
        // Transfer replies go to the open transfer screen; when no transfer screen is open, they
        // are dropped.
        if (fileTransferScreen != null) {
            fileTransferScreen.onNodeAction(iq, type);
        }
    }

    public static int getPendingContactCount() {
        // 0 until the first request creates the vector.
        if (pendingContacts != null) {
            return pendingContacts.size();
        }
        return 0;
    }

    public static String getDomain() {
        if (capability != null) {
            return capability.getDomain();
        }
        return null;
    }

    public MessageItem getTrafficStats() {
        // Loaded once; a fresh zeroed record replaces a missing one, so the result is never null.
        if (trafficStats == null) {
            trafficStats = MessageStore.loadTrafficStats();
            if (trafficStats == null) {
                trafficStats = new MessageItem();
            }
        }
        return trafficStats;
    }

    public DelayedAction getSettingsInstance() {
        // Loaded once; defaults replace a missing record, so the result is never null.
        if (settings == null) {
            settings = MessageStore.loadSettings();
            if (settings == null) {
                settings = new DelayedAction();
            }
        }
        return settings;
    }

    public SortedItemList getContactInfoGroup() {
        // Index 0 holds the phone contacts only when they are shown and the device has contact
        // info; otherwise null is returned.
        if (!settings.hidePhoneContacts && Nimbuzz.hasContactInfo()) {
            return (SortedItemList) contactGroups.elementAt(0);
        }
        return null;
    }

    public RecentItemList getRecentRooms() {
        // Recent rooms sit at index 1 behind the phone contacts when those are shown, else at 0;
        // the result is null when chat rooms are hidden.
        if (!settings.hideChatRooms) {
            if (!settings.hidePhoneContacts && Nimbuzz.hasContactInfo()) {
                return (RecentItemList) contactGroups.elementAt(1);
            }
            return (RecentItemList) contactGroups.elementAt(0);
        }
        return null;
    }

    // Index of the first contact group, after the optional phone contacts and recent rooms entries
    private int getFirstGroupIndex() {
        // Counts the leading entries that are not contact groups. With phone contacts and recent
        // rooms both shown it returns 2, with only one of them 1, and with neither 0.
        int index = 0;
        if (Nimbuzz.hasContactInfo() && !settings.hidePhoneContacts) {
            index = 1;
        }
        if (settings.hideChatRooms) {
            return index;
        }
        return index + 1;
    }

    public void applySoftKeys(String[] parts) {
        // Only a five-part value is read. Parts 3 and 4 carry the "LSK:" and "RSK:" prefixes, so
        // "LSK:-21" sets lskCode to -21. A non-numeric code throws NumberFormatException.
        if (parts.length == 5) {
            if (parts[3].startsWith("LSK:")) {
                lskCode = Integer.parseInt(parts[3].substring(4));
            }
            if (parts[4].startsWith("RSK:")) {
                rskCode = Integer.parseInt(parts[4].substring(4));
            }
        }
    }

    public void openChat(Object chat) {
        // The chat screen is built once and reused. Selecting a conversation does not show the
        // screen.
        if (chatScreen == null) {
            chatScreen = new ChatScreen();
            chatScreen.init();
        }
        chatScreen.selectConversation(chat);
    }

    // Texts are stored as "id=text" lines in resource files, one file per id range; one reader at
    // a time, since the line buffer and the cache are shared
    public static synchronized String getText(int id) {
        String text = null;
        String value = null;
        // Ids below 1 give null without reading anything.
        if (id >= 1) {
            String key = String.valueOf(id);
            if (!textCache.containsKey(key)) {
                // Each file covers 500 ids, upper bound included: id 1203 falls in (1000, 1500]
                // and reads the command texts. Ids above 16000 keep this default file.
                String file = "/title.txt";
                lineBuffer = new StringBuffer(256);
                if (id >= 1 && id <= 500) {
                    file = "/application.txt";
                } else if (id > 500 && id <= 1000) {
                    file = "/title.txt";
                } else if (id > 1000 && id <= 1500) {
                    file = "/command.txt";
                } else if (id > 1500 && id <= 2000) {
                    file = "/text_authorization.txt";
                } else if (id > 2000 && id <= 2500) {
                    file = "/text_nimbuzz.txt";
                } else if (id > 2500 && id <= 3000) {
                    file = "/text_chatfield.txt";
                } else if (id > 3000 && id <= 3500) {
                    file = "/text_chat.txt";
                } else if (id > 3500 && id <= 4000) {
                    file = "/text_chatrooms.txt";
                } else if (id > 4000 && id <= 4500) {
                    file = "/text_menu.txt";
                } else if (id > 4500 && id <= 5000) {
                    file = "/text_serverconnection.txt";
                } else if (id > 5000 && id <= 5500) {
                    file = "/text_settings.txt";
                } else if (id > 5500 && id <= 6000) {
                    file = "/text_contact.txt";
                } else if (id > 6000 && id <= 6500) {
                    file = "/text_info.txt";
                } else if (id > 6500 && id <= 7000) {
                    file = "/text_sendmessage.txt";
                } else if (id > 7000 && id <= 7500) {
                    file = "/text_buzz.txt";
                } else if (id > 7500 && id <= 8000) {
                    file = "/text_template.txt";
                } else if (id > 8000 && id <= 8500) {
                    file = "/text_templatelist.txt";
                } else if (id > 8500 && id <= 9000) {
                    file = "/text_messagelist.txt";
                } else if (id > 9000 && id <= 9500) {
                    file = "/text_message.txt";
                } else if (id > 9500 && id <= 10000) {
                    file = "/text_error.txt";
                } else if (id > 10000 && id <= 10500) {
                    file = "/text_groups.txt";
                } else if (id > 10500 && id <= 11000) {
                    file = "/text_testconnection.txt";
                } else if (id > 11000 && id <= 11500) {
                    file = "/text_profile.txt";
                } else if (id > 11500 && id <= 12000) {
                    file = "/text_searchcontacts.txt";
                } else if (id > 12000 && id <= 12500) {
                    file = "/text_phonelist.txt";
                } else if (id > 12500 && id <= 13000) {
                    file = "/text_file.txt";
                } else if (id > 13000 && id <= 13500) {
                    file = "/text_voicemail.txt";
                } else if (id > 13500 && id <= 14000) {
                    file = "/text_testaudio.txt";
                } else if (id > 14000 && id <= 14500) {
                    file = "/text_popupnotification.txt";
                } else if (id > 14500 && id <= 15000) {
                    file = "/text_popupdisconnection.txt";
                } else if (id > 15000 && id <= 15500) {
                    file = "/month.txt";
                } else if (id > 15500 && id <= 16000) {
                    file = "/emoticon.txt";
                }
                try {
                    text = null;
                    // The file is read in 256-byte chunks. A line may span two chunks, so the text
                    // after a chunk's last newline waits in lineBuffer and prefixes the next
                    // chunk's first line.
                    InputStream stream = Nimbuzz.getResourceAsStream(file);
                    int found = 0;
                    byte[] bytes = new byte[256];
                    while (true) {
                        text = value;
                        int read = stream.read(bytes, 0, 256);
                        if (read == -1) {
                            value = text;
                            break;
                        }
                        value = null;
                        int newline = -1;
                        int start = 0;
                        String chunk = new String(bytes, 0, read);
                        // Complete lines are parsed in order until one carries the key. The rest
                        // of that chunk is appended to the buffer but not searched.
                        do {
                            newline = chunk.indexOf("\n", newline + 1);
                            if (newline == -1) {
                                break;
                            }
                            lineBuffer.append(chunk.substring(start, newline));
                            start = newline + 1;
                            value = parseEntry(key, lineBuffer.toString());
                            lineBuffer = null;
                            lineBuffer = new StringBuffer(256);
                        } while (value == null);
                        lineBuffer.append(chunk.substring(start, read));
                        if (value != null) {
                            found = 1;
                            break;
                        }
                    }
                    // Without a match, the file's last line may lack a newline and still be in
                    // lineBuffer, so it is parsed here.
                    if (found == 0) {
                        text = value;
                        String rest = lineBuffer.toString();
                        if (rest.length() > 0) {
                            value = parseEntry(key, rest);
                        }
                    }
                    text = value;
                    stream.close();
                    if (value != null) {
                        try {
                            // Strips the carriage return left by CRLF line ends.
                            if (value.charAt(value.length() - 1) == '\r') {
                                text = value.substring(0, value.length() - 1);
                            }
                            value = text;
                            // Turns the two characters backslash and n into a real line break.
                            text = replaceAll(value, "\\n", "\n");
                        } catch (Exception e) {
                            text = value;
                        }
                        // Only found texts are cached. An id missing from its file returns "" and
                        // is searched again on the next call.
                        textCache.addBounded(key, text);
                    }
                } catch (Exception e) {}
                // Read failures, such as a missing resource, are swallowed above and give "". The
                // shared buffer is released either way.
                lineBuffer = null;
                if (text != null) {
                    return toUtf8(text);
                }
                return "";
            }
            return toUtf8((String) textCache.get(key));
        }
        return null;
    }

    public static String getText(int id, String argument) {
        // Replaces "{0}" with argument: the text "Hello {0}" with "Ann" gives "Hello Ann".
        // argument must not be null, since replaceAll reads its length first.
        String text = getText(id);
        if (text != null) {
            text = replaceAll(text, "{0}", argument);
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    public static String getText(int id, String[] arguments) {
        // Fills "{0}", "{1}" and so on in order; an id of 0 or below gives "". arguments and each
        // of its elements must be non-null.
        String text = null;
        if (id > 0) {
            text = getText(id);
            for (int index = 0; index < arguments.length; index++) {
                text = replaceAll(text, "{" + index + "}", arguments[index]);
            }
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    /**
     * Replaces every occurrence of target. The search resumes after the replacement just made, so
     * text that came from the replacement is not searched again. text and replacement
     * must both be non-null. replacement.length() is read before searching, so a null replacement
     * throws even when target is absent. Example: ("{0} of {1}", "{0}", "3") gives "3 of {1}".
     */
    private static String replaceAll(String text, String target, String replacement) {
        int index = 0;
        int length = replacement.length();
        while (true) {
            index = text.indexOf(target, index);
            if (index == -1) {
                return text;
            }
            StringBuffer buffer = new StringBuffer(target.length() + length);
            String head = text.substring(0, index);
            if (!head.equals("")) {
                buffer.append(head);
            }
            buffer.append(replacement);
            String tail = text.substring(index + target.length());
            if (!tail.equals("")) {
                buffer.append(tail);
            }
            // Jumps past the inserted text, so a replacement that contains the target is not
            // matched again: replacing "a" by "aa" in "a" gives "aa" and stops.
            index += length;
            text = buffer.toString();
        }
    }

    public void showLocation(IqStanza iq) {
        // Without a nickname, an empty name is used in the texts. The first two location details
        // must both be non-empty for the map screen, which becomes topScreen; otherwise a failure
        // alert names the sender.
        String sender = IqParser.getLocationNick(iq);
        if (sender == null) {
            sender = "";
        }
        String[] details = IqParser.getLocationDetails(iq);
        if (!details[0].equals("") && !details[1].equals("")) {
            setCurrentScreen(topScreen = new MapImageScreen(sender, details[0], details[1], details[2]));
            return;
        }
        showAlert(getText(Strings.MAP_LOAD_FAILED, sender), true, false);
    }

    public void showCommandMenu(CommandMenu menu) {
        // A modal menu that is already open keeps its place and the new menu is dropped; any other
        // open menu is replaced.
        if (this.commandMenu == null || !this.commandMenu.isModal()) {
            if (this.commandMenu != null) {
                this.commandMenu = null;
            }
            this.commandMenu = menu;
            repaint();
        }
    }

    /**
     * Action 2 also sets buzzWait. Action 3 requires a MapImageScreen on top.
     */
    public void onMenuAction(int action) {
        switch (action) {
            case 1:
            case 2:
                if (action == 2) {
                    buzzWait = true;
                }
                closeCommandMenu();
                repaint();
                break;
            case 3:
                ((MapImageScreen) topScreen).markUnread();
                return;
            default:
                break;
        }
    }

    public void onChatMenuAction(int action) {
        switch (action) {
            case 1:
                // The open chat is remembered so that showMainScreen, through restoreChat, returns
                // to it after the notifications list. contactScreen must exist.
                if (currentScreen instanceof ChatScreen) {
                    savedChat = (ChatScreen) currentScreen;
                    restoreChat = true;
                }
                closeCommandMenu();
                contactScreen.openNotifications(true);
                break;
            default:
                break;
        }
    }

    public boolean checkAudioPermission(boolean retry) {
        // Asked and refused gives an alert and false; asked and allowed gives true. If not yet
        // asked and capture is supported, question 62 opens, retry is remembered for
        // onAudioPermission, and false is returned. Without capture support, the refusal alert
        // shows.
        if (settings.recordingAsked) {
            if (settings.recordingAsked && !settings.recordingAllowed) {
                showAlert(getText(Strings.AUDIO_NOT_ALLOWED), false, false);
                return false;
            }
            return true;
        }
        if (captureSupported) {
            showInfo(62, this);
            this.pendingRetry = retry;
            return false;
        }
        showAlert(getText(Strings.AUDIO_NOT_ALLOWED), false, false);
        return false;
    }

    public void onRecorded(byte[] data, long time) {
        // A probe with no audio counts as refused and is saved; a probe with audio opens screen 41
        // with the sample. A normal recording opens screen 40, addressed to selectedContacts, with
        // its length.
        if (probingAudio) {
            probingAudio = false;
            if (data == null || data.length <= 0) {
                saveAudioPermission(false);
                showMainScreen();
                showAlert(getText(Strings.AUDIO_NOT_ALLOWED), true, false);
                return;
            }
            openFileTransfer(41, null, false, null, data, 0L);
        } else {
            openFileTransfer(40, null, false, selectedContacts, data, time);
        }
        // Releases the recording dialog; the transfer screen that was just made topScreen stays in
        // front.
        restoreScreen();
    }

    public void onMediaError(Exception error, boolean notify) {
        // Outside a probe, alerts appear only when notify is set, chosen by exception type; other
        // types stay silent. During a probe, a security error shows its alert without saving
        // anything, and any other error saves a refusal.
        if (!probingAudio) {
            if (notify) {
                if (!(error instanceof SecurityException)) {
                    if (error instanceof IOException) {
                        showAlert(getText(Strings.AUDIO_IO_ERROR), true, false);
                        return;
                    }
                    if (error instanceof MediaException) {
                        showAlert(getText(Strings.AUDIO_MEDIA_ERROR), true, false);
                        return;
                    }
                } else {
                    showAlert(getText(Strings.AUDIO_SECURITY_ERROR), true, false);
                }
            }
            return;
        }
        probingAudio = false;
        if (!(error instanceof SecurityException)) {
            onAudioPermission(false, false);
            showAlert(getText(Strings.AUDIO_NOT_ALLOWED), false, false);
            return;
        }
        showAlert(getText(Strings.AUDIO_SECURITY_ERROR), true, false);
    }

    public void onConnectionChosen(int first, int second) {
        // first 1 selects mode 1, and first 2 with second 1 selects mode 2. The pair (2, 2) shows
        // overlay state 3, while (2, 0) and every other pair do nothing.
        describeConnection(first, true);
        describeConnection(second, false);
        if (first == 1) {
            setConnectionMode(1);
            return;
        }
        if (first != 2 || second != 0) {
            if (first == 2 && second == 1) {
                setConnectionMode(2);
                return;
            }
            if (first == 2 && second == 2) {
                openMessageOverlay(3, false);
            }
        }
    }

    public void onAudioPermission(boolean allowed, boolean showMain) {
        // A remembered retry opens sign-in screen 19 instead of the voice prompt; nothing further
        // follows a refusal.
        saveAudioPermission(allowed);
        if (showMain) {
            showMainScreen();
        }
        if (allowed) {
            if (pendingRetry) {
                showSignIn(19, null);
                pendingRetry = false;
                return;
            }
            showVoicePrompt(selectedContacts);
        }
    }

    public void showAccountFormScreen(int id, Object data, boolean wizard, boolean editable, int offset, int count, int selection) {
        if (formScreen != null) {
            formScreen = null;
        }
        formScreen = new AccountFormScreen(id, data, editable, offset, count, selection);
        formScreen.init();
        topScreen = formScreen;
        setCurrentScreen(formScreen);
    }

    public void openFileTransfer(int id, Vector numbers, boolean invite, Account[] contacts, byte[] data, long time) {
        fileTransferScreen = null;
        fileTransferScreen = new FileTransferScreen(id, numbers, invite, contacts);
        fileTransferScreen.setFileData(data);
        fileTransferScreen.setRecordingTime(time);
        // Screens 30 and 32 show a one-time upload warning (dialog 7) first, with the shown flag
        // saved before the dialog opens. warningPending makes onWarningDismissed, or cancelling
        // dialog 7, show the transfer screen afterward.
        if (!settings.uploadWarningShown && (id == 30 || id == 32)) {
            settings.uploadWarningShown = true;
            MessageStore.saveSettings(settings);
            showInfo(7, null, getText(Strings.UPLOAD_WARNING), this);
            warningPending = true;
            return;
        }
        displayFileTransferScreen();
    }

    public void showIntro() {
        accountForm = null;
        // introShown is saved so that startLogin stops setting introPending on later starts.
        // Confirm screen 20 then replaces the overlay.
        DelayedAction current = getSettingsInstance();
        current.introShown = true;
        MessageStore.saveSettings(current);
        showConfirmScreen(20);
        if (messageOverlay != null) {
            messageOverlay.dismiss();
        }
        messageOverlay = null;
    }

    public void showConfirmScreen(int id) {
        // The overlay is dismissed after the screen is set, so paint switches from the overlay to
        // this screen.
        accountForm = null;
        ServerSettingScreen screen = new ServerSettingScreen(id);
        screen.init();
        topScreen = screen;
        setCurrentScreen(screen);
        if (messageOverlay != null) {
            messageOverlay.dismiss();
        }
        messageOverlay = null;
    }

    public void showAccountForm(int id) {
        accountForm = new AccountForm(id);
        accountForm.init();
        topScreen = accountForm;
        setCurrentScreen(accountForm);
        if (messageOverlay != null) {
            messageOverlay.dismiss();
        }
        messageOverlay = null;
    }

    public void showAccountForm(int id, String message) {
        accountForm = new AccountForm(id);
        // The failure message is given to the form before init.
        accountForm.onFailure(message);
        accountForm.init();
        topScreen = accountForm;
        setCurrentScreen(accountForm);
        if (messageOverlay != null) {
            messageOverlay.dismiss();
        }
        messageOverlay = null;
    }

    /**
     * The scroll bar's thumb is measured again every frame. If its height changed, the bar width
     * drops to 0 when there is no thumb and is 5 otherwise, and the rows are laid out again for
     * the new width. The overlay takes precedence over screens.
     */
    public void paint(Graphics graphics) {
        if (messageOverlay == null) {
            if (currentScreen != null) {
                int offset = currentScreen.getScrollBarHeight();
                currentScreen.setScrollBarHeight(currentScreen.getThumbHeight());
                if (currentScreen.getScrollBarHeight() != offset) {
                    if (currentScreen.getScrollBarHeight() <= 0) {
                        ListScreen2.setScrollBarWidth(0);
                    } else {
                        ListScreen2.setScrollBarWidth(5);
                    }
                    currentScreen.resetItems();
                }
                currentScreen.paint(graphics);
                return;
            }
        } else {
            messageOverlay.paint(graphics);
        }
    }

    public void onGroupMessage(AccountList group, Account contact) {
        // With the chat screen hidden, the group conversation opens and is shown. Otherwise the
        // conversation is only ensured, and the notice goes to whichever conversation is current.
        if (currentScreen != chatScreen && topScreen != chatScreen) {
            openChatAndShow(group);
            chatScreen.addNotice(group, "GROUP", getText(Strings.GROUP_MESSAGE_FORMAT, contact.name));
            return;
        }
        chatScreen.ensureConversation(group);
        chatScreen.addNotice(chatScreen.getCurrentItem(), "OTHER", getText(Strings.GROUP_CHAT_FORMAT, contact.name));
    }

    /**
     * While the chat screen is not in front, incoming messages set chatUnread. Only the first one
     * marks the contact screen unread.
     */
    private void ensureChat(Object chat) {
        if (currentScreen != chatScreen && topScreen != chatScreen) {
            boolean wasUnread = chatUnread;
            chatUnread = true;
            openChat(chat);
            if (!wasUnread && contactScreen != null) {
                contactScreen.updateNotifications();
            }
        }
    }

    public void setLoginData(LoginInfo login, boolean register) {
        loginInfo = login;
        registering = register;
        // A negative stored status is treated as 0.
        if (loginInfo != null && loginInfo.status < 0) {
            loginInfo.status = 0;
        }
    }

    public void checkUpgrade(IqStanza iq, String version) {
        // A reply without an upgrade address shows nothing. With one, dialog 14 offers it, and
        // confirming opens the address and exits.
        upgradeUrl = IqParser.getUpgradeUrl(iq);
        if (upgradeUrl != null) {
            showInfo(14, null, getText(Strings.UPGRADE_FORMAT, version), this);
        }
    }

    public void onRoomMessage(Object room, Account sender, String text, String time) {
        // Empty text adds nothing. ensureChat creates the chat screen that addMessage needs.
        if (text != null && text.length() > 0) {
            ensureChat(room);
            chatScreen.addMessage(room, sender.name, text, time);
        }
    }

    public void onMessage(Account sender, String text, String time, int state) {
        // A state of -1 carries no chat state. States are applied only once the chat screen
        // exists, and a message with no text creates no conversation.
        if (state != -1 && chatScreen != null) {
            chatScreen.updateChatState(sender, state);
        }
        if (text != null && text.length() > 0) {
            ensureChat(sender);
            chatScreen.addMessage(sender, sender.name, text, time);
        }
    }

    /**
     * The previous info screen is released first. infoScreen never becomes topScreen, so restoreScreen
     * returns beneath it.
     */
    public void showInfo(int id, Account contact, String text, ScreenCallback callback) {
        if (infoScreen != null) {
            infoScreen.release();
            infoScreen = null;
        }
        infoScreen = new InfoScreen(id, contact, text, callback);
        infoScreen.init();
        // progressListener follows the newest info screen, so progress updates reach the dialog in
        // front.
        progressListener = infoScreen;
        setCurrentScreen(infoScreen);
    }

    public void showInfo(int id, Account contact, String title, String text, ScreenCallback callback, String detail) {
        if (infoScreen != null) {
            infoScreen.release();
            infoScreen = null;
        }
        infoScreen = new InfoScreen(id, contact, title, text, callback);
        infoScreen.init();
        progressListener = infoScreen;
        setCurrentScreen(infoScreen);
    }

    /**
     * On a resume, the waiting info screen is completed before the roster is rebuilt. An empty roster
     * keeps the cached one, which it replaces, for restoring.
     */
    public void onRoster(Account[] contacts) {
        if (resumeFlag && infoScreen != null) {
            infoScreen.complete();
        }
        lostContacts = contacts != null && contacts.length == 0 && settings.syncContacts ? MessageStore.loadCachedRoster() : null;
        loadRoster(contacts, false);
    }

    public void restoreInfoScreen() {
        // Restarts the timer of the dialog still held in infoScreen and makes it active again.
        if (infoScreen != null) {
            infoScreen.resetTimer();
            infoScreen.setActive(true);
            infoScreen.restore();
            repaint();
        }
    }

    /**
     * Closes the top layer: an open dialog gives way to the screen beneath, any other screen to
     * the main screen.
     */
    public void popScreen() {
        if (infoScreen != null) {
            restoreScreen();
            return;
        }
        showMainScreen();
    }

    /**
     * Connects again unless the session is still up.
     */
    public void ensureConnected() {
        if (capability == null || !capability.isConnected()) {
            connect(this, true);
        }
    }

    /**
     * The own account record (bare jid of the login) that MessageStore.saveAccount keeps, made on
     * first use.
     */
    public Account getOwnAccount() {
        if (ownAccount == null && loginInfo != null) {
            ownAccount = new Account(loginInfo.userName + "@" + getDomain(), loginInfo.userName, null, null, 0, null);
        }
        return ownAccount;
    }

    /**
     * The phone-book helper shared by the phone-contacts screens, made on first use.
     */
    public PhonebookSync getPhonebook() {
        if (phonebook == null) {
            // Built once, then shared by every caller.
            phonebook = new PhonebookSync(null);
        }
        return phonebook;
    }

    public void showCustomScreen() {
        // Only an input made by showTextInput can come back.
        if (customScreen != null) {
            display.setCurrent(customScreen);
        }
    }

    public void showSavedAccountForm() {
        if (savedAccountForm != null) {
            topScreen = savedAccountForm;
            setCurrentScreen(savedAccountForm);
        }
    }

    public void clearAccountStateFlag() {
        if (accountState != null) {
            accountState.active = false;
        }
    }

    public void releaseCustomScreen() {
        if (customScreen != null) {
            customScreen = null;
            System.gc();
        }
    }

    public void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public void dismissCommandMenu() {
        // Menus that refuse dismissal stay open.
        if (commandMenu != null && commandMenu.isDismissable()) {
            closeCommandMenu();
        }
    }

    public void stopRinging() {
        // Acts only while ringing: the tone stops, its player is released, and the call menu
        // closes.
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
            resources.stopPlayback();
            resources.releasePlayer();
            closeCommandMenu();
        }
    }

    /**
     * The timer is kept while indicatorBlinking is set or any unread count is nonzero.
     */
    public void stopAutoTimerIfIdle() {
        if (autoTimer != null && !indicatorBlinking && getUnreadCount() < 1) {
            autoTimer.cancel();
            autoTimer = null;
        }
    }

    public void stopAutoTimer() {
        if (autoTimer != null) {
            autoTimer.cancel();
            autoTimer = null;
        }
    }

    public void showSignInScreen() {
        if (signInScreen != null) {
            topScreen = signInScreen;
            setCurrentScreen(topScreen);
        }
    }

    public void restoreSavedChat() {
        // chatUnread is cleared before showing, as in showChatScreen; a deferred alert then
        // appears over the chat.
        if (savedChat != null) {
            chatUnread = false;
            topScreen = savedChat;
            setCurrentScreen(topScreen);
            savedChat = null;
            showPendingInfo();
        }
    }

    public void showChatScreen() {
        // Does nothing while connecting. contactScreen must exist for the refresh.
        if (!connecting && chatScreen != null) {
            topScreen = chatScreen;
            setCurrentScreen(chatScreen);
            chatUnread = false;
            contactScreen.refreshList();
            showPendingInfo();
        }
    }

    public void openChatAndShow(Object chat) {
        // While connecting, the conversation is prepared but not shown. contactScreen must exist.
        openChat(chat);
        if (!connecting) {
            topScreen = chatScreen;
            setCurrentScreen(chatScreen);
            chatUnread = false;
        }
        showPendingInfo();
        contactScreen.refreshList();
    }

    private void onProfileNotFound(IqStanza iq) {
        // A profile looked up from search reports not-found in a dialog that returns to the saved
        // account form; other lookups use an alert.
        if (iq.getId().equals("Nimbuzz_OtherProfileFromSearch")) {
            showInfo(49, pendingContact, getText(Strings.PROFILE_NOT_FOUND), savedAccountForm);
            return;
        }
        showAlert(getText(Strings.PROFILE_NOT_FOUND), false, false);
    }

    public void addContact(String phone) {
        // Compares the number with every roster contact's phone. A match names that contact in a
        // dialog and sends nothing; otherwise a subscription of kind 5 goes to the number and an
        // alert confirms it.
        Account[] contacts = getAccounts();
        for (int index = 0; index < contacts.length; index++) {
            if (contacts[index].matchesPhone(phone)) {
                showInfo(3, null, getText(Strings.CONTACT_EXISTS_FORMAT, contacts[index].name), this);
                return;
            }
        }
        capability.sendSubscription(5, phone, null, 0);
        showAlert(getText(Strings.CONTACT_ADDED), false, false);
    }

    public AccountList findGroup(String name) {
        if (contactGroups != null && contactGroups.size() != 0) {
            // Starts after the phone contacts and recent rooms entries, which are not
            // AccountLists. The all-contacts list is found by name like any other group.
            for (int index = getFirstGroupIndex(); index < contactGroups.size(); index++) {
                AccountList group = (AccountList) contactGroups.elementAt(index);
                if (group.name.equals(name)) {
                    return group;
                }
            }
        }
        return null;
    }

    public void updateInGroups(Account contact) {
        // Every group receives the update, and each AccountList decides whether it holds the
        // contact.
        int size = contactGroups.size();
        for (int index = getFirstGroupIndex(); index < size; index++) {
            ((AccountList) contactGroups.elementAt(index)).update(contact);
        }
    }

    public void removeAccount(Account contact) {
        // A null contact, or one absent from the map, is left alone. Otherwise it leaves the map
        // and every group.
        if (contact != null && accountMap.get(contact.jid) != null) {
            if (accountMap != null) {
                accountMap.remove(contact.jid);
            }
            int size = contactGroups.size();
            for (int index = getFirstGroupIndex(); index < size; index++) {
                ((AccountList) contactGroups.elementAt(index)).remove(contact);
            }
        }
    }

    /**
     * Accepts up to maxQueueSize (15) items; the 16th is refused with false. With no session queue
     * the item is not stored and true is returned. queue is read once and rechecked inside the lock
     * because resetQueue nulls it under that same lock, and startTransfer then puts a new one.
     */
    public boolean enqueue(String item) {
        Vector queue = this.queue;
        if (queue != null) {
            synchronized (queue) {
                if (queue == this.queue && queue.size() < maxQueueSize) {
                    queue.addElement(item);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private void showPendingInfo() {
        // Shows the alert that showAlert held back while a dialog could not be replaced, then
        // forgets it.
        if (pendingInfo != null) {
            synchronized (pendingInfo) {
                pendingInfo.init();
                setCurrentScreen(pendingInfo);
                pendingInfo = null;
                return;
            }
        }
    }

    /**
     * notify must be called while holding the queue monitor, or Java throws
     * IllegalMonitorStateException. It wakes one thread waiting on the queue. The queue is read
     * once: the send thread resets it once the last chunk has gone.
     */
    public void notifyQueue() {
        Vector queue = this.queue;
        if (queue != null) {
            synchronized (queue) {
                queue.notify();
                return;
            }
        }
    }

    /**
     * The sender thread is shut down before the queue is cleared. chunkIndex then restarts at
     * 0 and transferId at "0".
     */
    public void resetQueue() {
        if (sendQueue != null) {
            sendQueue.requestStop();
        }
        if (queue != null) {
            synchronized (queue) {
                if (queue != null) {
                    queue.removeAllElements();
                    queue = null;
                }
            }
        }
        chunkIndex = 0;
        transferId = "0";
        transferContacts = null;
    }

    public static Account getFirstPendingContact() {
        // The oldest request comes first; null when there is none.
        if (pendingContacts != null) {
            synchronized (pendingContacts) {
                if (pendingContacts.size() <= 0) {
                    return null;
                }
                return (Account) pendingContacts.elementAt(0);
            }
        }
        return null;
    }

    public ContactInfo[] getPhoneContacts() {
        // null when phone contacts are hidden or the group is empty.
        Vector entries = null;
        if (getContactInfoGroup() != null) {
            entries = getContactInfoGroup().getItems();
        }
        if (entries != null && entries.size() > 0) {
            ContactInfo[] items = new ContactInfo[entries.size()];
            entries.copyInto(items);
            return items;
        }
        return null;
    }

    public void showContactInfoSelection() {
        // With no phone group, the selection opens with null entries.
        SortedItemList group = getContactInfoGroup();
        if (group != null) {
            Vector entries = group.getItems();
            if (entries != null) {
                ContactInfo[] items = new ContactInfo[entries.size()];
                entries.copyInto(items);
                showSelection(9, items);
                return;
            }
        }
        showSelection(9, null);
    }

    /**
     * Logged in, the app signs off and closes from onDisconnected, because disconnect sets
     * exiting.
     */
    public void exitApplication() {
        if (!loggedIn) {
            Nimbuzz.closeApp();
            return;
        }
        // Traffic counters are saved only on this path, before the sign-off.
        MessageStore.saveTrafficStats(trafficStats);
        disconnect(true, false);
    }

    /**
     * pendingCode 59 lets showRecordingProgress return to dialog 59 after the 30-second test.
     */
    public void startCaptureTest() {
        if (captureTest != null) {
            captureTest = null;
        }
        pendingCode = 59;
        captureTest = new CaptureTest(this);
        captureTest.startRecording(30000);
    }

    public void onWarningDismissed() {
        // After the one-time upload warning, the pending transfer screen shows; otherwise the main
        // screen shows.
        if (warningPending && fileTransferScreen != null) {
            warningPending = false;
            displayFileTransferScreen();
            return;
        }
        warningPending = false;
        showMainScreen();
    }

    /**
     * The password is cleared and rememberPassword turned off, but the user name stays stored, so
     * the next start opens account form 3. refetchRoster forces a fresh roster, and forceResume
     * makes the next connect a resume. loggingOut blocks stanza handling and reconnects until
     * clearLoggingOut.
     */
    public void signOut() {
        loggingOut = true;
        sessionEnded = false;
        refetchRoster = true;
        forceResume = true;
        autoLogin = true;
        resetCapsExt();
        capability.signOff();
        contactScreen = null;
        if (loginInfo == null) {
            loginInfo = MessageStore.loadLogin();
        }
        loginInfo.rememberPassword = false;
        loginInfo.password = "";
        MessageStore.saveLogin(loginInfo);
        introPending = false;
        showAccountForm(3);
    }

    public void finishConnecting() {
        // The chat screen wins when it has conversations. Then the oldest contact request, if any,
        // is shown over it, with savedScreen set so that onPendingHandled can return there.
        connecting = false;
        if (chatScreen != null && chatScreen.getItems() != null && chatScreen.getItems().size() > 0) {
            showChatScreen();
        } else {
            showMainScreen();
        }
        Account contact = getFirstPendingContact();
        if (contact != null) {
            savedScreen = topScreen;
            showSignIn(1, contact, false);
        }
    }

    public void restoreScreen() {
        // Dismisses the dialog and returns to topScreen; when there is none, account form 2 opens.
        // An empty chat screen gives way to the contact screen, and a scroll height of -1 makes
        // paint measure it again.
        if (infoScreen != null) {
            infoScreen.release();
        }
        if (topScreen != null) {
            currentScreen = topScreen;
        } else {
            showAccountForm(2);
        }
        infoScreen = null;
        if (currentScreen != null) {
            if (currentScreen instanceof ChatScreen && chatScreen.getItems().size() <= 0) {
                currentScreen = contactScreen;
            }
            currentScreen.setScrollBarHeight(-1);
            if (currentScreen == contactScreen) {
                if (connecting) {
                    connecting = false;
                }
                contactScreen.refreshList();
            }
        }
        repaint();
    }

    public void showMainScreen() {
        // Any overlay and account form go away. restoreChat, set from the chat menu, returns to
        // the saved chat instead. Otherwise the contact screen becomes both top and current, a
        // deferred alert shows, and the saved screens and the capture test are dropped.
        if (connecting) {
            connecting = false;
        }
        if (messageOverlay != null) {
            messageOverlay.dismiss();
        }
        accountForm = null;
        messageOverlay = null;
        if (restoreChat) {
            restoreChat = false;
            restoreSavedChat();
            return;
        }
        showContactScreen();
        topScreen = contactScreen;
        currentScreen = contactScreen;
        contactScreen.reactivate();
        showPendingInfo();
        savedAccountForm = null;
        savedChat = null;
        captureTest = null;
    }

    public void onDisconnected(boolean error) {
        // loggedIn is cleared first, whatever follows. While signing out nothing else happens.
        // When disconnect asked to exit, the app closes. A clean drop, or an error with
        // reconnectOnError set, reconnects without resume.
        loggedIn = false;
        if (!loggingOut) {
            if (exiting) {
                Nimbuzz.closeApp();
                return;
            }
            if (!error || reconnectOnError) {
                repaint();
                connect(this, false);
            }
        }
    }

    /**
     * The choice is saved and marked as chosen. A remembered password, or one just typed on the
     * sign-in form, reconnects at once; otherwise account form 3 opens.
     */
    private void setConnectionMode(int mode) {
        settings.connectionChosen = true;
        settings.connectionType = mode;
        MessageStore.saveSettings(settings);
        if (loginInfo != null && (loginInfo.rememberPassword || loginInfo.password.length() > 0)) {
            connect(this, true);
            return;
        }
        showAccountForm(3);
        showCanvas();
    }

    public void startLogin() {
        // Three starts: a remembered password connects at once behind overlay state 1 (or shows
        // notice 18 for connection type 3); a stored login without a password opens account form
        // 3; no stored login opens overlay state 2 with introPending set.
        loginInfo = MessageStore.loadLogin();
        if (loginInfo != null) {
            setLoginData(loginInfo, false);
            if (loginInfo.rememberPassword) {
                boolean firstRun;
                if (settings.introShown) {
                    firstRun = false;
                } else {
                    firstRun = true;
                }
                // introPending stays true until the intro has been shown once. The settings
                // response then opens the intro or confirm screen 23 instead of the main screen.
                introPending = firstRun;
                openMessageOverlay(1, true);
                if (settings.connectionType == 3) {
                    // The notice shows in the overlay's place (paint draws an overlay first).
                    messageOverlay.dismiss();
                    messageOverlay = null;
                    showInfo(18, null, null, getText(Strings.CONNECTION_TITLE), null, null);
                    return;
                }
                connect(this, true);
                return;
            }
            introPending = false;
            showAccountForm(3);
            showCanvas();
            return;
        }
        introPending = true;
        openMessageOverlay(2, true);
        closeUnlessLoggedIn();
    }

    public MainApp(Nimbuzz midlet) {
        Font font = MessageItem.defaultFont;
        mediaExtension = null;
        sessionEnded = false;
        loggingOut = false;
        // From here on getInstance returns this object, including while the objects below are
        // built.
        controller = this;
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        capability = new Capability(this, this);
        defaultSession = new ChatSession(false);
        accountMap = new Hashtable<>();
        accountState = new ChatSession();
        platform = System.getProperty("microedition.platform");
        canvas = new MainCanvas(this);
        resources = new MessageItem(false);
        snapshotSupported = MessageItem.supportsSnapshot();
        captureSupported = MessageItem.supportsCapture();
        // AMR is preferred for recording and MIDI is the fallback; with neither, mediaExtension
        // and mediaMime stay null.
        amrSupported = MessageItem.isMediaTypeSupported("audio/amr");
        if (!amrSupported) {
            if (MessageItem.isMediaTypeSupported("audio/midi")) {
                mediaExtension = "mid";
                mediaMime = "audio/midi";
                return;
            }
            mediaExtension = null;
            return;
        }
        mediaExtension = "amr";
        mediaMime = "audio/amr";
    }

    public void openWapClient() {
        // A failed platform request reports the address in dialog 3 and starts nothing; on success
        // WapLauncher is started.
        int opened = 1;
        String url = "http://services." + getDomain() + "/redir/mobile/wapclient";
        try {
            Nimbuzz.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            opened = 0;
            showInfo(3, null, getText(Strings.WAP_ERROR_FORMAT, url), this);
        }
        if (opened != 0) {
            new WapLauncher(this).start();
        }
    }

    /**
     * A web page of the service (6: help, own page, invitations) through the platform, asked first
     * as the contact-us link asks (info 54); the program stays. Its callers name no user (jid).
     */
    public void openPage(String jid, int page) {
        // The page number is appended to the service page address. Dialog 54 asks first, and
        // confirming it hands platformCall to the platform.
        platformCall = "http://services.messenger.example/redir/mobile/page" + page;
        showInfo(54, this);
    }

    /** The page to rate this application, opened as openPage opens its pages. */
    public void rateApp() {
        platformCall = "http://services.messenger.example/redir/mobile/rate";
        showInfo(54, this);
    }

    /**
     * The gateways the server offers that are not in the roster yet, by name ("msn"), for the
     * add-account choice; empty when there are none.
     */
    public String[] getAvailableServices() {
        Vector names = new Vector();
        if (serviceJids != null) {
            String suffix = "." + getDomain();
            for (int index = 0; index < serviceJids.size(); index++) {
                String jid = (String) serviceJids.elementAt(index);
                if (jid.endsWith(suffix)) {
                    // With domain "d", "gw.d" gives "gw". Names already listed in the roster's
                    // serviceNames are left out.
                    String name = jid.substring(0, jid.length() - suffix.length());
                    if (serviceNames == null || !serviceNames.contains(name)) {
                        names.addElement(name);
                    }
                }
            }
        }
        String[] services = new String[names.size()];
        names.copyInto(services);
        return services;
    }

    public boolean isService(String service) {
        if (serviceJids != null) {
            // With domain "d", service "gw" checks for "gw.d".
            return serviceJids.contains(service + "." + getDomain());
        }
        return false;
    }

    private boolean isJoinedRoom(String room) {
        // Room jids are compared lowercased, matching how joinedRooms stores them.
        if (joinedRooms.indexOf(room.toLowerCase()) != -1) {
            return true;
        }
        return false;
    }

    private boolean isModeratorOnly(PresenceStanza presence) {
        // True only when the x child names a moderator role with an affiliation other than admin
        // or owner; a missing role or affiliation gives false.
        String affiliation = IqParser.getAffiliation(presence.getChild("x"));
        String role = IqParser.getRole(presence.getChild("x"));
        if (affiliation != null && role != null && !affiliation.equals("admin") && !affiliation.equals("owner") && role.equals("moderator")) {
            return true;
        }
        return false;
    }

    private static String parseEntry(String key, String line) {
        // Splits at the first '=', so the value itself may contain '='. The whole key must match:
        // key "12" finds "12=Hi" but not "120=Hi".
        int separator = line.indexOf("=");
        if (separator > -1 && !line.equals("")) {
            String entryKey = line.substring(0, separator);
            String value = line.substring(separator + 1);
            if (entryKey.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public Account findAccount(String jid) {
        // "Ann@D/phone" becomes "ann@d" before the lookup.
        if (jid != null) {
            String key = jid.toLowerCase();
            int slash = key.indexOf("/");
            if (slash != -1) {
                key = key.substring(0, slash);
            }
            Object found = accountMap.get(key);
            if (found != null) {
                return (Account) found;
            }
        }
        return null;
    }

    public Account[] getAccounts() {
        // Copies the map's values in Hashtable enumeration order, which is unspecified.
        Account[] contacts = new Account[accountMap.size()];
        Enumeration enumeration = accountMap.elements();
        int size = accountMap.size();
        for (int index = 0; index < size; index++) {
            contacts[index] = (Account) enumeration.nextElement();
        }
        return contacts;
    }

    public Vector getSortedContacts(boolean onlineOnly) {
        // Insertion sort by lowercased name: each contact goes before the first entry whose name
        // compares equal or greater, else at the end. onlineOnly keeps only online contacts, and
        // an empty roster gives null.
        int size = accountMap.size();
        if (accountMap != null && size > 0) {
            Vector sorted = new Vector<>(size);
            Enumeration enumeration = accountMap.elements();
            for (int index = 0; index < size; index++) {
                Account contact = (Account) enumeration.nextElement();
                if (!onlineOnly || contact.isOnline()) {
                    if (sorted.size() != 0) {
                        int count = sorted.size();
                        int inserted = 0;
                        for (int position = 0; position < count; position++) {
                            Account other = (Account) sorted.elementAt(position);
                            if (contact.name.toLowerCase().compareTo(other.name.toLowerCase()) <= 0) {
                                inserted = 1;
                                sorted.insertElementAt(contact, position);
                                break;
                            }
                        }
                        if (inserted == 0) {
                            sorted.addElement(contact);
                        }
                        continue;
                    }
                    sorted.addElement(contact);
                }
            }
            return sorted;
        }
        return null;
    }

    public void keyReleased(int keyCode) {
        if (currentScreen != null) {
            int gameAction;
            // getGameAction throws IllegalArgumentException for a key code it does not know; 0 is
            // used then.
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                gameAction = 0;
            }
            currentScreen.onKeyEvent(keyCode, gameAction);
        }
    }

    public void keyPressed(int keyCode) {
        if (currentScreen == null) {
            // With no screen, keys go to the message overlay if there is one.
            System.out.println("NimbuzzController.keyPressed()");
            if (messageOverlay != null) {
                messageOverlay.keyPressed(keyCode);
            }
            return;
        }
        int gameAction;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            gameAction = 0;
        }
        currentScreen.handleKey(keyCode, gameAction);
    }

    public void onDialogCancelled(int id) {
        // Cancel map: 1 signs off and exits; 9 and 10 close the app; 14, 35, 38, 43, 53, 54, 58
        // and 62 restore the screen; 44 opens info 32; 46 the chat; 61 the main screen; 7 the held
        // transfer screen; 59 stops the capture test; 63 discards it and asks 62 again. Any other
        // id quits.
        if (id != 1) {
            if (id != 9 && id != 10) {
                if (id != 14 && id != 53 && id != 54) {
                    if (id != 35) {
                        if (id != 44) {
                            if (id != 43) {
                                if (id == 46) {
                                    showChatScreen();
                                    return;
                                }
                                if (id != 38) {
                                    if (id != 7) {
                                        if (id != 59) {
                                            if (id != 63) {
                                                if (id == 61) {
                                                    showMainScreen();
                                                    return;
                                                }
                                                if (id != 62 && id != 58) {
                                                    Nimbuzz.quitApp();
                                                    return;
                                                }
                                                restoreScreen();
                                                return;
                                            }
                                            restoreInfoScreen();
                                            if (captureTest != null) {
                                                captureTest.discard();
                                            }
                                            showInfo(62, this);
                                        } else if (captureTest != null) {
                                            captureTest.stop();
                                            return;
                                        }
                                        return;
                                    }
                                    warningPending = false;
                                    displayFileTransferScreen();
                                    return;
                                }
                                restoreScreen();
                                return;
                            }
                            restoreScreen();
                            return;
                        }
                        showInfo(32, this);
                        return;
                    }
                    restoreScreen();
                    return;
                }
                restoreScreen();
                return;
            }
            Nimbuzz.closeApp();
            return;
        }
        disconnect(true, false);
    }

    public void onDialogConfirmed(int id) {
        // Confirm map: 14 opens the upgrade; 9 and 10 reconnect with resume; 2, 3 and 40 restore
        // the screen; 44 opens confirm screen 18; 43 and 46 open confirm screen 24; 53 and 54 run
        // platformCall; 7 opens capture settings; 58 and 61 start the capture test; 62 starts the
        // probe. Other ids do nothing.
        if (id != 14) {
            if (id == 9 || id == 10) {
                restoreScreen();
                connect(this, true);
                return;
            }
            if (id == 2 || id == 3 || id == 40) {
                restoreScreen();
                return;
            }
            if (id == 44) {
                showConfirmScreen(18);
                return;
            }
            if (id == 43 || id == 46) {
                showConfirmScreen(24);
                return;
            }
            if (id != 53 && id != 54) {
                if (id == 7) {
                    openCaptureSettings(10);
                    restoreScreen();
                    return;
                }
                if (id == 58) {
                    startCaptureTest();
                    return;
                }
                // probingAudio marks the next recording result as this probe. pendingCode 63 lets
                // showRecordingProgress reopen the question.
                if (id == 62) {
                    probingAudio = true;
                    pendingCode = 63;
                    captureTest = new CaptureTest(this);
                    captureTest.startRecording(5000);
                    return;
                }
                if (id == 61) {
                    startCaptureTest();
                    return;
                }
            } else if (platformCall != null) {
                try {
                    // Under the MIDlet contract, platformRequest returns true when the MIDlet must
                    // exit before the platform can serve the request, so the app quits then.
                    boolean mustExit = Nimbuzz.getInstance().platformRequest(platformCall);
                    restoreScreen();
                    if (mustExit) {
                        Nimbuzz.quitApp();
                    }
                    return;
                } catch (Exception e) {
                    showAlert(getText(Strings.PAGE_OPEN_ERROR), true, false);
                    return;
                }
            }
        } else {
            // If the upgrade URL cannot be opened, an alert is shown and the app stays. Otherwise,
            // including when there is no URL, the app signs off and quits.
            int launched = 1;
            try {
                if (upgradeUrl != null) {
                    Nimbuzz.getInstance().platformRequest(upgradeUrl);
                }
            } catch (ConnectionNotFoundException e) {
                launched = 0;
                showAlert(getText(Strings.UPGRADE_ERROR_FORMAT, upgradeUrl), false, false);
            }
            if (launched != 0) {
                exitApplication();
            }
        }
    }

    /**
     * A dialog of the controller timed out: it closes, and the screen beneath returns.
     */
    public void onDialogTimedOut(int id) {
        restoreScreen();
    }

    public void onNotification(int kind) {
        // Kind 1 brings the canvas back unless a text input is showing. Kinds 2 and 3 play the
        // chat tone and vibrate; kind 3 takes its volume from settings.delayMs and its length from
        // settings.mode, and stays silent while connecting. Kind 5 plays the ready-to-call tone.
        switch (kind) {
            case 1:
                if (customScreen != null && customScreen.isShown()) {
                    break;
                }
                showCanvas();
                return;
            case 2:
                if (customScreen == null || !customScreen.isShown()) {
                    showCanvas();
                }
                if (settings.chatToneVolume > 0) {
                    resources.playMessage("chat", settings.chatToneVolume);
                }
                if (settings.chatToneLength > 0) {
                    vibrate(settings.chatToneLength);
                }
                break;
            case 3:
                if (!connecting) {
                    if (settings.delayMs > 0) {
                        resources.playMessage("chat", settings.delayMs);
                    }
                    if (settings.mode > 0) {
                        vibrate(settings.mode);
                        return;
                    }
                }
                break;
            // Case 4 starts ringTimer every 4000 ms with ringCountdown at 10. stopRinging cancels
            // it and stops the tone.
            case 4:
                showCanvas();
                if (settings.callToneVolume > 0) {
                    resources.loadPlayer("call");
                    resources.setVolume(settings.callToneVolume);
                }
                ringTimer = new Timer();
                ringCountdown = 10;
                ringTimer.schedule(new UpdateTask(this, null), 0L, 4000);
                return;
            case 5:
                if (settings.callToneVolume > 0) {
                    resources.playMessage("readytocall", settings.callToneVolume);
                }
                if (settings.callToneLength > 0) {
                    vibrate(settings.callToneLength);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void onConnectionEvent(int event) {
        // Event 1 closes the connection with reconnect allowed, and dialog 9, or 10 for connection
        // type 2, offers reconnecting. It also resets the blinking indicator, any connection
        // notice menu and buzzWait. Event 2 restores the screen.
        if (event == 1) {
            disconnect(false, true);
            if (capability.getConnectionType() != 2) {
                showInfo(9, null, null, controller);
            } else {
                showInfo(10, null, null, controller);
            }
            indicatorBlinking = false;
            stopAutoTimerIfIdle();
            if (commandMenu != null && commandMenu.isConnectionNotice()) {
                closeCommandMenu();
            }
            buzzWait = false;
            return;
        }
        if (event == 2) {
            restoreScreen();
        }
    }

    public void showUnreadSummary(boolean refresh) {
        // Slots 3 and 4 (requests and the chat flag) are left out of the text. The menu opens only
        // when another slot is nonzero and not connecting.
        if (refresh) {
            refreshCounts();
        }
        int hasUnread = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append(getText(Strings.UNREAD_HEADER));
        if (unreadCounts[0] > 0) {
            buffer.append("\n" + unreadCounts[0] + " " + getText(Strings.UNREAD_MESSAGES));
            hasUnread = 1;
        }
        if (unreadCounts[1] > 0) {
            buffer.append("\n" + unreadCounts[1] + " " + getText(Strings.MISSED_CALLS));
            hasUnread = 1;
        }
        if (unreadCounts[2] > 0) {
            buffer.append("\n" + unreadCounts[2] + " " + getText(Strings.INCOMING_CALLS));
            hasUnread = 1;
        }
        if (unreadCounts[5] > 0) {
            buffer.append("\n" + unreadCounts[5] + " " + getText(Strings.RECEIVED_FILES));
            hasUnread = 1;
        }
        if (unreadCounts[6] > 0) {
            buffer.append("\n" + unreadCounts[6] + " " + getText(Strings.VOICEMAILS));
            hasUnread = 1;
        }
        if (hasUnread != 0 && !connecting) {
            showCommandMenu(CommandMenu.create(1, buffer.toString(), this, currentScreen, null, getText(Strings.CMD_VIEW), getText(Strings.CMD_CLOSE), null));
        }
    }

    /**
     * forceResume forces a resume once. loggedIn is cleared until authentication succeeds again.
     */
    public void connect(ScreenCallback callback, boolean resume) {
        if (forceResume) {
            resumeFlag = true;
            forceResume = false;
        } else {
            resumeFlag = resume;
        }
        loggedIn = false;
        exiting = false;
        reconnectOnError = true;
        // The listener goes back to the controller, since other requests set other listeners.
        capability.setListener(controller);
        if (resumeFlag && messageOverlay != null) {
            messageOverlay.setState(1);
            repaint();
        }
        capability.connect();
    }

    /**
     * fileFilter must be set. "voicemessage" needs AMR support.
     */
    public void browseFiles(ScreenCallback callback) {
        if (fileFilter.equals("voicemessage") && !amrSupported) {
            showAlert(getText(Strings.VOICE_NOT_SUPPORTED), false, false);
            return;
        }
        showInfo(1, null, getText(Strings.SENDING_VOICE), callback);
        // Replies to the browse go to the contact screen.
        capability.setListener(contactScreen);
        capability.browseFiles(fileFilter);
    }

    public void saveProfile(ChatSession profile, int index) {
        // The saving notice returns to the profile form; the reply reaches onProfileSaved through
        // onNodeAction.
        showInfo(1, null, null, getText(Strings.SAVING_PROFILE), formScreen, null);
        capability.setListener(this);
        capability.saveProfile(profile, index);
    }

    public void requestProfile(String jid, int type) {
        // An unknown jid gets a placeholder account so the profile screen has a contact; a null
        // jid keeps the previous pendingContact. The form screen is created if needed, to serve as
        // the notice's callback.
        if (jid != null) {
            pendingContact = findAccount(jid);
            if (pendingContact == null) {
                pendingContact = new Account(jid, null, null, "none", 8, null);
            }
        }
        if (formScreen == null) {
            formScreen = new AccountFormScreen(2, new ChatSession(false, false), false);
        }
        showInfo(1, null, null, getText(Strings.LOADING_PROFILE), formScreen, null);
        capability.setListener(this);
        capability.requestProfile(jid, type);
    }

    public void onOwnProfile(IqStanza iq, int type) {
        String id = iq.getId();
        // The fetch at login only updates our own nickname and avatar, and its errors are ignored.
        // For other fetches, error code 10 opens the form empty, and other errors end any
        // connecting phase and show an alert.
        int forLogin = 0;
        if (id != null && "Nimbuzz_ProfileLogin_Get".equals(id)) {
            forLogin = 1;
        }
        if (type == 4) {
            if (forLogin == 0) {
                if (IqParser.getErrorCode(iq) != 10) {
                    String message = IqParser.getErrorText(iq);
                    if (message == null) {
                        message = getText(Strings.GENERIC_ERROR);
                    }
                    if (connecting) {
                        finishConnecting();
                    }
                    showAlert(message, true, false);
                    return;
                }
                showAccountFormScreen(profileScreenId(iq), new ChatSession(false, false), iq.getId().equals("Nimbuzz_ProfileWizard_Get"), false);
                restoreBelowUpgrade();
                return;
            }
        } else if (type == 3) {
            ChatSession profile = IqParser.parseProfile(iq);
            loginInfo.setNickname(profile.nickname);
            loginInfo.setAvatar(profile.avatar);
            if (forLogin == 0) {
                showAccountFormScreen(profileScreenId(iq), profile, iq.getId().equals("Nimbuzz_ProfileWizard_Get"), false);
                restoreBelowUpgrade();
            }
        }
    }

    /**
     * The loading notice gives way to the profile form; an upgrade notice (checkUpgrade) that
     * replaced it stays over the form, which shows once the notice is declined.
     */
    private void restoreBelowUpgrade() {
        if (infoScreen != null && InfoScreen.getMode(infoScreen) == 14) {
            setCurrentScreen(infoScreen);
        } else {
            restoreScreen();
        }
    }

    private void onOtherProfile(IqStanza iq, int type) {
        // The loading notice closes first. Screen ids are 6 for a search lookup, 7 for a request,
        // 8 for a chat room, and 5 otherwise. An empty profile or error code 10 reports not found.
        restoreScreen();
        if (type != 4) {
            if (type == 3) {
                ChatSession profile = IqParser.parseProfile(iq);
                if (profile.isEmpty()) {
                    onProfileNotFound(iq);
                    return;
                }
                int screenId = 5;
                profile.selectedAccount = pendingContact;
                if (!iq.getId().equals("Nimbuzz_OtherProfileFromSearch")) {
                    if (!iq.getId().equals("Nimbuzz_OtherProfileFromRequest")) {
                        if (iq.getId().equals("Nimbuzz_OtherProfileFromChatRoom")) {
                            screenId = 8;
                        }
                    } else {
                        screenId = 7;
                    }
                } else {
                    screenId = 6;
                }
                showAccountFormScreen(screenId, profile, false, false);
                return;
            }
        } else {
            if (IqParser.getErrorCode(iq) != 10) {
                String message = IqParser.getErrorText(iq);
                if (message == null) {
                    message = getText(Strings.GENERIC_ERROR);
                }
                showAlert(message, true, false);
                return;
            }
            onProfileNotFound(iq);
        }
    }

    public void onProfileSaved(IqStanza iq, int type) {
        // The nickname and avatar typed on the form are applied only on success. Either way,
        // handleResult chooses the next screen before the alert shows.
        if (type != 4) {
            if (type == 3) {
                int changed = 0;
                if (pendingNickname != null) {
                    loginInfo.setNickname(pendingNickname);
                    pendingNickname = null;
                    changed = 1;
                }
                if (pendingAvatar != null) {
                    loginInfo.setAvatar(pendingAvatar);
                    pendingAvatar = null;
                    changed = 1;
                }
                if (changed != 0) {
                    contactScreen.refresh();
                }
                handleResult(iq);
                showAlert(getText(Strings.PROFILE_SAVED), false, false);
            }
            return;
        }
        String message = IqParser.getErrorText(iq);
        if (message == null) {
            message = getText(Strings.GENERIC_ERROR);
        }
        handleResult(iq);
        showAlert(message, true, false);
    }

    public void onPendingHandled(int action, int detail) {
        // Only action 1 acts: the front request is dropped and the next one shown. With none left,
        // the saved screen returns (refreshed when it is the contact list), or else the main
        // screen.
        if (action == 1) {
            synchronized (pendingContacts) {
                if (pendingContacts.size() > 0) {
                    pendingContacts.removeElementAt(0);
                }
            }
            Account next = getFirstPendingContact();
            if (next != null) {
                showSignIn(1, next, false);
                return;
            }
            if (savedScreen == null) {
                showMainScreen();
                contactScreen.refreshList();
                return;
            }
            if (savedScreen instanceof ContactListScreen) {
                contactScreen.refreshList();
            }
            topScreen = savedScreen;
            setCurrentScreen(savedScreen);
            savedScreen = null;
        }
    }

    public void showAlert(String text, boolean error, boolean deferIfBusy) {
        // Info id 3 is used for notices and 40 for errors. With deferIfBusy and a dialog in front
        // that cannot be replaced, the alert is held; a newer held alert replaces an older one,
        // and showPendingInfo shows it later.
        int showNow = 1;
        if (currentScreen != null && currentScreen instanceof InfoScreen && deferIfBusy && !((InfoScreen) currentScreen).canBeReplaced()) {
            showNow = 0;
        }
        int id = 3;
        if (error) {
            id = 40;
        }
        if (showNow != 0) {
            showInfo(id, null, text, controller);
            return;
        }
        if (pendingInfo != null) {
            synchronized (pendingInfo) {
                pendingInfo = null;
                pendingInfo = new InfoScreen(id, null, text, controller);
                return;
            }
        }
        pendingInfo = new InfoScreen(id, null, text, controller);
    }

    public void addRecentRoomsGroup() {
        // Inserted at 1, behind the phone contacts, when they are shown; else at 0.
        RecentItemList rooms = new RecentItemList(getText(Strings.RECENT_ROOMS_TITLE));
        int index;
        if (!settings.hidePhoneContacts && Nimbuzz.hasContactInfo()) {
            index = 1;
        } else {
            index = 0;
        }
        contactGroups.insertElementAt(rooms, index);
        RosterEntry[] recent = MessageStore.loadRecentRooms();
        if (recent != null) {
            rooms.setItems(recent);
        }
    }

    /**
     * Saves settings, then diffs them against the settingsSnapshot from openCaptureSettings and
     * reshapes the contact tree. settingsSnapshot is cleared at the end, so one snapshot is applied once.
     * Without a snapshot the method only saves.
     */
    public void applySettings() {
        MessageStore.saveSettings(settings);
        if (settingsSnapshot != null) {
            if (settings.hidePhoneContacts != settingsSnapshot.hidePhoneContacts) {
                if (!settings.hidePhoneContacts) {
                    addContactInfoGroup();
                } else {
                    // Removing index 0 works because the phone contacts always sit first.
                    contactGroups.removeElementAt(0);
                }
            }
            if (settings.hideChatRooms != settingsSnapshot.hideChatRooms) {
                if (settings.hideChatRooms) {
                    int index;
                    // The index uses the new hidePhoneContacts value, which matches the tree after
                    // the step above.
                    if (!settings.hidePhoneContacts && Nimbuzz.hasContactInfo()) {
                        index = 1;
                    } else {
                        index = 0;
                    }
                    contactGroups.removeElementAt(index);
                } else {
                    addRecentRoomsGroup();
                }
            }
            // Display options are reapplied to every group. If only options changed the list is
            // refreshed; if entries were added or removed, the contact screen is given the rebuilt
            // contactGroups.
            if (settings.sortByStatus != settingsSnapshot.sortByStatus || settings.showOffline != settingsSnapshot.showOffline
                    || settings.hideChatRooms != settingsSnapshot.hideChatRooms || settings.hidePhoneContacts != settingsSnapshot.hidePhoneContacts) {
                int size = contactGroups.size();
                for (int index = getFirstGroupIndex(); index < size; index++) {
                    ((AccountList) contactGroups.elementAt(index)).setDisplayOptions(settings.sortByStatus, settings.showOffline);
                }
                if (settings.hideChatRooms == settingsSnapshot.hideChatRooms && settings.hidePhoneContacts == settingsSnapshot.hidePhoneContacts) {
                    refreshContacts();
                } else {
                    contactScreen.setContacts(contactGroups);
                }
            }
            if (settings.listFontSize != settingsSnapshot.listFontSize || settings.chatFontSize != settingsSnapshot.chatFontSize) {
                // A font change re-lays and clears the chat screen only when it has conversations,
                // then re-lays the contact list.
                if (chatScreen != null && chatScreen.getItems() != null && chatScreen.getItems().size() > 0) {
                    chatScreen.initLayout();
                    chatScreen.clearItemsAndReset();
                }
                ListScreen2 screen = contactScreen;
                if (screen != null) {
                    screen.initLayout();
                    screen.refresh();
                }
            }
            settingsSnapshot = null;
        }
    }

    private void onAuthenticated() {
        // Credentials are stored only now that the server has accepted them. A device id is made
        // once, then services and a profile are requested.
        loggedIn = true;
        registering = false;
        MessageStore.saveLogin(loginInfo);
        if (MessageStore.getDeviceId() == null) {
            MessageStore.createDeviceId();
        }
        capability.setListener(this);
        capability.requestServices();
        Vector queued = MessageStore.loadOfflineQueue();
        if (queued != null && queued.size() <= 0) {}
        capability.setListener(this);
        capability.requestProfile(null, 8);
        // On a reconnect with the roster still in memory and refetchRoster false, the roster is
        // not fetched again: every contact is reset to presence 3 and own presence is resent.
        // signOut sets refetchRoster so the next login fetches a fresh roster.
        if (accountMap.size() != 0 && !refetchRoster) {
            Account[] contacts = getAccounts();
            for (int index = 0; index < contacts.length; index++) {
                if (contacts[index].presence != 3) {
                    contacts[index].presence = 3;
                }
            }
            if (accountState.active) {
                capsExt = MessageItem.appendIfAbsent(" ", capsExt, Capability.noticeTag);
            }
            capability.sendPresence(2, null, "10", loginInfo.status, loginInfo.getStatusText(), loginInfo.getStatusExtra());
            return;
        }
        // Without roster caching the full roster is requested; with caching, requestRosterVersion
        // is used. Overlay states 4 and 5 are shown only while resuming.
        if (!settings.syncContacts) {
            if (resumeFlag) {
                openMessageOverlay(4, true);
            }
            capability.requestRoster();
            return;
        }
        if (resumeFlag) {
            openMessageOverlay(5, true);
        }
        capability.requestRosterVersion();
    }

    public void onNodeAction(XmlNode node, int type) {
        // Stanzas arriving while signing out are ignored, as are non-IQ nodes. Type 4 takes the
        // error branch below.
        if (!loggingOut && node instanceof IqStanza) {
            IqStanza iq = (IqStanza) node;
            if (type != 4) {
                if (IqParser.isSessionResponse(iq)) {
                    // When the stored user matches the one logging in, the session counts as
                    // authenticated; otherwise a session is requested first.
                    if (MessageStore.loadLogin() != null && loginInfo.userName.equals(MessageStore.loadLogin().userName)) {
                        onAuthenticated();
                        return;
                    }
                    capability.setListener(this);
                    capability.requestSession();
                    return;
                }
                if (IqParser.isAuthResponse(iq)) {
                    applyChatRoomSetting(iq, false);
                    onAuthenticated();
                    return;
                }
                // After registering, the new credentials log straight in. Registering from account
                // form mode 2 sets introPending, so the first login runs the intro flow.
                if (IqParser.isRegisterResponse(iq)) {
                    registering = false;
                    if (accountForm != null) {
                        AccountForm.setStrictValidation(false);
                        if (accountForm.getFormType() == 2) {
                            introPending = true;
                        }
                    }
                    capability.login(loginInfo.userName, loginInfo.password);
                    return;
                }
                if (!IqParser.isRosterVersionResponse(iq)) {
                    if (!IqParser.isSettingsResponse(iq)) {
                        if (!IqParser.isStatusResponse(iq)) {
                            if (!IqParser.isUpgradeResponse(iq)) {
                                if (IqParser.isCallLogResponse(iq)) {
                                    // Each reply entry from a known sender is checked against
                                    // stored call log 3 by entry id. A known entry is passed to
                                    // setRead, and a new one is stored. Only the last entry, when
                                    // it is new and typed, shows its dialog and is acknowledged;
                                    // unknown senders are skipped.
                                    Vector calls = MessageStore.getLog(3, false);
                                    MessageItem[] known = null;
                                    if (calls != null && calls.size() > 0) {
                                        known = new MessageItem[calls.size()];
                                        calls.copyInto(known);
                                    }
                                    MessageItem[] entries = IqParser.getCallLog(iq);
                                    if (entries == null) {
                                        // A reply without entries asks for the call log again.
                                        capability.setListener(this);
                                        capability.requestCallLog();
                                        return;
                                    }
                                    for (int index = 0; index < entries.length; index++) {
                                        Account contact = findAccount(entries[index].sender);
                                        if (contact != null) {
                                            entries[index].address = contact.name;
                                            String time = IqParser.getEntryTime(iq, index);
                                            if (time == null) {
                                                time = "";
                                            }
                                            int isNew = 1;
                                            if (known != null) {
                                                String entryId = entries[index].entryId;
                                                int match = 0;
                                                while (true) {
                                                    if (match < known.length) {
                                                        if (known[match].entryId == null || !known[match].entryId.equals(entryId)) {
                                                            match++;
                                                            continue;
                                                        }
                                                    } else {
                                                        match = -1;
                                                    }
                                                    if (match != -1) {
                                                        isNew = 0;
                                                        MessageStore.setRead(3, known[match].top, false);
                                                    }
                                                    break;
                                                }
                                            }
                                            if (isNew != 0) {
                                                String kind = IqParser.getEntryType(iq, index);
                                                if (kind != null) {
                                                    entries[index].kind = getActionCode(kind);
                                                }
                                                MessageStore.addLogEntry(3, entries[index], time);
                                                if (index == entries.length - 1 && kind != null) {
                                                    showInfo(getActionCode(kind), contact, time, this);
                                                    capability.acknowledgeEntry(entries[index].entryId);
                                                }
                                            }
                                        }
                                    }
                                } else if (!IqParser.isServerListResponse(iq)) {
                                    if (IqParser.isServicesResponse(iq)) {
                                        this.serviceJids = IqParser.getServices(iq);
                                        return;
                                    }
                                    if (IqParser.isOwnProfileResponse(iq)) {
                                        onOwnProfile(iq, 3);
                                        return;
                                    }
                                    if (IqParser.isProfileSaveResponse(iq)) {
                                        onProfileSaved(iq, 3);
                                        capability.sendPresence(2, null, "10", loginInfo.status, loginInfo.getStatusText(), loginInfo.getStatusExtra());
                                        return;
                                    }
                                    if (IqParser.isOtherProfileResponse(iq)) {
                                        onOtherProfile(iq, 3);
                                        return;
                                    }
                                    // The room is recorded in lowercase in joinedRooms before the
                                    // join is sent, so the presences that answer it are treated as
                                    // coming from a joined room. roomPassword is used for this one
                                    // join and then cleared.
                                    if (IqParser.isRoomInfoResponse(iq)) {
                                        roomCodes = IqParser.getRoomCodes(iq);
                                        String room = currentRoom.jid;
                                        if (joinedRooms.indexOf(room.toLowerCase()) == -1) {
                                            joinedRooms.addElement(room.toLowerCase());
                                        }
                                        capability.joinRoom(currentRoom.jid, loginInfo.userName, false, roomPassword);
                                        roomPassword = null;
                                        return;
                                    }
                                    if (IqParser.isInviteListResponse(iq)) {
                                        Vector invites = IqParser.getInviteList(iq);
                                        if (invites.size() > 0) {
                                            signInScreen.setData(invites);
                                            if (!iq.getId().equals("Nimbuzz_Invite_Lang")) {
                                                if (iq.getId().equals("Nimbuzz_Invite_Lang_PL")) {
                                                    signInScreen.setLanguage(15);
                                                }
                                            } else {
                                                signInScreen.setLanguage(13);
                                            }
                                            signInScreen.refresh();
                                            restoreScreen();
                                            return;
                                        }
                                        showAlert(getText(Strings.NO_INVITES), false, false);
                                        return;
                                    }
                                    if (IqParser.isInviteResponse(iq)) {
                                        restoreScreen();
                                        if (type == 3) {
                                            showAlert(getText(Strings.INVITE_SENT), false, false);
                                            return;
                                        }
                                    }
                                } else {
                                    // If every listed server is available, only the best by
                                    // priority and weight is saved. Otherwise the unavailable ones
                                    // are merged back and the whole list is saved. An empty or
                                    // missing list keeps the index already held by
                                    // getServerConfig(). An index of 0 or below is never applied.
                                    // Exceptions abort without selecting.
                                    try {
                                        int saveAll = 1;
                                        Vector servers = IqParser.parseServerList(iq);
                                        if (servers != null && servers.size() > 0) {
                                            Vector available = ListItem.filterAvailable(servers);
                                            if (available != null) {
                                                int size = available.size();
                                                if (size > 0) {
                                                    if (size == servers.size()) {
                                                        int bestWeight = -1;
                                                        int bestPriority = -1;
                                                        ListItem best = null;
                                                        for (int index = 0; index < size; index++) {
                                                            ListItem server = (ListItem) available.elementAt(index);
                                                            // Each server's address goes to selectServer with -1
                                                            // while the best one by ListItem.isBetter is
                                                            // tracked.
                                                            MessageStore.selectServer(-1, server.address);
                                                            if (ListItem.isBetter(server.priority, server.weight, bestPriority, bestWeight)) {
                                                                bestPriority = server.priority;
                                                                bestWeight = server.weight;
                                                                best = server;
                                                            }
                                                        }
                                                        Vector chosen = new Vector<>();
                                                        chosen.addElement(best);
                                                        MessageStore.saveServers(chosen);
                                                        saveAll = 0;
                                                    } else {
                                                        ListItem.merge(servers, available, size);
                                                    }
                                                }
                                            }
                                        } else {
                                            saveAll = 0;
                                        }
                                        int selected;
                                        if (saveAll == 0) {
                                            selected = getServerConfig().getValues()[0];
                                        } else {
                                            selected = MessageStore.saveServers(servers);
                                        }
                                        if (selected > 0) {
                                            MessageStore.selectServer(selected, null);
                                        }
                                    } catch (Exception e) {
                                        if (getServerConfig() == null) {
                                            return;
                                        }
                                        return;
                                    } catch (Throwable e) {
                                        if (getServerConfig() == null) {}
                                        throw e;
                                    }
                                    if (getServerConfig() == null) {
                                        return;
                                    }
                                }
                            } else {
                                String version = IqParser.getUpgradeVersion(iq);
                                if (version != null) {
                                    checkUpgrade(iq, version);
                                    return;
                                }
                            }
                        } else {
                            int status = IqParser.getStatusCode(iq);
                            // -1 means no status code; the status is kept as its decimal text.
                            if (status != -1) {
                                accountState.status = String.valueOf(status);
                                return;
                            }
                        }
                    } else {
                        // A non-empty notice marks accountState active and appends
                        // Capability.noticeTag to capsExt. Own presence is sent either way.
                        // While introPending holds, connecting is set and the intro (when there
                        // is a notice) or confirm screen 23 replaces the main screen.
                        String notice = IqParser.getNotice(iq);
                        // The account's "accountslocked" setting makes the accounts entry open the phone registration.
                        settings.accountsLocked = "True".equals(IqParser.getSetting(iq, "accountslocked"));
                        boolean active;
                        if (notice != null && notice.length() > 0) {
                            active = true;
                        } else {
                            active = false;
                        }
                        accountState.active = active;
                        accountState.message = notice;
                        if (accountState.active) {
                            capsExt = MessageItem.appendIfAbsent(" ", capsExt, Capability.noticeTag);
                        }
                        capability.sendPresence(2, null, "10", loginInfo.status, loginInfo.getStatusText(), loginInfo.getStatusExtra());
                        if (!introPending) {
                            Nimbuzz.onLogin();
                            showMainScreen();
                            showCanvas();
                            if (lostContacts != null && lostContacts.length > 0) {
                                showSignIn(6, getOwnAccount(), lostContacts);
                            }
                        } else {
                            connecting = true;
                            if (accountState.active) {
                                showIntro();
                            } else {
                                showConfirmScreen(23);
                            }
                        }
                        // The calls and contact requests the server kept go into call log 3
                        // (isCallLogResponse), and a newer version is offered over the screen
                        // (checkUpgrade, info 14); asked once the main screen has taken the listener.
                        capability.setListener(this);
                        capability.requestCallLog();
                        capability.requestUpgrade();
                        // The notice is fetched only when capsExt carries the tag.
                        // resetCapsExt resets capsExt and so drops the tag.
                        if (capsExt.indexOf(Capability.noticeTag) != -1) {
                            capability.setListener(this);
                            capability.requestNotice();
                            return;
                        }
                    }
                } else {
                    rosterVersion = IqParser.getRosterVersion(iq);
                    int fetch = 1;
                    // A stored matching version with a cached roster loads from the cache, which
                    // is not saved again. A new version, or no cache, fetches the full roster.
                    if (rosterVersion != null && rosterVersion.equals(settings.rosterVersion)) {
                        if (resumeFlag && infoScreen != null) {
                            infoScreen.setText(getText(Strings.LOADING_CONTACTS));
                            infoScreen.complete();
                        }
                        Account[] cached = MessageStore.loadCachedRoster();
                        if (cached != null) {
                            fetch = 0;
                            loadRoster(cached, true);
                        }
                    }
                    if (fetch != 0) {
                        capability.requestRoster();
                        return;
                    }
                }
            } else {
                // Error replies: a session code 7 opens sign-in with the upgrade text, and a
                // register code 8 opens form 2. A roster version error falls back to the full
                // roster, profile errors go to their handlers, and auth errors reopen sign-in.
                // Others alert with the server's text when there is one.
                int code = IqParser.getErrorCode(iq);
                String message = null;
                if (IqParser.isSessionResponse(iq) && code == 7) {
                    showAccountForm(3, getText(Strings.UPGRADE_REQUIRED));
                    showCanvas();
                    return;
                }
                if (IqParser.isRegisterResponse(iq) && code == 8) {
                    showAccountForm(2, getText(Strings.ACCOUNT_ERROR));
                    return;
                }
                if (!IqParser.isRosterVersionResponse(iq)) {
                    if (!IqParser.isOwnProfileResponse(iq)) {
                        if (!IqParser.isProfileSaveResponse(iq)) {
                            if (!IqParser.isOtherProfileResponse(iq)) {
                                if (!IqParser.isServerListResponse(iq)) {
                                    if (IqParser.isInviteResponse(iq)) {
                                        message = IqParser.getErrorText(iq);
                                        if (message == null) {
                                            message = getText(Strings.GENERIC_ERROR);
                                        }
                                    } else if (IqParser.isAuthResponse(iq)) {
                                        applyChatRoomSetting(iq, true);
                                        // The sign-in form opens again with the server's reason.
                                        showAccountForm(3, IqParser.getErrorText(iq));
                                        showCanvas();
                                        return;
                                    } else {
                                        message = IqParser.getErrorText(iq);
                                    }
                                }
                            } else {
                                onOtherProfile(iq, 4);
                            }
                        } else {
                            onProfileSaved(iq, 4);
                        }
                    } else {
                        onOwnProfile(iq, 4);
                    }
                } else {
                    capability.requestRoster();
                }
                if (message != null) {
                    showAlert(message, true, false);
                    showCanvas();
                    return;
                }
            }
        }
    }

    public void addAccount(Account contact) {
        // Named groups are created on demand and inserted before the last element, so the
        // all-contacts list stays last: group "Work" in [rooms, all] gives [rooms, Work, all]. A
        // group named like the all-contacts list is skipped, since every contact joins that list
        // at the end.
        accountMap.put(contact.jid, contact);
        if (contact.groups != null) {
            for (int index = 0; index < contact.groups.length; index++) {
                String groupName = contact.groups[index];
                if (groupName != null && !groupName.equals(getText(Strings.ALL_CONTACTS_GROUP))) {
                    AccountList group = findGroup(groupName);
                    if (group == null) {
                        group = new AccountList(groupName);
                        group.setDisplayOptions(settings.sortByStatus, settings.showOffline);
                        if (contactGroups.size() > 0) {
                            contactGroups.insertElementAt(group, contactGroups.size() - 1);
                        } else {
                            contactGroups.addElement(group);
                        }
                    }
                    group.add(contact);
                }
            }
        }
        findGroup(getText(Strings.ALL_CONTACTS_GROUP)).add(contact);
    }

    public void updateRoster(Account[] contacts) {
        // Subscription 4 removes the contact. An entry with ask 2, or with subscription 0 and ask
        // other than 1, is skipped. A subscribed jid without '@' adds its service name; a known
        // contact is removed and re-added so that group changes take effect.
        if (contacts != null) {
            for (int index = 0; index < contacts.length; index++) {
                Account contact = contacts[index];
                Account existing = findAccount(contacts[index].jid);
                if (contact.subscription != 4) {
                    if ((contact.subscription != 0 || contact.ask == 1) && contact.ask != 2) {
                        if (contact.jid.indexOf("@") == -1) {
                            if (contact.subscription != 0) {
                                if (serviceNames == null) {
                                    serviceNames = new Vector<>();
                                }
                                String service = contacts[index].jid.substring(0, contacts[index].jid.indexOf("."));
                                serviceNames.addElement(service);
                            }
                        } else if (existing != null) {
                            removeAccount(existing);
                            existing.setRosterName(contact.getRosterName());
                            existing.subscription = contact.subscription;
                            existing.groups = contact.groups;
                            addAccount(existing);
                        } else {
                            addAccount(contact);
                        }
                    }
                } else {
                    removeAccount(existing);
                }
            }
            if (contactScreen != null) {
                contactScreen.refreshList();
            }
        }
    }

    /**
     * Rebuilds the contact tree from scratch. contactGroups has a fixed order: phone contact info at 0
     * when shown, recent rooms next when shown, then named groups, and the all-contacts list
     * always last. getFirstGroupIndex, getContactInfoGroup, getRecentRooms and applySettings all
     * rely on this order.
     */
    private void loadRoster(Account[] contacts, boolean cached) {
        // Only a fresh roster is saved, and the version is recorded only when the save succeeds.
        if (!cached && settings.syncContacts && MessageStore.saveRoster(contacts) && rosterVersion != null) {
            settings.rosterVersion = rosterVersion;
            MessageStore.saveSettings(settings);
        }
        refetchRoster = false;
        // A reload drops the previous map, groups and service names.
        if (!accountMap.isEmpty()) {
            accountMap.clear();
            if (contactGroups != null) {
                contactGroups.removeAllElements();
                contactGroups = null;
            }
            if (serviceNames != null) {
                serviceNames.removeAllElements();
                serviceNames = null;
            }
        }
        contactGroups = new Vector<>();
        // Joined rooms are forgotten on every load.
        joinedRooms = new Vector<>();
        if (Nimbuzz.hasContactInfo() && !settings.hidePhoneContacts) {
            addContactInfoGroup();
        }
        if (!settings.hideChatRooms) {
            addRecentRoomsGroup();
        }
        AccountList all = new AccountList(getText(Strings.ALL_CONTACTS_GROUP));
        all.setDisplayOptions(settings.sortByStatus, settings.showOffline);
        all.isDefault = true;
        contactGroups.addElement(all);
        if (contacts != null) {
            for (int index = 0; index < contacts.length; index++) {
                Account contact = contacts[index];
                // Service jids (no '@', ending in "." plus the domain) are not contacts. A
                // subscribed one adds its name up to the first dot to serviceNames, so "msn." plus
                // the domain gives "msn".
                if (contact.jid.indexOf("@") == -1 && contact.jid.endsWith("." + getDomain())) {
                    if (contact.subscription != 0) {
                        String service = contact.jid.substring(0, contact.jid.indexOf("."));
                        if (serviceNames == null) {
                            serviceNames = new Vector<>();
                        }
                        serviceNames.addElement(service);
                    }
                } else {
                    addAccount(contact);
                }
            }
        }
        // On a fresh start or a resume, the contact screen is shown and settings are requested,
        // which drives the settings branch of onNodeAction. A plain reload only resets the view.
        if (!resumeFlag && contactScreen != null) {
            contactScreen.reactivate();
        } else {
            if (infoScreen != null) {
                infoScreen.release();
            }
            showContactScreen();
            capability.setListener(this);
            capability.requestSettings("get", null, null, null);
        }
        capability.setListener(this);
        capability.requestOfflineMessages();
        // A one-shot CleanupTask with the connection runs 60000 ms later.
        new Timer().schedule(new CleanupTask(capability, null), 60000L);
    }

    private void onOwnRoomPresence(PresenceStanza presence, int presenceType) {
        String from = presence.getFrom();
        String nick = from.substring(from.indexOf("/") + 1);
        String jid = nick + "@" + getDomain();
        if (getSelfJid().toLowerCase().startsWith(jid.toLowerCase())) {
            // Type 2 completes our join: the chat opens, the room joins the recent list, and a
            // notice lists the room codes, welcomes us, or reports the moderator case; then the
            // joining dialog closes. Other types mark the recent room as left.
            if (presenceType == 2) {
                openChatAndShow(currentRoom);
                addRecentRoom(currentRoom);
                if (!isModeratorOnly(presence)) {
                    if (roomCodes != null && roomCodes.length > 0) {
                        String list = "";
                        for (int index = 0; index < roomCodes.length; index++) {
                            list = list + roomCodes[index];
                            if (index < roomCodes.length - 1) {
                                list = list + ", ";
                            }
                        }
                        chatScreen.addNotice(currentRoom, "ROOMINFO", getText(Strings.ROOM_CODES_FORMAT, list));
                    } else {
                        chatScreen.addNotice(currentRoom, "ROOMINFO", getText(Strings.ROOM_WELCOME));
                    }
                } else {
                    chatScreen.addNotice(currentRoom, "ROOMINFO", getText(Strings.ROOM_MODERATED_FORMAT, currentRoom.jid));
                }
                currentRoom.joined = true;
                restoreScreen();
                return;
            }
            String roomName = from.substring(0, from.indexOf("@"));
            RosterEntry recent = getRecentRooms() == null ? null : getRecentRooms().findByName(roomName);
            if (recent != null) {
                recent.joined = false;
            }
            repaint();
            return;
        }
        onRoomPresence(presence);
    }

    private void onRoomPresence(PresenceStanza presence) {
        // Presences of other members. In a joined room they become notices (307 kick, 301 ban,
        // other leaves; joins and the moderator case). For a conversation found but not a joined
        // room, they update its member list.
        int presenceType = presence.getType();
        String from = presence.getFrom();
        String roomName = from.substring(0, from.indexOf("@"));
        String nick = from.substring(from.indexOf("/") + 1);
        boolean joined = isJoinedRoom(roomName);
        if (nick != null) {
            String jid = nick + "@" + getDomain();
            if (!getSelfJid().toLowerCase().startsWith(jid.toLowerCase()) && chatScreen != null) {
                String roomJid = IqParser.getRoomJid(presence);
                Object chat = chatScreen.findContact(roomJid);
                if (chat != null) {
                    if (joined) {
                        if (presenceType == 3) {
                            if (IqParser.getPresenceStatus(presence) != 307) {
                                if (IqParser.getPresenceStatus(presence) == 301) {
                                    chatScreen.notifyBanned((RosterEntry) chat, nick);
                                    return;
                                }
                                chatScreen.notifyLeave((RosterEntry) chat, nick);
                                return;
                            }
                            chatScreen.notifyKicked((RosterEntry) chat, nick);
                            return;
                        }
                        if (!isModeratorOnly(presence)) {
                            chatScreen.notifyJoin((RosterEntry) chat, nick);
                            return;
                        }
                        chatScreen.notifyPromoted((RosterEntry) chat, nick);
                        return;
                    }
                    Account member = findAccount(jid);
                    if (member == null) {
                        member = new Account(jid, null, null, null, 0, null);
                    }
                    if (presenceType == 3) {
                        chatScreen.removeMember((AccountList) chat, member);
                        return;
                    }
                    chatScreen.addMember((AccountList) chat, member);
                }
            }
        }
    }

    public synchronized void onPresence(PresenceStanza presence) {
        // Synchronized, so presences are handled one at a time. A presence whose bare sender
        // equals its bare recipient carries our own nickname and avatar.
        if (!IqParser.isRoomPresence(presence)) {
            String from = presence.getFrom();
            int presenceType = presence.getType();
            String to = presence.getTo();
            if (from != null && to != null && Account.bareJid(from).toLowerCase().equals(Account.bareJid(to).toLowerCase())) {
                loginInfo.setNickname(presence.getNick());
                loginInfo.setAvatar(presence.getAvatar());
                contactScreen.refresh();
            }
            Account contact = findAccount(from);
            switch (presenceType) {
                // Type 1 is ignored.
                case 1:
                    break;
                case 5:
                    {
                        int known;
                        // A request from a subscribed contact, or from a service jid, is answered
                        // at once with kind 7. Others are queued once and announced with
                        // notification 3. They are shown on sign-in screen 1 unless one is already
                        // in front or connecting is set.
                        if (contact != null && contact.subscription != 0) {
                            known = 1;
                        } else {
                            known = 0;
                        }
                        if (contact == null) {
                            contact = new Account(from, null, null, null, 8, null);
                        }
                        if (known != 0) {
                            capability.sendSubscription(7, contact.jid, "0", 0);
                            return;
                        }
                        if (from.indexOf("@") == -1 && from.endsWith("." + getDomain())) {
                            capability.sendSubscription(7, contact.jid, "0", 0);
                            return;
                        }
                        onNotification(3);
                        if (pendingContacts == null) {
                            pendingContacts = new Vector<>();
                        }
                        int queued = 0;
                        synchronized (pendingContacts) {
                            int size = pendingContacts.size();
                            for (int index = 0; index < size; index++) {
                                if (((Account) pendingContacts.elementAt(index)).isSame(contact)) {
                                    queued = 1;
                                    break;
                                }
                            }
                            if (queued == 0) {
                                pendingContacts.addElement(contact);
                            }
                        }
                        if (queued == 0 && !connecting) {
                            int showNow = 1;
                            if (currentScreen != null && currentScreen instanceof SignInScreen && ((SignInScreen) currentScreen).getState() == 1) {
                                showNow = 0;
                            }
                            if (showNow != 0) {
                                savedScreen = topScreen;
                                showSignIn(1, contact, false);
                            }
                        }
                        if (contactScreen != null) {
                            contactScreen.refreshList();
                            return;
                        }
                        break;
                    }
                case 6:
                    // Type 6 is answered with subscription kind 8.
                    capability.sendSubscription(8, from, null, 0);
                    return;
                case 7:
                    // Type 7 drops the matching request by exact jid.
                    if (contact != null && pendingContacts != null) {
                        synchronized (pendingContacts) {
                            for (int index = 0; index < pendingContacts.size(); index++) {
                                if (((Account) pendingContacts.elementAt(index)).jid.equals(from)) {
                                    pendingContacts.removeElementAt(index);
                                    break;
                                }
                            }
                        }
                    }
                    if (contactScreen != null) {
                        contactScreen.refreshList();
                        return;
                    }
                    break;
                case 8:
                    // Type 8 removes the contact and its roster item (kind 4).
                    if (contact != null) {
                        removeAccount(contact);
                        capability.updateRosterItem(contact.jid, null, 4, null);
                        if (contactScreen != null) {
                            contactScreen.refreshList();
                            return;
                        }
                    }
                    break;
                // Other types update presence and group entries. Type 3 drops the resource and,
                // when an info screen waits for awaitedJid, ends that wait saying the contact is offline.
                // Type 2 refreshes capabilities, nickname and avatar.
                default:
                    if (contact != null) {
                        contact.updatePresence(presence.getFrom(), presence.getType(), presence.getShow(), presence.getStatus());
                        updateInGroups(contact);
                        if (presenceType != 2) {
                            if (presenceType == 3) {
                                contact.removeResource(from);
                                if (awaitedJid != null && IqParser.matchesJid(presence, awaitedJid) && currentScreen instanceof InfoScreen) {
                                    restoreScreen();
                                    String nickname = IqParser.getPresenceNickname(presence);
                                    if (nickname == null) {
                                        nickname = contact.displayName;
                                    }
                                    showAlert(getText(Strings.ERROR_5_TYPE_1, nickname), true, false);
                                }
                            }
                        } else {
                            contact.setCapabilities(from, presence.getCapsExt());
                            contact.setPresenceNickname(presence.getNick());
                            contact.setAvatar(presence.getAvatar());
                        }
                        if (contactScreen != null) {
                            contactScreen.refreshList();
                        }
                        if (chatScreen != null && chatScreen.containsEntry(contact)) {
                            if (presenceType == 3) {
                                if (contact.getStatus() == 5) {
                                    chatScreen.updateStatus(contact);
                                    return;
                                }
                                break;
                            }
                            if (presenceType == 2) {
                                chatScreen.clearStatus(contact);
                                return;
                            }
                        }
                    }
                    break;
            }
        } else {
            // For a joined room, the branch below handles our own join, creation and errors; other
            // rooms go to onRoomPresence.
            String room = IqParser.getRoomJid(presence);
            if (isJoinedRoom(room)) {
                int presenceType = presence.getType();
                // A non-error presence with status 201 after our create either configures the room
                // (roomTarget set) or destroys it with a failure alert. 307 and 301 handle our own
                // kick or ban, and no status is a normal join presence.
                if (presenceType != 1) {
                    int status = IqParser.getPresenceStatus(presence);
                    if (status != -1) {
                        if (status != 201) {
                            if (status == 307 || status == 301) {
                                onOwnRoomPresence(presence, presenceType);
                                String from = presence.getFrom();
                                String nick = from.substring(from.indexOf("/") + 1);
                                String jid = nick + "@" + getDomain();
                                if (getSelfJid().toLowerCase().startsWith(jid.toLowerCase())) {
                                    chatScreen.selectConversation(chatScreen.findContact(room));
                                    chatScreen.leaveChat(true);
                                    if (status != 307) {
                                        if (status == 301) {
                                            showAlert(getText(Strings.ROOM_BANNED_FORMAT, room), false, false);
                                        }
                                    } else {
                                        showAlert(getText(Strings.ROOM_KICKED_FORMAT, room), false, false);
                                    }
                                }
                            }
                        } else if (roomTarget == null) {
                            joinedRooms.removeElement(room.toLowerCase());
                            capability.destroyRoom(room);
                            showAlert(getText(Strings.ROOM_CREATE_FAILED_FORMAT, currentRoom.jid), true, false);
                        } else {
                            roomTarget = null;
                            capability.setRoomScreen((ChatRoomScreen) topScreen);
                            capability.configureRoom(currentRoom.jid);
                        }
                    } else {
                        // ignoreNextPresence swallows exactly one presence.
                        if (ignoreNextPresence) {
                            ignoreNextPresence = false;
                            return;
                        }
                        if (roomTarget != null) {
                            if (room.toLowerCase().equals(roomTarget.toLowerCase())) {
                                showInfo(3, null, getText(Strings.ROOM_CREATED_FORMAT, roomTarget), (ChatRoomScreen) topScreen);
                                roomTarget = null;
                            }
                        } else {
                            onOwnRoomPresence(presence, presenceType);
                        }
                    }
                } else {
                    String message = null;
                    // Error codes map to room texts. Code 7 without a pending creation shows the
                    // members-only text, or else asks for a password on a chat room screen; with a
                    // matching roomTarget it reports the creation.
                    switch (IqParser.getPresenceErrorCode(presence)) {
                        case 2:
                            message = getText(Strings.ROOM_ERROR_AUTH);
                            break;
                        case 6:
                            message = getText(Strings.ROOM_ERROR_FORBIDDEN);
                            break;
                        case 7:
                            if (roomTarget == null) {
                                if (IqParser.isMembersOnly(presence)) {
                                    message = getText(Strings.ROOM_MEMBERS_ONLY);
                                    break;
                                }
                                String roomName = currentRoom.jid;
                                if (chatRoomScreen == null || topScreen == contactScreen) {
                                    chatRoomScreen = new ChatRoomScreen(8);
                                }
                                chatRoomScreen.promptPassword(roomName);
                                restoreScreen();
                                topScreen = chatRoomScreen;
                                setCurrentScreen(chatRoomScreen);
                                return;
                            }
                            if (room.toLowerCase().equals(roomTarget.toLowerCase())) {
                                showInfo(3, null, getText(Strings.ROOM_CREATED_FORMAT, roomTarget), (ChatRoomScreen) topScreen);
                                roomTarget = null;
                                return;
                            }
                            break;
                        case 8:
                            message = getText(Strings.ROOM_ERROR_NOT_FOUND);
                            break;
                        case 9:
                            message = getText(Strings.ROOM_ERROR_NOT_ALLOWED);
                            break;
                        case 10:
                            message = getText(Strings.ROOM_CREATE_FAILED_FORMAT, currentRoom.jid);
                            break;
                        case 11:
                            message = getText(Strings.ROOM_ERROR_FULL);
                            break;
                        default:
                            break;
                    }
                    // Error dialogs return to the room screen when it is on top, else to the
                    // controller.
                    ScreenCallback callback;
                    if (topScreen instanceof ChatRoomScreen) {
                        callback = (ChatRoomScreen) topScreen;
                    } else {
                        callback = controller;
                    }
                    if (message == null) {
                        showInfo(40, null, getText(Strings.ROOM_ERROR_GENERIC), callback);
                    } else {
                        showInfo(40, null, message, callback);
                    }
                }
            } else if (IqParser.getPresenceStatus(presence) != 201) {
                onRoomPresence(presence);
            } else {
                capability.unlockRoom(room);
            }
            RosterEntry activeRoom = null;
            // matchCurrentRoom is one-shot: the next room presence is matched against currentRoom
            // instead of the open chat.
            if (!matchCurrentRoom) {
                if (chatScreen != null) {
                    Object active = chatScreen.getCurrentItem();
                    if (active != null && active instanceof RosterEntry) {
                        activeRoom = (RosterEntry) active;
                    }
                }
            } else {
                activeRoom = currentRoom;
                matchCurrentRoom = false;
            }
            if (activeRoom != null) {
                String from = presence.getFrom();
                String nick = from.substring(from.indexOf("/") + 1);
                String jid = nick + "@" + getDomain();
                String role = IqParser.getRole(presence.getChild("x"));
                String affiliation = IqParser.getAffiliation(presence.getChild("x"));
                // Our role and affiliation are copied only from presences of the active room that
                // carry both and are ours.
                if (IqParser.getRoomJid(presence).toLowerCase().equals(activeRoom.jid.toLowerCase()) && role != null && affiliation != null
                        && getSelfJid().toLowerCase().startsWith(jid.toLowerCase())) {
                    activeRoom.role = role;
                    activeRoom.affiliation = affiliation;
                }
                if (chatScreen != null) {
                    chatScreen.refresh();
                    return;
                }
            }
        }
    }

    public void onIncomingCall(String jid, String source) {
        // Our own jid is ignored. A widget call gets a placeholder caller; otherwise the jid is
        // tried directly, then as a gateway user: "bob@host" becomes "bob%host@" plus each of
        // three gateway subdomains of our domain in turn. Unknown callers are dropped.
        if (jid != null && !jid.toLowerCase().equals(getSelfJid().toLowerCase())) {
            Account caller;
            if (source != null && source.equals("widget")) {
                caller = new Account(jid, null, null, null, 0, null);
            } else {
                caller = findAccount(jid);
                if (caller == null) {
                    caller = findAccount(jid.replace('@', '%') + "@msn." + getDomain());
                    if (caller == null) {
                        caller = findAccount(jid.replace('@', '%') + "@live." + getDomain());
                        if (caller == null) {
                            caller = findAccount(jid.replace('@', '%') + "@gtalk." + getDomain());
                        }
                    }
                }
            }
            if (caller != null) {
                // An existing non-composing log 4 entry from the same jid is updated rather than
                // duplicated.
                Vector calls = MessageStore.getLog(4, false);
                int index;
                if (calls != null) {
                    index = 0;
                    while (true) {
                        if (index >= calls.size()) {
                            index = -1;
                            break;
                        }
                        MessageItem entry = (MessageItem) calls.elementAt(index);
                        if (entry.sender.equals(jid) && !entry.composing) {
                            break;
                        }
                        index++;
                    }
                } else {
                    index = -1;
                }
                if (index != -1) {
                    MessageStore.updateLogEntry(4, ((MessageItem) calls.elementAt(index)).top, false, 1, false);
                } else {
                    MessageStore.addLogEntry(4, new MessageItem(0, jid, caller.name, null, false, 1), "");
                }
                if (contactScreen != null) {
                    contactScreen.refreshList();
                    showUnreadSummary(false);
                }
                // The call rings (onNotification 4) with the incoming-call screen (info 4) in
                // front, which accepts (calls the caller) or declines; when UpdateTask's rings run
                // out unanswered it is reported back as missed.
                ringingJid = jid;
                ringingSource = source;
                onNotification(4);
                showInfo(4, caller, MessageItem.formatTime(System.currentTimeMillis()), this);
            }
        }
    }

    /**
     * Uses the parseMessage fields as follows: 0 is the date text, 1 the length in seconds (kept
     * in timestamp, which the voice message screen shows as the length), 2, the file id, goes to
     * addLogEntry, and 3 is the jid used when the sender is unknown. A missing or non-numeric
     * length becomes 0.
     */
    public void onVoicemail(MessageStanza message) {
        String[] fields = IqParser.parseMessage(message, false);
        Account sender = findAccount(message.getFrom());
        if (sender == null) {
            sender = new Account(fields[3], null, null, "none", 8, null);
        }
        MessageItem entry = new MessageItem(0, sender.jid, sender.name, null, fields[6], false);
        entry.text = fields[0];
        long timestamp;
        if (fields[1] == null) {
            timestamp = 0L;
        } else {
            try {
                timestamp = Long.parseLong(fields[1]);
            } catch (NumberFormatException e) {
                timestamp = 0L;
            }
        }
        entry.timestamp = timestamp;
        MessageStore.addLogEntry(7, entry, fields[2]);
        // Notification 3 sounds, the contact screen's notices update, and the unread summary opens
        // with freshly counted slots.
        onNotification(3);
        if (contactScreen != null) {
            contactScreen.updateNotifications();
        }
        if (currentScreen == contactScreen) {
            contactScreen.refreshList();
        }
        showUnreadSummary(true);
    }

    /**
     * Here field 4 is the size (kept in timestamp, as the file screens read it) and field 5, the
     * file id, goes to addLogEntry. An unparseable size becomes 0.
     */
    public void onFileReceived(MessageStanza message) {
        String[] fields = IqParser.parseMessage(message, true);
        Account sender = findAccount(message.getFrom());
        if (sender == null) {
            sender = new Account(fields[3], null, null, "none", 8, null);
        }
        MessageItem entry = new MessageItem(0, sender.jid, sender.name, null, fields[6], false);
        entry.text = fields[0];
        long timestamp;
        if (fields[4] == null) {
            timestamp = 0L;
        } else {
            try {
                timestamp = Long.parseLong(fields[4]);
            } catch (NumberFormatException e) {
                timestamp = 0L;
            }
        }
        entry.timestamp = timestamp;
        MessageStore.addLogEntry(6, entry, fields[5]);
        onNotification(3);
        if (contactScreen != null) {
            contactScreen.updateNotifications();
        }
        if (currentScreen == contactScreen) {
            contactScreen.refreshList();
        }
        showUnreadSummary(true);
    }
}
