/*
 * Handles the buttons of the time screen and the start screen, choosing the action by mode. The
 * host must be the type that its mode expects, or the cast throws. Mode 0 confirms the time
 * choice, mode 1 closes ActivitySetTime, and any other mode sets "k7" and swaps in MainFragment.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.ActivitySetTime
import quavero.keepscreenawake.R
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class ClickListener(
    private val host: Any,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val activity = host as ActivitySetTime
                // With "o_key" equal to "1" the choice starts the service right away and closes
                // the screen; otherwise it is only saved to "k1" and passed to confirmTimeChange.
                if ("1" == activity.intent.getStringExtra("o_key")) {
                    if (activity.timeRadioButton.isChecked) {
                        val delay = AppUtils.parseTimeInput(activity, activity.timeEditText)
                        // A null from parseTimeInput also takes the else branch, replacing the
                        // parse error with number_must_be_greater_than; in the saving branch
                        // below, null keeps the parse error.
                        if (delay != null && delay >= 1) {
                            AppUtils.startKeepAliveService(activity, delay)
                            activity.finish()
                        } else {
                            activity.timeEditText.setError(activity.getString(R.string.number_must_be_greater_than))
                        }
                    } else {
                        AppUtils.startKeepAliveService(activity, -1)
                        activity.finish()
                    }
                } else {
                    if (activity.timeRadioButton.isChecked) {
                        val delay = AppUtils.parseTimeInput(activity, activity.timeEditText)
                        if (delay != null) {
                            if (delay >= 1) {
                                val editor = activity.sharedPreferences.edit()
                                editor.putInt("k1", delay)
                                editor.apply()
                                activity.confirmTimeChange(delay)
                            } else {
                                activity.timeEditText.setError(activity.getString(R.string.number_must_be_greater_than))
                            }
                        }
                    } else {
                        val editor = activity.sharedPreferences.edit()
                        // -1 stands for the infinite option, which setupRadioButtons restores
                        // because the value is not above 0.
                        editor.putInt("k1", -1)
                        editor.apply()
                        activity.confirmTimeChange(-1)
                    }
                }
            }
            1 -> {
                val activity = host as ActivitySetTime
                activity.finish()
            }
            else -> {
                // The fragment's context must be an AppCompatActivity for the cast below;
                // MainFragment replaces frame_layout under the tag "main".
                val fragment = host as StartAppFragment
                val editor = fragment.preferences.edit()
                editor.putBoolean("k7", true)
                editor.apply()
                (fragment.requireContext() as AppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_layout, MainFragment(), "main")
                    .commit()
            }
        }
    }
}
