/*
 * Shows the help screen in a scroll view padded on both sides by listHorizontalMargin, with insets
 * handled by AppUtils.setupWindowInsets before the toolbar becomes the action bar. On devices
 * below Android N (API 24), it removes four views, n0 to n3, from the layout with id
 * parent_layout.
 */
package quavero.keepscreenawake

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import quavero.keepscreenawake.listeners.ViewPosition
import quavero.keepscreenawake.listeners.AppUtils

class ActivityHelp : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val parent = findViewById<View>(R.id.parent)!!
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        val h_pad = resources.getDimensionPixelSize(R.dimen.listHorizontalMargin)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)!!
        val positions = arrayOf( ViewPosition(scrollView, h_pad, h_pad, false) )
        AppUtils.setupWindowInsets(this, parent, toolbar, positions, positions, scrollView)
        setSupportActionBar(toolbar)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Remove android-n features
            val main_layout: ViewGroup = findViewById<LinearLayout>(R.id.parent_layout)
            for (id in intArrayOf(R.id.n0, R.id.n1, R.id.n2, R.id.n3))
                // findViewById searches the whole activity, but removeView only drops direct
                // children of main_layout, so an id nested deeper stays in place.
                main_layout.removeView( findViewById(id) )
        }
    }
}
