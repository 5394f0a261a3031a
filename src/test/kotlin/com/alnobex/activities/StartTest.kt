/*
 * Checks that the splash screen opens the log-in screen when no member has logged in. The test
 * runs under Robolectric against the test backend, with the clock advanced past the splash
 * timeout.
 */
package com.alnobex.activities

import com.alnobex.support.advanceClock
import com.alnobex.support.nextActivity
import com.alnobex.support.useBackend
import com.alnobex.utility.Constants
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = useBackend()

    @Test
    fun splashOpensLogInWhenNobodyIsLoggedIn() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        advanceClock(Constants.SPLASH_TIME_OUT.toLong())
        nextActivity(LoginActivity::class.java)
    }
}
