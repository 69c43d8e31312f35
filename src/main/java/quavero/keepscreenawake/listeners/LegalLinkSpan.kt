/*
 * Makes a span of text clickable so that a tap starts the terms screen when type is 0, or the
 * privacy screen for any other type, through the owning fragment.
 */
package quavero.keepscreenawake.listeners

import quavero.keepscreenawake.ActivityPrivacy
import quavero.keepscreenawake.ActivityTerms
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View

class LegalLinkSpan(val fragment: StartAppFragment, val type: Int): ClickableSpan() {

    override fun onClick(widget: View) {
        if(type == 0) {
            fragment.startActivity(Intent(fragment.requireContext(), ActivityTerms::class.java))
        } else {
            fragment.startActivity(Intent(fragment.requireContext(), ActivityPrivacy::class.java))
        }
    }

}
