/*
 * Runs once when the process starts, before any activity is created. It applies the saved theme
 * through AppUtils.applyThemeFromPrefs. On Android O (API 26) and later, it also registers a
 * notification channel with id "1", named after the app.
 */
package quavero.keepscreenawake

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.preference.PreferenceManager

import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils

class CustomApp : Application() {

    override fun onCreate() {
        super.onCreate()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        AppUtils.applyThemeFromPrefs(sharedPreferences, AppSettings())

        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = getString(R.string.app_name)
            // Low importance: the notification is rebuilt every minute and should not sound each time.
            val channel = NotificationChannel("1", name, NotificationManager.IMPORTANCE_LOW)
            // The channel is created only when getNotificationChannel returns null or throws, so
            // an existing channel "1" is left untouched. Failures in either call are logged and do
            // not stop startup.
            var notificationChannel: NotificationChannel? = null
            try {
                notificationChannel = notificationManager.getNotificationChannel("1")
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            if (notificationChannel == null) {
                try {
                    // Register the channel
                    notificationManager.createNotificationChannel(channel)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
