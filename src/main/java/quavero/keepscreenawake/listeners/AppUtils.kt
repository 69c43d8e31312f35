/*
 * Shared helpers for the listeners and screens: dp to pixel conversion, reading the time field,
 * the saved theme, premium status, starting the keep-awake service, wiring the radio pair, window
 * insets and simple dialogs. Premium status comes from the billing handler's state code, and when
 * that code is unknown it falls back on the "k4" number written by saveRandomNumber, so the
 * fallback reports premium only after a number was stored for the FULL state. The theme lives
 * under "k3" and the last chosen time under "k1", which ClickListener writes and setupRadioButtons
 * reads.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import quavero.keepscreenawake.ServiceKeepScreenAwake
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import java.util.Random

object AppUtils {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.75, so 26 px; the result is never below 1, so 0 or negative dp also
     * yields 1.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp.toFloat() * density + 0.5f).toInt().coerceAtLeast(1)
    }

    /**
     * isKnownValue and saveRandomNumber both rely on these fourteen values, so changing them
     * changes which stored numbers count as premium.
     */
    fun getSpecialNumbers(): Array<Int> = arrayOf(
        7, 13, 20, 22, 34, 37, 41, 46, 54, 57, 73, 76, 83, 84
    )

    /**
     * Returns the field as an Int, or null after setting an error on the field: empty text gets
     * enter_number, while text that toInt rejects, such as "12a" or a value beyond Int range, also
     * shows the exception in a toast. Zero and negative numbers parse fine, so callers must check
     * the range.
     */
    @JvmStatic
    fun parseTimeInput(context: Context, time_edit_text: EditText): Int? {
        val text = time_edit_text.text.toString()
        if (text.isNotEmpty()) {
            try {
                return text.toInt()
            } catch (e: Exception) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                time_edit_text.error = context.getString(R.string.invalid_number)
            }
        } else {
            time_edit_text.error = context.getString(R.string.enter_number)
        }
        return null
    }

    /**
     * Reads "k3" with default "l": "d" forces night mode, "a" follows the system, and any other
     * value, including the default, forces day mode.
     */
    fun applyThemeFromPrefs(sharedPreferences: SharedPreferences, prefKeys: AppSettings) {
        val theme = sharedPreferences.getString("k3", "l")
        when {
            "d" == theme -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "a" == theme -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * With "a" on API 29 or higher the theme is resolved from the service's current configuration,
     * via isNightModeActive on API 30+ and the uiMode night bits on API 29; below API 29 "a" stays
     * unresolved, so the result is false.
     */
    fun isDarkModeEnabled(service: Service, preferences: SharedPreferences, prefKeys: AppSettings): Boolean {
        var theme = preferences.getString("k3", "l")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && theme == "a") {
            val nightModeOn: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val mConfiguration = service.resources.configuration
                mConfiguration.isNightModeActive
            } else {
                val currentNightMode = service.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                currentNightMode == Configuration.UI_MODE_NIGHT_YES
            }
            theme = if (nightModeOn) "d" else "l"
        }
        return theme == "d"
    }

    /**
     * Code 2 (FULL) means premium, 1 (FREE) and 3 (PURCHASE_PENDING) mean not premium, and any
     * other code falls back on the stored number.
     */
    fun isPremiumUser(inAppPurchaseHandler: BillingManager, sharedPreferences: SharedPreferences, prefKeys: AppSettings): Boolean {
        val state: PurchaseState = when (inAppPurchaseHandler.stateCode.get()) {
            1 -> PurchaseState.FREE
            2 -> PurchaseState.FULL
            3 -> PurchaseState.PURCHASE_PENDING
            else -> PurchaseState.UNKNOWN
        }
        val premiumUser: Boolean = if (state == PurchaseState.UNKNOWN) {
            isKnownValue(sharedPreferences, prefKeys)
        } else {
            state == PurchaseState.FULL
        }
        return premiumUser
    }

    fun isKnownValue(sharedPreferences: SharedPreferences, prefKeys: AppSettings): Boolean {
        // The default -20 is not in the list, so when nothing was saved the result is false.
        val knownNum = sharedPreferences.getInt("k4", -20)
        val specialNumbers = getSpecialNumbers()
        for (int in specialNumbers) {
            if (int == knownNum) {
                return true
            }
        }
        return false
    }

    /**
     * Records the purchase state under "k4" for isKnownValue: FULL stores a member of the special
     * numbers, and any other state stores a number outside that list.
     */
    fun saveRandomNumber(preferences: SharedPreferences, prefKeys: AppSettings, state: PurchaseState) {
        var randomNumber: Int
        val editor = preferences.edit()
        if (state != PurchaseState.FULL) {
            val random = Random()
            var doubleCheck = true
            var i = 0
            randomNumber = -20
            // up to 10 tries to pick a number that is not one of the special numbers
            while (doubleCheck && i < 10) {
                randomNumber = random.nextInt(100)
                val specialNumbers = getSpecialNumbers()
                doubleCheck = specialNumbers.contains(randomNumber)
                i++
            }
            // If all ten draws from 0 to 99 hit the list, -20 is stored instead, which is also
            // outside the list, so a non-FULL save never reads back as premium.
            if (doubleCheck) {
                randomNumber = -20
            }
            editor.putInt("k4", randomNumber)
        } else {
            val specialNumbers = getSpecialNumbers()
            // nextInt(13) yields 0 to 12, a valid index into the fourteen entries, so the stored
            // value is a list member.
            val random = Random().nextInt(13)
            randomNumber = specialNumbers[0]
            try {
                randomNumber = specialNumbers[random]
            } catch (e: Exception) {
                e.printStackTrace()
            }
            editor.putInt("k4", randomNumber)
        }
        editor.apply()
    }

    /**
     * Sends the "change" command with the minutes in "time"; ClickListener passes -1 for the
     * infinite option. ContextCompat uses startForegroundService on API 26+ and startService
     * below.
     */
    @JvmStatic
    fun startKeepAliveService(context: Context, time: Int) {
        val update = Intent(context, ServiceKeepScreenAwake::class.java)
        update.putExtra("o_key", "change")
        update.putExtra("time", time)
        ContextCompat.startForegroundService(context, update)
    }

    fun setupRadioButtons(
        wrapper: ContextWrapper,
        time_edit_text: EditText,
        time_radioButton: RadioButton,
        infiniteOptionRadioBtn: RadioButton,
        prefKeys: AppSettings,
        sharedPreferences: SharedPreferences
    ) {
        // A saved "k1" above 0 selects the timed option and focuses the field; the default -1, or
        // 0, selects the infinite option.
        val prevTime = sharedPreferences.getInt("k1", -1)
        if (prevTime > 0) {
            time_radioButton.isChecked = true
            time_edit_text.requestFocus()
            infiniteOptionRadioBtn.isChecked = false
        } else {
            infiniteOptionRadioBtn.isChecked = true
            time_edit_text.clearFocus()
            time_radioButton.isChecked = false
        }
        // The listeners are attached only after the initial checked states are set, so the setup
        // above does not run their unchecking or keyboard handling.
        time_radioButton.setOnCheckedChangeListener(RadioEditListener(infiniteOptionRadioBtn, time_edit_text))
        infiniteOptionRadioBtn.setOnCheckedChangeListener(KeyboardToggleListener(time_radioButton, time_edit_text, wrapper))
        time_edit_text.setOnTouchListener(RadioCheckTouchListener(time_radioButton))
    }


    fun setupWindowInsets(
        activity: FragmentActivity,
        view: View,
        toolbar: Toolbar,
        startViews: Array<ViewPosition>,
        endViews: Array<ViewPosition>,
        bottomLayout: FrameLayout
    ) {
        // Only API 35 and above get the insets listener and bar appearance; on older versions the
        // views keep their layout padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val insetsListener = InsetsListener(toolbar, activity, startViews, endViews, bottomLayout)
            ViewCompat.setOnApplyWindowInsetsListener(
                view, insetsListener
            )
            val windowInsetsController = WindowInsetsControllerCompat(
                activity.window,
                activity.window.decorView
            )
            // Status bar icons stay light; navigation bar icons turn dark only when the themed
            // text color is exactly opaque black.
            windowInsetsController.isAppearanceLightStatusBars = false
            val textColor = activity.getColor(R.color.textColor)
            windowInsetsController.isAppearanceLightNavigationBars = textColor == Color.BLACK
        }
    }

    fun showMessageById(activity: Activity, messageId: Int) {
        val message = activity.getString(messageId)
        showDialog(activity, null, message)
    }

    fun showDialog(activity: Activity, title: String?, msg: String) {
        val dialogBuilder = AlertDialog.Builder(activity, R.style.ThemeDialogRoundedCorners)
        if (title != null) {
            dialogBuilder.setTitle(title)
        }
        dialogBuilder.setMessage(msg)
        // A null listener means OK simply dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.ok, null)
        dialogBuilder.show()
    }
}
