package com.alnobex.activities

import android.widget.EditText
import com.alnobex.R
import com.alnobex.support.click
import com.alnobex.support.nextActivity
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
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
        waitFor { MyApplication.mAppInstance.prefManager.getLogin() && org.robolectric.Shadows.shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
        nextActivity(TabBarActivity::class.java)
        assertEquals(member.email, MyApplication.mAppInstance.prefManager.email)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val member = seedMember()
        logIn(member.email, "wrong-password")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("These credentials do not match our records", ShadowToast.getTextOfLatestToast())
        assertTrue(!MyApplication.mAppInstance.prefManager.getLogin())
    }
}
