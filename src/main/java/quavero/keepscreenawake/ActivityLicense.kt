/*
 * Shows a fixed list of the libraries the app uses, with their licenses, on a scrolling text
 * screen. It inflates the shared text-details layout, passes its root, toolbar and scroll view to
 * AppUtils.setupWindowInsets, installs the toolbar as the action bar, then fills the single text
 * view.
 */
package quavero.keepscreenawake

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import quavero.keepscreenawake.listeners.ViewPosition
import quavero.keepscreenawake.listeners.AppUtils

class ActivityLicense : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_details)

        // The !! makes a layout without parent_layout or scroll_view fail here at once, rather
        // than later inside the insets setup.
        val parent = findViewById<View>(R.id.parent_layout)!!
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)!!
        // Same full-width placement as the Privacy and Terms screens.
        val positions = arrayOf( ViewPosition(scrollView, 0, 0, true) )
        AppUtils.setupWindowInsets(this, parent, toolbar, positions, positions, scrollView)
        setSupportActionBar(toolbar)

        val textView = findViewById<TextView>(R.id.text)
        // A plain literal rather than a string resource, so every locale sees this English text.
        textView.text = "This app uses the following libraries:\n\nAndroidX (AppCompat, Core, Fragment, Preference, LocalBroadcastManager)\nMaterial Components for Android\nKotlin Standard Library\nkotlinx.coroutines\nLicensed under the Apache License, Version 2.0:\nhttps://www.apache.org/licenses/LICENSE-2.0\n\nGoogle Play Billing Library\nLicensed under the Android Software Development Kit License:\nhttps://developer.android.com/studio/terms\n\n"
    }
}
