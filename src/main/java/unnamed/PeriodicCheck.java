package unnamed;

import java.util.TimerTask;

/**
 * Timer task that cycles the highlight over non-zero notification counts and flips the blink
 * state. It stops its own timer once neither applies.
 */
public class PeriodicCheck extends TimerTask {
	private final AppController host;
	private int tickCount;

	public PeriodicCheck(AppController host) {
		this.host = host;
		tickCount = 0;
	}

	public void run() {
		try {
			int active = 0;
			if (AppController.getCurrentScreen() instanceof MainScreen && AppController.getNotificationCount() > 0) {
				// tickCount alternates 0 and 1, so the highlight moves only every second tick.
				if (tickCount == 0) {
					if (AppController.highlightIndex == -1) {
						advanceSelection(0, 0);
					} else {
						advanceSelection(0, AppController.highlightIndex);
					}
					if (AppController.getCurrentScreen() != null) {
						AppController.getCurrentScreen().refreshHeader();
					}
					tickCount++;
				} else {
					tickCount = 0;
				}
				active = 1;
			}
			if (AppController.blinkEnabled) {
				AppController.blinkOn = !AppController.blinkOn;
				active = 1;
			}
			// When nothing changed on this tick the timer stops; otherwise the display is
			// refreshed.
			if (active == 0) {
				host.stopTimer();
			} else {
				host.refreshDisplay();
			}
		} catch (OutOfMemoryError e) {
			AppController.handleOutOfMemory();
		}
	}

	/** Moves the highlight to the next entry whose count is non-zero. */
	private void advanceSelection(int found, int index) {
		int count = 0;
		for (int k = 0; k < AppController.notificationCounts.length; k++) {
			if (AppController.notificationCounts[k] > 0) {
				count++;
			}
		}
		// When exactly one count is non-zero, the highlight goes back to 0.
		if (count == 1 && AppController.highlightIndex != 0 && AppController.highlightIndex != -1) {
			AppController.highlightIndex = 0;
		} else {
			if (index == AppController.notificationCounts.length) {
				index = 0;
			}
			while (found == 0 && index < AppController.notificationCounts.length && index != -1) {
				found = AppController.notificationCounts[index];
				if (found == 0) {
					if (index == AppController.notificationCounts.length - 1 && found == 0) {
						index = 0;
					} else {
						index++;
					}
				} else {
					// highlightIndex is stored one past the found slot: counts {0,3,0} give 2.
					AppController.highlightIndex = index + 1;
				}
			}
		}
	}
}
