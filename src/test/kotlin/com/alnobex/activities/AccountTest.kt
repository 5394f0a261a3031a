/*
 * Robolectric tests that drive the account screens against the test backend. They cover a
 * successful login and a wrong password, a second start with a stored login, the
 * forgotten-password sheet, logout and account deletion, and a token the server no longer accepts.
 * Each test checks the screen that opens next or the toast shown, and where relevant the server's
 * store.
 */
package com.alnobex.activities

import android.widget.EditText
import com.alnobex.R
import com.alnobex.support.TestBackend
import com.alnobex.support.advanceClock
import com.alnobex.support.click
import com.alnobex.support.accountLogIn
import com.alnobex.support.nextActivity
import com.alnobex.support.openDialog
import com.alnobex.support.seedMember
import com.alnobex.support.waitForToast
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() = useBackend()

    /**
     * The helper only taps the login button; the caller waits for the result.
     */
    private fun logIn(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUserName)!!.setText(email)
        login.findViewById<EditText>(R.id.etPassword)!!.setText(password)
        login.click(R.id.bt_login)
        return login
    }

    @Test
    fun logInLandsOnTheTabs() {
        val member = seedMember()
        logIn(member.email, member.password)
        // Both the stored login and a started activity are awaited, so nextActivity does not run
        // before the navigation happens.
        waitFor { MyApplication.mAppInstance.prefManager.getLogin() && org.robolectric.Shadows.shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
        nextActivity(TabBarActivity::class.java)
        assertEquals(member.email, MyApplication.mAppInstance.prefManager.email)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val member = seedMember()
        logIn(member.email, "wrong-password")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast text is the server's message, passed on unchanged.
        assertEquals("These credentials do not match our records", ShadowToast.getTextOfLatestToast())
        assertTrue(!MyApplication.mAppInstance.prefManager.getLogin())
    }

    /**
     * The splash screen only moves on after SPLASH_TIME_OUT, so the clock is advanced by exactly
     * that much.
     */
    private fun splash() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        advanceClock(Constants.SPLASH_TIME_OUT.toLong())
    }

    private val store get() = TestBackend.server.store
    /**
     * first throws if no stored user has that email.
     */
    private fun userOf(email: String) = store.users.values.first { it.email == email }

    @Test
    fun aSecondStartGoesStraightToTheTabs() {
        accountLogIn(seedMember())
        splash()
        nextActivity(TabBarActivity::class.java)
    }

    @Test
    fun forgotPasswordRefusesAnEmptyFieldAndShowsTheServersMessage() {
        val member = seedMember()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The first tap has an empty field and must show fill_email while the sheet stays open.
        // The second tap, with the email filled in, closes the sheet and sets resetToken on the
        // server.
        login.click(R.id.txt_reset)
        val sheet = openDialog()
        sheet.findViewById<android.view.View>(R.id.btn_reset)!!.performClick()
        waitForToast(login.getString(R.string.fill_email))
        sheet.findViewById<EditText>(R.id.etForgotMail)!!.setText(member.email)
        sheet.findViewById<android.view.View>(R.id.btn_reset)!!.performClick()
        waitForToast("We have e-mailed your password reset link")
        assertFalse(sheet.isShowing)
        assertTrue(userOf(member.email).resetToken != null)
    }

    @Test
    fun logOutAndDeleteAccountReturnToLogIn() {
        val member = seedMember()
        accountLogIn(member).click(R.id.mLogout)
        openDialog().findViewById<android.view.View>(R.id.mOk)!!.performClick()
        waitFor { !MyApplication.mAppInstance.prefManager.getLogin() }
        nextActivity(LoginActivity::class.java)
        val user = userOf(member.email)
        // Logging out must remove every server token that belongs to this user.
        assertFalse(store.tokens.containsValue(user.id))

        // The second half logs the same member in again before deleting the account.
        useBackend()
        accountLogIn(member).click(R.id.mDeleteAccount)
        openDialog().findViewById<android.view.View>(R.id.mOk)!!.performClick()
        waitFor { !MyApplication.mAppInstance.prefManager.getLogin() }
        nextActivity(LoginActivity::class.java)
        assertTrue(user.deleted)
    }

    @Test
    fun aTokenTheServerRefusesReturnsToLogIn() {
        val member = seedMember()
        accountLogIn(member)
        val user = userOf(member.email)
        // Waiting for the push token means the login's own requests have finished before the
        // user's tokens are removed.
        waitFor { user.pushToken != null }
        // The user's tokens are removed while holding the store's lock.
        synchronized(store) { store.tokens.values.removeAll { it == user.id } }
        splash()
        // The stored local login still sends the splash to the tabs. The refused token then logs
        // the user out and returns to LoginActivity.
        nextActivity(TabBarActivity::class.java)
        waitFor { !MyApplication.mAppInstance.prefManager.getLogin() }
        nextActivity(LoginActivity::class.java)
    }
}
