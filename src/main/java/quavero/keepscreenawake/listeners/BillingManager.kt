/*
 * Wraps a Play Billing client for one in-app product, "full.version", and keeps the resulting
 * purchase state as a number in stateCode. The constructor builds the client with itself as the
 * purchase listener and starts the connection, and the companion holds a single instance.
 * Purchases arrive in onPurchasesUpdated. launchPurchaseCheck queries owned purchases on a
 * coroutine: it reports an owned or pending purchase, or else opens the billing flow on the main
 * thread. A FULL state is saved through AppUtils and announced with a local broadcast, and user
 * messages are posted to the main looper.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.MainActivity
import quavero.keepscreenawake.R
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

class BillingManager(context: Context) : PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener {
    var billingClient: BillingClient
    /**
     * Stays null until assigned. While it is null, purchase alerts and the billing flow are
     * skipped.
     */
    var activity: MainActivity? = null
    val stateTracker: AppSettings
    /**
     * Holds 0 for unknown, 1 for free, 2 for full and 3 for pending, as setPurchaseState maps
     * them. It is written both from billing callbacks and from a GlobalScope coroutine.
     */
    var stateCode: AtomicInteger
    /**
     * The application context is kept so that this long-lived instance does not hold the context
     * passed in.
     */
    val appContext: Context = context.applicationContext
    val fullVersionProductId: String
    val productList = ArrayList<ProductDetails>()
    /**
     * Holds the most recent purchase check, which is replaced on each launchPurchaseCheck call.
     */
    private var purchaseJob: Job? = null

    init {
        stateTracker = AppSettings()
        stateCode = AtomicInteger(0)
        fullVersionProductId = "full.version"
        //create billingClient
        val builder = BillingClient.newBuilder(appContext)
        this.billingClient = builder.setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        // The connection result goes to BillingListener with type 0.
        this.billingClient.startConnection(BillingListener(this, 0))
    }

    /**
     * Acts only on an OK result with a non-null list. For each full-version purchase, PURCHASED
     * sets FULL, stores it, broadcasts and acknowledges if needed, while PENDING only sets the
     * pending state. Any other purchase state gives no message.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                if (!purchase.products.contains(fullVersionProductId))
                    continue

                var alertMsg: String? = null
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    alertMsg = this.appContext.getString(R.string.purchase_success)
                    this.setPurchaseState(PurchaseState.FULL)
                    val pref = PreferenceManager.getDefaultSharedPreferences(appContext)
                    val isKnown = AppUtils.isKnownValue(pref, stateTracker)
                    // SHOW_NEW_STATE_ALERT_B_PREF_KEY is raised only when isKnownValue returns
                    // false; MessageRunnable type 3 clears it again.
                    if (!isKnown) {
                        val edit = pref.edit()
                        edit.putBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", true)
                        edit.apply()
                    }
                    AppUtils.saveRandomNumber(pref, stateTracker, PurchaseState.FULL)
                    this.sendStateBroadcast()
                    // Acknowledging is needed because Play Billing refunds purchases that stay
                    // unacknowledged for three days. Already-acknowledged purchases are skipped.
                    if (!purchase.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                        this.billingClient.acknowledgePurchase(params.build(), this)
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    // Confirm to the user that they've started the pending purchase.
                    alertMsg = this.appContext.getString(R.string.purchase_pending)
                    this.setPurchaseState(PurchaseState.PURCHASE_PENDING)
                }
                // The message is posted to the main thread as PurchaseMessageTask type 0, and only
                // while an activity is attached.
                activity?.let {
                    if (alertMsg != null)
                        Handler(appContext.mainLooper).post(
                            PurchaseMessageTask(
                                this,
                                alertMsg, 0
                            )
                        )
                }
            }
        }
    }

    /**
     * The acknowledgement result is ignored, so a failed acknowledge is neither retried nor
     * reported.
     */
    override fun onAcknowledgePurchaseResponse(responseCode: BillingResult) {
    }

    /**
     * Builds a details query that holds only the full-version product, typed as a one-time INAPP
     * product.
     */
    fun buildQueryParams(): QueryProductDetailsParams {
        val products = ArrayList<Product>(1)
        products.add(
            Product.newBuilder()
                .setProductId(fullVersionProductId)
                .setProductType(ProductType.INAPP)
                .build()
        )
        return QueryProductDetailsParams.newBuilder().setProductList(products).build()
    }

    /**
     * Any listener for "ACTION_APP_STATE_CHANGED" is told to re-read the state.
     * LocalBroadcastManager delivers only within this app process.
     */
    fun sendStateBroadcast() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(appContext)
        localBroadcastManager?.sendBroadcast(
            Intent("ACTION_APP_STATE_CHANGED")
        )
    }

    /**
     * The else branch maps any PurchaseState not listed here to 0.
     */
    fun setPurchaseState(state: PurchaseState) {
        when (state) {
            PurchaseState.FREE -> stateCode.set(1)
            PurchaseState.FULL -> stateCode.set(2)
            PurchaseState.PURCHASE_PENDING -> stateCode.set(3)
            else -> stateCode.set(0)
        }
    }

    /**
     * Cancels any earlier check, so that only the newest one goes on to open a billing flow. The
     * job runs on GlobalScope, so it is not tied to the activity's lifecycle.
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun launchPurchaseCheck(details: ProductDetails) {
        try {
            purchaseJob?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        purchaseJob = GlobalScope.launch {
            checkPurchase(details)
        }
    }

    companion object {
        var instance: BillingManager? = null
            private set

        /**
         * Each call replaces the previous instance without ending its client connection.
         */
        fun init(activity: Context) {
            instance = BillingManager(activity)
        }

        /**
         * Turns a failed connection result into a localized message with the numeric code
         * appended, such as "<text>\n<error code label>: <code>". The timeout case has an extra
         * space after the newline. Codes not listed here get the generic try-again text.
         */
        fun reportConnectionResult(mgr: BillingManager, responseCode: BillingResult) {
            val code = responseCode.responseCode
            val errorText: String = when (code) {
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    mgr.appContext.getString(R.string.service_disconnected) +
                            "\n" +
                            mgr.appContext.getString(R.string.error_code) +
                            ": " +
                            code
                }
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    mgr.appContext.getString(R.string.feature_not_supported) +
                            "\n" +
                            mgr.appContext.getString(R.string.error_code) +
                            ": " +
                            code
                }
                BillingResponseCode.SERVICE_TIMEOUT -> {
                    mgr.appContext.getString(R.string.service_time_out) + "\n " +
                            mgr.appContext.getString(R.string.error_code) +
                            ": " +
                            code
                }
                BillingResponseCode.BILLING_UNAVAILABLE -> {
                    mgr.appContext.getString(R.string.billing_service_unavailable) +
                            "\n" +
                            mgr.appContext.getString(R.string.error_code) +
                            ": " +
                            code
                }
                else -> mgr.appContext.getString(R.string.error_occurred_try_again_later) +
                        "\n" +
                        mgr.appContext.getString(R.string.error_code) +
                        ": " +
                        code
            }

            // The message is shown on the main looper as PurchaseMessageTask type 1, because this
            // may be called off the main thread.
            val handler = Handler(mgr.appContext.mainLooper)
            handler.post(PurchaseMessageTask(mgr, errorText, 1))
        }
    }

    /**
     * The first full-version purchase that is pending or purchased decides the outcome and
     * returns, after posting MessageRunnable type 2 or type 3. A non-OK result, no matching
     * purchase or any other state falls through to opening the billing flow.
     */
    private suspend fun checkPurchase(productDetails: ProductDetails) {
        // queryPurchasesAsync is the suspending extension; its result is read back on the
        // coroutine's own dispatcher.
        val result = withContext(Dispatchers.IO) {
            // "inapp" is the same value as ProductType.INAPP.
            val params = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
            billingClient.queryPurchasesAsync(params)
        }
        if (result.billingResult.responseCode == BillingResponseCode.OK) {
            for (purchase in result.purchasesList)
                if (purchase.products.contains(fullVersionProductId)) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        setPurchaseState(PurchaseState.PURCHASE_PENDING)
                        Handler(appContext.mainLooper).post(
                            MessageRunnable(
                                this,
                                2
                            )
                        )
                        return
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        setPurchaseState(PurchaseState.FULL)
                        val pref = PreferenceManager.getDefaultSharedPreferences(appContext)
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
                        sendStateBroadcast()
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                            billingClient.acknowledgePurchase(params.build(), this)
                        }
                        Handler(appContext.mainLooper).post(
                            MessageRunnable(
                                this,
                                3
                            )
                        )
                        return
                    }
                }
        }

        // The billing flow must be launched from the main thread with an activity, so it is posted
        // and then skipped if the activity has gone by the time it runs.
        Handler(appContext.mainLooper)
            .post {
                if (activity == null) return@post
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )
                    )
                    .build()
                // The returned result is ignored; the outcome of the flow comes back through
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(activity!!, flowParams)
            }
    }
}
