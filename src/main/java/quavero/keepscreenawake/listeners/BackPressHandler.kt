/*
 * Handles the back button for MainActivity. When the fragment tagged "main" is showing, it may
 * show a rate prompt instead of closing; otherwise it finishes the activity. The prompt needs
 * three things: the showRateDialog preference must still be true, a week must have passed since
 * install, and the launch count must be a whole multiple of ten. Its check box is wired to
 * SettingCheckListener type 0, and its buttons are wired to ExitDialogListener types 0 and 1.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.MainActivity
import quavero.keepscreenawake.R
import android.widget.CheckBox
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog

internal class BackPressHandler(private val activity: MainActivity?)
    : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity!!.supportFragmentManager.findFragmentByTag("main") != null) {
            val isShowExit = activity.sharedPreferences.getBoolean(activity.prefKeys.showRateDialog, true)
            if (isShowExit) {
                val firstInstallTime = activity.packageManager
                        .getPackageInfo(activity.packageName, 0).firstInstallTime
                // One week is 3600 × 1000 × 24 × 7 = 604,800,000 ms after the first install time.
                val weekPassed = System.currentTimeMillis() >= firstInstallTime + 3600L * 1000 * 24 * 7
                val openCount = activity.sharedPreferences.getInt(activity.prefKeys.launchCount, 1)
                // ask on every tenth count from ten on, once a week has passed since install
                val rateStep = openCount / 10.0f
                // For example, 20 launches gives 2.0 and passes, 25 gives 2.5 and fails the
                // whole-number test, and 5 gives 0.5 and fails the test for at least 1.0.
                if (rateStep >= 1.0f && rateStep.toInt().toFloat() == rateStep && weekPassed) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.rate_this_app)
                    val layout = activity.layoutInflater.inflate(R.layout.text_and_check_box, null)
                    val dontShowCbx = layout.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)
                    dontShowCbx.setOnCheckedChangeListener(SettingCheckListener(activity, 0))
                    builder.setView(layout)
                    builder.setPositiveButton(R.string.ok, ExitDialogListener(activity, 0))
                    builder.setNegativeButton(R.string.later, ExitDialogListener(activity, 1))
                    // With cancel disabled, back or an outside tap cannot dismiss the prompt, so
                    // it closes only through one of its two buttons.
                    builder.setCancelable(false)
                    builder.show()
                    // Returning here keeps the activity open while the prompt is showing.
                    return
                }
            }
            activity.finish()
        } else activity.finish()
    }

}
