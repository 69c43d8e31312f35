/*
 * Receives a purchases query result and sets the manager's state from it. The first full-version
 * purchase that is PURCHASED or PENDING decides the state and returns. An OK result with no such
 * purchase, including an empty list, sets FREE, saves it and broadcasts it. A non-OK result leaves
 * stateCode unchanged.
 */
package quavero.keepscreenawake.listeners

import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

class PurchasesResponseHandler(private val mgr: BillingManager) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(purchasesResult: BillingResult, purchaseList: MutableList<Purchase>) {
        val context = mgr.appContext
        val stateTracker = mgr.stateTracker
        if (purchasesResult.responseCode == BillingResponseCode.OK) {
            for (purchase in purchaseList) {
                if (purchase.products.contains(mgr.fullVersionProductId))
                    // Purchases of other products, and full-version purchases in any other state,
                    // fall through to the next item.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        mgr.setPurchaseState(PurchaseState.FULL)
                        val pref = PreferenceManager.getDefaultSharedPreferences(context)
                        val isKnown = AppUtils.isKnownValue(pref, stateTracker)
                        if (!isKnown) {
                            val edit = pref.edit()
                            edit.putBoolean(
                                "SHOW_NEW_STATE_ALERT_B_PREF_KEY",
                                true
                            )
                            edit.apply()
                        }
                        AppUtils.saveRandomNumber(pref, stateTracker, PurchaseState.FULL)
                        mgr.sendStateBroadcast()
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)

                            mgr.billingClient.acknowledgePurchase(params.build(), mgr)
                        }
                        // Returning skips the FREE fallback below.
                        return
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        mgr.setPurchaseState(PurchaseState.PURCHASE_PENDING)
                        // Unlike FULL and FREE, the pending state is neither saved nor broadcast.
                        return
                    }
            }
            mgr.setPurchaseState(PurchaseState.FREE)
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            AppUtils.saveRandomNumber(pref, stateTracker, PurchaseState.FREE)
            mgr.sendStateBroadcast()
        }
    }
}
