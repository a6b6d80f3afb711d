package unnamed;

import java.util.TimerTask;

/**
 * Resets the shared retry count, then cancels the owner's timer and closes its connection.
 */
public class CleanupTask extends TimerTask {
	public CleanupTask(ChatService owner, Account account) {
		this(owner);
	}

	public void run() {
		ChatService.setRetryCount(0);
		ChatService.cancelTimer(this.owner);
		ChatService.closeConnection(this.owner);
	}

	private CleanupTask(ChatService owner) {
		this.owner = owner;
	}

	private final ChatService owner;
}
