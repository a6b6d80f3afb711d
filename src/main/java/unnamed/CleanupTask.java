package unnamed;

import java.util.TimerTask;

/**
 * Resets the shared retry count, then cancels the owner's timer and closes its connection.
 */
public class CleanupTask extends TimerTask {
	public CleanupTask(Capability owner, Object tag) {
		this(owner);
	}

	public void run() {
		Capability.setRetryCount(0);
		Capability.cancelTimer(this.owner);
		Capability.closeConnection(this.owner);
	}

	private CleanupTask(Capability owner) {
		this.owner = owner;
	}

	private final Capability owner;
}
