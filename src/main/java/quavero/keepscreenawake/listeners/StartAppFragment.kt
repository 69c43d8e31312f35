/*
 * Builds the first-run screen: a sentence whose terms and privacy parts are underlined, tinted and
 * made clickable through LegalLinkSpan, plus a start button wired to a listener with code 2.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.R
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class StartAppFragment: Fragment() {

    lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
        val rootView = inflater.inflate(R.layout.activity_start_app, container, false)
        // Any failure while building the sentence is printed, and the start button is still wired
        // below.
        try {
            val termsTxt = rootView.findViewById<TextView>(R.id.textView7)
            val share = SpannableStringBuilder()
            var pos = 0
            share.append(getString(R.string.by_using_app)).append(" ")
            // pos and endPos bracket only the link word, so the surrounding spaces and "and" get
            // no styling.
            pos = share.length
            share.append(getString(R.string.terms))
            var endPos = share.length
            share.append(" ").append(getString(R.string.and)).append(" ")
            share.setSpan(UnderlineSpan(), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            share.setSpan(ForegroundColorSpan(Color.rgb(170, 255, 255)), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Type 0 opens the terms screen in LegalLinkSpan.
            share.setSpan(LegalLinkSpan(this, 0), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            pos = share.length
            share.append(getString(R.string.privacy))
            endPos = share.length
            // The period is appended after endPos so it stays outside the privacy link.
            share.append(".")
            share.setSpan(UnderlineSpan(), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            share.setSpan(ForegroundColorSpan(Color.rgb(170, 255, 255)), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Type 1, like any non-zero type, opens the privacy screen.
            share.setSpan(LegalLinkSpan(this, 1), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            termsTxt.text = share
            // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
            // links would not respond.
            termsTxt.movementMethod = LinkMovementMethod.getInstance()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val button = rootView.findViewById<Button>(R.id.start_button)
        button.setOnClickListener(ClickListener(this, 2))
        return rootView
    }

}
