/*
 * Drives the quick-settings tile service and MainActivity's settings screen under Robolectric,
 * with stub binders standing in for the system side. The tile's mService points at a stub. The
 * status bar manager's mService is swapped for a stub that answers every add-tile request with a
 * result code the test chooses. Dialogs, toasts, started services and started activities are then
 * read back through Robolectric shadows. Paid features are switched on per test through
 * BillingManager's purchase state, and stored choices are read from the shared preferences under
 * keys such as k2 and k3.
 */
package quavero.keepscreenawake

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils
import quavero.keepscreenawake.listeners.BillingManager
import quavero.keepscreenawake.listeners.PurchaseState

@RunWith(RobolectricTestRunner::class)
class TileAndSettingsTest : AppTest() {

    /** The tile as the system binds it, with a host that takes its dialogs. */
    private fun bindTile(): ServiceQuickSettingsTile {
        val tile = Robolectric.buildService(ServiceQuickSettingsTile::class.java).create().get()
        // TileService talks to the system through its private mService field, so setting it by
        // reflection sends the tile's outgoing calls to the stub instead.
        setField(TileService::class.java, tile, "mService", host("android.service.quicksettings.IQSService"))
        return tile
    }

    private fun tileDialog() = latestDialog() as android.app.AlertDialog

    /** The status bar's part: it answers each request to add the tile with [answer]. */
    private fun systemAnswersTileRequests(activity: MainActivity, answer: () -> Int) {
        // The fifth argument of requestAddTile is the result callback, and the stub calls its
        // onTileRequest with whatever answer returns at that moment. Every other status bar call
        // is ignored.
        val statusBar = host("com.android.internal.statusbar.IStatusBarService") { name, args ->
            if (name == "requestAddTile") args[4]!!.javaClass.getMethod("onTileRequest", Int::class.java).invoke(args[4], answer())
        }
        // This must run after the activity exists, because the patched manager is the one the
        // activity itself returns from getSystemService.
        setField(StatusBarManager::class.java, activity.getSystemService(StatusBarManager::class.java), "mService", statusBar)
    }

    /**
     * Used with PackageManager to read whether the tile component is currently enabled or
     * disabled.
     */
    private val tileComponent get() = ComponentName(app, ServiceQuickSettingsTile::class.java)

    @Test
    fun tileStartsOrStopsTheServiceAndFollowsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val tile = bindTile()
        tile.onTileAdded()
        tile.onStartListening()
        // With overlays allowed but the service not running, a listening tile starts out inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(ServiceKeepScreenAwake::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The click only records a start request, so the test creates the service itself and runs
        // the looper before expecting the tile to turn active. Destroying it below likewise
        // precedes the check for inactive.
        val service = Robolectric.buildService(ServiceKeepScreenAwake::class.java).create()
        idle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(ServiceKeepScreenAwake::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onStopListening()
    }

    /** The system before it hands the service its tile, as when the tile is just added. */
    @Implements(TileService::class)
    class ShadowTileNotHandedYet {
        /**
         * Every getQsTile call returns null while this shadow is installed, matching the moment
         * before the system has handed the tile over.
         */
        @Implementation
        protected fun getQsTile(): Tile? = null
    }

    @Test
    @Config(shadows = [ShadowTileNotHandedYet::class])
    fun tileAddedBeforeTheSystemHandsItOverLeavesItAlone() {
        // There is no assertion: the test passes as long as onTileAdded does not throw on the null
        // tile.
        bindTile().onTileAdded()
    }

    @Test
    fun tileAsksForTheLimitFirstWhenSetTo() {
        ShadowSettings.setCanDrawOverlays(true)
        // With k2 set to 1, a tile click opens the limit dialog first instead of starting the
        // service at once.
        prefs.edit().putInt("k2", 1).commit()
        val tile = bindTile()
        tile.onClick()
        var dialog = tileDialog()
        assertEquals(app.getString(R.string.start), dialog.findViewById<Button>(R.id.ok_button).text.toString())
        assertTrue(dialog.findViewById<RadioButton>(R.id.manual_close_radio_button).isChecked)
        dialog.findViewById<RadioButton>(R.id.entered_time_radio_button).performClick()
        val field = dialog.findViewById<EditText>(R.id.time_edit_text)
        // Zero is rejected with an error on the field, the dialog stays open and no start is
        // recorded. With 15, the start intent carries o_key "change" and time 15, and the dialog
        // closes.
        field.setText("0")
        dialog.findViewById<Button>(R.id.ok_button).performClick()
        assertEquals(app.getString(R.string.number_must_be_greater_than), field.error.toString())
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedService)
        field.setText("15")
        dialog.findViewById<Button>(R.id.ok_button).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals("change", start.getStringExtra("o_key"))
        assertEquals(15, start.getIntExtra("time", 0))
        assertFalse(dialog.isShowing)

