/*
 * Runs one of two click actions chosen by kind, casting the untyped first and second fields to
 * match. Kind 0 expects a ServiceQuickSettingsTile and an AlertDialog: it tries to open the
 * draw-over-other-apps settings page for the tile's package, shows a long toast if no activity can
 * handle it, and then dismisses the dialog. Any other kind expects a Snackbar and a
 * View.OnClickListener: it forwards the click to that listener and then dismisses the bar. If the
 * objects do not match the kind, the cast throws a ClassCastException.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.R;
import quavero.keepscreenawake.ServiceQuickSettingsTile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

// Listener that combines two objects
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionClickListener(final int kind, final Object first, final Object second) {
		this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /* Overrides */

    @Override
    public final void onClick(final View v) {
		final var first = this.first;
		final var second = this.second;

		switch (this.kind) {
			case 0: {
				final var tile = (ServiceQuickSettingsTile) first;
				final var dialog = (AlertDialog) second;

				try {
					// Opens the "draw over other apps" settings page for this package
					final var intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					final var packageString = "package:" + tile.getPackageName();
					intent.setData(Uri.parse(packageString));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					tile.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					Toast.makeText(tile, R.string.direction_to_draw_permission_failed, Toast.LENGTH_LONG)
						.show();
				}
				// This runs after either the launch or the failure toast, so the dialog closes in
				// both cases.
				dialog.dismiss();
				break;
			}
			default: {
				final Snackbar bar = (Snackbar) first;
				((View.OnClickListener) second).onClick(v);
				bar.dismiss();
			}
		}
    }
}
