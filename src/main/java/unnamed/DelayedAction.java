package unnamed;

/**
 * Holds a set of option values; when built with a MessageBox it also runs a
 * delayed action on it: mode 1 steps the box while it animates, mode 2 resets
 * a pending box.
 */
public class DelayedAction implements Runnable {
	private MessageBox owner;
	public boolean autoConnect;
	public int mode;
	public String statusText;
	public boolean secure;
	public String userName;
	public int delayMs;
	public boolean visible;
	public String title;
	public int pollIntervalMs;
	public boolean enabled;
	public int maxItems;
	public String sortKey;
	public int timeoutMs;
	public String version;
	public boolean flagE;
	public int retryCount;
	public boolean notifications;
	public String language;
	public int level;
	public boolean flagG;
	public int priority;
	public boolean flagH;
	public int index;
	public boolean flagI;
	public boolean flagJ;
	public boolean active;
	public boolean flagL;
	public boolean flagM;
	public boolean flagN;
	public boolean flagO;
	public boolean flagP;
	// Call options read by ChatSession: ask which resource to call, the largest group call, and
	// whether calls are offered at all. "Do not ask again" on the call prompt is flagI.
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
		pollIntervalMs = 70;
		timeoutMs = 1600;
		retryCount = 70;
		maxItems = 200;
		delayMs = 70;
		mode = 800;
		statusText = "";
		userName = "";
		visible = true;
		title = "";
		notifications = true;
		sortKey = "";
		priority = 1;
		version = "0.0.0";
		active = true;
		language = "";
		maxCallParticipants = 5;
		callsEnabled = true;
		allowEdit = true;
		maxMembers = 10;
	}

	/**
	 * The defaults are written first but every one is then overwritten by an argument, so a null
	 * string argument leaves that field null.
	 */
	public DelayedAction(boolean autoConnect, boolean secure, int pollIntervalMs,
			int timeoutMs, int retryCount, int maxItems, int delayMs, int mode,
			String statusText, String userName, boolean visible, boolean enabled,
			String title, boolean flagE, boolean notifications, String sortKey,
			int level, int priority, int index, boolean flagG,
			boolean flagI, String version, boolean flagJ, boolean flagL,
			boolean flagM, String language, boolean flagN, boolean flagO,
			boolean flagP, boolean active) {
		this.pollIntervalMs = 70;
		this.timeoutMs = 1600;
		this.retryCount = 70;
		this.maxItems = 200;
		this.delayMs = 70;
		this.mode = 800;
		this.statusText = "";
		this.userName = "";
		this.visible = true;
		this.title = "";
		this.notifications = true;
		this.sortKey = "";
		this.priority = 1;
		this.version = "0.0.0";
		this.active = true;
		this.language = "";
		this.maxCallParticipants = 5;
		this.callsEnabled = true;
		this.allowEdit = true;
		this.maxMembers = 10;
		this.autoConnect = autoConnect;
		this.secure = secure;
		this.pollIntervalMs = pollIntervalMs;
		this.timeoutMs = timeoutMs;
		this.retryCount = retryCount;
		this.maxItems = maxItems;
		this.delayMs = delayMs;
		this.mode = mode;
		this.statusText = statusText;
		this.userName = userName;
		this.visible = visible;
		this.enabled = enabled;
		this.title = title;
		this.flagE = flagE;
		this.notifications = notifications;
		this.sortKey = sortKey;
		this.level = level;
		this.priority = priority;
		this.index = index;
		this.flagG = flagG;
		this.flagI = flagI;
		this.version = version;
		this.flagJ = flagJ;
		this.flagL = flagL;
		this.flagM = flagM;
		this.language = language;
		this.flagN = flagN;
		this.flagO = flagO;
		this.flagP = flagP;
		this.active = active;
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
					MessageBox.setScrollOffset(owner, 0);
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
