/*
 * Shows BillingManager messages on the main thread, chosen by type: 0 is a connection failure, 1
 * is a product-details error, 2 is a pending purchase, and any other value means the full version
 * is already owned. Each branch does nothing when the manager has no activity, and each hides the
 * activity's progress layout.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import android.view.View
import androidx.preference.PreferenceManager

internal class MessageRunnable(
    private val mgr: BillingManager,
    private val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> mgr.activity?.let {
                val msg = mgr.appContext.getString(R.string.connection_failed)
                AppUtils.showDialog(it, null, msg)
                mgr.activity?.progressLayout?.visibility = View.GONE
            }
            1 -> mgr.activity?.let {
                it.progressLayout?.visibility = View.GONE
                val title = mgr.appContext.getString(R.string.error)
                val msg = mgr.appContext.getString(R.string.error_while_getting_product_details)
                mgr.activity?.let { act ->
                    AppUtils.showDialog(act, title, msg)
                }
            }
            2 -> mgr.activity?.let {
                val msg = mgr.appContext.getString(R.string.purchase_pending)
                AppUtils.showDialog(it, null, msg)
                mgr.activity?.progressLayout?.visibility = View.GONE
            }
            else -> mgr.activity?.let {
                val msg = mgr.appContext.getString(R.string.you_already_have_full_version) +
                        " " + mgr.appContext.getString(R.string.full_version_activated)
                AppUtils.showDialog(it, null, msg)
                mgr.activity?.progressLayout?.visibility = View.GONE
                val pref = PreferenceManager.getDefaultSharedPreferences(mgr.appContext)
                val editor = pref.edit()
                editor.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", false)
                editor.apply()
            }
        }
    }
}
