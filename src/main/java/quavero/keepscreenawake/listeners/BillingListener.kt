/*
 * Billing callbacks whose behavior is picked by the type number passed in. Type 0 handles the
 * first connection: on success it queries in-app purchases and refreshes the product list through
 * a type 3 listener. Any other type, once connected, queries product details with a type 1
 * listener, which stores the list, looks up the full-version product and starts the purchase
 * check, or posts message 1 to the main thread when that product is missing.
 */
package quavero.keepscreenawake.listeners

import android.os.Handler
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

class BillingListener(
    private val owner: BillingManager,
    private val type: Int
) : BillingClientStateListener, ProductDetailsResponseListener {

    private fun onConnected(billingResult: BillingResult) {
        // responseCode 0 is BillingResponseCode.OK; on any other code a type 0 listener does
        // nothing further.
        if (billingResult.responseCode == 0) {
            val billing = owner
            val purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build()
            billing.billingClient.queryPurchasesAsync(purchasesParams, PurchasesResponseHandler(billing))
            billing.billingClient.queryProductDetailsAsync(
                billing.buildQueryParams(),
                BillingListener(billing, 3)
            )
        }
    }

    private fun onProductsLoaded(billingResult: BillingResult, result: QueryProductDetailsResult) {
        val billing = owner

        // A failed detail query is reported through reportConnectionResult and leaves the stored
        // list unchanged.
        if (billingResult.responseCode != 0) {
            BillingManager.reportConnectionResult(billing, billingResult)
            return
        }

        // The clear and addAll run under the list's own lock, so another thread locking the same
        // list never sees it half filled.
        synchronized(billing.productList) {
            billing.productList.clear()
            billing.productList.addAll(result.productDetailsList)
        }

        val allProducts: List<ProductDetails> = result.productDetailsList
        var targetProduct: ProductDetails? = null
        for (element in allProducts) {
            val product = element
            if (product.productId == billing.fullVersionProductId) {
                targetProduct = product
                break
            }
        }

        if (targetProduct != null) {
            billing.launchPurchaseCheck(targetProduct)
        } else {
            val ctx = billing.appContext
            // Posting to the main looper runs the message on the UI thread, whichever thread
            // delivered this callback.
            Handler(ctx.mainLooper).post(
                MessageRunnable(billing, 1)
            )
        }
    }

    override fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult) {
        when (type) {
            1 -> onProductsLoaded(billingResult, result)
            else -> {
                // failures are ignored here
                if (billingResult.responseCode == 0) {
                    val billing = owner
                    synchronized(billing.productList) {
                        billing.productList.clear()
                        billing.productList.addAll(result.productDetailsList)
                    }
                }
            }
        }
    }

    private fun doNothing() = Unit

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (type) {
            0 -> onConnected(billingResult)
            else -> {
                // A successful reconnect for types other than 0 fetches product details again, and
                // a failure is reported.
                if (billingResult.responseCode == 0) {
                    val billing = owner
                    billing.billingClient.queryProductDetailsAsync(
                        billing.buildQueryParams(),
                        BillingListener(billing, 1)
                    )
                } else {
                    val billing = owner
                    BillingManager.reportConnectionResult(billing, billingResult)
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // A type 0 listener ignores disconnection; other types post message 0 to the main thread.
        when (type) {
            0 -> doNothing()
            else -> {
                val billing = owner
                val ctx = billing.appContext
                Handler(ctx.mainLooper).post(
                    MessageRunnable(billing, 0)
                )
            }
        }
    }
}
