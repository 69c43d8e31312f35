/*
 * Keeps the screen on as a foreground service by adding a 1x1 window that cannot be focused or
 * touched and carries FLAG_KEEP_SCREEN_ON, and removes that window in onDestroy. onCreate posts a
 * placeholder notification, marks the service as running and sends a local "started" broadcast. It
 * then reads the minute limit from preference "k1", adds the window and calls scheduleTimer.
 * scheduleTimer starts a Timer when the limit is positive and registers a screen-off receiver
 * otherwise, then replaces the notification. The notification's reset, close and settings buttons
 * either come back to onStartCommand through the "o_key" extra or open ActivitySetTime.
 */
package quavero.keepscreenawake

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils
import quavero.keepscreenawake.listeners.AwakeTimerTask
import quavero.keepscreenawake.listeners.StateBroadcastReceiver
import java.util.Timer

class ServiceKeepScreenAwake : Service() {

    /**
     * Replaced on every scheduleTimer call, and the old one is cancelled first, so only one set of
     * timer tasks is ever active.
     */
    var timer: Timer? = null

    /** Screen-off receiver used when there is no time limit. */
    var screenOffReceiver: StateBroadcastReceiver? = null
    /**
     * Tracks whether screenOffReceiver is registered, so that scheduleTimer never registers it
     * twice.
     */
    var receiverRegistered = false
    /**
     * Exposed as a plain field for Java callers; -1 until onCreate reads "k1", and reset to
     * totalMinutes on "reset" and "change".
     */
    @JvmField
    var remainingMinutes = -1
    /**
     * A value of zero or below means no time limit; it picks the notification layout and decides
     * whether scheduleTimer starts a Timer.
     */
    var totalMinutes = -1

