/*
 * Uses the union of the status bar, display cutout and navigation bar insets. Every padding is
 * computed from the insets and fixed values rather than added to the current padding, so repeated
 * dispatches do not accumulate.
 */
package quavero.keepscreenawake.listeners

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import kotlin.math.max

/**
 * Applies the window insets as padding to the toolbar, the start and end views
 * and the bottom layout.
 */
class InsetsListener(
        private val toolbar: View?,
        private val activity: FragmentActivity,
        private val startViews: Array<ViewPosition>,
        private val endViews: Array<ViewPosition>,
        private val bottomLayout: FrameLayout
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safeInsets = insets.getInsets(
            WindowInsetsCompat.Type.statusBars() or
            WindowInsetsCompat.Type.displayCutout() or
            WindowInsetsCompat.Type.navigationBars()
        )
        // each side gets at least the base padding, or the safe inset plus a base padding
        if (toolbar != null) {
            // At density 2, a left inset of 0 gives max(0 + 16, 20) = 20 px, and a 60 px inset
            // gives max(76, 20) = 76 px; the right side works the same way.
            val basePaddingStart = AppUtils.dpToPx(activity, 10)
            val basePaddingEnd = AppUtils.dpToPx(activity, 8)
            toolbar.setPadding(
                max(safeInsets.left + basePaddingEnd, basePaddingStart),
                safeInsets.top,
                max(basePaddingStart, safeInsets.right + basePaddingEnd),
                toolbar.paddingBottom
            )
        }
        // The larger side inset goes on both sides, so start and end views stay symmetric when
        // only one side has an inset.
        val paddingHorizontal = safeInsets.left.coerceAtLeast(safeInsets.right)
        startViews.forEach { viewPosition ->
            val topMargin: Int = viewPosition.endMargin?.let {
                if (viewPosition.enabled) AppUtils.dpToPx(activity, it) else it
            } ?: 0
            val newTopLeftPadding = topMargin + paddingHorizontal
            val innerView = viewPosition.anchorView
            innerView.setPadding(
                newTopLeftPadding,
                innerView.paddingTop,
                innerView.paddingRight,
                innerView.paddingBottom
            )
        }
        endViews.forEach { viewPosition ->
            val bottomMargin: Int = viewPosition.startMargin?.let {
                if (viewPosition.enabled) AppUtils.dpToPx(activity, it) else it
            } ?: 0
            val newBottomRightPadding = bottomMargin + paddingHorizontal
            val innerView = viewPosition.anchorView
            innerView.setPadding(
                innerView.paddingLeft,
                innerView.paddingTop,
                newBottomRightPadding,
                innerView.paddingBottom
            )
        }
        // Only the bottom inset is applied here, and the layout's other padding is kept.
        bottomLayout.setPadding(
            bottomLayout.paddingLeft,
            bottomLayout.paddingTop,
            bottomLayout.paddingRight,
            safeInsets.bottom
        )
        // consumes the insets so children don't get them
        return WindowInsetsCompat.CONSUMED
    }
}
