// Stand-in for Firebase Auth's PhoneAuthProvider: makes a 6-digit code and logs it instead of sending an SMS.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** verification id -> phone number and code */
    private static final Map<String, String[]> sessions = new HashMap<>();
    private static String lastSentCode;

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Test hook: the code most recently issued by verifyPhoneNumber, or null. */
    public static synchronized String getLastSentCode() {
        return lastSentCode;
    }

    static synchronized void reset() {
        sessions.clear();
        lastSentCode = null;
    }

    /**
     * Issues a new code for the number and reports its verification id through onCodeSent, or
     * onVerificationFailed when the number is not "+" and 7 to 15 digits. Callbacks run on the main
     * thread. The timeout and activity are not used.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        final String phone = normalise(phoneNumber);
        if (phone == null) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            sessions.put(verificationId, new String[]{phone, code});
            lastSentCode = code;
        }
        Log.i(TAG, "Verification code for " + phone + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** "+" followed by the digits, with spaces, dots, dashes and brackets dropped; null if not 7 to 15 digits. */
    static String normalise(String phoneNumber) {
        if (phoneNumber == null || !phoneNumber.trim().startsWith("+")) return null;
        String digits = phoneNumber.trim().substring(1).replaceAll("[\\s().-]", "");
        return digits.matches("[0-9]{7,15}") ? "+" + digits : null;
    }

    /** The phone number that the credential proves. */
    static synchronized String verifiedPhone(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        String[] session = sessions.get(credential.verificationId);
        if (session == null) {
            throw new FirebaseAuthInvalidCredentialsException("The verification ID used to create the phone auth credential is invalid.");
        }
        if (!session[1].equals(credential.smsCode)) {
            throw new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.");
        }
        return session[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