    var windowManager: WindowManager? = null
    var overlayView: View? = null
    val prefKeys = AppSettings()
    /**
     * Assigned in onCreate before the overlay-permission return, so it is set before any
     * onStartCommand call reaches createRemoteViews.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Uses the same notification id 100 as onCreate, so the placeholder notification is replaced
     * rather than joined by a second one.
     */
    fun showForegroundNotification() {
        val builder = NotificationCompat.Builder(this, "1")
        // 使用自定义的远程视图作为通知内容
        val contentView = createRemoteViews()
        builder.setCustomContentView(contentView)
        builder.setSmallIcon(R.drawable.ic_notification_icon)
        builder.setWhen(System.currentTimeMillis())
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.service_active))
        val bigView = createRemoteViews()
        // Only the expanded view allows up to four lines of text; the collapsed view keeps the
        // layout's own limit.
        bigView.setInt(R.id.txt, "setMaxLines", 4)
        builder.setCustomBigContentView(bigView)
        builder.setTicker(getString(R.string.starting_service))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Asks for the notification to be shown at once instead of after the deferral that newer
        // Android versions may apply to foreground services.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        startForeground(100, builder.build())
    }

    /**
     * 创建自定义通知的远程视图
     */
    fun createRemoteViews(): RemoteViews {
        val remoteViews: RemoteViews
        // With a limit of 30 and 12 minutes left, the text reads app_name, a newline, then
        // "<remaining_time>: 12/30"; with a limit of -1 or 0 the layout shows no timer.
        if (totalMinutes <= 0) {
            // 没有设置时间限制时使用简化布局
            remoteViews = RemoteViews(packageName, R.layout.no_timer_notification)
            val text = getString(R.string.app_name) + "\n" + getString(R.string.service_active)
            remoteViews.setTextViewText(R.id.txt, text)
        } else {
            // 设置了时间限制时使用计时器布局
            remoteViews = RemoteViews(packageName, R.layout.timer_notification)
            // 点击计时器图标重置时间
            val resetIntent = Intent(this, ServiceKeepScreenAwake::class.java)
            resetIntent.putExtra("o_key", "reset")
            // The request codes 101 and 102 keep the reset and close PendingIntents apart, because
            // both target this service and Intent matching ignores extras; FLAG_UPDATE_CURRENT
            // refreshes the extras.
            val resetPendingIntent = PendingIntent.getService(
                this, 101, resetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.timer_img, resetPendingIntent)
            val text = getString(R.string.app_name) + "\n" + getString(R.string.remaining_time) + ": " + remainingMinutes + "/" + totalMinutes
            remoteViews.setTextViewText(R.id.txt, text)
        }

        // 设置背景颜色
        var backgroundColor = Color.WHITE
        var textColor = Color.BLACK
        val isDarkTheme = AppUtils.isDarkModeEnabled(this, sharedPreferences, prefKeys)
        if (isDarkTheme) {
            // Used only below Android 12; newer versions take a drawable resource instead.
            backgroundColor = Color.rgb(30, 30, 30)
            textColor = Color.WHITE
        }

        // Android 12+ 使用背景资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isDarkTheme) {
                remoteViews.setInt(R.id.parent_layout, "setBackgroundResource", R.drawable.notification_dark_background)
            } else {
                remoteViews.setInt(R.id.parent_layout, "setBackgroundResource", R.drawable.notification_light_background)
            }
        } else {
            // Android 11 及以下使用 setInt 设置背景颜色
            remoteViews.setInt(R.id.parent_layout, "setBackgroundColor", backgroundColor)
        }
        // The text colour is applied on every version and follows the same dark-theme choice as
        // the background.
        remoteViews.setTextColor(R.id.txt, textColor)

        // 设置关闭按钮点击事件
        val closeIntent = Intent(this, ServiceKeepScreenAwake::class.java)
        closeIntent.putExtra("o_key", "stop")
        val closePendingIntent = PendingIntent.getService(
            this, 102, closeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        remoteViews.setOnClickPendingIntent(R.id.close_img, closePendingIntent)

        // 设置设置按钮点击事件
        val settingsIntent = Intent(this, ActivitySetTime::class.java)
        settingsIntent.putExtra("o_key", "1")
        // Opens ActivitySetTime in a new task and clears any existing one, because a PendingIntent
        // launched from a notification has no activity task to join.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val settingsPendingIntent = PendingIntent.getActivity(
            this, 100, settingsIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        remoteViews.setOnClickPendingIntent(R.id.settings_img, settingsPendingIntent)
        return remoteViews
    }

    /**
     * startForeground runs first so that a start through startForegroundService meets its deadline
     * even when overlay permission is missing.
     */
    override fun onCreate() {
        super.onCreate()
        val builder = NotificationCompat.Builder(applicationContext, "1")
        builder.setSmallIcon(R.drawable.ic_notification_icon)
        builder.setWhen(System.currentTimeMillis())
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.starting_service))
        builder.setTicker(getString(R.string.starting_service))
        val intent1 = Intent(this, MainActivity::class.java)
        builder.setContentIntent(PendingIntent.getActivity(this, 100, intent1,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        startForeground(100, builder.build())
        // Set before the permission check, so the service counts as running even when no overlay
        // is added.
        sRunning = true
        val intent = Intent("started")
        // The tile listens for this local broadcast while it is visible.
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Without the permission the service keeps only the placeholder notification: no overlay,
        // no timer, and totalMinutes stays -1.
        if (!Settings.canDrawOverlays(this)) return
        // Reads the saved limit in minutes; a missing preference gives -1, which means no limit.
        remainingMinutes = sharedPreferences.getInt("k1", -1)
        totalMinutes = remainingMinutes
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // An empty view is enough, because the window flags do the work and the window is only 1x1
        // pixel in size.
        overlayView = View(this)

        // 根据Android版本创建不同类型的参数
        val params: WindowManager.LayoutParams =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 为Android 8.0及以上版本创建参数
                WindowManager.LayoutParams(
                    1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                )
            } else {
                // 为旧版本Android创建参数
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams(
                    1, 1,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,

                    PixelFormat.TRANSLUCENT
                )
            }
        params.x = 0
        params.y = 0
        // The window sits in the top-left corner at offset 0,0.
        params.gravity = Gravity.TOP or Gravity.START
        // Needs the permission checked above; onDestroy removes the view when both fields are set.
        windowManager!!.addView(overlayView, params)
        scheduleTimer()
    }

    /**
     * Schedules the stop timer and the per-minute notification updates when a time limit is set;
     * otherwise registers a receiver for the screen turning off.
     */
    fun scheduleTimer() {
        // A cancelled Timer cannot be scheduled again, so a new one is created whenever a limit
        // applies.
        timer?.cancel()
        timer = null
        // For example, 15 minutes gives 900,000 ms; -1 gives -60,000 ms and 0 gives 0, and both of
        // those take the else branch.
        val minutes = totalMinutes * 60 * 1000L
        if (minutes > 0) {
            timer = Timer()
            // One task runs once after the full duration; the second repeats every 60 s, starting
            // one minute in.
            timer?.schedule(AwakeTimerTask(this, 0), minutes)
            timer?.scheduleAtFixedRate(AwakeTimerTask(this, 1), 60000L, 60000L)
            try {
                // When a limit replaces no limit, the screen-off receiver is unregistered; an
                // exception from a receiver that was not registered is caught and printed.
                if (screenOffReceiver != null) {
                    unregisterReceiver(screenOffReceiver)
                    receiverRegistered = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (screenOffReceiver == null) {
                // Created once and reused on later calls.
                screenOffReceiver = StateBroadcastReceiver(this, 1)
            }
            if (!receiverRegistered) {
                registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                receiverRegistered = true
            }
        }
        // Rebuilt after every schedule so that the layout and the numbers match the current
        // totalMinutes.
        showForegroundNotification()
    }

    override fun onDestroy() {
        if (overlayView != null && windowManager != null) {
            // Both fields are set only when onCreate got past the permission check.
            windowManager!!.removeView(overlayView)
        }
        timer?.cancel()
        timer = null
        try {
            if (screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver)
                receiverRegistered = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        screenOffReceiver = null
        // The flag is cleared before "stopped" is sent, so a tile refreshing on that broadcast
        // sees the stopped state.
        sRunning = false
        val intent = Intent("stopped")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Handles the "o_key" actions "stop", "reset" and "change"; a null intent, a missing key or
     * any other value is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var value: String?
        if (intent != null) {
            value = intent.getStringExtra("o_key")
            if (value != null) {
                when {
                    "stop" == value -> stopSelf()
                    "reset" == value -> {
                        // Restarts the full duration, because scheduleTimer cancels the old timer
                        // and schedules a new one.
                        remainingMinutes = totalMinutes
                        scheduleTimer()
                    }
                    "change" == value -> {
                        if (intent.hasExtra("time")) {
                            // For example, time=45 sets both counts to 45 and arms a 2,700,000 ms
                            // timer, while time=0 switches to the screen-off receiver; without the
                            // "time" extra nothing changes.
                            totalMinutes = intent.getIntExtra("time", totalMinutes)
                            remainingMinutes = totalMinutes
                            scheduleTimer()
                        }
                    }
                }
            }
        }
        // The system does not restart the service after killing it, so the overlay returns only on
        // a new explicit start.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * This process-wide flag is read by the tile; onCreate sets it and onDestroy clears it.
         */
        @JvmField
        var sRunning = false
    }
}
