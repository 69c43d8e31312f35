/*
 * A Quick Settings tile that starts and stops ServiceKeepScreenAwake and shows whether it is
 * running. With overlay permission granted, a tap stops a running service. Otherwise the tap
 * starts the service directly, or first shows the time-limit dialog when preference "k2" is 1.
 * Without the permission, the tap shows a themed dialog whose positive button uses
 * ActionClickListener. The tile state follows ServiceKeepScreenAwake.sRunning: it is refreshed
 * when the tile is added and when listening starts, and while listening, the service's local
 * "started" and "stopped" broadcasts go to a StateBroadcastReceiver.
 */
package quavero.keepscreenawake

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import quavero.keepscreenawake.listeners.ActionClickListener
import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils
import quavero.keepscreenawake.listeners.DismissDialogListener
import quavero.keepscreenawake.listeners.SaveLimitListener
import quavero.keepscreenawake.listeners.StateBroadcastReceiver

/**
 * This is the implementation of Quick Settings Tile that can be added to Notification Panel.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
class ServiceQuickSettingsTile : TileService() {

    /**
     * Created once and reused; it is registered on each onStartListening and unregistered on each
     * onStopListening.
     */
    var stateReceiver: StateBroadcastReceiver? = null
    var broadcastManager: LocalBroadcastManager? = null
    val prefKeys = AppSettings()

    override fun onClick() {
        super.onClick()
        val dialog: AlertDialog
        var context = applicationContext
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The permission is checked first, so neither the dialog nor the service start is reached
        // without it.
        if (Settings.canDrawOverlays(this)) {
            if (ServiceKeepScreenAwake.sRunning) {
                context = this
                val intent = Intent(context, ServiceKeepScreenAwake::class.java)
                // Stopping the service runs its onDestroy, which clears sRunning and sends
                // "stopped".
                stopService(intent)
                return
            }
            // 检查是否需要请求时间限制
            val requestTimeLimit = sharedPreferences.getInt("k2", 0)
            if (requestTimeLimit == 1) {
                // 使用用户选择的主题
                val isDarkMode = AppUtils.isDarkModeEnabled(this, sharedPreferences, prefKeys)
                val themeResId = if (isDarkMode) R.style.ThemeDialogRoundedCornersDark else R.style.ThemeDialogRoundedCorners
                val builder = AlertDialog.Builder(this, themeResId)
                builder.setView(R.layout.activity_set_time)
                dialog = builder.create()

                // 显示对话框后设置内容
                showDialog(dialog)
                val enteredTimeButton = dialog.findViewById<RadioButton>(R.id.entered_time_radio_button)
                val titleText = dialog.findViewById<TextView>(R.id.text)
                val timeEditText = dialog.findViewById<EditText>(R.id.time_edit_text)

                // 设置EditText的文本颜色
                val textColor = if (isDarkMode) Color.WHITE else Color.BLACK
                timeEditText.setTextColor(textColor)
                val manualCloseButton = dialog.findViewById<RadioButton>(R.id.manual_close_radio_button)
                manualCloseButton.setTextColor(textColor)
                val txt = dialog.findViewById<TextView>(R.id.msg_txt)
                // The radio buttons and the time field are prepared by AppUtils with the stored
                // preferences before the buttons get their listeners.
                AppUtils.setupRadioButtons(this, timeEditText, enteredTimeButton, manualCloseButton, prefKeys, sharedPreferences)
                txt.text = getString(R.string.this_settings_applied_to_the_service_start)
                val okButton = dialog.findViewById<Button>(R.id.ok_button)
                // The OK button is relabelled as a start action, because in this dialog confirming
                // the limit also starts the service.
                okButton.text = getString(R.string.start)
                okButton.setOnClickListener(SaveLimitListener(enteredTimeButton, this, timeEditText, dialog))
                val cancelButton = dialog.findViewById<Button>(R.id.cancel_button)
                val dismissDialog = DismissDialogListener(dialog, 1)
                cancelButton.setOnClickListener(dismissDialog)
                var backgroundColor = Color.WHITE
                var textColor1 = Color.BLACK
                // Gives the same result as isDarkMode above, and chooses the rounded background
                // colour and the title and message text colour.
                if (AppUtils.isDarkModeEnabled(this, sharedPreferences, prefKeys)) {
                    backgroundColor = Color.rgb(30, 30, 30)
                    textColor1 = Color.WHITE
                }

                // 在AlertDialog中确保圆角效果
                val background = GradientDrawable()
                background.setColor(backgroundColor)
                // A 16 dp corner radius, converted to pixels for this device.
                background.cornerRadius = AppUtils.dpToPx(this, 16).toFloat()

                // 设置布局的背景而不是对话框窗口的背景
                val layout = dialog.findViewById<View>(R.id.parent_layout)
                // The rounded shape is drawn on the inner layout; the window decor is made
                // transparent below so the corners show through.
                layout.background = background
                titleText.setTextColor(textColor1)

                // 设置对话框本身的背景为透明
                dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)

                // 确保对话框四周有足够的边距显示圆角
                val margin = AppUtils.dpToPx(this, 10)
                // Adds 10 dp padding on the left and right only, so the rounded edges are not cut
                // off at the window sides.
                dialog.window?.decorView?.setPadding(margin, 0, margin, 0)

                // 设置消息文本的样式 - 添加一些边距使其看起来更美观
                txt.setPadding(AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 16), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 4))
                txt.setTextColor(textColor1)
            } else {
                // Starting through ContextCompat uses a foreground start where the platform
                // requires one; the service calls startForeground in onCreate.
                ContextCompat.startForegroundService(this, Intent(this, ServiceKeepScreenAwake::class.java))
            }
        } else {
            // 使用用户选择的主题
            val themeResId = if (AppUtils.isDarkModeEnabled(this, sharedPreferences, prefKeys)) {
                R.style.ThemeDialogRoundedCornersDark
            } else {
                R.style.ThemeDialogRoundedCorners
            }
            val builder = AlertDialog.Builder(this, themeResId)
            // The permission-denied dialog uses a different layout, but the same theme choice and
            // the same way of showing it first.
            builder.setView(R.layout.dialog_view)
            dialog = builder.create()

            // 显示对话框后设置内容
            showDialog(dialog)
            val txt = dialog.findViewById<TextView>(R.id.msg_txt)
            txt.setText(R.string.draw_permission_denied)
            var backgroundColor = Color.WHITE
            var textColor = Color.BLACK
            if (AppUtils.isDarkModeEnabled(this, sharedPreferences, prefKeys)) {
                backgroundColor = Color.rgb(30, 30, 30)
                textColor = Color.WHITE
            }

            // 在AlertDialog中确保圆角效果
            val background = GradientDrawable()
            background.setColor(backgroundColor)
            // The background is built here but only applied at the end, after the window decor is
            // made transparent and padded.
            background.cornerRadius = AppUtils.dpToPx(this, 16).toFloat()
            txt.setTextColor(textColor)
            val positiveButton = dialog.findViewById<Button>(R.id.positive_button)
            // The positive button's action is left to ActionClickListener with mode 0, and the
            // negative button only dismisses.
            positiveButton.setOnClickListener(ActionClickListener(0, this, dialog))
            val negativeButton = dialog.findViewById<Button>(R.id.negative_button)
            negativeButton.setOnClickListener(DismissDialogListener(dialog, 0))
            // 设置对话框本身的背景为透明
            dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)

            // 确保对话框四周有足够的边距显示圆角
            val margin = AppUtils.dpToPx(this, 10)
            dialog.window?.decorView?.setPadding(margin, 0, margin, 0)

            // 设置布局的背景而不是对话框窗口的背景
            val layout = dialog.findViewById<View>(R.id.parent_layout)
            layout.background = background
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // 刷新状态
        refreshTile()
        if (broadcastManager == null) broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        if (stateReceiver == null) {
            stateReceiver = StateBroadcastReceiver(this, 2)
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("started")
        intentFilter.addAction("stopped")
        // Registration is paired with the unregister in onStopListening, so the receiver is active
        // only while the tile is listening.
        if (broadcastManager != null && stateReceiver != null) broadcastManager!!.registerReceiver(stateReceiver!!, intentFilter)
    }

    override fun onStopListening() {
        super.onStopListening()
        // Runs only when onStartListening created both objects.
        if (stateReceiver != null && broadcastManager != null) broadcastManager!!.unregisterReceiver(stateReceiver!!)
    }

    override fun onTileAdded() {
        super.onTileAdded()
        refreshTile()
    }

    /**
     * Updates the quick settings tile on notification panel according to whether the service is
     * running or not. Before the system hands over the tile there is none to update.
     */
    fun refreshTile() {
        // Example: when sRunning is true the tile becomes STATE_ACTIVE, otherwise STATE_INACTIVE.
        val tile = qsTile ?: return
        if (ServiceKeepScreenAwake.sRunning) {
            tile.state = Tile.STATE_ACTIVE
        } else {
            tile.state = Tile.STATE_INACTIVE
        }
        // Changing the state does not redraw the tile until updateTile is called.
        tile.updateTile()
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
