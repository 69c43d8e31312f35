package quavero.keepscreenawake

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.graphics.a_2
import androidx.preference.PreferenceManager

import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils

class CustomApp : Application() {

    override fun onCreate() {
        super.onCreate()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The theme is applied once at process start, before any activity is created.
        AppUtils.applyThemeFromPrefs(sharedPreferences, AppSettings())

        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            a_2.s()
            val name = getString(R.string.app_name)
            val channel = a_2.f(name)
            // Failures are logged and setup continues.
            try {
                a_2.u(channel)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            a_2.D(channel)
            var notificationChannel: NotificationChannel? = null
            try {
                notificationChannel = a_2.e(notificationManager)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            // The channel is registered only when the lookup returned null, including when the
            // lookup threw.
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
