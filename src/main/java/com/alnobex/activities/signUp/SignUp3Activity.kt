/*
 * Verifies a phone number over SMS, either to sign up a new user or to change the number of the
 * account that is already signed in. The user data arrives as a UserModel in the intent extras,
 * and the mode comes from the isEdit extra. For sign-up, the phone credential signs the user in.
 * An email/password credential built from the phone number is then linked, the user is registered
 * with the backend through UserPresenter, and a user node is written to the Realtime Database.
 * After that the app signs out and logs in again through the backend, then opens TabBarActivity.
 * For edit, the current user's phone, email and password are replaced and RESULT_OK is returned.
 * The Firebase callbacks share mVerificationId, isEdit and userModel.
 */
package com.alnobex.activities.signUp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.activities.settings.SupportActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.FireUser
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase

import kotlinx.android.synthetic.main.activity_number_verification.*

import java.util.concurrent.TimeUnit

class SignUp3Activity : BaseActivity() {
    val TAG: String = SignUp3Activity::class.java.name
    lateinit var userModel: UserModel
    /**
     * Stays null until onCodeSent stores the id Firebase returns. While it is null, tapping submit
     * with a typed code does nothing.
     */
    private var mVerificationId: String? = null
    /**
     * Selects the flow at each branch point: true updates the signed-in account, false signs up a
     * new user.
     */
    private var isEdit: Boolean = false

