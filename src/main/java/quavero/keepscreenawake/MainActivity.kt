/*
 * Hosts the main screen in one frame layout and handles the menu actions. onCreate sets up the
 * BillingManager singleton, points it at this activity and applies the saved theme. It then counts
 * fresh launches under "k5" and shows MainFragment, tagged "main", when "k7" is true, or
 * StartAppFragment otherwise. The share item carries a plain-text store link, more_apps and
 * rateApp open store pages through a chooser, and upgrade forwards to the "main" fragment.
 * onDestroy clears the billing activity reference that onCreate set.
 */
package quavero.keepscreenawake

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.view.MenuItemCompat
import androidx.preference.PreferenceManager

import quavero.keepscreenawake.listeners.MainFragment
import quavero.keepscreenawake.listeners.StartAppFragment
import quavero.keepscreenawake.listeners.AppSettings
import quavero.keepscreenawake.listeners.AppUtils
import quavero.keepscreenawake.listeners.BillingManager
import quavero.keepscreenawake.listeners.BackPressHandler

class MainActivity : AppCompatActivity() {
    /**
     * Holds the shared BillingManager instance; it is assigned in onCreate before anything reads
     * it.
     */
    lateinit var inAppPurchaseHandler: BillingManager
    @JvmField
    val prefKeys = AppSettings()
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set only through setProgress_linearLayout; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressLayout: View

    fun setProgress_linearLayout(progressLayout: View) {
        this.progressLayout = progressLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // init runs only when no instance exists yet, so later activity instances reuse the same
        // manager.
        if (BillingManager.instance == null) {
            BillingManager.init(applicationContext)
        }
        inAppPurchaseHandler = BillingManager.instance!!
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        inAppPurchaseHandler.activity = this
        // These calls come before super.onCreate and setContentView, so the theme setting is in
        // place before the layout is inflated.
        AppUtils.applyThemeFromPrefs(sharedPreferences, prefKeys)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.frame_layout)

        // savedInstanceState is null only on a fresh start. After a configuration change, the
        // fragment manager restores the previous fragment, so nothing is replaced and the count
        // does not rise.
        if (null == savedInstanceState) {

            // Count fresh launches, capped below Int.MAX_VALUE
            var launchCount = sharedPreferences.getInt("k5", DEFAULT_FLAG)
            // A stored 5 becomes 6. Once the count reaches Int.MAX_VALUE - 10 it stops rising, so
            // the increment cannot overflow.
            if (launchCount < Int.MAX_VALUE - 10) sharedPreferences.edit().putInt("k5",++launchCount).apply()
            val termsAccepted = sharedPreferences.getBoolean("k7", false)
            // Only MainFragment gets the "main" tag that the upgrade item searches for, so upgrade
            // does nothing while StartAppFragment is shown.
            if (termsAccepted)
                supportFragmentManager.beginTransaction().replace(R.id.frame_layout, MainFragment(), "main").commit()
            else
                supportFragmentManager.beginTransaction().replace(R.id.frame_layout, StartAppFragment()).commit()
        }

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))
    }


    /**
     * menu must be non-null and its share item must declare a ShareActionProvider; otherwise the
     * !! or the cast throws.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu items for top header
        menuInflater.inflate(R.menu.main, menu)

        // Get the menu item.
        val item = menu?.findItem(R.id.share)!!
        // Get the provider to set the share intent.
        val myShareActionProvider = MenuItemCompat.getActionProvider(item) as ShareActionProvider
        val shareIntent = Intent(Intent.ACTION_SEND)
        val pckgName = packageName
        // The shared text is the app name, a space, and the store page address ending in this
        // package name.
        val text = getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + pckgName
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.type = "text/plain"
        // Attach an intent to this ShareActionProvider.
        myShareActionProvider.setShareIntent(shareIntent)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the long-lived BillingManager stops referring to a
        // finished activity.
        inAppPurchaseHandler.activity = null
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more_apps -> { // Go to play store [more apps]
                var ex: Exception? = null
                try {
                    val i = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=sampledev")
                    )
                    // NEW_DOCUMENT together with MULTIPLE_TASK opens the store page in its own
                    // task instead of on top of this one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    startActivity(Intent.createChooser(i, getString(R.string.complete_via)))
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (e is ActivityNotFoundException) ex = e
                    // Only ActivityNotFoundException shows the toast; other exceptions are just
                    // logged, and the item counts as handled either way.
                    if (ex != null) Toast.makeText(this, R.string.no_suitable_app_for_action, Toast.LENGTH_LONG).show()
                }
                return true
            }
            R.id.upgrade -> {
                (supportFragmentManager.findFragmentByTag("main") as? MainFragment)?.buyFullVersion()
                return true
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    fun rateApp() {
        // "k6" is set to false before the launch is attempted, so it stays false even if no app
        // can open the page.
        sharedPreferences.edit().putBoolean("k6", false).apply()

        // Go to play store to rate app
        var ex: Exception? = null
        try {
            val thisAppUri = "https://play.google.com/store/apps/details?id=" + packageName
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(thisAppUri))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(Intent.createChooser(intent, getString(R.string.complete_via)))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is ActivityNotFoundException) ex = e
            if (ex != null) Toast.makeText(this, R.string.no_suitable_app_for_action, Toast.LENGTH_LONG).show()
        }
    }



    companion object {
        const val DEFAULT_FLAG = 0
    }
}
