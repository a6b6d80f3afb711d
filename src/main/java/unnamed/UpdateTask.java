package unnamed;

import java.util.TimerTask;

public class UpdateTask extends TimerTask {
	private final AppController host;

	public UpdateTask(AppController host, AccessTag tag) {
		this(host);
	}

	/**
	 * While the countdown is positive, it polls and reschedules the timeout when those settings
	 * are above 0.
	 */
	public void run() {
		if (AppController.getCountdown(host) > 0) {
			if (AppController.getSettings().pollIntervalMs > 0) {
				AppController.getPoller().poll();
			}
			if (AppController.getSettings().timeoutMs > 0) {
				host.scheduleTimeout(AppController.getSettings().timeoutMs);
			}
		}
		// At zero or below, the pending request is sent if it has a target, then finished and
		// marked inactive.
		if (AppController.getCountdown(host) <= 0) {
			if (AppController.getPendingRequest().getTarget() != null) {
				host.sendPending(AppController.getPendingRequest().getTarget(), AppController.getPendingRequest().getArgument());
			}
			host.finish();
			AppController.getPendingRequest().setActive(false);
		}
		// Runs on every tick, whatever the countdown.
		AppController.scheduleNext(host);
	}

	private UpdateTask(AppController host) {
		this.host = host;
	}
}
