package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
	public RefreshTask(ChatService owner, Account account) {
		this(owner);
	}

	public void run() {
		// Advances the shared tick before refreshing the owner service, on every run.
		ChatService.tick();
		ChatService.refresh(this.owner);
	}

	private RefreshTask(ChatService owner) {
		this.owner = owner;
	}

	private final ChatService owner;
}
