/*
 * Shows an About screen. onCreate gives the scroll view equal horizontal padding and passes it to
 * AppUtils.setupWindowInsets before the toolbar becomes the action bar. It then writes a version
 * line and wires three text rows to click listeners. The version line is the version string
 * resource plus the package's versionName when the package manager returns one; if the lookup
 * fails, the error is logged and the bare label is shown.
 */
package quavero.keepscreenawake

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import quavero.keepscreenawake.listeners.AboutLinkListener
import quavero.keepscreenawake.listeners.ViewPosition
import quavero.keepscreenawake.listeners.AppUtils

class ActivityAbout : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        val parent = findViewById<View>(R.id.parent_layout)!!
        val h_pad = resources.getDimensionPixelSize(R.dimen.listHorizontalMargin)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)!!
        // One ViewPosition is built, and the same array is passed twice to setupWindowInsets.
        val positions = arrayOf( ViewPosition(scrollView, h_pad, h_pad, false) )
        AppUtils.setupWindowInsets(this, parent, toolbar, positions, positions, scrollView)
        setSupportActionBar(toolbar)

        val version_text = findViewById<TextView>(R.id.version_text)
        var version = getString(R.string.version)
        val manager = this.packageManager
        try {
            val info = manager.getPackageInfo(this.packageName, 0)
            val versionName = info.versionName
            // For a versionName of 2.1 the text becomes the label followed by ": 2.1"; a null
            // versionName leaves the label unchanged.
            if (versionName != null) version += ": $versionName"
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        version_text.text = version
        // All three rows use AboutLinkListener and differ only by the integer passed: 0, 1 or 2.
        findViewById<TextView>(R.id.licenses_text).setOnClickListener(AboutLinkListener(this, 0))
        findViewById<TextView>(R.id.privacy_text).setOnClickListener(AboutLinkListener(this, 1))
        findViewById<TextView>(R.id.terms_text).setOnClickListener(AboutLinkListener(this, 2))
    }

    companion object {
        const val defaultIndex = 0
    }
}
