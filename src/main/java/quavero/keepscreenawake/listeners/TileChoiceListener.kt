/*
 * Saves the tile click choice picked in the settings dialog and updates the label of the view that
 * opened it.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.core.content.edit

class TileChoiceListener(private val fragment: MainFragment, private val view: View) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which is stored as it is; index 1 labels the view with the settings option, and any
        // other index labels it with the start option.
        fragment.sharedPreferences.edit(commit = false) { putInt(fragment.prefKeys.tileClickAction, which) }
        (view as TextView).text = if (which == 1) {
            "${fragment.getString(R.string.when_tile_clicked)}: ${fragment.getString(R.string.show_service_settings)}"
        } else {
            "${fragment.getString(R.string.when_tile_clicked)}: ${fragment.getString(R.string.start_service)}"
        }
        dialog?.dismiss()
    }
}
