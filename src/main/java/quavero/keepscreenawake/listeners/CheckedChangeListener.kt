/*
 * Handles switch toggles, with the action number given at construction choosing the response: 0
 * stores a preference, 1 starts or stops ServiceKeepScreenAwake, and any other value enables the
 * tile feature behind a premium check. Every branch works through the owning MainFragment, and
 * branch 1 hands the missing-permission case to DialogClickListener actions 4 and 5.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import quavero.keepscreenawake.ServiceKeepScreenAwake
import android.content.Intent
import android.provider.Settings
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit

class CheckedChangeListener(private val fragment: MainFragment, private val action: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (action) {
            0 -> {
                // edit(commit = false) writes through apply(), so the new value is visible in
                // memory at once and is saved to disk in the background.
                fragment.sharedPreferences.edit(commit = false) {
                    // The stored flag is the inverse of the switch, so it is true when the switch
                    // is off.
                    putBoolean(
                        fragment.prefKeys.askNotificationPermission,
                        !isChecked
                    )
                }
            }

            1 -> {
                if (isChecked) {
                    // The service starts only when the app may draw over other apps; otherwise the
                    // switch stays checked while the dialog below is shown.
                    if (Settings.canDrawOverlays(fragment.requireContext())) {
                        fragment.requireContext().startService(
                            Intent(
                                fragment.requireContext(),
                                ServiceKeepScreenAwake::class.java
                            )
                        )
                    } else {
                        val builder = AlertDialog.Builder(
                            fragment.requireContext(),
                            R.style.ThemeDialogRoundedCorners
                        )
                        builder.setTitle(R.string.starting_service_failed)
                        builder.setMessage(R.string.draw_permission_denied)
                        // Cancel runs DialogClickListener action 4, which unchecks the fragment's
                        // startSwitch, and Allow runs action 5, which opens the overlay permission
                        // screen for this package.
                        builder.setNegativeButton(
                            R.string.cancel, DialogClickListener(
                                fragment, 4
                            )
                        )
                        builder.setPositiveButton(
                            R.string.allow, DialogClickListener(
                                fragment, 5
                            )
                        )
                        builder.show()
                    }
                } else {
                    fragment.requireContext().stopService(
                        Intent(
                            fragment.requireContext(),
                            ServiceKeepScreenAwake::class.java
                        )
                    )
                }
            }

            else -> {
                if (isChecked && !AppUtils.isPremiumUser(
                        fragment.inAppPurchaseHandler,
                        fragment.sharedPreferences,
                        fragment.prefKeys
                    )
                ) {
                    // Only switching on is gated. Setting isChecked to false fires this listener
                    // again with false, which passes the check and runs setTileEnabled(false)
                    // before control returns here.
                    buttonView.isChecked = false
                    buttonView.text = fragment.buildTileText(false)
                    fragment.showFeatureLockedDialog()
                    return
                }
                fragment.setTileEnabled(isChecked)
                buttonView.text = fragment.buildTileText(isChecked)
            }
        }
    }
}
