package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.ActivityAbout;
import quavero.keepscreenawake.ActivityLicense;
import quavero.keepscreenawake.ActivityPrivacy;
import quavero.keepscreenawake.ActivityTerms;

import android.content.Intent;
import android.view.View;

/** Used by {@link ActivityAbout} as a {@link View.OnClickListener} */
public final class AboutLinkListener implements View.OnClickListener {
	public final int kind;
	public final ActivityAbout activity;

	/**
	 * The kind is fixed per instance, so each link needs its own listener.
	 */
	public AboutLinkListener(final ActivityAbout activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/* Overrides */

	/** Opens the licenses, privacy or terms page depending on the kind */
	@Override
	public final void onClick(final View v) {
		final var c = this.activity;

		// Kind 0 opens licenses, 1 privacy, and any other value terms; the activity serves as the
		// Intent's context.
		switch (this.kind) {
			case 0: {
				c.startActivity(new Intent(c, ActivityLicense.class));
				break;
			}
			case 1: {
				c.startActivity(new Intent(c, ActivityPrivacy.class));
				break;
			}
			default: {
				c.startActivity(new Intent(c, ActivityTerms.class));
			}	
		}
	}
}