        tile.onClick()
        dialog = tileDialog()
        dialog.findViewById<Button>(R.id.cancel_button).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tileWithoutOverlayPermissionLeadsToTheOverlaySettings() {
        // Without overlay permission, a click shows the draw-permission message instead of
        // starting anything. Its positive button opens the overlay-permission settings screen and
        // closes the dialog.
        ShadowSettings.setCanDrawOverlays(false)
        val tile = bindTile()
        tile.onClick()
        val dialog = tileDialog()
        assertEquals(app.getString(R.string.draw_permission_denied), dialog.findViewById<TextView>(R.id.msg_txt).text.toString())
        dialog.findViewById<Button>(R.id.positive_button).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tileSwitchIsLockedForUnpaidUsers() {
        val activity = startMain().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.enable_tile_switch)
        switch.performClick()
        // With no purchase state set, the click leaves the switch off and shows the locked-feature
        // message, and the tile component stays disabled.
        assertFalse(switch.isChecked)
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.text.startsWith(app.getString(R.string.this_feature_locked_to_unlock)))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(tileComponent))
    }

    @Test
    fun tileSwitchEnablesTheTileAndAsksTheSystemToAddIt() {
        BillingManager.instance!!.setPurchaseState(PurchaseState.FULL)
        val activity = startMain().get()
        // The stub's lambda reads answer on each request, so setting it to 1002 later changes the
        // reply without stubbing the status bar again.
        var answer = 2
        systemAnswersTileRequests(activity) { answer }
        val switch = activity.findViewById<SwitchMaterial>(R.id.enable_tile_switch)
        switch.performClick()
        idle()
        assertTrue(switch.isChecked)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(tileComponent))
        assertEquals(app.getString(R.string.tile_added), ShadowToast.getTextOfLatestToast())

        // A refused request falls back to the manual-add dialog, whose "more info" opens Help.
        answer = 1002
        // The first click turns the switch off and the second turns it back on, which sends a
        // fresh request that gets the refused answer.
        switch.performClick()
        switch.performClick()
        idle()
        // The negative button of the manual-add dialog is the "more info" action, and it starts
        // ActivityHelp from the activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ActivityHelp::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Turning the switch off disables the tile component again.
        switch.performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(tileComponent))
    }

    @Test
    fun tileResultCodesShowTheirMessages() {
        BillingManager.instance!!.setPurchaseState(PurchaseState.FULL)
        val activity = startMain().get()
        // Each code is paired with its expected toast: 1 shows tile_already_added and 1001 shows
        // request_in_progress.
        for ((code, text) in listOf(1 to R.string.tile_already_added, 1001 to R.string.request_in_progress)) {
            systemAnswersTileRequests(activity) { code }
            val switch = activity.findViewById<SwitchMaterial>(R.id.enable_tile_switch)
            // The switch is reset to off before each click, so the click always turns it on and
            // sends a new request.
            switch.isChecked = false
            switch.performClick()
            idle()
            assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun whenTileClickedChoiceIsStoredAndShown() {
        val activity = startMain().get()
        val row = activity.findViewById<TextView>(R.id.when_tile_clicked_text)
        // Picking position 1 in the choice list stores k2 as 1, shows show_service_settings after
        // the row's label, and closes the list.
        row.performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals(1, prefs.getInt("k2", 0))
        assertEquals("${app.getString(R.string.when_tile_clicked)}: ${app.getString(R.string.show_service_settings)}", row.text.toString())
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun themeIsLockedForUnpaidUsers() {
        val activity = startMain().get()
        activity.findViewById<TextView>(R.id.theme_text).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // For an unpaid user, picking a theme stores nothing under k3 and opens the locked-feature
        // message instead.
        assertNull(prefs.getString("k3", null))
        val message = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.text.startsWith(app.getString(R.string.this_feature_locked_to_unlock)))
    }

    @Test
    fun themeChoiceIsStoredAppliedAndOfferedBackEachWay() {
        BillingManager.instance!!.setPurchaseState(PurchaseState.FULL)
        val modes = listOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Position, stored code and night mode line up. For example, index 1 stores "d" and sets
        // MODE_NIGHT_YES.
        for ((index, code) in listOf("l", "d", "a").withIndex()) {
            val activity = startMain().get()
            activity.findViewById<TextView>(R.id.theme_text).performClick()
            (latestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
            assertEquals(code, prefs.getString("k3", null))
            assertEquals(modes[index], AppCompatDelegate.getDefaultNightMode())

            // A fresh activity reads the stored code back, so its theme list opens with the same
            // position checked.
            val next = startMain().get()
            next.findViewById<TextView>(R.id.theme_text).performClick()
            assertEquals(index, (latestDialog() as AlertDialog).listView.checkedItemPosition)
        }
        // The loop ends on "a", so the row reads "app_theme: follow_system".
        assertEquals("${app.getString(R.string.app_theme)}: ${app.getString(R.string.follow_system)}",
            startMain().get().findViewById<TextView>(R.id.theme_text).text.toString())
    }

    @Test
    fun premiumCheckPrefersTheBillingStateAndFallsBackToTheCache() {
        val billing = BillingManager.instance!!
        val keys = AppSettings()
        // With the billing state UNKNOWN and nothing cached, the user is not premium. Once FULL is
        // cached through saveRandomNumber, the cache decides.
        billing.setPurchaseState(PurchaseState.UNKNOWN)
        assertFalse(AppUtils.isPremiumUser(billing, prefs, keys))
        AppUtils.saveRandomNumber(prefs, keys, PurchaseState.FULL)
        assertTrue(AppUtils.isPremiumUser(billing, prefs, keys))
        billing.setPurchaseState(PurchaseState.FREE)
        assertFalse(AppUtils.isPremiumUser(billing, prefs, keys))
        // A known billing state wins over the cache: PURCHASE_PENDING reads as not premium even
        // though FULL is still cached.
        billing.setPurchaseState(PurchaseState.PURCHASE_PENDING)
        assertFalse(AppUtils.isPremiumUser(billing, prefs, keys))
        billing.setPurchaseState(PurchaseState.UNKNOWN)
        // Saving FREE twenty times checks that none of the stored values reads as premium while
        // the billing state is UNKNOWN.
        repeat(20) {
            AppUtils.saveRandomNumber(prefs, keys, PurchaseState.FREE)
            assertFalse(AppUtils.isPremiumUser(billing, prefs, keys))
        }
        // A FULL billing state overrides the FREE value left in the cache.
        billing.setPurchaseState(PurchaseState.FULL)
        assertTrue(AppUtils.isPremiumUser(billing, prefs, keys))
    }
}
