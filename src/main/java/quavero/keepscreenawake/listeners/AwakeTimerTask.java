/*
 * A TimerTask bound to a ServiceKeepScreenAwake. Kind 0 stops the service when it fires. Any other
 * kind lowers remainingMinutes by one and rebuilds the foreground notification on each run.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.ServiceKeepScreenAwake;

import java.util.TimerTask;

public final class AwakeTimerTask extends TimerTask {
	public final int kind;
	public final ServiceKeepScreenAwake service;

	public AwakeTimerTask(final ServiceKeepScreenAwake service, final int kind) {
		this.kind = kind;
		this.service = service;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				this.service.stopSelf();
				break;
			}
			default: {
				final var service = this.service;
				// The decrement comes first so the notification shows the updated count. It runs
				// on the Timer's thread.
				--service.remainingMinutes;
				service.showForegroundNotification();
			}
		}
	}
}
