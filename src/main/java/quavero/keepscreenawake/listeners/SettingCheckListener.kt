package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.MainActivity
import android.view.KeyEvent
import android.widget.CompoundButton

internal class SettingCheckListener(private val mActivity: KeyEvent.Callback?, private val type: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (type) {
            0 -> {
                val act = mActivity as MainActivity?
                val f = MainActivity.DEFAULT_FLAG
                val edit = act!!.sharedPreferences.edit()
                edit.putBoolean(act.rateState!!.k6, !isChecked)
                edit.apply()
            }
        }
    }
}
