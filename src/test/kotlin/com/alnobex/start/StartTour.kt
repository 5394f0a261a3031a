/*
 * Walks the app's screens from launch: it starts the splash activity with a launcher intent,
 * records each activity, then builds whichever activity that one started, until nothing new starts
 * or eight screens have been recorded. The shared count numbers the output files and bounds the
 * loop. Recording draws the decor view to a PNG and dumps its visible view tree to text. Logging
 * in happens only when both system properties ask for it.
 */
package com.alnobex.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.SplashActivity
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): launches the manifest's launcher activity as a launcher does, follows
 * every activity the app starts, and writes a screenshot and a text dump of each screen to
 * target/start/. -Dbackend=<base URL> points the app at a running backend stand-in; with -Dlogin=true a
 * new member is registered there (as sign-up leaves one) and logs in on the log-in screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTour {
    private val out = File("target/start").apply { mkdirs() }
    private var count = 0

    @Test
    fun tour() {
        System.getProperty("backend")?.let { useBackend(it) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The eight-screen bound ends the tour even if activities keep starting one another.
        while (count < 8) {
            record(activity)
            // The splash moves on only after its timeout, so the main looper's clock is advanced
            // by that many milliseconds.
            if (activity is SplashActivity) ShadowLooper.idleMainLooper(Constants.SPLASH_TIME_OUT.toLong(), TimeUnit.MILLISECONDS)
            if (activity is LoginActivity) logIn(activity)
            // A start may be recorded on the application's shadow or the activity's, so both are
            // checked; nextStartedActivity removes the intent it returns, and null from both ends
            // the tour.
            val next = shadowOf(MyApplication.mAppInstance).nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            // Runs work posted during setup before the next screen is recorded.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun logIn(activity: Activity) {
        val backend = System.getProperty("backend")
        // Without a backend and login=true, the log-in screen is left untouched.
        if (backend == null || System.getProperty("login") != "true") return
        val member = seedMember(baseUrl = backend)
        activity.findViewById<EditText>(R.id.etUserName)!!.setText(member.email)
        activity.findViewById<EditText>(R.id.etPassword)!!.setText(member.password)
        activity.findViewById<View>(R.id.bt_login)!!.performClick()
        // peek leaves the intent queued, so the loop's nextStartedActivity still finds it.
        waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null || shadowOf(activity).peekNextStartedActivity() != null }
    }

    private fun record(activity: Activity) {
        // For example, the third screen, a LoginActivity, becomes "03-LoginActivity".
        val name = "%02d-%s".format(++count, activity.javaClass.simpleName)
        val root = activity.window.decorView
        // A decor view that was never laid out gets only a text dump, since createBitmap rejects
        // zero sizes.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File(out, "$name.txt").writeText(StringBuilder().also { dump(root, 0, it) }.toString())
        println("screen $name")
    }

    private fun dump(view: View, depth: Int, text: StringBuilder) {
        // A hidden view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Ids of zero or below get no name, and runCatching drops ids that have no resource entry.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        text.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (id != null) text.append(" #").append(id)
        if (view is TextView && view.text.isNotEmpty()) text.append(" \"").append(view.text).append('"')
        text.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1, text)
    }
}
