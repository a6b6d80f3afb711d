package unnamed;

import java.util.TimerTask;

/**
 * Resets the shared watchdog run count, then cancels the owner's timer and closes its stale connection.
 */
public class CleanupTask extends TimerTask {
	public CleanupTask(Capability owner, Object tag) {
		this(owner);
	}

	public void run() {
		Capability.setWatchdogRuns(0);
		Capability.cancelTimer(this.owner);
		Capability.closeStaleConnection(this.owner);
	}

	private CleanupTask(Capability owner) {
		this.owner = owner;
	}

	private final Capability owner;
}
