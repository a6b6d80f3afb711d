/*
 * Timer task that drives notification blinking. On the contact list with unread items, every
 * second tick moves MainApp.notificationIcon to the next slot of unreadCounts with a non-zero
 * count and refreshes the screen. It also toggles indicatorShown while indicatorBlinking is set. A
 * tick with either job repaints, and a tick with neither stops the auto timer.
 */
package unnamed;

import java.util.TimerTask;

public class PeriodicCheck extends TimerTask {
	private final MainApp host;
	/**
	 * Alternates between 0 and 1, so the highlight moves on every second tick.
	 */
	private int tickCount;

	public PeriodicCheck(MainApp host) {
		this.host = host;
		tickCount = 0;
	}

	public void run() {
		try {
			int active = 0;
			if (MainApp.getCurrentScreenStatic() instanceof ContactListScreen && MainApp.getUnreadCount() > 0) {
				if (tickCount == 0) {
					// With -1 the search starts at slot 0; otherwise it starts at
					// notificationIcon, one past the last slot found.
					if (MainApp.notificationIcon == -1) {
						advanceSelection(0, 0);
					} else {
						advanceSelection(0, MainApp.notificationIcon);
					}
					if (MainApp.getCurrentScreenStatic() != null) {
						MainApp.getCurrentScreenStatic().refresh();
					}
					tickCount++;
				} else {
					tickCount = 0;
				}
				active = 1;
			}
			if (MainApp.indicatorBlinking) {
				MainApp.indicatorShown = !MainApp.indicatorShown;
				active = 1;
			}
			if (active == 0) {
				host.stopAutoTimer();
			} else {
				host.repaint();
			}
		} catch (OutOfMemoryError e) {
			MainApp.showConfirmExit();
		}
	}

	/** Moves the highlight to the next entry whose count is non-zero. */
	private void advanceSelection(int found, int index) {
		int count = 0;
		for (int k = 0; k < MainApp.unreadCounts.length; k++) {
			if (MainApp.unreadCounts[k] > 0) {
				count++;
			}
		}
		// With a single non-zero slot the marker is reset to 0 instead of advanced, so the next
		// search starts over at slot 0.
		if (count == 1 && MainApp.notificationIcon != 0 && MainApp.notificationIcon != -1) {
			MainApp.notificationIcon = 0;
		} else {
			if (index == MainApp.unreadCounts.length) {
				index = 0;
			}
			// Scans forward and wraps from the last slot to slot 0 until it finds a non-zero
			// count.
			while (found == 0 && index < MainApp.unreadCounts.length && index != -1) {
				found = MainApp.unreadCounts[index];
				if (found == 0) {
					if (index == MainApp.unreadCounts.length - 1 && found == 0) {
						index = 0;
					} else {
						index++;
					}
				} else {
					// notificationIcon is stored one past the found slot: counts {0,3,0} give 2.
					MainApp.notificationIcon = index + 1;
				}
			}
		}
	}
}
