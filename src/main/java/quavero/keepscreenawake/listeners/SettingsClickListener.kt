/*
 * Handles taps on the main screen's settings entries, with the action number given at construction
 * choosing what opens. The options are the rating flow, the system app details screen, a tile
 * behaviour picker, ActivitySetTime, a theme picker, the full-version purchase, ActivityAbout, or,
 * for any other value, ActivityHelp. Both pickers are single-choice AlertDialogs whose preselected
 * row comes from SharedPreferences, and their choices are saved by TileChoiceListener and
 * DialogClickListener action 3.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.ActivityAbout
import quavero.keepscreenawake.ActivityHelp
import quavero.keepscreenawake.ActivitySetTime
import quavero.keepscreenawake.MainActivity
import quavero.keepscreenawake.R
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class SettingsClickListener(private val fragment: MainFragment, private val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // The fragment's context is cast to MainActivity, so this action requires the fragment
            // to be hosted by MainActivity.
            0 -> {
                (fragment.requireContext() as MainActivity).rateApp()
            }

            1 -> {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:${fragment.requireActivity().packageName}")
                    fragment.startActivity(intent)
                } catch (e: Exception) {
                    // Only ActivityNotFoundException produces the toast.
                    if (e is ActivityNotFoundException) {
                        Toast.makeText(
                            fragment.requireActivity(),
                            R.string.open_permission_in_settings_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            2 -> {
                val items =
                    arrayOf(
                        fragment.getString(R.string.start_service),
                        fragment.getString(R.string.show_service_settings)
                    )
                val builder = AlertDialog.Builder(fragment.requireContext())
                // The stored tileClickAction, default 0, preselects the row. The tapped view is
                // passed on so that TileChoiceListener can rewrite its label.
                builder.setSingleChoiceItems(
                    items,
                    fragment.sharedPreferences.getInt(fragment.prefKeys.tileClickAction, 0),
                    TileChoiceListener(fragment, v!!)
                )
                builder.setNegativeButton(R.string.cancel, null)
                builder.setTitle(R.string.when_tile_clicked)
                builder.show()
            }

            3 -> {
                fragment.startActivity(
                    Intent(
                        fragment.requireContext(),
                        ActivitySetTime::class.java
                    )
                )
            }

            4 -> {
                val builder = AlertDialog.Builder(
                    fragment.requireContext(),
                    R.style.ThemeDialogRoundedCorners
                )

                // A missing theme counts as "l", and an unrecognised stored string maps to -1,
                // which leaves no row checked.
                val currentValue = fragment.sharedPreferences.getString(fragment.prefKeys.theme, "l")
                val checkedItem = when (currentValue) {
                    "l" -> 0
                    "d" -> 1
                    "a" -> 2
                    else -> -1
                }

                // The follow-system row is offered only from API 29 (Q) on, so older devices see
                // just light and dark.
                val items = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(
                        fragment.getString(R.string.light),
                        fragment.getString(R.string.dark),
                        fragment.getString(R.string.follow_system)
                    )
                } else {
                    arrayOf(
                        fragment.getString(R.string.light),
                        fragment.getString(R.string.dark)
                    )
                }

                // Rows keep the order light, dark, follow system, matching the indexes above and
                // the mapping in DialogClickListener action 3. For example, a stored "a"
                // preselects row 2.
                builder.setSingleChoiceItems(items, checkedItem, DialogClickListener(fragment, 3))
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }

            5 -> {
                fragment.buyFullVersion()
            }

            6 -> {
                fragment.startActivity(Intent(fragment.requireContext(), ActivityAbout::class.java))
            }

            else -> {
                fragment.startActivity(Intent(fragment.requireContext(), ActivityHelp::class.java))
            }
        }
    }
}
