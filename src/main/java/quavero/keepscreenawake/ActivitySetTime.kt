/*
 * Lets the user enter a time or choose manual close, then decides whether leaving needs a restart
 * prompt. onCreate loads the value saved under "k1" into currentTime and hands the edit text and
 * both radio buttons to AppUtils.setupRadioButtons. It also attaches ClickListener to OK (0) and
 * Cancel (1). confirmTimeChange compares a new value with currentTime: it either opens a dialog
 * offering to restart the running service or finishes at once.
 */
package quavero.keepscreenawake

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.ClickListener
import quavero.keepscreenawake.listeners.RestartServiceListener
import quavero.keepscreenawake.listeners.AppUtils

class ActivitySetTime : AppCompatActivity() {

    @JvmField
    val prefKeys = AppSettings()
    /**
     * These lateinit members are assigned in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeEditText: EditText
    lateinit var timeRadioButton: RadioButton
    lateinit var sharedPreferences: SharedPreferences
    @JvmField
    var currentTime = -1

    /**
     * Suppose 30 is saved and the service is running: passing 30 finishes directly, while 45 opens
     * the dialog. With nothing saved, currentTime is -1, so any other value prompts while the
     * service runs.
     */
    fun confirmTimeChange(newTime: Int) {
        if (ServiceKeepScreenAwake.sRunning && currentTime != newTime) {
            // Service is active, has time to be changed, ask to restart it
            var builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.service_active_do_you_want_restart)
            // Both buttons use RestartServiceListener, with 0 on the no_restart button and 1 on
            // the restart button.
            builder.setNegativeButton(R.string.no_restart, RestartServiceListener(this, 0))
            builder.setPositiveButton(R.string.restart, RestartServiceListener(this, 1))
            builder.show()
        }
        else // no restart needed
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_time)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        currentTime = sharedPreferences.getInt("k1", -1)

        timeEditText = findViewById(R.id.time_edit_text)
        timeRadioButton = findViewById(R.id.entered_time_radio_button)
        val manuallyCloseRadioButton = findViewById<RadioButton>(R.id.manual_close_radio_button)

        AppUtils.setupRadioButtons(this, timeEditText, timeRadioButton, manuallyCloseRadioButton, prefKeys, sharedPreferences)

        // Tell the user that changes will be applied to the running service
        if ("1" == intent.getStringExtra("o_key")) {
            // msg_txt gets padding of 8 on the sides, 16 on top and 4 below, each converted
            // through AppUtils.dpToPx. This happens only when the starting intent carries "1"
            // under "o_key"; otherwise the view keeps its layout values.
            val msg_layout = findViewById<TextView>(R.id.msg_txt)
            val pad = AppUtils.dpToPx(this, 8)
            msg_layout.setPadding(pad, AppUtils.dpToPx(this, 16), pad, AppUtils.dpToPx(this, 4))
            msg_layout.setText(R.string.changes_will_applied_to_current_service)
        }

        findViewById<Button>(R.id.ok_button).setOnClickListener(ClickListener(this, 0))
        findViewById<Button>(R.id.cancel_button).setOnClickListener(ClickListener(this, 1))
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
