/*
 * Handles clicks in the main screen's dialogs, with the action number given at construction
 * choosing the response: start the full-version purchase, request the notification permission,
 * open the overlay permission screen, save a theme choice, uncheck the start switch, or, for any
 * other value, open ActivityHelp. Action 3 is the list listener of SettingsClickListener's theme
 * dialog, so its which values follow that dialog's row order. Actions 4 and 5 are the Cancel and
 * Allow buttons of CheckedChangeListener's permission dialog.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.ActivityHelp
import quavero.keepscreenawake.R
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.View
import androidx.core.content.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams

class DialogClickListener(private val fragment: MainFragment, private val action: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {//purchase full version
                val handler = fragment.inAppPurchaseHandler
                handler.activity?.progressLayout?.visibility = View.VISIBLE
                // The lookup holds the productList monitor, and firstOrNull gives null when no
                // product has fullVersionProductId.
                val details = synchronized(handler.productList) {
                    handler.productList.firstOrNull { it.productId == handler.fullVersionProductId }
                }
                // The purchase starts only when the client is connected and the product details
                // are loaded; otherwise the client is rebuilt and the result goes to
                // BillingListener with code 2.
                if (handler.billingClient.isReady && details != null) {
                    handler.launchPurchaseCheck(details)
                } else {
                    // Reconnect with a fresh client before the purchase can be started
                    handler.billingClient.endConnection()
                    // The field is replaced, so later uses of handler.billingClient reach the new
                    // client. The handler itself is registered as the purchases-updated listener,
                    // and pending one-time purchases are enabled.
                    handler.billingClient = BillingClient.newBuilder(handler.appContext)
                        .setListener(handler)
                        .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                        )
                        .enableAutoServiceReconnection()
                        .build()
                    handler.billingClient.startConnection(BillingListener(handler, 2))
                }
            }

            1 -> {
                fragment.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            2 -> {
                val intent = Intent(ACTION_MANAGE_OVERLAY_PERMISSION)
                // The package: URI limits the overlay settings screen to this app.
                intent.data = Uri.parse("package:${fragment.requireContext().packageName}")
                try {
                    fragment.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AppUtils.showMessageById(fragment.requireContext() as Activity, R.string.direction_to_draw_permission_failed)
                }
            }

            3 -> {
                // A non-premium user's pick is dropped: the list dialog closes, the locked-feature
                // dialog opens, and the stored theme stays as it was.
                if (!AppUtils.isPremiumUser(
                        fragment.inAppPurchaseHandler,
                        fragment.sharedPreferences,
                        fragment.prefKeys
                    )
                ) {
                    dialog.dismiss()
                    fragment.showFeatureLockedDialog()
                    return
                }

                // Row order matches SettingsClickListener's theme list, so tapping row 1 (dark)
                // stores "d", and row 0 or any other index stores "l".
                val mode = when (which) {
                    1 -> "d"
                    2 -> "a"
                    else -> "l"
                }

                fragment.sharedPreferences.edit(commit = false) { putString(fragment.prefKeys.theme, mode) }
                dialog.dismiss()
                // edit(commit = false) has already applied the change in memory, so
                // applyThemeFromPrefs reads the new mode.
                AppUtils.applyThemeFromPrefs(fragment.sharedPreferences, fragment.prefKeys)
            }

            4 -> {
                // This clears startSwitch so that it no longer shows as on after Cancel.
                fragment.startSwitch!!.isChecked = false
            }

            5 -> {
                val intent = Intent(ACTION_MANAGE_OVERLAY_PERMISSION)
                intent.data = Uri.parse("package:${fragment.requireContext().packageName}")
                try {
                    fragment.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AppUtils.showMessageById(fragment.requireContext() as Activity, R.string.direction_to_draw_permission_failed)
                }
            }

            else -> {
                fragment.startActivity(Intent(fragment.requireActivity(), ActivityHelp::class.java))
            }
        }
    }
}
