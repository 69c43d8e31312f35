/*
 * Checks MainActivity's first run. A fresh launch shows text containing both the terms and privacy
 * strings. Pressing start stores k7 as true and brings up the fragment tagged "main" with its
 * start switch. A second launch opens that fragment directly, and k5 then reads 2.
 */
package quavero.keepscreenawake

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun firstStartAcceptsTermsThenLaterLaunchesGoStraightToMain() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = first.get()
        val terms = activity.findViewById<TextView>(R.id.textView7).text.toString()
        assertTrue(terms.contains(activity.getString(R.string.terms)) && terms.contains(activity.getString(R.string.privacy)))

        activity.findViewById<Button>(R.id.start_button).performClick()
        idle()
        assertTrue(prefs.getBoolean("k7", false))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("main"))
        assertNotNull(activity.findViewById(R.id.start_switch))
        // The first activity goes through pause, stop and destroy before the second is built, so
        // the second launch has only the stored preferences to work from.
        first.pause().stop().destroy()

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(next.supportFragmentManager.findFragmentByTag("main"))
        assertEquals(2, prefs.getInt("k5", 0))
    }
}
