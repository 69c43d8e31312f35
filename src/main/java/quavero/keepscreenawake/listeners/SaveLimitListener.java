/*
 * Save handler for a dialog shown from the quick settings tile. If the radio button is checked, it
 * parses the edit text with AppUtils.parseTimeInput and starts the keep-awake service with that
 * number. It returns early either way, so the indefinite path is skipped. Otherwise it starts the
 * service with -1 for no limit. The dialog is dismissed only after the service has been started.
 */
package quavero.keepscreenawake.listeners;

import quavero.keepscreenawake.R;
import quavero.keepscreenawake.ServiceQuickSettingsTile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

public final class SaveLimitListener implements View.OnClickListener {
    public final RadioButton radioButton;
    public final ServiceQuickSettingsTile tile;
    public final EditText editText;
    public final AlertDialog dialog;

    public SaveLimitListener(final RadioButton radioButton, final ServiceQuickSettingsTile tile,
            final EditText editText, final AlertDialog dialog) {
        this.radioButton = radioButton;
        this.tile = tile;
        this.editText = editText;
        this.dialog = dialog;
    }

    /* Overrides */

    @Override
    public final void onClick(final View v) {
        final var radioButton = this.radioButton;
        final var tile = this.tile;
        final var dialog = this.dialog;

        // If enabled for a specific time period
        if (radioButton.isChecked()) {
            final var editText = this.editText;
            final var number = AppUtils.parseTimeInput(tile, editText);
            // A null result or a value under 1, such as 0, sets an error on the field and leaves
            // the dialog open for correction. A value such as 15 starts the service with 15.
            if (number == null || number < 1) {
                editText.setError(tile.getString(R.string.number_must_be_greater_than));
            } else {
                // Start the service
                AppUtils.startKeepAliveService(tile, number);
                dialog.dismiss();
            }
            return;
        }

        // If enabled indefinitely
        AppUtils.startKeepAliveService(tile, -1);
        dialog.dismiss();
    }
}
