/*
 * Shows the terms of service as fixed text in the same text-details layout the privacy screen
 * uses. The scroll view gets zero side padding, and insets are set up through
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

class ActivityTerms : AppCompatActivity() {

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
        // No string resource backs these terms, so any edit to their wording has to be made in
        // this literal, and it is not localized with the app's other strings.
        textView.setText("BY INSTALLING OR USING THIS APP, YOU AGREE TO THIS TERMS OF SERVICE.\n\nUsing the application:\nBy using this application, you agree to use this application in accordance with all applicable laws.\n\nWarranties:\nWe provide this application without any warranty of any kind, either expressed or implied\n\nLimitation of liability:\nWe do not guarantee the accuracy or truth of the information obtained from this application\n\n")
    }
}
