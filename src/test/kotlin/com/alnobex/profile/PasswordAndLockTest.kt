/*
 * Drives the change-password screen and the fingerprint lock end to end against the test backend.
 * The first test checks three things: a refused new password leaves the screen open, an accepted
 * one reaches the server, and tabs opened before the change can still log out. The second test
 * turns the lock on through the biometric prompt, then moves the process lifecycle by hand so the
 * gate screen appears. It then shows the switch following a failed read and a good one. tearDown
 * puts the process lifecycle back and removes the test key store after each test.
 */
package com.alnobex.profile

import android.Manifest
import android.content.Context
import android.widget.Switch
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.alnobex.R
import com.alnobex.activities.FingerprintActivity
import com.alnobex.activities.profile.FingerprintLockActivity
import com.alnobex.activities.settings.ChangePasswordActivity
import com.alnobex.support.TestBackend
import com.alnobex.support.TestKeyStore
import com.alnobex.support.click
import com.alnobex.support.error
import com.alnobex.support.latestToast
import com.alnobex.support.logInToTabs
import com.alnobex.support.nextActivity
import com.alnobex.support.onServer
import com.alnobex.support.open
import com.alnobex.support.openDialog
import com.alnobex.support.openHub
import com.alnobex.support.seedMember
import com.alnobex.support.type
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowKeyguardManager

@RunWith(RobolectricTestRunner::class)
class PasswordAndLockTest {
    @Before
    fun setUp() = useBackend()

    // The process lifecycle outlives the test's application: it is left stopped, as a new process starts.
    @After
    fun tearDown() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Only steps down when the registry is at least STARTED, so a test that never moved it is
        // left as it was.
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Drops the key store that TestKeyStore.install sets up in the fingerprint test.
        TestKeyStore.remove()
    }

    @Test
    fun passwordChangeKeepsTheRuleAndTheNewOneLogsIn() {
        val member = seedMember()
        val tabs = logInToTabs(member)
        val change = open(openHub(tabs), R.id.mChangePassword, ChangePasswordActivity::class.java)
        change.type(R.id.mOldPassword, member.password)
        // A first try with short1 in both fields must be refused with an error on the new-password
        // field, which the next lines then correct on the same screen.
        change.type(R.id.mNewPassword, "short1")
        change.type(R.id.mConPassword, "short1")
        change.click(R.id.mChangePassword)
        assertNotNull(change.error(R.id.mNewPassword))

        change.type(R.id.mNewPassword, "longer2020")
        change.type(R.id.mConPassword, "longer2020")
        change.click(R.id.mChangePassword)
        // The screen finishes only after the change goes through; the toast and the password the
        // server holds are checked after that.
        waitFor { change.isFinishing }
        assertEquals("Password Change", latestToast())
        assertEquals("longer2020", member.onServer().password)

        // the tabs, open since before the change, log out with the new token
        tabs.click(R.id.mLogout)
        // Confirms the logout dialog; the login flag in prefs going false marks that the logout
        // ran.
        openDialog().findViewById<android.view.View>(R.id.mOk)!!.performClick()
        waitFor { !MyApplication.mAppInstance.prefManager.getLogin() }
        // The server's token map must no longer hold any token mapped to this member's id, so the
        // logout reached the server with a token it knew.
        assertFalse(TestBackend.server.store.tokens.containsValue(member.onServer().id))
    }

    @Test
    fun fingerprintLockGoesOnWithThePromptAndGuardsTheReturnToTheApp() {
        val app = MyApplication.mAppInstance
        val member = seedMember()
        val hub = openHub(logInToTabs(member))
        val lock = open(hub, R.id.mFingerprintLock, FingerprintLockActivity::class.java)
        val switch = lock.findViewById<Switch>(R.id.mButton)!!
        assertFalse(switch.isChecked)
        // Ticking the switch does not set the lock by itself: it opens the biometric prompt, and
        // only a successful session leaves fingerLock on and the switch checked.
        switch.isChecked = true
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { app.prefManager.fingerLock && switch.isChecked }

        // The app leaves the foreground and comes back: the gate asks for a finger. The host does not feed
        // the process lifecycle from the activities, so it is moved as the platform would: launch, leave, return.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Permission, detected hardware, one enrolled finger, the test key store and a secure
        // keyguard are all in place before nextActivity takes the gate screen.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(Context.FINGERPRINT_SERVICE))
        fingerprints.apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        TestKeyStore.install()
        Shadow.extract<ShadowKeyguardManager>(app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true)
        val gate = nextActivity(FingerprintActivity::class.java)
        // The gate stays open until a finger is read; a successful read finishes it.
        assertFalse(gate.isFinishing)
        fingerprints.authenticationSucceeds()
        waitFor { gate.isFinishing }

        // Unticking turns the lock off at once with no prompt, so fingerLock is checked without
        // waiting.
        switch.isChecked = false
        assertFalse(app.prefManager.fingerLock)
        assertTrue(lock.findViewById<Switch>(R.id.mButton)!!.isChecked.not())

        // an unrecognised finger unticks the switch; the next good read still turns the lock on
        switch.isChecked = true
        ShadowBiometricPrompt.failCurrentSessionOnce()
        waitFor { !switch.isChecked }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { switch.isChecked }
        assertTrue(app.prefManager.fingerLock)
    }
}
