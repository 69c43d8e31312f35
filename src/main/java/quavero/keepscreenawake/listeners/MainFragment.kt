/*
 * Builds and runs the main settings screen: a start switch that mirrors whether the keep-awake
 * service is running, a quick settings tile toggle, timer, theme and other setting rows, and
 * dialogs for buying the full version and asking for notification permission. onCreateView
 * inflates the layout, restores the progress overlay's visibility and attaches listener objects
 * that carry this fragment and a numeric code to each row. onResume syncs the switch, starts a 700
 * ms polling loop and registers a local receiver for "started" and "stopped"; onPause undoes all
 * three, so none outlives the visible state. The remaining public methods show dialogs and switch
 * the tile component on or off.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.MainActivity
import quavero.keepscreenawake.R
import quavero.keepscreenawake.ServiceKeepScreenAwake
import quavero.keepscreenawake.ServiceQuickSettingsTile
import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.NumberFormat

class MainFragment: Fragment() {

    /**
     * Nullable because onDestroyView clears it; the polling runnable checks it and stops reposting
     * once it is null.
     */
    var startSwitch: SwitchMaterial? = null
    var timeText: TextView? = null
    lateinit var numberFormat: NumberFormat
    /**
     * Non-null only between onResume and onPause, which registers and unregisters it with
     * LocalBroadcastManager.
     */
    var statusReceiver: StateBroadcastReceiver? = null
    /**
     * Created once, on the main looper, in the first onResume and kept across pauses; only its
     * callbacks are removed.
     */
    var handler: Handler? = null
    /**
     * Rebuilt in each onResume and cleared in onPause after its pending posts are removed.
     */
    var updateRunnable: Runnable? = null
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Passed to AppUtils.isPremiumUser together with the billing handler and preferences.
     */
    val prefKeys = AppSettings()
    /**
     * Borrowed from the hosting MainActivity in onCreateView, so it is not usable before the view
     * is created.
     */
    lateinit var inAppPurchaseHandler: BillingManager
    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires
     * registration before the fragment is started. Only a denial shows a message; a grant needs no
     * action here.
     */
    val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ) { isGranted: Boolean -> // Handle the result: granted (true) or denied (false)
        if (!isGranted) {
            // Permission denied
            AppUtils.showMessageById(requireContext() as Activity, R.string.you_can_enable_permission_in_settings)
        }
    }
    /**
     * Bundle key shared by onSaveInstanceState and onCreateView for the progress overlay's
     * visibility.
     */
    val visibilityKey = "p_l_key"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host activity must be MainActivity; any other host makes this cast throw
        // ClassCastException.
        inAppPurchaseHandler = (requireContext() as MainActivity).inAppPurchaseHandler
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
        val rootView: View = inflater.inflate(R.layout.activity_main, container, false)

        val toolbar = rootView.findViewById<Toolbar>(R.id.tool_bar)
        val scrollView = rootView.findViewById<NestedScrollView>(R.id.scroll_view)
        val progressLayout = rootView.findViewById<View>(R.id.progress_layout)
        val pagePadding = resources.getDimensionPixelSize(R.dimen.listHorizontalMargin)
        // The same array is passed for both position parameters of setupWindowInsets below.
        val windowInsetLParams = arrayOf(
            ViewPosition(scrollView, pagePadding, pagePadding, false),
            ViewPosition(progressLayout, 8, 8, true)
        )
        AppUtils.setupWindowInsets(requireActivity(), rootView, toolbar, windowInsetLParams, windowInsetLParams, scrollView)

        (requireContext() as AppCompatActivity).setSupportActionBar(toolbar)

        // Locale-aware formatter used by onResume for the minute count, so 1000 shows as "1,000"
        // in an English locale.
        numberFormat = NumberFormat.getNumberInstance()
        (requireContext() as MainActivity).progressLayout = progressLayout
        // recover progress visibility
        // Restores the flag written by onSaveInstanceState. On a fresh start the layout keeps its
        // inflated visibility.
        if(savedInstanceState != null) {
            val progressLayout = (requireContext() as MainActivity).progressLayout
            val visible = savedInstanceState.getBoolean(visibilityKey)
            if(visible) {
                progressLayout.visibility = View.VISIBLE
            } else {
                progressLayout.visibility = View.GONE
            }
        }

        startSwitch = rootView.findViewById<SwitchMaterial>(R.id.start_switch)
        timeText = rootView.findViewById<TextView>(R.id.time_text)
        // Code 3 is the timer row; the other rows below use their own codes.
        timeText!!.setOnClickListener(SettingsClickListener(this, 3))

        var parentLayout: ViewGroup? = null
        // The tile exists only on API 24 and up; older systems get the tile row removed, and
        // parentLayout is kept for reuse further down.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val enableTileSwitch = rootView.findViewById<SwitchMaterial>(R.id.enable_tile_switch)
            val premiumUser = AppUtils.isPremiumUser(inAppPurchaseHandler, sharedPreferences, prefKeys)
            // Non-premium users always see the switch unchecked, and the tile component is
            // disabled each time this view is created.
            var checked = premiumUser
            if(premiumUser) {
                val tileCpn = ComponentName(requireContext(), ServiceQuickSettingsTile::class.java)
                // Only an explicit ENABLED setting counts as checked; a component still in its
                // DEFAULT state reads as unchecked.
                checked = (requireContext().packageManager.getComponentEnabledSetting(tileCpn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            } else {
                setTileEnabled(false)
            }
            enableTileSwitch.isChecked = checked
            // Built after isChecked is set so the two-line label matches the switch state.
            enableTileSwitch.text = buildTileText(enableTileSwitch.isChecked)
            // Attached after the initial isChecked assignment so setting up the view does not fire
            // the listener.
            enableTileSwitch.setOnCheckedChangeListener(CheckedChangeListener(this, 2))
            val tileClickedText = rootView.findViewById<TextView>(R.id.when_tile_clicked_text)
            var txt = getString(R.string.when_tile_clicked) + ": "
            val showServiceSettings = sharedPreferences.getInt("k2", 0)
            // A stored 1 picks the service-settings label; any other value, including the default
            // 0, picks start service.
            txt += if(showServiceSettings == 1) getString(R.string.show_service_settings) else getString(R.string.start_service)
            tileClickedText.text = txt
            tileClickedText.setOnClickListener(SettingsClickListener(this, 2))
        } else {
            // tile service available only >= 24 (os)
            parentLayout = rootView.findViewById<LinearLayout>(R.id.parent_layout)
            parentLayout.removeView(rootView.findViewById(R.id.tile_layout))
        }

        val themeText = rootView.findViewById<TextView>(R.id.theme_text)
        // "d" selects dark and "a" follows the system; any other value, including the default "l",
        // shows light.
        val selectedTheme = sharedPreferences.getString("k3", "l")
        var themeTxtValue = getString(R.string.light)
        if(selectedTheme == "d") {
            themeTxtValue = getString(R.string.dark)
        } else if(selectedTheme == "a") {
            themeTxtValue = getString(R.string.follow_system)
        }
        themeText.text = getString(R.string.app_theme) + ": " + themeTxtValue
        themeText.setOnClickListener(SettingsClickListener(this, 4))

        rootView.findViewById<TextView>(R.id.buy_txt).setOnClickListener(SettingsClickListener(this, 5))
        rootView.findViewById<TextView>(R.id.about_txt).setOnClickListener(SettingsClickListener(this, 6))
        rootView.findViewById<TextView>(R.id.help_txt).setOnClickListener(SettingsClickListener(this, 7))
        var rateTxt = rootView.findViewById<TextView>(R.id.rate_txt)
        val installDate = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).firstInstallTime
        val showRateThanDays = 5
        // Five days is 5 × 86,400,000 = 432,000,000 ms, so an install at time T shows the rate row
        // from T + 432,000,000 onward.
        val showRateThanMilliSeconds = 86400000L * showRateThanDays
        val showRateThan = installDate + showRateThanMilliSeconds
        // if user has used app > 5 times and installed at least 5 days ago
        if(sharedPreferences.getInt("k5", 0) > 5 && System.currentTimeMillis() >= showRateThan) {
            rateTxt.setOnClickListener(SettingsClickListener(this, 0))
        } else {
            // hide
            if(parentLayout == null) parentLayout = rootView.findViewById<LinearLayout>(R.id.parent_layout)
            // The row and its divider are removed together so no stray divider is left.
            parentLayout?.removeView(rateTxt)
            parentLayout?.removeView(rootView.findViewById<View>(R.id.rate_divider))
        }

        return rootView
    }

    override fun onDestroyView() {
        // Clearing these stops the polling runnable and keeps the fragment from holding views
        // after they are destroyed.
        startSwitch = null
        timeText = null
        super.onDestroyView()
    }

    override fun onPause() {
        // A non-null handler means onResume has run and set updateRunnable, so the non-null
        // assertion holds here.
        if(handler != null) handler!!.removeCallbacks(updateRunnable!!)
        updateRunnable = null
        if(statusReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(statusReceiver!!)
            statusReceiver = null
        }
        // Detached so later programmatic changes to isChecked cannot reach the listener while the
        // fragment is paused.
        startSwitch?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The switch is synced before its listener is attached, so the sync itself does not act as
        // a user toggle.
        startSwitch!!.isChecked = ServiceKeepScreenAwake.sRunning
        startSwitch!!.setOnCheckedChangeListener(CheckedChangeListener(this, 1))
        if(handler == null) handler = Handler(requireContext().mainLooper)
        // Re-posts itself every 700 ms while the switch view exists, copying
        // ServiceKeepScreenAwake.sRunning into the switch.
        updateRunnable = Runnable {
            if(startSwitch != null) {
                startSwitch!!.isChecked = ServiceKeepScreenAwake.sRunning
                handler?.postDelayed(updateRunnable!!, 700)
            }
        }
        handler?.postDelayed(updateRunnable!!, 700)

        val turnOffTime = sharedPreferences.getInt("k1", -1)
        // A positive value such as 30 gives "keep on for 30 minutes"; 0, negatives and the missing
        // default -1 mean keep on until closed by hand.
        val timerTxt = if(turnOffTime > 0) {
            getString(R.string.keep_on_for) + " " + numberFormat.format(turnOffTime) + " " + getString(R.string.minutes)
        } else {
            getString(R.string.keep_until_manual_close)
        }
        timeText!!.text = timerTxt
        // Paired with the unregister in onPause; registering again without that would add a second
        // receiver.
        statusReceiver = StateBroadcastReceiver(this, 0)
        val intentFilter = IntentFilter()
        intentFilter.addAction("stopped")
        intentFilter.addAction("started")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(statusReceiver!!, intentFilter)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Relies on onCreateView having set progressLayout; if it has not, reading it throws.
        val progressLayout = (requireActivity() as MainActivity).progressLayout
        // Only VISIBLE is saved as true; INVISIBLE is saved as false and comes back as GONE in
        // onCreateView.
        val visible = progressLayout.visibility == View.VISIBLE
        outState.putBoolean(visibilityKey, visible)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when {
            // A restored fragment does nothing here, so the permission dialog appears only on a
            // fresh creation, not after a rotation.
            savedInstanceState != null -> {
            }
            // On Android 13+ explain the notification permission first, unless the user opted out
            sharedPreferences.getBoolean("k10", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requireActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED -> {
                val alertDialog = AlertDialog.Builder(requireActivity(), R.style.ThemeDialogRoundedCorners)
                val msgView = layoutInflater.inflate(R.layout.text_and_check_box, null, false)
                val checkbox = msgView.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)
                // Code 0 marks this checkbox for CheckedChangeListener.
                checkbox.setOnCheckedChangeListener(CheckedChangeListener(this, 0))
                // Set the listener for the positive button
                alertDialog.setPositiveButton(R.string.allow, DialogClickListener(this, 1))
                val msgTxt = msgView.findViewById<TextView>(R.id.msg_txt)
                msgTxt.setText(R.string.app_need_notification)
                val hPadding = AppUtils.dpToPx(requireActivity(), 8) // 8dp in pixels
                // The top padding is three times the side padding; if dpToPx returns 16, the
                // padding is 16, 48, 16, 16.
                val vPadding = hPadding * 3
                msgTxt.setPadding(hPadding, vPadding, hPadding, hPadding)
                alertDialog.setView(msgView)
                // A null listener means Cancel only dismisses the dialog.
                alertDialog.setNegativeButton(R.string.cancel, null)
                alertDialog.show()
            }
        }
    }

    /**
     * Enabled gives two lines, the title in textColor and the hint in subTitleTextColor; disabled
     * gives the plain title.
     */
    fun buildTileText(enabled: Boolean): CharSequence {
        if(enabled) {
            val txtSpan = SpannableStringBuilder(getString(R.string.enable_quick_settings_tile))
            txtSpan.append("\n")
            var pos = 0
            var color = ContextCompat.getColor(requireActivity(), R.color.textColor)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps this span from stretching over the hint appended
            // after it, so each part keeps its own color.
            txtSpan.setSpan(ForegroundColorSpan(color), pos, txtSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            pos = txtSpan.length
            txtSpan.append(getString(R.string.you_can_add_tile_maually))
            color = ContextCompat.getColor(requireActivity(), R.color.subTitleTextColor)
            txtSpan.setSpan(ForegroundColorSpan(color), pos, txtSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            return txtSpan
        } else {
            return getString(R.string.enable_quick_settings_tile)
        }
    }

    fun buyFullVersion() {
        // Premium users get a notice instead of the purchase dialog.
        if(AppUtils.isPremiumUser(inAppPurchaseHandler, sharedPreferences, prefKeys)) {
            // already purchased
            AppUtils.showMessageById(requireContext() as Activity, R.string.you_already_have_full_version)
        } else {
            var price = ""
            val productDetails = inAppPurchaseHandler.productList
            // Stops at the first product whose id matches the full-version id; with no match or no
            // formatted price, price stays empty.
            for(details in productDetails) {
                if(details.productId == inAppPurchaseHandler.fullVersionProductId) {
                    val priceInfo = details.oneTimePurchaseOfferDetails
                    if(priceInfo?.formattedPrice != null) {
                        price = priceInfo.formattedPrice!!
                    }
                    break
                }
            }
            var msg = getString(R.string.buy_full_version_to_unlock_all_features)
            // With no known price, the message leaves out the price line rather than showing an
            // empty value.
            if(price.isEmpty()) {
                msg += "\n${getString(R.string.make_sure_all_features_is_working)}"
            } else {
                msg += "\n${getString(R.string.price)}: $price\n${getString(R.string.make_sure_all_features_is_working)}"
            }
            showAlertDialog(getString(R.string.buy_full_version), msg)
        }
    }

    fun setTileEnabled(enable: Boolean) {
        val tileCpn = ComponentName(requireContext(), ServiceQuickSettingsTile::class.java)
        if(enable) {
            // DONT_KILL_APP changes the component state without the system stopping the app's
            // process.
            requireContext().packageManager.setComponentEnabledSetting(tileCpn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            // On API 33+ the system is asked to add the tile; TileAddResultConsumer shows its result. Older
            // versions explain how to add it by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val service = requireContext().getSystemService(StatusBarManager::class.java)
                service.requestAddTileService(
                    ComponentName(requireContext().packageName, ServiceQuickSettingsTile::class.java.name),
                    getString(R.string.app_name),
                    Icon.createWithResource(context, R.drawable.ic_quick_settings_tile),
                    requireActivity().mainExecutor,
                    TileAddResultConsumer(this)
                )
            } else {
                showManualAddDialog()
            }
        } else {
            // disable tile
            requireContext().packageManager.setComponentEnabledSetting(tileCpn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }

    fun showManualAddDialog() {
        val msg = getString(R.string.tile_enabled) + " " + getString(R.string.you_can_add_tile_maually)
        val builder = AlertDialog.Builder(requireActivity(), R.style.ThemeDialogRoundedCorners)
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.ok, null)
        // The negative button carries code 6 and is labelled as more info rather than cancel.
        builder.setNegativeButton(R.string.more_info, DialogClickListener(this, 6))
        builder.show()
    }

    fun showAlertDialog(title: String?, message: String) {
        val builder = AlertDialog.Builder(requireContext(), R.style.ThemeDialogRoundedCorners)
        // A null title leaves the dialog without a title; showFeatureLockedDialog relies on this.
        if(title != null) builder.setTitle(title)
        builder.setMessage(message)
        // Set the listener for the positive button
        builder.setPositiveButton(R.string.buy, DialogClickListener(this, 0))
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    fun showFeatureLockedDialog() {
        // Reuses the purchase dialog without a title, so locked features also offer the buy
        // button.
        val msg = getString(R.string.this_feature_locked_to_unlock) + "\n" + getString(R.string.make_sure_all_features_is_working)
        showAlertDialog(null, msg)
    }

}
