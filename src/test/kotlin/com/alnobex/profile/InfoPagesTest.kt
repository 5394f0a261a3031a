/*
 * Checks the information screens. The terms and about pages open from the log-in screen in the web
 * view screen and must load from the backend. The support screen refuses an empty message and then
 * hands the text to a mail intent. The share screen sends text containing the app's store link,
 * and started intents are read from the application shadow.
 */
package com.alnobex.profile

import android.content.Intent
import android.webkit.WebView
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.activities.settings.NotificationActivity
import com.alnobex.activities.settings.SupportActivity
import com.alnobex.support.TestBackend
import com.alnobex.support.click
import com.alnobex.support.latestToast
import com.alnobex.support.logInToTabs
import com.alnobex.support.seedMember
import com.alnobex.support.open
import com.alnobex.support.text
import com.alnobex.support.type
import com.alnobex.support.useBackend
import com.alnobex.utility.MyApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoPagesTest {
    @Before
    fun setUp() = useBackend()

    /** The page the web screen shows, fetched from the backend: its HTTP code and text. */
    private fun shownPage(screen: WebViewActivity): Pair<Int, String> {
        // The URL comes from the WebView shadow, so nothing is rendered; it must start with the
        // backend's base URL, and the URL itself is the failure message.
        val url = shadowOf(screen.findViewById<WebView>(R.id.mWebView)!!).lastLoadedUrl
        assertTrue(url, url.startsWith(TestBackend.baseUrl))
        // Fetches the same URL with a new OkHttp client; use closes the response once the code and
        // body text are taken.
        return OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code() to it.body()!!.string() }
    }

    @Test
    fun termsAboutAndSupportOpenFromTheLogInScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val terms = open(login, R.id.mLayTremAndCondition, WebViewActivity::class.java)
        assertEquals(login.getString(R.string.term_and_condition), terms.text(R.id.mTitle))
        shownPage(terms).let { assertEquals(200, it.first); assertTrue(it.second.contains("Terms of use")) }
        val about = open(login, R.id.mAboutUs, WebViewActivity::class.java)
        shownPage(about).let { assertEquals(200, it.first); assertTrue(it.second.contains("About us")) }

        val support = open(login, R.id.mContactUs, SupportActivity::class.java)
        support.click(R.id.mReport)
        assertEquals(support.getString(R.string.fill_text), latestToast())
        support.type(R.id.mDetials, "The map does not load")
        support.click(R.id.mReport)
        val mail = shadowOf(MyApplication.mAppInstance).nextStartedActivity
        // The mail intent may be wrapped in another intent under EXTRA_INTENT, so the text is read
        // from the wrapped intent when there is one and from the started intent otherwise.
        assertEquals("The map does not load", (mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: mail).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theShareScreenSharesTheAppLink() {
        val share = open(logInToTabs(seedMember()), R.id.mShareApp, NotificationActivity::class.java)
        share.click(R.id.mShareNow)
        val sent = shadowOf(MyApplication.mAppInstance).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=com.alnobex"))
    }
}
