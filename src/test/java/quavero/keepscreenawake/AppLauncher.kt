/*
 * Builds the launcher activity under Robolectric, drains the main looper, then walks the decor
 * view tree depth-first and prints every visible, non-blank text view. The static main runs the
 * same method through JUnitCore, prints any failure traces and maps the outcome to the exit code.
 */
package quavero.keepscreenawake

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import kotlin.system.exitProcess

/**
 * The app's start in its host: Robolectric stands in for the device. It starts the manifest's
 * launcher activity, with the manifest's Application class, and prints the texts the screen shows.
 * Not a test: run it with `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Null when the manifest declares no launcher activity; the !! then fails the run at once.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs messages the activity posted during setup, so their views exist before the tree is
        // printed.
        ShadowLooper.idleMainLooper()
        println("Screen of ${launcher.simpleName}:")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden or gone view hides its whole subtree, so returning here also skips its
        // children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
