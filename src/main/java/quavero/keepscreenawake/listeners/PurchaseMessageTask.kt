package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import android.view.View
import androidx.preference.PreferenceManager

/**
 * Shows a purchase message:
 *
 * 1. mode = 0: hides the progress view and shows the message; on the purchase success message the new state alert is turned off
 * 2. other modes: hides the progress view and shows the message as an error
 */
class PurchaseMessageTask(
        private val inAppPurchaseHandler: BillingManager,
        private val message: String, private val mode: Int
) : Runnable {

    /**
     * Nothing is shown when the billing manager has no activity.
     */
    override fun run() {
        // Show message according to mode
        when (mode) {
            0 -> {
                val ctx = inAppPurchaseHandler.appContext
                val mainActivity = inAppPurchaseHandler.activity
                mainActivity?.let {
                    it.progressLayout?.visibility = View.GONE
                    AppUtils.showDialog(it, null, message)
                    // The check compares text, so the message must equal the purchase_success
                    // string exactly for the alert flag to be cleared.
                    if (message == ctx.getString(R.string.purchase_success)) {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
                        val editor = preferences.edit()
                        editor.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", false)
                        editor.apply()
                    }
                }
            }
            else -> {
                val mainActivity = inAppPurchaseHandler.activity
                if (mainActivity != null) {
                    // progressLayout may be null; then only the error dialog is shown.
                    mainActivity.progressLayout?.visibility = View.GONE
                    inAppPurchaseHandler.activity
                            ?.let { AppUtils.showDialog(it, inAppPurchaseHandler.appContext.getString(R.string.error), message) }
                }
            }
        }
    }
}
