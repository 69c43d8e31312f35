/*
 * Dialog button handler for MainActivity. Kind 0 asks the activity to rate the app and then
 * finishes it. Any other kind only finishes the activity.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.MainActivity;

import android.content.DialogInterface;

/** Assigned as a listener in MainActivity */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final MainActivity activity;

	public ExitDialogListener(final MainActivity activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/* Overrides */

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		final var activity = this.activity;
		switch (this.kind) {
			case 0: {
				// There is no break, so case 0 falls through into default and finish() runs after
				// rateApp().
				activity.rateApp(); // Then exit too
			}
			default: {
				activity.finish();
			}
		}
	}
}
