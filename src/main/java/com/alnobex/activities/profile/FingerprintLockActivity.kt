/*
 * Turns the fingerprint lock preference on or off, and when started with NOTIFI_FOR_AUTH set it
 * works as a lock screen instead. In settings mode, switching on while the stored flag is off
 * opens a prompt, and the callback writes the outcome to prefManager.fingerLock and resyncs the
 * switch from it. Switching off clears the flag with no prompt. In auth mode the prompt opens at
 * once over the auth background, and success sets the flag and closes the screen. Prompt callbacks
 * arrive on a single background executor, so the UI is touched through runOnUiThread.
 */
package com.alnobex.activities.profile

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import androidx.biometric.BiometricPrompt
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import java.util.concurrent.Executors

class FingerprintLockActivity : BaseActivity() {
    /**
     * Prompt callbacks run on this thread, not the main thread. It is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    var biometricPrompt: BiometricPrompt? = null
    private var isForAuth = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint_lock)
        isForAuth = intent.getBooleanExtra(Constants.NOTIFI_FOR_AUTH, false)
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.fingerprint_lock)
        // The switch is set from the stored flag before its listener is attached below, so this
        // does not start a prompt.
        findViewById<Switch>(R.id.mButton).isChecked = MyApplication.mAppInstance.prefManager.fingerLock


        findViewById<ImageView>(R.id.mBack).setOnClickListener {
            onBackPressed()
        }
        // Tapping the title closes the screen only in settings mode.
        findViewById<TextViewRobotoMedium>(R.id.mTitle).setOnClickListener {
            if (!isForAuth)
                finish()
        }


        if (isForAuth) {
            findViewById<LinearLayout>(R.id.mAuthBackground).visibility = View.VISIBLE
            // The callback is chosen once here. Later switch taps reuse this prompt, so in auth
            // mode they also go to callbackForAuth.
            biometricPrompt = BiometricPrompt(this, executor, callbackForAuth)
            val promptInfo: BiometricPrompt.PromptInfo = buildBiometricPromptForAuth()

            biometricPrompt?.authenticate(promptInfo)

        } else {
            findViewById<LinearLayout>(R.id.mAuthBackground).visibility = View.GONE
            biometricPrompt = BiometricPrompt(this, executor, callback)
        }



        // The check on the stored flag stops a new prompt after a success. The callback sets the
        // flag to true first and then checks the switch, which fires this listener with the flag
        // already true.
        findViewById<Switch>(R.id.mButton).setOnCheckedChangeListener { button, isChecked ->
            if (isChecked && !MyApplication.mAppInstance.prefManager.fingerLock) {
                val promptInfo: BiometricPrompt.PromptInfo = buildBiometricPrompt()
                biometricPrompt?.authenticate(promptInfo)
            } else if (!isChecked)
                MyApplication.mAppInstance.prefManager.fingerLock = false


        }
    }

    /**
     * Settings-mode callback. Every outcome writes the flag and then mirrors it onto the switch.
     */
    private val callback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Log.e("FingerprintLockActivity", errorCode.toString())
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                if (biometricPrompt != null)
                    biometricPrompt?.cancelAuthentication()
            }
            // The toasts are posted to the UI thread because this callback runs on the executor.
            if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS)
                runOnUiThread {
                    val string = getString(R.string.fingerprint_error_no_biometric_added)
                    toast(string)
                }
            if (errorCode == BiometricPrompt.ERROR_LOCKOUT)
                runOnUiThread {
                    val string = getString(R.string.fingerprint_error_to_many_times)
                    toast(string)
                }
            // Any error, including the cancel button, leaves the lock off and the switch
            // unchecked.
            MyApplication.mAppInstance.prefManager.fingerLock = false
            runOnUiThread {
                findViewById<Switch>(R.id.mButton).isChecked = MyApplication.mAppInstance.prefManager.fingerLock
            }

        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            MyApplication.mAppInstance.prefManager.fingerLock = true
            runOnUiThread {
                findViewById<Switch>(R.id.mButton).isChecked = MyApplication.mAppInstance.prefManager.fingerLock
            }

        }

        // A finger that is not recognised also turns the lock off and unchecks the switch.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            MyApplication.mAppInstance.prefManager.fingerLock = false
            runOnUiThread {
                findViewById<Switch>(R.id.mButton).isChecked = MyApplication.mAppInstance.prefManager.fingerLock
            }

        }
    }

    /**
     * Auth-mode callback. Errors and failed attempts neither clear the flag nor close the screen.
     */
    private val callbackForAuth = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                if (biometricPrompt != null)
                    biometricPrompt?.cancelAuthentication()
            }

            if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS)
                toast(errString.toString())
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            MyApplication.mAppInstance.prefManager.fingerLock = true
            runOnUiThread {
                this@FingerprintLockActivity.findViewById<Switch>(R.id.mButton).isChecked = MyApplication.mAppInstance.prefManager.fingerLock
                finish()
            }
        }

        // A failed attempt is ignored, so the prompt stays open for another try.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()

        }
    }

    private fun buildBiometricPrompt(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm fingerprint")
                .setNegativeButtonText("Cancel")
                .build()
    }

    private fun buildBiometricPromptForAuth(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm fingerprint")
                .setSubtitle("Please authenticate to continue")
                .setNegativeButtonText(".")
                .build()
    }

    /**
     * In auth mode, back finishes this activity together with the activities below it that share
     * its affinity, instead of returning to the previous screen.
     */
    override fun onBackPressed() {
        if (isForAuth)
            finishAffinity()
        else
            super.onBackPressed()
    }

    /**
     * Stops the executor thread so it does not outlive the activity.
     */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }
}