    private lateinit var mContext: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_verification)
        disableAutofill()

        mContext = this@SignUp3Activity
        if (intent.hasExtra("isEdit"))
            isEdit = intent.getBooleanExtra("isEdit", false)

        // Every later step builds the phone number, registration and database record from this
        // model.
        if (intent.hasExtra(Constants.NOTIFI_MODEL))
            userModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)!!
        else
            onBackPressed()

        // Shows the number as "+code phone", so phone_code 971 and phone 501234567 display as
        // "+971 501234567".
        etNumber.text = String.format("+%s %s", userModel.phone_code, userModel.phone)

        onClick()
    }

    private fun onClick() {

        // The button has two roles, chosen by comparing its label. While it reads send_code, a tap
        // starts verification. Once onCodeSent or optVerification relabels it, a tap submits the
        // typed code.
        btSend.setOnClickListener {
            if (btSend.text.toString() == getString(R.string.send_code)) {
                etCode.isEnabled = true
                optVerification()
            } else {
                val code = etCode.text.toString()
                if (TextUtils.isEmpty(code)) {
                    etCode.error = getString(R.string.fill_code)
                } else if (mVerificationId != null) {
                    enableLoadingBar(true)
                    val credential = PhoneAuthProvider.getCredential(mVerificationId!!, code)
                    if (isEdit) {
                        updateCurrentUserPhoneNumber(credential)
                    } else {
                        signInWithPhoneAuthCredential(credential)
                    }
                }
            }
        }

        // The timer text only acts as a resend link after onFinish has replaced the countdown with
        // resend_code. Taps during the countdown are ignored.
        etTimer.setOnClickListener {
            BaseActivity.hideKeyboard(this)
            if (etTimer.text.toString() == getString(R.string.resend_code)) {
                optVerification()
            }
        }

        mLayTremAndCondition.setOnClickListener {
            startActivity(Intent(mContext, WebViewActivity::class.java)
                .putExtra(Constants.NOTIFI_TITLE, getString(R.string.term_and_condition))
                .putExtra(
                    Constants.NOTIFI_URL,
                    MyApplication.mAppInstance.prefManager.baseUrl + Constants.URL_TERM_AND_CONDITION
                )
            )
        }

        mContactUs.setOnClickListener {
            startActivity(Intent(mContext, SupportActivity::class.java))
        }

        mAboutUs.setOnClickListener {
            startActivity(Intent(mContext, WebViewActivity::class.java)
                .putExtra(Constants.NOTIFI_TITLE, getString(R.string.about_us))
                .putExtra(
                    Constants.NOTIFI_URL,
                    MyApplication.mAppInstance.prefManager.baseUrl + Constants.URL_ABOUT_US
                )
            )
        }

        // Simulates a tap so that, when the button's label is send_code, a verification request
        // starts without user action.
        btSend.callOnClick()
    }

    private fun startTimer() {
        etTimer.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        etTimer.visibility = View.VISIBLE
        fadeInAnimation(etTimer!!)
        // Counts down 30 seconds with one tick per second, matching the 30-second timeout given to
        // verifyPhoneNumber.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(l: Long) {
                val time = TimeUnit.MILLISECONDS.toSeconds(l).toString()
                // Pads single digits: 25 seconds shows "00:25" and 9 seconds shows "00:09".
                if (time.length > 1) {
                    etTimer.text = String.format("00:%s", time)
                } else
                    etTimer.text = String.format("00:0%s", time)
            }

            // Replacing the text with resend_code is what enables the resend branch of the etTimer
            // click listener.
            override fun onFinish() {
                etTimer.text = getString(R.string.resend_code)
                etTimer.setTextColor(ContextCompat.getColor(mContext, R.color.yellow))
                fadeOutAnimation(etTimer!!)
            }
        }.start()
    }

    /**
     * Starts a fresh countdown, adjusts the buttons for the current mode and asks Firebase to send
     * an SMS. It is called from the send button, from resend, and again after deleteFromFirebase.
     */
    private fun optVerification() {
        startTimer()
        fadeInAnimation(btSend)
        // In edit mode the label changes at once. In sign-up mode it becomes sign_up only when
        // onCodeSent runs.
        if (isEdit) {
            btSend.text = getString(R.string.submit)
        } else {
            mTermAndCondition.visibility = View.VISIBLE
            fadeOutAnimation(mTermAndCondition)
        }

        Log.e(TAG, "Phone Number : " + userModel.phone_code + " " + userModel.phone)
        // The number is sent as "+code phone" with a space, a 30-second timeout, and callbacks
        // tied to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            "+" + userModel.phone_code + " " + userModel.phone, 30, TimeUnit.SECONDS, this,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                // Called when Firebase verifies the number without the user typing the code. The
                // credential goes down the same path as a manual submit.
                override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                    Log.e(TAG, "onVerificationCompleted")
                    toast(getString(R.string.code_verify))
                    if (isEdit) {
                        updateCurrentUserPhoneNumber(phoneAuthCredential)
                    } else {
                        signInWithPhoneAuthCredential(phoneAuthCredential)
                    }
                }

                // Invalid-credential errors are shown as an invalid-number message, and other
                // errors show Firebase's own text. The code field is then cleared and the timer
                // hidden.
                override fun onVerificationFailed(e: FirebaseException) {
                    Log.e(TAG, "onVerificationFailed  :  " + e.message)
                    if (e is FirebaseAuthInvalidCredentialsException)
                        super@SignUp3Activity.onError(getString(R.string.please_enter_valid_phone_number))
                    else
                        super@SignUp3Activity.onError(e.message.toString())

                    etCode.setText("")
                    etTimer.visibility = View.GONE
                    e.printStackTrace()
                }

                // Stores the verification id and relabels the button, so the next tap goes to the
                // submit branch.
                override fun onCodeSent(
                    s: String?, forceResendingToken: PhoneAuthProvider.ForceResendingToken?
                ) {
                    super.onCodeSent(s, forceResendingToken)
                    Log.e(TAG, "onCodeSent  :  " + s!!)
                    toast(getString(R.string.code_send))
                    mVerificationId = s
                    btSend.text = getString(R.string.sign_up)
                }
            }
        )
    }

    /**
     * Replaces the phone number on the signed-in account. If there is no current user, the ?.
     * chain skips the call and no listener runs. On success it goes on to rewrite the email and
     * password.
     */
    private fun updateCurrentUserPhoneNumber(credential: PhoneAuthCredential) {
        val fAuth = FirebaseAuth.getInstance()
        fAuth.currentUser?.updatePhoneNumber(credential)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    updateCurrentUserEmailAndPassword()
                } else {
                    enableLoadingBar(false)
                    Log.e(TAG, "updateCurrentUserPhoneNumber:fail " + task.exception)
                    toast(task.exception?.message.toString())
                    finish()
                }
            }
    }

    /**
     * Derives both login values from the new number: the email is phoneNumber plus EMAIL_ALNOBEX,
     * and the password is phoneNumber itself. The password is changed only after the email update
     * succeeds. RESULT_OK is set only when both succeed, and every outcome finishes the activity.
     */
    private fun updateCurrentUserEmailAndPassword() {
        val mUser = FirebaseAuth.getInstance().currentUser!!
        mUser.updateEmail(mUser.phoneNumber + Constants.EMAIL_ALNOBEX)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    mUser.updatePassword(mUser.phoneNumber.toString())
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                Log.e(TAG, "updateCurrentUserPhoneNumber:success")
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                enableLoadingBar(false)
                                Log.e(TAG, "updateCurrentUserEmail:fail " + task.exception)
                                toast(task.exception?.message.toString())
                                finish()
                            }
                        }
                } else {
                    Log.e(TAG, "updateCurrentUserEmail:fail " + task.exception)
                    toast(task.exception?.message.toString())
                    finish()
                }
            }
    }

    /**
     * Links an email/password credential built the same way as in
     * updateCurrentUserEmailAndPassword to the phone-authenticated user. This lets the account be
     * signed in later by email. Success moves on to backend registration.
     */
    private fun signInWithEmailAuthCredential(user: FirebaseUser) {
        val credential = EmailAuthProvider.getCredential(
            user.phoneNumber + Constants.EMAIL_ALNOBEX,
            user.phoneNumber.toString()
        )
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.e(TAG, "signInWithEmailAuthCredential:True", task.exception)
                    register()
                } else {
                    // If linking fails, deleteFromFirebase tries to remove the existing email
                    // account and restart verification.
                    enableLoadingBar(false)
                    Log.e(TAG, "signInWithEmailAuthCredential:failure", task.exception)
                    deleteFromFirebase()
                }
            }
    }

    /**
     * Signs in with the phone credential. The listener is bound to this activity, so it is dropped
     * if the activity stops.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.e(TAG, "signInWithCredential:success")
                    signInWithEmailAuthCredential(task.result?.user!!)
                } else {
                    enableLoadingBar(false)
                    Log.e(TAG, "signInWithCredential:failure", task.exception)
                    // Maps a wrong code and SMS rate limiting to specific dialogs. Any other
                    // exception falls through to onError with its message.
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        Log.e(TAG, task.exception?.message.toString())
                        CustomDialog(mContext).show("Verification code don't match")
                    }

                    else if (task.exception is FirebaseTooManyRequestsException) {
                        Log.e(TAG, task.exception?.message.toString())
                        CustomDialog(mContext).show("Too Many Code Send. Please Try after some time")
                    } else {
                        onError(task.exception?.message.toString())
                    }
                }
            }
    }

    /**
     * Builds a FireUser from userModel plus the two ids returned by the backend, and writes it
     * under FIRE_USER/firebaseNodeId. On success, the dialog's dismiss signs out of Firebase and
     * logs in through the backend.
     */
    private fun createFirebaseUser(message: String, firebaseNodeId: String, serverId: String) {
        Log.e("SignUp3Activity", "$serverId   :   $firebaseNodeId")
        val mAuth = FirebaseAuth.getInstance().currentUser

        val db = FirebaseDatabase.getInstance().reference

        val mUser = FireUser()
        mUser.id = firebaseNodeId
        mUser.server_id = serverId
        mUser.first_name = userModel.first_name.toString()
        mUser.last_name = userModel.last_name.toString()
        mUser.email = userModel.email.toString()
        mUser.phone_code = userModel.phone_code.toString()
        mUser.phone = userModel.phone.toString()
        mUser.device = Constants.DEVICE_ANDROID
        mUser.age = userModel.birth_year
        mUser.country_name = userModel.country?.name
        mUser.country_iso = userModel.country?.iso
        mUser.create_at = System.currentTimeMillis()
        mUser.uid = mAuth?.uid
        // Anything other than "m" or "f", including a null gender (whose toString is "null"), is
        // stored as "Other".
        mUser.gender = when (userModel.gender.toString()) {
            "m" -> "Male"
            "f" -> "Female"
            else -> "Other"
        }

        db.child(Constants.FIRE_USER).child(firebaseNodeId).setValue(mUser)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    enableLoadingBar(false)
                    CustomDialog(mContext, object : CustomDialog.DialogListener() {
                        override fun dialogDismiss() {
                            super.dialogDismiss()
                            FirebaseAuth.getInstance().signOut()
                            login()
                        }
                    })
                        .show(message)
                } else {
                    enableLoadingBar(false)
                }
            }
    }

    /**
     * Builds the username as "+" + phone_code + phone with no space, so 971 and 501234567 give
     * "+971501234567". It signs in with the email derived from that and the same string as
     * password, matching what signInWithEmailAuthCredential links.
     */
    private fun deleteFromFirebase() {
        enableLoadingBar(true)
        val username = "+" + userModel.phone_code + userModel.phone
        FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(username + Constants.EMAIL_ALNOBEX, username).addOnCompleteListener { task ->
                enableLoadingBar(false)
                if (task.isSuccessful) {
                    Log.e(TAG, task.isSuccessful.toString() + "")
                    // The delete is started without waiting for its result, and a new verification
                    // round begins right away.
                    FirebaseAuth.getInstance().currentUser?.delete()
                    optVerification()
                } else {
                    Log.e(TAG, task.exception!!.message)
                    onError(getString(R.string.something_went_wrong))
                }
            }
    }

    /**
     * Sends userModel to the backend through UserPresenter. The anonymous IUserView forwards
     * loading, token-expiry and error events to this activity.
     */
    private fun register() {
        val presenter = UserPresenter(this@SignUp3Activity)
        presenter.setView(object : IUserView() {
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
            }

            override fun onTokenExpired() {
                super@SignUp3Activity.onTokenExpired()
            }

            override fun enableLoadingBar(enable: Boolean) {
                super@SignUp3Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                super@SignUp3Activity.onError(reason)
                // A backend rejection also deletes the Firebase account signed in earlier in this
                // flow.
                FirebaseAuth.getInstance().currentUser!!.delete()

            }

            override fun onSuccess(message: String, userModel: UserModel) {
                super.onSuccess(message, userModel)
                // Keeps the loading bar on until createFirebaseUser's database write completes.
                enableLoadingBar(true)
                // The backend's firebaseUid becomes the database node key, and its id becomes
                // server_id.
                createFirebaseUser(message, userModel.firebaseUid.toString(), userModel.id.toString())
            }
        })
        presenter.register(userModel)
    }

    /**
     * Logs in through the backend with the email and password held in userModel. Success replaces
     * the whole task with TabBarActivity. An error shows a dialog whose OK clears the stack and
     * opens LoginActivity.
     */
    fun login() {
        val presenter = UserPresenter(this@SignUp3Activity)
        presenter.setView(object : IUserView() {
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                // Finishes this activity and every one below it in the task before opening the
                // main screen.
                finishAffinity()
                val i = Intent(this@SignUp3Activity, TabBarActivity::class.java)
                // NEW_TASK with CLEAR_TASK makes TabBarActivity the only activity in the task, so
                // Back cannot return to sign-up.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            }

            override fun onTokenExpired() {
                super@SignUp3Activity.onTokenExpired()
            }

            override fun enableLoadingBar(enable: Boolean) {
                super@SignUp3Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                CustomDialog(this@SignUp3Activity, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        finishAffinity()
                        startActivity(Intent(mContext, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    }
                })
                    .show(reason)
            }
        })
        presenter.login(userModel.email.toString(), userModel.password.toString())
    }
}
