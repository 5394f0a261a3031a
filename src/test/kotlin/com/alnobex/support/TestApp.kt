package com.alnobex.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.alnobex.utility.MyApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The backend stand-in, started once per Robolectric sandbox on a free port of this machine. */
object TestBackend {
    val server = BackendServer()
    val baseUrl = "http://127.0.0.1:${server.start(0)}/api/"
}

/**
 * Points the app at the backend: the base-URL setting, then the app's own API client is built
 * again from it (MyApplication builds it once in onCreate, before a test can run).
 */
fun useBackend(url: String = System.getProperty("backend") ?: TestBackend.baseUrl) {
    val app = MyApplication.mAppInstance
    app.prefManager.setBaseUrl(url)
    MyApplication::class.java.getDeclaredMethod("createNewApiService").apply { isAccessible = true }.invoke(app)
}

/** Runs the main looper until [done] holds, letting the app's network replies arrive. */
fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun advanceClock(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

/** The next activity the app started, created and shown the way the platform would. */
fun <T : Activity> nextActivity(type: Class<T>): T {
    val intent: Intent = shadowOf(MyApplication.mAppInstance).nextStartedActivity
        ?: throw AssertionError("no activity was started")
    if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}, not ${type.name}")
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun Activity.click(id: Int) {
    findViewById<View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
