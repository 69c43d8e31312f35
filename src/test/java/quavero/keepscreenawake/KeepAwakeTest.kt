/*
 * Exercises the keep-awake service and the screens that control it under Robolectric. Robolectric
 * only records started services and activities, so each test reads the recorded intent, builds the
 * service or activity from it with a controller, then drives its lifecycle by hand. The service is
 * checked through its overlay window, its foreground notification's custom view, its static
 * running flag and whether it stopped itself. The time screen is checked through the k1
 * preference.
 */
package quavero.keepscreenawake

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import quavero.keepscreenawake.listeners.AwakeTimerTask

@RunWith(RobolectricTestRunner::class)
class KeepAwakeTest : AppTest() {

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the intent stays null
     * when none is given, as when the service starts without extras.
     */
    private fun startService(intent: Intent? = null): ServiceController<ServiceKeepScreenAwake> =
        Robolectric.buildService(ServiceKeepScreenAwake::class.java, intent).create().startCommand(0, 1)

    /** The notification's text, read from its custom view as the shade would show it. */
    private fun notificationText(service: ServiceKeepScreenAwake): String {
        // RemoteViews.apply inflates the custom layout into a real view tree, using the
        // FrameLayout only as parent, so the txt view's text can be read.
        val views = shadowOf(service).lastForegroundNotification.contentView
        return views.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.txt).text.toString()
    }

    @Test
    fun mainSwitchStartsAndStopsTheServiceAndFollowsItsBroadcasts() {
        // With overlay permission granted, the switch starts the service directly instead of
        // asking.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = startMain().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.start_switch)
        switch.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(ServiceKeepScreenAwake::class.java.name, started.component!!.className)

        // The recorded start intent is handed to a controller, since Robolectric doesn't run the
        // service by itself.
        val controller = startService(started)
        val service = controller.get()
        assertTrue(ServiceKeepScreenAwake.sRunning)
        val overlay = service.overlayView!!
        assertTrue(overlay.isAttachedToWindow)
        val params = overlay.layoutParams as WindowManager.LayoutParams
        // A one-pixel-wide overlay window carrying FLAG_KEEP_SCREEN_ON keeps the screen on while
        // it is attached.
        assertEquals(1, params.width)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(notificationText(service).contains(app.getString(R.string.service_active)))

        switch.performClick()
        assertEquals(ServiceKeepScreenAwake::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Turning the switch off only records a stop. destroy runs onDestroy, which detaches the
        // overlay, and idle delivers the state broadcast that unchecks the switch.
        controller.destroy()
        idle()
        assertFalse(overlay.isAttachedToWindow)
        assertFalse(switch.isChecked)

        // The switch follows a service started elsewhere, e.g. by the tile.
        val other = startService()
        // idle lets the start broadcast reach the main screen.
        idle()
        assertTrue(switch.isChecked)
        other.destroy()
        idle()
        assertFalse(switch.isChecked)
    }

    @Test
    fun withoutOverlayPermissionTheDialogOffersSettingsOrTurnsTheSwitchOff() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = startMain().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.start_switch)
        switch.performClick()
        // No service is recorded, because the permission dialog comes first.
        assertNull(shadowOf(app).nextStartedService)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        // Reset by hand, so the next click turns the switch on again and raises the dialog.
        switch.isChecked = false
        switch.performClick()
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(switch.isChecked)
    }

    @Test
    fun timeScreenStoresTheLimitAndOffersARestartWhileRunning() {
        val main = startMain().get()
        main.findViewById<TextView>(R.id.time_text).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ActivitySetTime::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(ActivitySetTime::class.java, intent).setup().get()
        activity.findViewById<RadioButton>(R.id.entered_time_radio_button).performClick()
        // A limit of 30 entered as text; OK stores it in k1 and closes the screen, because no
        // service is running.
        activity.findViewById<EditText>(R.id.time_edit_text).setText("30")
        activity.findViewById<Button>(R.id.ok_button).performClick()
        assertEquals(30, prefs.getInt("k1", 0))
        assertTrue(activity.isFinishing)

        // Marked running before the screen is built, so OK asks whether to restart instead of just
        // closing.
        ServiceKeepScreenAwake.sRunning = true
        val again = Robolectric.buildActivity(ActivitySetTime::class.java).setup().get()
        // The stored 30 makes the screen open with the entered-time choice selected.
        assertTrue(again.findViewById<RadioButton>(R.id.entered_time_radio_button).isChecked)
        again.findViewById<RadioButton>(R.id.manual_close_radio_button).performClick()
        again.findViewById<Button>(R.id.ok_button).performClick()
        // Manual close is stored as -1, and the screen stays open behind the restart dialog.
        assertEquals(-1, prefs.getInt("k1", 0))
        assertFalse(again.isFinishing)
        // Confirming the restart records a stop and then a start of the service before the screen
        // closes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ServiceKeepScreenAwake::class.java.name, shadowOf(again).nextStoppedService.component!!.className)
        assertEquals(ServiceKeepScreenAwake::class.java.name, shadowOf(again).nextStartedService.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun timeInputRefusesEmptyNonNumbersAndValuesBelowOne() {
        prefs.edit().putInt("k1", 5).commit()
        ServiceKeepScreenAwake.sRunning = true
        val activity = Robolectric.buildActivity(ActivitySetTime::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.time_edit_text)
        val ok = activity.findViewById<Button>(R.id.ok_button)
        // Empty text, a non-number and 0 each put their error on the field, leave k1 at 5 and keep
        // the screen open.
        for ((input, error) in listOf("" to R.string.enter_number, "12a" to R.string.invalid_number, "0" to R.string.number_must_be_greater_than)) {
            field.setText(input)
            ok.performClick()
            assertEquals(activity.getString(error), field.error.toString())
            assertEquals(5, prefs.getInt("k1", 0))
            assertFalse(activity.isFinishing)
        }
        // The same value needs no restart: the screen just closes.
        field.setText("5")
        ok.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun limitedServiceCountsDownAndItsNotificationButtonsWork() {
        ShadowSettings.setCanDrawOverlays(true)
        // A limit of 3 gives notification text ending in the remaining time 3/3.
        prefs.edit().putInt("k1", 3).commit()
        val controller = startService()
        val service = controller.get()
        val remaining = app.getString(R.string.remaining_time)
        assertTrue(notificationText(service).endsWith("$remaining: 3/3"))
        // Each run with 1 takes one off the remaining time, so two runs go from 3/3 to 1/3.
        AwakeTimerTask(service, 1).run()
        AwakeTimerTask(service, 1).run()
        assertTrue(notificationText(service).endsWith("$remaining: 1/3"))

        // Commands reach the running service as o_key extras: reset goes back to the full 3/3, and
        // change with time 10 sets a new limit of 10/10.
        controller.withIntent(Intent().putExtra("o_key", "reset")).startCommand(0, 2)
        assertTrue(notificationText(service).endsWith("$remaining: 3/3"))
        controller.withIntent(Intent().putExtra("o_key", "change").putExtra("time", 10)).startCommand(0, 3)
        assertTrue(notificationText(service).endsWith("$remaining: 10/10"))
        // "change" without a time keeps the limit.
        controller.withIntent(Intent().putExtra("o_key", "change")).startCommand(0, 4)
        assertEquals(10, service.totalMinutes)

        // A run with 0 ends the limit: the service stops itself, and destroy clears the running
        // flag and the timer.
        AwakeTimerTask(service, 0).run()
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(ServiceKeepScreenAwake.sRunning)
        assertNull(service.timer)
    }

    @Test
    fun settingsButtonOpensTheTimeScreenWhoseChoiceGoesToTheRunningService() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putInt("k1", 3).commit()
        val service = startService().get()
        // The notification's custom view is inflated so its settings button can be clicked as in
        // the shade.
        val views = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        views.findViewById<View>(R.id.settings_img).performClick()
        val intent = shadowOf(app).nextStartedActivity
        // The time screen is opened with o_key "1", which makes it apply the choice to the running
        // service.
        assertEquals("1", intent.getStringExtra("o_key"))

        val activity = Robolectric.buildActivity(ActivitySetTime::class.java, intent).setup().get()
        assertEquals(activity.getString(R.string.changes_will_applied_to_current_service), activity.findViewById<TextView>(R.id.msg_txt).text.toString())
        activity.findViewById<EditText>(R.id.time_edit_text).setText("7")
        activity.findViewById<Button>(R.id.ok_button).performClick()
        val change = shadowOf(activity).nextStartedService
        assertEquals("change", change.getStringExtra("o_key"))
        assertEquals(7, change.getIntExtra("time", 0))
        // The choice goes to the service as a change intent with time 7, while the stored limit
        // stays 3.
        assertEquals(3, prefs.getInt("k1", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serviceStopsOnItsStopButtonAndOnScreenOffWithoutALimit() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = startService().get()
        // With k1 unset the service starts without a timer, and a screen-off broadcast stops it
        // instead.
        assertNull(service.timer)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A start intent with o_key stop makes the new service stop itself at once.
        val other = startService(Intent().putExtra("o_key", "stop")).get()
        assertTrue(shadowOf(other).isStoppedBySelf)
    }

    @Test
    fun notificationPermissionIsExplainedOnceAndADenialIsShown() {
        // Only k7 is set, so k10 is still unset and the main screen asks about notifications on
        // its own.
        prefs.edit().putBoolean("k7", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val dialog = latestDialog() as AlertDialog
        // Ticking the box writes k10 false right away, before any button is pressed.
        dialog.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)!!.isChecked = true
        assertFalse(prefs.getBoolean("k10", true))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
        // The denial is fed back by hand, since Robolectric records the request but doesn't answer
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals(activity.getString(R.string.you_can_enable_permission_in_settings), message.text.toString())
    }

    @Test
    fun backShowsTheRateDialogOnEveryTenthLaunch() {
        // Stored launch counts 9 and 19 lead to the rate dialog on back, while 10 does not.
        prefs.edit().putInt("k5", 9).commit()
        val activity = startMain().get()
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = latestDialog() as AlertDialog
        // Ticking the box stores k6 false at once; the positive button still opens the store
        // chooser and finishes the activity.
        dialog.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)!!.isChecked = true
        assertFalse(prefs.getBoolean("k6", true))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backJustExitsOffTheTenthLaunchOrWhenOptedOut() {
        // A count of 10 with k6 true, and 19 with k6 false, both let back finish the activity
        // without a dialog.
        for ((launches, show) in listOf(10 to true, 19 to false)) {
            prefs.edit().putInt("k5", launches).putBoolean("k6", show).commit()
            val activity = startMain().get()
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
        prefs.edit().putInt("k5", 19).putBoolean("k6", true).commit()
        val later = startMain().get()
        later.onBackPressedDispatcher.onBackPressed()
        assertFalse(later.isFinishing)
        // The negative button just finishes and starts no activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(later.isFinishing)
        assertNull(shadowOf(later).nextStartedActivity)
    }

    @Test
    fun processStartAppliesTheSavedThemeAndCreatesTheChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Channel 1 already exists because the application's onCreate runs when Robolectric sets
        // up the test.
        assertNotNull(manager.getNotificationChannel("1"))
        prefs.edit().putString("k3", "d").commit()
        (app as CustomApp).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
