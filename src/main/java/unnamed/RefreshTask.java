package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
	public RefreshTask(Capability owner, Object tag) {
		this(owner);
	}

	public void run() {
		// Advances the shared tick before refreshing the owner service, on every run.
		Capability.countRetry();
		Capability.refresh(this.owner);
	}

	private RefreshTask(Capability owner) {
		this.owner = owner;
	}

	private final Capability owner;
}
