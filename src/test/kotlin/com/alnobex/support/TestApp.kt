package com.alnobex.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.firebase.FirebaseException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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

private val serial = AtomicInteger((System.nanoTime() % 100000).toInt())

/** A member as sign-up leaves one: registered on the backend, and in the Auth stand-in by phone with the e-mail login linked. */
class Member(val email: String, val phoneCode: String, val phone: String, val password: String = "secret123") {
    val firebaseLogin get() = "+$phoneCode$phone"
}

fun seedMember(countryCode: String = "27", baseUrl: String = TestBackend.baseUrl): Member {
    val n = serial.incrementAndGet()
    val m = Member("member$n@example.com", countryCode, "71${"%07d".format(n)}")
    val form = FormBody.Builder().add("first_name", "Member").add("last_name", "N$n").add("email", m.email)
        .add("password", m.password).add("password_confirmation", m.password).add("phone_code", m.phoneCode)
        .add("phone", m.phone).add("gender", "m").add("birth_year", "1990").build()
    OkHttpClient().newCall(Request.Builder().url(baseUrl + "register").post(form).build()).execute().use {
        val reply = JSONObject(it.body()!!.string())
        if (!reply.getBoolean("status")) throw AssertionError(reply.toString())
    }
    var verificationId: String? = null
    PhoneAuthProvider.getInstance().verifyPhoneNumber(m.firebaseLogin, 30, TimeUnit.SECONDS, null,
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(exception: FirebaseException) = throw exception
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
        })
    waitFor { verificationId != null }
    val auth = FirebaseAuth.getInstance()
    auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId, PhoneAuthProvider.getLastSentCode()))
    waitFor { auth.currentUser != null }
    var linked = false
    auth.currentUser!!.linkWithCredential(EmailAuthProvider.getCredential(m.firebaseLogin + Constants.EMAIL_ALNOBEX, m.firebaseLogin))
        .addOnCompleteListener { linked = it.isSuccessful }
    waitFor { linked }
    auth.signOut()
    return m
}
