package unnamed;

/**
 * Holds a set of option values; when built with a MessageBox it also runs a
 * delayed action on it: mode 1 steps the box while it animates, mode 2 resets
 * a pending box. As the settings record, delayMs and mode hold the message
 * tone's volume and length.
 */
public class DelayedAction implements Runnable {
	private MessageBox owner;
	public boolean sortByStatus;
	public int mode;
	public String statusText;
	public boolean showOffline;
	public String userName;
	public int delayMs;
	public boolean vibrate;
	public String title;
	public int callToneVolume;
	public boolean enabled;
	public int chatToneLength;
	public String rosterVersion;
	public int callToneLength;
	public String version;
	public boolean flagE;
	public int chatToneVolume;
	public boolean syncContacts;
	public String snapshotEncoding;
	public int connectionType;
	public boolean connectionChosen;
	public int listFontSize;
	public boolean introShown;
	public int chatFontSize;
	public boolean skipCallPrompt;
	public boolean cameraNoticeShown;
	public boolean chatRoomsEnabled;
	public boolean hideChatRooms;
	public boolean hidePhoneContacts;
	public boolean uploadWarningShown;
	public boolean recordingAsked;
	public boolean recordingAllowed;
	// Call options read by ChatSession: ask which resource to call, the largest group call, and
	// whether calls are offered at all. "Do not ask again" on the call prompt is skipCallPrompt.
	public boolean chooseResource;
	public int maxCallParticipants;
	public boolean callsEnabled;
	// Roster options read by the contact list and the chat: the accounts menu opens the phone
	// registration (the server's setting), the roster may be edited from a chat, and the group chat size limit.
	public boolean accountsLocked;
	public boolean allowEdit;
	public int maxMembers;

	/**
	 * Defaults used when no values are given; the three-argument and Contact constructors do not
	 * apply them and leave Java's zero, false and null.
	 */
	public DelayedAction() {
		callToneVolume = 70;
		callToneLength = 1600;
		chatToneVolume = 70;
		chatToneLength = 200;
		delayMs = 70;
		mode = 800;
		statusText = "";
		userName = "";
		vibrate = true;
		title = "";
		syncContacts = true;
		rosterVersion = "";
		listFontSize = 1;
		version = "0.0.0";
		chatRoomsEnabled = true;
		snapshotEncoding = "";
		maxCallParticipants = 5;
		callsEnabled = true;
		allowEdit = true;
		maxMembers = 10;
	}

	/**
	 * The defaults are written first but every one is then overwritten by an argument, so a null
	 * string argument leaves that field null.
	 */
	public DelayedAction(boolean sortByStatus, boolean showOffline, int callToneVolume,
			int callToneLength, int chatToneVolume, int chatToneLength, int delayMs, int mode,
			String statusText, String userName, boolean vibrate, boolean enabled,
			String title, boolean flagE, boolean syncContacts, String rosterVersion,
			int connectionType, int listFontSize, int chatFontSize, boolean connectionChosen,
			boolean skipCallPrompt, String version, boolean cameraNoticeShown, boolean hideChatRooms,
			boolean hidePhoneContacts, String snapshotEncoding, boolean uploadWarningShown, boolean recordingAsked,
			boolean recordingAllowed, boolean chatRoomsEnabled) {
		this.callToneVolume = 70;
		this.callToneLength = 1600;
		this.chatToneVolume = 70;
		this.chatToneLength = 200;
		this.delayMs = 70;
		this.mode = 800;
		this.statusText = "";
		this.userName = "";
		this.vibrate = true;
		this.title = "";
		this.syncContacts = true;
		this.rosterVersion = "";
		this.listFontSize = 1;
		this.version = "0.0.0";
		this.chatRoomsEnabled = true;
		this.snapshotEncoding = "";
		this.maxCallParticipants = 5;
		this.callsEnabled = true;
		this.allowEdit = true;
		this.maxMembers = 10;
		this.sortByStatus = sortByStatus;
		this.showOffline = showOffline;
		this.callToneVolume = callToneVolume;
		this.callToneLength = callToneLength;
		this.chatToneVolume = chatToneVolume;
		this.chatToneLength = chatToneLength;
		this.delayMs = delayMs;
		this.mode = mode;
		this.statusText = statusText;
		this.userName = userName;
		this.vibrate = vibrate;
		this.enabled = enabled;
		this.title = title;
		this.flagE = flagE;
		this.syncContacts = syncContacts;
		this.rosterVersion = rosterVersion;
		this.connectionType = connectionType;
		this.listFontSize = listFontSize;
		this.chatFontSize = chatFontSize;
		this.connectionChosen = connectionChosen;
		this.skipCallPrompt = skipCallPrompt;
		this.version = version;
		this.cameraNoticeShown = cameraNoticeShown;
		this.hideChatRooms = hideChatRooms;
		this.hidePhoneContacts = hidePhoneContacts;
		this.snapshotEncoding = snapshotEncoding;
		this.uploadWarningShown = uploadWarningShown;
		this.recordingAsked = recordingAsked;
		this.recordingAllowed = recordingAllowed;
		this.chatRoomsEnabled = chatRoomsEnabled;
	}

	/**
	 * Only this constructor sets owner, which run() passes to MessageBox in modes 1 and 2. Every
	 * other field keeps Java's default.
	 */
	public DelayedAction(MessageBox owner, int mode, int delayMs) {
		this.owner = owner;
		this.mode = mode;
		this.delayMs = delayMs;
	}

	/**
	 * All fields stay at Java defaults, so run() sleeps 0 ms and matches no mode.
	 */
	public DelayedAction(Account contact) {
	}

	/**
	 * An interrupt only ends the wait early. It is swallowed and the interrupt status stays
	 * cleared.
	 */
	private void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Synchronized, so overlapping runs on one instance execute one after another.
	 */
	public synchronized void run() {
		// The action starts only after delayMs has passed.
		sleepQuietly(delayMs);
		try {
			switch (mode) {
			case 1:
				// Polls about every 80 ms, moving one frame and repainting each time until the box
				// stops animating.
				while (MessageBox.isAnimating(owner)) {
					sleepQuietly(80);
					MessageBox.advanceFrame(owner, 1);
					MessageBox.repaintBox(owner);
				}
				break;
			case 2:
				if (MessageBox.isPending(owner)) {
					MessageBox.clearContent(owner);
					// getContent is read after clearContent, so the box is rebuilt from whatever
					// the clear left.
					MessageBox.setContent(owner, true, MessageBox.getContent(owner));
					MessageBox.setTitleOffset(owner, 0);
					MessageBox.setTopLine(owner, 0);
					MessageBox.setSelectedLine(owner, -1);
					// Pending is cleared last, so a later run does nothing until the box is marked
					// pending again.
					MessageBox.setPending(owner, false);
				}
				break;
			}
		} catch (OutOfMemoryError e) {
			MainApp.showConfirmExit();
		}
	}
}
