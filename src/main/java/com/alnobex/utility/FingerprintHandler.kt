package com.alnobex.utility

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.alnobex.R

/**
 * Listens to one fingerprint read for the lock screen. A match closes the screen (context must be
 * that Activity); errors, failed reads and hints are shown in its errorText. When the sensor is
 * locked out after too many failed reads, callBack.onTooManyAttampt() lets the screen retry later.
 */
@TargetApi(Build.VERSION_CODES.M)
class FingerprintHandler(private val context: Context, private val callBack: CallBack) : FingerprintManager.AuthenticationCallback() {

    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        manager.authenticate(cryptoObject, CancellationSignal(), 0, this, null)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        update("Fingerprint Authentication error\n$errString")
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            callBack.onTooManyAttampt()
        }
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        update("Fingerprint Authentication help\n$helpString")
    }

    override fun onAuthenticationFailed() {
        update("Fingerprint Authentication failed.")
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        (context as Activity).finish()
    }

    private fun update(message: String) {
        (context as Activity).findViewById<TextView>(R.id.errorText)?.text = message
    }

    interface CallBack {
        fun onTooManyAttampt()
    }
}
