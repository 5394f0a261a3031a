/*
 * Gates entry behind a fingerprint check using the Android keystore and the platform
 * FingerprintManager. onCreate looks for a sensor and then calls startAuth, which checks the
 * permission, enrolled fingerprints and a secure lock screen in that order. When all three hold,
 * it creates a keystore key, binds a cipher to it and passes the cipher to FingerprintHandler. The
 * handler's callback can run startAuth again later, so the whole chain of checks may run more than
 * once.
 */
package com.alnobex.activities

import android.Manifest
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.alnobex.R
import com.alnobex.utility.FingerprintHandler
import com.alnobex.utility.MyApplication
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class FingerprintActivity : AppCompatActivity() {
    /**
     * Set by generateKey and read again by cipherInit; if getInstance throws, it stays null and
     * every later keystore call is skipped through the safe-call operator.
     */
    private var keyStore: KeyStore? = null
    /**
     * Alias shared by generateKey and cipherInit, so the cipher is always built from the key just
     * generated under this name.
     */
    private val KEY_NAME = "androidAlnoBex"
    private var cipher: Cipher? = null
    private lateinit var fingerprintManager: FingerprintManager
    private lateinit var keyguardManager: KeyguardManager

    /**
     * Without a sensor, only an error message is shown and the screen stays open, since startAuth
     * is never reached.
     */
    @RequiresApi(23)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint)

        keyguardManager = (getSystemService(KEYGUARD_SERVICE)) as KeyguardManager
        fingerprintManager = (getSystemService(FINGERPRINT_SERVICE)) as FingerprintManager

        if (!fingerprintManager.isHardwareDetected) {
            findViewById<TextView>(R.id.errorText).text = "Your Device does not have a Fingerprint Sensor"
        } else {
            startAuth()
        }
    }

    /**
     * The first failing check decides the outcome, and only the missing-enrolment branch closes
     * the activity. The permission and lock-screen branches leave an error on screen.
     */
    @RequiresApi(23)
    fun startAuth(){
        val context = this
        if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            findViewById<TextView>(R.id.errorText).text = "Fingerprint authentication permission not enabled"
        }else if(!fingerprintManager.hasEnrolledFingerprints()){
            // Clears the fingerLock preference before closing, so the app no longer asks for a
            // fingerprint when nothing is enrolled.
            MyApplication.mAppInstance.prefManager.fingerLock = false
            findViewById<TextView>(R.id.errorText).text = "Register at least one fingerprint in Settings"
            finish()
        }else if(!keyguardManager.isKeyguardSecure){
            findViewById<TextView>(R.id.errorText).text = "Lock screen security not enabled in Settings"
        }else {
            // A new key is generated under KEY_NAME on every pass, including each delayed retry.
            generateKey()
            // When cipherInit returns false, no authentication starts and no message is shown.
            if (cipherInit()) {
                val cryptoObject = FingerprintManager.CryptoObject(cipher!!)

                // Retry authentication 30 seconds after too many failed attempts
                val back = object : FingerprintHandler.CallBack {
                    override fun onTooManyAttampt() {
                        // Handler() posts to the calling thread's looper, and the retry runs the
                        // full check chain again after 30000 ms.
                        Handler().postDelayed(
                                { startAuth() },
                                30000)
                    }
                }
                var handler: FingerprintHandler = FingerprintHandler(context, back)
                handler.startAuth(fingerprintManager, cryptoObject)
            }
        }
    }

    /**
     * Builds an AES key that is allowed to encrypt and decrypt, limited to CBC with PKCS7 padding.
     * Because user authentication is required, the key can be used only after the user
     * authenticates.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e:Exception) {
            e.printStackTrace()
        }

        val keyGenerator:KeyGenerator
        try {
            keyGenerator= KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore")
        } catch (e:NoSuchAlgorithmException ) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e:NoSuchProviderException ) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }


        try {
            // An AndroidKeyStore instance must be loaded before use, and it takes a null
            // parameter.
            keyStore?.load(null);
            keyGenerator.init(KeyGenParameterSpec.Builder(KEY_NAME,KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();
        } catch ( e:NoSuchAlgorithmException) {
            throw RuntimeException(e);
        } catch (e:InvalidAlgorithmParameterException) {
            throw RuntimeException(e);
        } catch (e:CertificateException) {
            throw RuntimeException(e);
        } catch (e:IOException) {
            throw RuntimeException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun cipherInit():Boolean {
        try {
            // Builds the transformation string from the same algorithm, block mode and padding
            // constants used for the key; a mismatch would make init reject the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (e:NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e);
        } catch (e:NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e);
        }

        try {
            // Reloads the store and fetches the key by alias, then starts the cipher in encrypt
            // mode. That cipher becomes the CryptoObject that startAuth hands to
            // FingerprintHandler.
            keyStore?.load(null);
            val key = keyStore?.getKey(KEY_NAME,
                    null) as SecretKey;
            cipher?.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch ( e:KeyPermanentlyInvalidatedException) {
            return false;
        } catch ( e:KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e);
        } catch ( e:CertificateException) {
            throw RuntimeException("Failed to init Cipher", e);
        } catch ( e:UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e);
        } catch ( e:IOException) {
            throw RuntimeException("Failed to init Cipher", e);
        } catch ( e:NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e);
        } catch ( e:InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Left empty, so pressing back while this screen is shown does nothing.
     */
    override fun onBackPressed() {

    }

}
