package com.alnobex.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import backend.User
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.settings.ProfileActivity
import android.widget.TextView
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import com.alnobex.utility.MyApplication
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Logs [member] in on the log-in screen and returns the tabs the app opens. */
fun logInToTabs(member: Member): TabBarActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etUserName)!!.setText(member.email)
    login.findViewById<EditText>(R.id.etPassword)!!.setText(member.password)
    login.click(R.id.bt_login)
    waitFor { MyApplication.mAppInstance.prefManager.getLogin() && shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
    return nextActivity(TabBarActivity::class.java)
}

/** The next activity the app started, as a controller (for lifecycle steps). */
fun <T : Activity> nextController(type: Class<T>): ActivityController<T> {
    val intent = shadowOf(MyApplication.mAppInstance).nextStartedActivity ?: throw AssertionError("no activity was started")
    if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}, not ${type.name}")
    return Robolectric.buildActivity(type, intent).setup()
}

/** The settings hub, opened from the tabs' settings button, once it has loaded the profile. */
fun openHub(tabs: TabBarActivity): ProfileActivity {
    tabs.click(R.id.mSettings)
    return nextActivity(ProfileActivity::class.java)
}

/** Taps [id] on [from] and returns the screen it opens. */
fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): T {
    from.click(id)
    return nextActivity(type)
}

fun Activity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun Activity.error(id: Int): CharSequence? = findViewById<TextView>(id)!!.error

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The member's record on the backend stand-in. */
fun Member.onServer(): User = synchronized(TestBackend.server.store) {
    TestBackend.server.store.users.values.first { it.email.equals(email, true) || it.phone == phone }
}

fun Activity.type(id: Int, text: String) {
    findViewById<EditText>(id)!!.setText(text)
}

/** A picture file as a gallery would hand it back. */
fun picture(name: String = "pick", width: Int = 320, height: Int = 240): Uri {
    val file = File(MyApplication.mAppInstance.cacheDir, "$name-${System.nanoTime()}.png")
    // Written with the JDK's encoder, so the file is a real PNG whatever the host's graphics mode.
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file)
    return Uri.fromFile(file)
}

/** Answers the activity [host] last started for a result, as the picker or camera would. */
fun answerLast(host: Activity, resultCode: Int, data: Intent?) {
    val started = shadowOf(host).nextStartedActivityForResult ?: throw AssertionError("nothing was started for a result")
    shadowOf(host).receiveResult(started.intent, resultCode, data)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the cropper [host] started and hands its result back to [host]. */
fun runCropper(host: Activity) {
    val started = shadowOf(host).nextStartedActivityForResult ?: throw AssertionError("the cropper was not started")
    if (started.intent.component?.className != CropImageActivity::class.java.name) throw AssertionError("started ${started.intent.component}")
    val crop = Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get()
    shadowOf(host).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks [picture] through PickImageHelper's sheet (gallery) and runs the cropper, all on [host]. */
fun pickAndCrop(host: Activity, picture: Uri) {
    val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: throw AssertionError("no picker sheet")
    sheet.findViewById<android.view.View>(R.id.gallery_btn)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    answerLast(host, Activity.RESULT_OK, Intent().setData(picture))
    runCropper(host)
}

/**
 * The device's "AndroidKeyStore" for the host, which has none: AES keys made with a KeyGenParameterSpec
 * are kept in memory under their alias. [install] before the screen that needs it, [remove] after.
 */
class TestKeyStore : java.security.Provider("AndroidKeyStore", 1.0, "in-memory keys for tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : javax.crypto.KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: java.security.SecureRandom?) {}
        override fun engineInit(keysize: Int, random: java.security.SecureRandom?) {}
        override fun engineInit(params: java.security.spec.AlgorithmParameterSpec?, random: java.security.SecureRandom?) {
            alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): javax.crypto.SecretKey {
            val key = javax.crypto.spec.SecretKeySpec(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }, "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }

    class Store : java.security.KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): java.security.Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<java.security.cert.Certificate>? = null
        override fun engineGetCertificate(alias: String?): java.security.cert.Certificate? = null
        override fun engineGetCreationDate(alias: String?): java.util.Date? = null
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out java.security.cert.Certificate>?) = throw java.security.KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String?, cert: java.security.cert.Certificate?) = throw java.security.KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = java.util.Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, java.security.Key>()
        fun install() { remove(); java.security.Security.addProvider(TestKeyStore()) }
        fun remove() { java.security.Security.removeProvider("AndroidKeyStore"); keys.clear() }
    }
}
