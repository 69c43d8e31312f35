/*
 * Handles check-box changes for MainActivity by type. Type 0 stores the opposite of the box under
 * showRateDialog, so ticking it turns off BackPressHandler's rate prompt. Other types do nothing.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.MainActivity
import android.widget.CompoundButton

internal class SettingCheckListener(private val mActivity: MainActivity?, private val type: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (type) {
            0 -> {
                val edit = mActivity!!.sharedPreferences.edit()
                edit.putBoolean(mActivity.prefKeys.showRateDialog, !isChecked)
                edit.apply()
            }
        }
    }
}
