/*
 * Dialog button handler for ActivitySetTime. Kind 0 only finishes the activity. Any other kind
 * stops ServiceKeepScreenAwake, starts it again with the same explicit intent, and then finishes.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.ActivitySetTime;
import quavero.keepscreenawake.ServiceKeepScreenAwake;

import android.content.DialogInterface;
import android.content.Intent;

/** Assigned as a listener in ActivitySetTime */
public final class RestartServiceListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final ActivitySetTime activity;

	public RestartServiceListener(final ActivitySetTime activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/* Overrides */

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final var activity = this.activity;
		switch (this.kind) {
			case 0: {
				activity.finish();
				break;
			}
			default: {
				final var intent = new Intent(activity, ServiceKeepScreenAwake.class);
				// Stopping before starting lets a running instance be torn down, so the start
				// creates it anew instead of only delivering another start command.
				activity.stopService(intent);
				activity.startService(intent);
				activity.finish();
			}
		}		
	}
}
