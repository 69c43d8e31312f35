/*
 * Shows the privacy policy as fixed text in the shared text-details layout. Its scroll view gets
 * zero side padding and true as the last ViewPosition argument, and insets are set up through
 * AppUtils.setupWindowInsets before the toolbar becomes the action bar.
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

class ActivityPrivacy : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_details)

        val parent = findViewById<View>(R.id.parent_layout)!!
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)!!
        val positions = arrayOf( ViewPosition(scrollView, 0, 0, true) )
        AppUtils.setupWindowInsets(this, parent, toolbar, positions, positions, scrollView)
        setSupportActionBar(toolbar)

        val textView = findViewById<TextView>(R.id.text)
        // The text is assigned as a literal, not a string resource, so it is not localized with
        // the other strings, and any change has to be made here.
        textView.text = "BY INSTALLING OR USING THIS APP, YOU AGREE TO THIS PRIVACY POLICY.\nThis version does not collect information.\n\nChanges to this privacy policy:\nWe may change this privacy policy from time to time. You can read the full privacy policy of this app and any changes to this privacy policy at\nhttps://sampledev.example/apps-privacy-policy1\n\n"
    }
}
