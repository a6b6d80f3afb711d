package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
	public RefreshTask(Capability owner, Object tag) {
		this(owner);
	}

	public void run() {
		// Counts this watchdog run before checking the owner's connect timeout, on every run.
		Capability.countWatchdogRun();
		Capability.checkConnectTimeout(this.owner);
	}

	private RefreshTask(Capability owner) {
		this.owner = owner;
	}

	private final Capability owner;
}
