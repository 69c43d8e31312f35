/*
 * Gives every Robolectric test class the same start. Before each test it reinitialises
 * BillingManager, clears the service's static running flag and empties two process-wide caches by
 * reflection. Helpers then open the main screen past its first-run prompts, run the main looper,
 * reach the newest dialog and click its buttons. Another helper builds Proxy objects that play a
 * hidden system interface.
 */
package quavero.keepscreenawake

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.junit.Before
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import quavero.keepscreenawake.listeners.BillingManager

/** Shared set-up: a fresh BillingManager, a stopped service and no stale receivers or activities, as at a new process start. */
abstract class AppTest {
    /**
     * A getter, so each read fetches the current application object rather than one captured at
     * construction.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun freshProcess() {
        BillingManager.init(app)
        ServiceKeepScreenAwake.sRunning = false
        // LocalBroadcastManager is a process-wide singleton: drop the one an earlier test's screens registered with.
        setField(LocalBroadcastManager::class.java, null, "mInstance", null)
        // So do AppCompat's live activities, which a night-mode change recreates.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen, with the start screen already accepted. */
    fun startMain(): ActivityController<MainActivity> {
        // k10 is the askNotificationPermission key, and false keeps that question away; commit
        // writes synchronously, so the activity reads both values when it is created.
        prefs.edit().putBoolean("k7", true).putBoolean("k10", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Does a system host's part: a java.lang.reflect.Proxy for the named hidden interface, answering
     * [answer] for its calls and a zero value for the rest.
     */
    fun host(name: String, answer: (String, Array<Any?>) -> Unit = { _, _ -> }): Any {
        val type = Class.forName(name)
        // The handler must return a non-null value for a primitive return type or the Proxy call
        // throws NullPointerException, hence the zero values; args is null for methods without
        // parameters.
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
    }

    /**
     * Pass target null for a static field, as freshProcess does for LocalBroadcastManager's
     * instance.
     */
    fun setField(owner: Class<*>, target: Any?, field: String, value: Any?) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(target, value)

    /** Clicks a button of the newest AppCompat dialog; AppCompat delivers the click through the looper. */
    fun clickDialogButton(which: Int) {
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        idle()
    }
}
