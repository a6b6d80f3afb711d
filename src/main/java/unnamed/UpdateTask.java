package unnamed;

import java.util.TimerTask;

public class UpdateTask extends TimerTask {
	private final MainApp host;

	public UpdateTask(MainApp host, Object tag) {
		this(host);
	}

	/**
	 * While the countdown is positive, it rings (plays the call tone) and vibrates when the call
	 * tone volume and vibration settings are above 0.
	 */
	public void run() {
		if (MainApp.getRingCountdown(host) > 0) {
			if (MainApp.getSettings().callToneVolume > 0) {
				MainApp.getResourcesStatic().startPlayback();
			}
			if (MainApp.getSettings().callToneLength > 0) {
				host.vibrate(MainApp.getSettings().callToneLength);
			}
		}
		// At zero or below, the call still ringing is reported as missed, then the ring is
		// finished and the call marked over.
		if (MainApp.getRingCountdown(host) <= 0) {
			if (MainApp.getRingingJid() != null) {
				MainApp.getCapabilityStatic().reportMissedCall(MainApp.getRingingJid(), MainApp.getRingingSource());
			}
			host.stopRinging();
			MainApp.clearRingingCall();
		}
		// Runs on every tick, whatever the countdown.
		MainApp.decrementRingCountdown(host);
	}

	private UpdateTask(MainApp host) {
		this.host = host;
	}
}
