/*
 * Click listener that dismisses the held AlertDialog. Both branches of the kind switch do the
 * same, so every kind value just closes the dialog.
 */
package quavero.keepscreenawake.listeners;

import android.app.AlertDialog;
import android.view.View;

public final class DismissDialogListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    public DismissDialogListener(final AlertDialog dialog, final int kind) {
		this.kind = kind;
        this.dialog = dialog;
    }

    /* Overrides */

    @Override
    public final void onClick(final View v) {
		switch (this.kind) {
			case 0: {
				this.dialog.dismiss();
				break;
			}
			default: {
				this.dialog.dismiss();
			}
		}
    }
}
