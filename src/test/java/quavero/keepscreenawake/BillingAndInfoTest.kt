/*
 * Drives the billing flow and the info screens through the real activities under Robolectric,
 * where no store is reachable. Purchases and product details are built from JSON and fed straight
 * to the response handlers. State changes are caught with a LocalBroadcastManager receiver, and
 * dialogs are checked through their message text. Other tests follow links and rows to the terms,
 * privacy, license, about and help screens, the rate row and the toolbar's share and more-apps
 * items.
 */
package quavero.keepscreenawake

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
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
import org.robolectric.shadows.ShadowToast
import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils
import quavero.keepscreenawake.listeners.BillingManager
import quavero.keepscreenawake.listeners.PurchaseState
import quavero.keepscreenawake.listeners.PurchasesResponseHandler

@RunWith(RobolectricTestRunner::class)
class BillingAndInfoTest : AppTest() {

    /**
     * Reads the message of the newest AppCompat dialog; the !! fails the test if that dialog has
     * no message view.
     */
    private fun message(): String = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * purchaseState 0 is read as completed and 4 as pending, as the tests below assert; only the
     * state varies between calls.
     */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"quavero.keepscreenawake","productId":"full.version","purchaseTime":1,"purchaseState":$state,"purchaseToken":"token","acknowledged":false}""",
        "signature")

    private fun toolbarMenu(activity: MainActivity) = activity.findViewById<Toolbar>(R.id.tool_bar).menu

    /**
     * Returns a live list that fills as broadcasts arrive; LocalBroadcastManager delivers through
     * the main looper, so entries appear only after idle().
     */
    private fun stateBroadcasts(): MutableList<String> {
        val seen = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(intent.action!!) }
        }, IntentFilter("ACTION_APP_STATE_CHANGED"))
        return seen
    }

    @Test
    fun buyingReconnectsAndShowsTheStoresAnswer() {
        val activity = startMain().get()
        toolbarMenu(activity).performIdentifierAction(R.id.upgrade, 0)
        idle()
        assertTrue(message().startsWith(app.getString(R.string.buy_full_version_to_unlock_all_features)))
        // Kept to show that buying replaces the billing client, that is, reconnects, instead of
        // reusing the old one.
        val before = BillingManager.instance!!.billingClient
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(before !== BillingManager.instance!!.billingClient)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_layout).visibility)
        // The connection ends with response code 3 here, so the dialog shows the unavailable text,
        // a newline, the error code label and 3, and the progress layout is hidden again.
        assertEquals(app.getString(R.string.billing_service_unavailable) + "\n" + app.getString(R.string.error_code) + ": 3", message())
    }

    @Test
    fun buyRowAndLockedFeatureLeadToTheBuyDialogWithThePriceWhenKnown() {
        val billing = BillingManager.instance!!
        // ProductDetails has no public constructor, so its String constructor is opened by
        // reflection; priceAmountMicros 1990000 is 1990000 / 1000000 = 1.99 in EUR, matching the
        // formatted price.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
            """{"productId":"full.version","type":"inapp","title":"Full","name":"Full","description":"Full",
               "oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"EUR","formattedPrice":"€1.99"}}""")
        // Added before the screen starts, so the buy dialog can show the price.
        billing.productList.add(details)
        val activity = startMain().get()
        activity.findViewById<TextView>(R.id.buy_txt).performClick()
        assertTrue(message().contains("${app.getString(R.string.price)}: €1.99"))

        activity.findViewById<TextView>(R.id.theme_text).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertTrue(message().startsWith(app.getString(R.string.this_feature_locked_to_unlock)))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button starts the purchase, which ends in the same unavailable message.
        assertTrue(message().startsWith(app.getString(R.string.billing_service_unavailable)))

        // Once the state is full, the buy row shows a plain notice instead of an offer.
        billing.setPurchaseState(PurchaseState.FULL)
        activity.findViewById<TextView>(R.id.buy_txt).performClick()
        assertEquals(app.getString(R.string.you_already_have_full_version), message())
    }

    @Test
    fun startConnectsAndQueriedPurchasesSetTheCachedState() {
        val activity = startMain().get()
        val billing = activity.inAppPurchaseHandler
        assertTrue(billing === BillingManager.instance)
        // The store is unavailable here: the state stays unknown and the cache decides.
        assertEquals(0, billing.stateCode.get())
        val broadcasts = stateBroadcasts()
        val keys = AppSettings()

        // A pending purchase (purchaseState 4) sets stateCode 3, a completed one sets 2 and an
        // empty list sets 1; a completed one also sets the cached value that isKnownValue reads,
        // and the empty list clears it.
        PurchasesResponseHandler(billing).onQueryPurchasesResponse(result(0), mutableListOf(purchase(4)))
        assertEquals(3, billing.stateCode.get())
        PurchasesResponseHandler(billing).onQueryPurchasesResponse(result(0), mutableListOf(purchase(0)))
        assertEquals(2, billing.stateCode.get())
        assertTrue(AppUtils.isKnownValue(prefs, keys))
        PurchasesResponseHandler(billing).onQueryPurchasesResponse(result(0), mutableListOf())
        assertEquals(1, billing.stateCode.get())
        assertFalse(AppUtils.isKnownValue(prefs, keys))
        // A failed query changes nothing.
        PurchasesResponseHandler(billing).onQueryPurchasesResponse(result(6), mutableListOf(purchase(0)))
        assertEquals(1, billing.stateCode.get())
        idle()
        // Exactly two broadcasts are expected from the four query results above, and they arrive
        // only after idle().
        assertEquals(listOf("ACTION_APP_STATE_CHANGED", "ACTION_APP_STATE_CHANGED"), broadcasts)
    }

    @Test
    fun updatedPurchasesShowPendingOrSuccess() {
        val activity = startMain().get()
        val billing = activity.inAppPurchaseHandler
        // Set visible first, so the test can see the purchase update hide it.
        activity.progressLayout.visibility = View.VISIBLE
        billing.onPurchasesUpdated(result(0), mutableListOf(purchase(4)))
        idle()
        assertEquals(3, billing.stateCode.get())
        assertEquals(app.getString(R.string.purchase_pending), message())
        assertEquals(View.GONE, activity.progressLayout.visibility)

        activity.progressLayout.visibility = View.VISIBLE
        billing.onPurchasesUpdated(result(0), mutableListOf(purchase(0)))
        idle()
        assertEquals(2, billing.stateCode.get())
        assertEquals(View.GONE, activity.progressLayout.visibility)
        assertEquals(app.getString(R.string.purchase_success), message())
        assertTrue(AppUtils.isKnownValue(prefs, AppSettings()))
        // The read defaults to true, so false proves the successful purchase wrote this key.
        assertFalse(prefs.getBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", true))
    }

    @Test
    fun eachBillingResponseCodeHasItsMessage() {
        val activity = startMain().get()
        // Each code maps to its text. The message is that text, a newline, the error code label,
        // ': ' and the code; for example, code -3 gives the time-out text followed by the label
        // and ': -3'.
        val codes = mapOf(-1 to R.string.service_disconnected, -2 to R.string.feature_not_supported,
            -3 to R.string.service_time_out, 3 to R.string.billing_service_unavailable, 6 to R.string.error_occurred_try_again_later)
        for ((code, text) in codes) {
            activity.progressLayout.visibility = View.VISIBLE
            // reportConnectionResult is called directly, so no real connection is needed to reach
            // each message.
            BillingManager.reportConnectionResult(activity.inAppPurchaseHandler, result(code))
            idle()
            assertTrue(message().startsWith(app.getString(text) + "\n"))
            assertTrue(message().endsWith(app.getString(R.string.error_code) + ": " + code))
            assertEquals(View.GONE, activity.progressLayout.visibility)
        }
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirScreens() {
        // Built without startMain, so k7 is unset and the start screen with its terms and privacy
        // links is shown.
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = start.findViewById<TextView>(R.id.textView7)
        // The test expects the first clickable span to open the terms and the second the privacy
        // policy.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        spans[0].onClick(text)
        val terms = shadowOf(start).nextStartedActivity
        assertEquals(ActivityTerms::class.java.name, terms.component!!.className)
        spans[1].onClick(text)
        assertEquals(ActivityPrivacy::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)

        // The recorded intent is replayed to build the terms screen, whose toolbar title comes
        // from the terms string.
        val screen = Robolectric.buildActivity(ActivityTerms::class.java, terms).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.text).text.contains("TERMS OF SERVICE"))
        assertEquals(app.getString(R.string.terms), screen.supportActionBar!!.title)
    }

    @Test
    fun aboutShowsTheVersionAndOpensLicensesPrivacyAndTerms() {
        val main = startMain().get()
        main.findViewById<TextView>(R.id.about_txt).performClick()
        val about = Robolectric.buildActivity(ActivityAbout::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Expects the build's version name 1.0 after the version label.
        assertEquals("${app.getString(R.string.version)}: 1.0", about.findViewById<TextView>(R.id.version_text).text.toString())
        // Each about row must start its own screen; nextStartedActivity pops one recorded intent
        // per click.
        val targets = mapOf(R.id.licenses_text to ActivityLicense::class.java, R.id.privacy_text to ActivityPrivacy::class.java, R.id.terms_text to ActivityTerms::class.java)
        for ((id, target) in targets) {
            about.findViewById<TextView>(id).performClick()
            assertEquals(target.name, shadowOf(about).nextStartedActivity.component!!.className)
        }
        // The licenses and privacy screens are built without an intent, which they accept.
        val licenses = Robolectric.buildActivity(ActivityLicense::class.java).setup().get()
        assertTrue(licenses.findViewById<TextView>(R.id.text).text.contains("Apache License"))
        val privacy = Robolectric.buildActivity(ActivityPrivacy::class.java).setup().get()
        assertTrue(privacy.findViewById<TextView>(R.id.text).text.contains("PRIVACY POLICY"))
    }

    @Test
    fun helpShowsTheTileItems() {
        val main = startMain().get()
        main.findViewById<TextView>(R.id.help_txt).performClick()
        val help = Robolectric.buildActivity(ActivityHelp::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Only checks that the four tile item views n0 to n3 exist in the layout.
        for (id in intArrayOf(R.id.n0, R.id.n1, R.id.n2, R.id.n3)) assertNotNull(help.findViewById(id))
    }

    @Test
    fun rateRowShowsAfterFiveLaunchesAndFiveDaysAndOpensTheStore() {
        // k5 holds the launch count and k6 the show-rate flag, the same keys as
        // AppSettings.launchCount and showRateDialog.
        prefs.edit().putInt("k5", 4).commit()
        // With k6 unset the rate row isn't in the view tree at all, so findViewById returns null.
        assertNull(startMain().get().findViewById(R.id.rate_txt))
        prefs.edit().putBoolean("k6", true).commit()
        val activity = startMain().get()
        activity.findViewById<TextView>(R.id.rate_txt).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The store intent comes wrapped in a chooser under EXTRA_INTENT; this typed getter needs
        // API 33 or later.
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://play.google.com/store/apps/details?id=quavero.keepscreenawake", target.dataString)
        // Opening the store also writes k6 false, so the row isn't offered again.
        assertFalse(prefs.getBoolean("k6", true))

        // Sets the first install time to now; together with k6 already cleared above, the row
        // stays hidden even at 20 launches.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        prefs.edit().putInt("k5", 20).commit()
        assertNull(startMain().get().findViewById(R.id.rate_txt))
    }

    @Test
    fun menuSharesTheStoreLinkAndOpensMoreApps() {
        val activity = startMain().get()
        val menu = toolbarMenu(activity)
        assertNotNull(menu.findItem(R.id.share))
        val model = Class.forName("androidx.appcompat.widget.ActivityChooserModel")
        // The share item's intent lives in AppCompat's hidden ActivityChooserModel, reached by
        // reflection under the history file name share_history.xml.
        val share = model.getMethod("get", Context::class.java, String::class.java).apply { isAccessible = true }.invoke(null, activity, "share_history.xml")
        val intent = model.getMethod("getIntent").apply { isAccessible = true }.invoke(share) as Intent
        assertEquals("${app.getString(R.string.app_name)} https://play.google.com/store/apps/details?id=quavero.keepscreenawake", intent.getStringExtra(Intent.EXTRA_TEXT))

        menu.performIdentifierAction(R.id.more_apps, 0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // From here on Robolectric only lets startActivity succeed when some activity resolves the
        // intent, so the second more-apps tap fails and shows the toast.
        shadowOf(app).checkActivities(true)
        menu.performIdentifierAction(R.id.more_apps, 0)
        assertEquals(app.getString(R.string.no_suitable_app_for_action), ShadowToast.getTextOfLatestToast())
    }
}
