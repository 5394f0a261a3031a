/*
 * Lets the user view and edit their profile: name, email, phone and bio. On creation it keeps the
 * screen awake, asks the presenter for the profile, and fills the form through setUserData, which
 * also copies each value into PrefManager. Text watchers compare the phone and email fields with
 * those stored values to switch the verification badges and the Save button's label. Save runs
 * validation(), which rebuilds editUserModel. If the phone changed, it first checks the number,
 * then opens SignUp3Activity with request code 100. It submits the edit only when that activity
 * returns RESULT_OK.
 */
package com.alnobex.activities.profile

import android.app.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.signUp.SignUp3Activity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.EdittextViewRobotoMedium
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PrefManager
import com.alnobex.views.IUserView

class BasicDetailsActivity : BaseActivity() {

    /**
     * Built at field initialisation with this activity. Its view is set in onCreate, so callbacks
     * from getProfile and editProfile reach the anonymous IUserView there.
     */
    private val userPresenter: UserPresenter = UserPresenter(this)
    /**
     * Rebuilt by every validation() call, even a failing one. onActivityResult and the Save path
     * both submit whatever it holds at that moment.
     */
    private lateinit var editUserModel: UserModel
    /**
     * Holds the last loaded profile values. The text watchers compare the typed phone and email
     * against these to decide which badge and button label to show.
     */
    val prefManager: PrefManager = MyApplication.mAppInstance.prefManager
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_basic_details)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager).apply {
            // Keeps the device awake with the screen on while this activity lives. It is acquired
            // with no timeout, so only the release in onDestroy ends it.
            wakeLock = newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "CHAT:"
            )
            // If acquire throws, the exception is swallowed and the lock stays unheld. onDestroy
            // checks isHeld for that case.
            try {
                wakeLock?.acquire()
            } catch (ex: Exception) {
            }
        }

        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = resources.getString(R.string.basic_details)
        // Forwards loading, error and token-expiry events to the activity's own handlers. A loaded
        // profile goes to setUserData. A successful edit shows its message and closes the screen.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@BasicDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@BasicDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@BasicDetailsActivity.onTokenExpired()
            }

            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                this@BasicDetailsActivity.setUserData(mUser)
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                finish()
            }
        })
        // The answer arrives through onUserModel above and fills the form via setUserData.
        userPresenter.getProfile()

        // Attaches the click and text listeners. setText calls in setUserData also fire these
        // watchers, so loaded data sets the badges and button label too.
        onClick()
    }

    override fun onDestroy() {
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    fun onClick() {
        findViewById<ImageView>(R.id.mBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Shows the badge on every change. The label it sets on mSave is what the Save click
            // handler later reads. For example, with stored phone 98765, typing 98765 gives the
            // verified icon and "save". Typing 987650 gives the unverified icon and "verify",
            // which routes Save through the phone check.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<ImageView>(R.id.mVerifyMob).visibility = View.VISIBLE
                Log.e("BasicDetailsActivity", findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).text.toString() + "    " + prefManager.phone.toString())
                if (findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).text.toString() == prefManager.phone.toString()) {
                    findViewById<ImageView>(R.id.mVerifyMob).setImageDrawable(this@BasicDetailsActivity.getDrawable(R.drawable.ic_verified))
                    findViewById<ButtonViewRobotoBold>(R.id.mSave).text = this@BasicDetailsActivity.resources.getString(R.string.save)
                    this@BasicDetailsActivity.fadeInAnimation(findViewById<ImageView>(R.id.mVerifyMob))
                } else {
                    findViewById<ImageView>(R.id.mVerifyMob).setImageDrawable(this@BasicDetailsActivity.getDrawable(R.drawable.ic_unverified))
                    findViewById<ButtonViewRobotoBold>(R.id.mSave).text = this@BasicDetailsActivity.resources.getString(R.string.verify)
                    this@BasicDetailsActivity.fadeOutAnimation(findViewById<ImageView>(R.id.mVerifyMob))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<EdittextViewRobotoMedium>(R.id.etEmail).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The verified icon needs both conditions: the text must equal the stored email, and
            // the stored verified flag must be true. A matching email whose flag is false still
            // shows unverified.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<ImageView>(R.id.mVerifyEmail).visibility = View.VISIBLE
                if (findViewById<EdittextViewRobotoMedium>(R.id.etEmail).text.toString() == prefManager.email.toString()) {
                    if (MyApplication.mAppInstance.prefManager.isEmailVerified) {
                        findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(this@BasicDetailsActivity.getDrawable(R.drawable.ic_verified))
                        this@BasicDetailsActivity.fadeInAnimation(findViewById<ImageView>(R.id.mVerifyEmail))
                    } else {
                        findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(this@BasicDetailsActivity.getDrawable(R.drawable.ic_unverified))
                        this@BasicDetailsActivity.fadeOutAnimation(findViewById<ImageView>(R.id.mVerifyEmail))
                    }
                } else {
                    findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(this@BasicDetailsActivity.getDrawable(R.drawable.ic_unverified))
                    this@BasicDetailsActivity.fadeOutAnimation(findViewById<ImageView>(R.id.mVerifyEmail))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<ImageView>(R.id.mVerifyEmail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<ImageView>(R.id.mVerifyEmail).resources == ContextCompat.getDrawable(this@BasicDetailsActivity, R.drawable.ic_unverified)) {

                }
            }
        })

        // Does nothing if validation fails, since validation has already put the error on the
        // offending field. Which branch runs depends only on the button's current text, as set by
        // the phone watcher.
        findViewById<ButtonViewRobotoBold>(R.id.mSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (validation()) {
                    if (findViewById<ButtonViewRobotoBold>(R.id.mSave).text.toString() == resources.getString(R.string.save)) {
                        userPresenter.editProfile(editUserModel)
                    } else {
                        // Carries only the phone and the stored phone code, taken from the freshly
                        // validated editUserModel. This is the payload checkPhoneValidation sends
                        // and forwards to SignUp3Activity.
                        val userModel = UserModel()
                        userModel.phone = editUserModel.phone
                        userModel.phone_code = MyApplication.mAppInstance.prefManager.phoneCode

                        checkPhoneValidation(userModel)
                    }
                }
            }
        })
    }

    /**
     * Request code 100 is the one used when checkPhoneValidation starts SignUp3Activity. The ||
     * short-circuits, so validation() runs again only if editUserModel was never assigned.
     * Otherwise the model built when Save was pressed is submitted as is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100 && (::editUserModel.isInitialized || validation())) {
            userPresenter.editProfile(editUserModel)
        }
    }

    /**
     * Reads every field into a new editUserModel, then checks them in order: first name, last
     * name, email, phone. The first failure puts an error on that field and returns false, and
     * later fields are not checked.
     */
    private fun validation(): Boolean {
        editUserModel = UserModel()

        // Trimmed and capitalised before the checks, so "  john " becomes "John" and passes the
        // pattern below.
        editUserModel.first_name = findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).text.toString().trim().capitalize()
        editUserModel.last_name = findViewById<EdittextViewRobotoMedium>(R.id.etLastName).text.toString().trim().capitalize()
        editUserModel.email = findViewById<EdittextViewRobotoMedium>(R.id.etEmail).text.toString().trim()
        editUserModel.bio = findViewById<EdittextViewRobotoMedium>(R.id.etBio).text.toString().trim()
        editUserModel.phone = findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).text.toString().trim()

        if (TextUtils.isEmpty(editUserModel.first_name)) {
            findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).error = resources.getString(R.string.fill_first_name)
            return false
        }

        // Allows only ASCII letters, digits and spaces. For example, "Anne-Marie" or an accented
        // letter fails with the same message as an empty name.
        if (!editUserModel.first_name.toString().matches("^[a-zA-Z0-9 ]+\$".toRegex())) {
            findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).error = resources.getString(R.string.fill_first_name)
            return false
        }

        if (TextUtils.isEmpty(editUserModel.last_name)) {
            findViewById<EdittextViewRobotoMedium>(R.id.etLastName).error = resources.getString(R.string.fill_last_name)
            return false
        }

        if (!editUserModel.last_name.toString().matches("^[a-zA-Z0-9 ]+\$".toRegex())) {
            findViewById<EdittextViewRobotoMedium>(R.id.etLastName).error = resources.getString(R.string.fill_last_name)
            return false
        }

        // On either email error the verification badge is hidden, so a stale verified or
        // unverified icon is not shown beside an invalid address.
        if (TextUtils.isEmpty(editUserModel.email)) {
            findViewById<ImageView>(R.id.mVerifyEmail).visibility = View.GONE
            findViewById<EdittextViewRobotoMedium>(R.id.etEmail).error = resources.getText(R.string.fill_email)
            return false
        } else if (TextUtils.isEmpty(editUserModel.email) || !Patterns.EMAIL_ADDRESS.matcher(editUserModel.email).matches()) {
            findViewById<ImageView>(R.id.mVerifyEmail).visibility = View.GONE
            findViewById<EdittextViewRobotoMedium>(R.id.etEmail).error = resources.getText(R.string.fill_correct_mail)
            return false
        }

        if (TextUtils.isEmpty(editUserModel.phone)) {
            findViewById<ImageView>(R.id.mVerifyMob).visibility = View.GONE
            findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).error = resources.getText(R.string.fill_phone)
            return false
        } else if (!editUserModel.phone.toString().matches("^[0-9]+\$".toRegex())) {
            findViewById<ImageView>(R.id.mVerifyMob).visibility = View.GONE
            findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).error = resources.getText(R.string.fill_phone)
            return false
        }

        // An empty bio is sent as a single space rather than an empty string.
        if (TextUtils.isEmpty(editUserModel.bio)) {
            editUserModel.bio = " "
        }

        editUserModel.first_name.toString().capitalize()
        editUserModel.last_name.toString().capitalize()
        return true
    }

    /**
     * Fills each field only when the server value is non-null, and mirrors it into PrefManager. A
     * null value leaves both the field and the stored value as they were.
     */
    private fun setUserData(mUser: UserModel) {
        if (mUser.first_name != null) {
            findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).setText(mUser.first_name)
            // Places the cursor at the end of the loaded first name.
            findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).setSelection(findViewById<EdittextViewRobotoMedium>(R.id.etFirstName).text.toString().length)
            prefManager.setFirstName(mUser.first_name)
        }
        if (mUser.last_name != null) {
            findViewById<EdittextViewRobotoMedium>(R.id.etLastName).setText(mUser.last_name)
            prefManager.setLastName(mUser.last_name)
        }
        if (mUser.email != null) {
            findViewById<EdittextViewRobotoMedium>(R.id.etEmail).setText(mUser.email)
            prefManager.setEmail(mUser.email)
        }
        if (mUser.phone != null) {
            findViewById<EdittextViewRobotoMedium>(R.id.etMobileNo).setText(mUser.phone)
            prefManager.setPhone(mUser.phone)
        }
        if (mUser.phone_code != null) {
            // Shown with a plus prefix. For example, code 44 displays as "+44".
            findViewById<TextViewRobotoRegular>(R.id.phoneCode).text = java.lang.String.format("%s%s", "+", mUser.phone_code)
            prefManager.setPhoneCode(mUser.phone_code)
        }
        if (mUser.bio != null) {
            findViewById<EdittextViewRobotoMedium>(R.id.etBio).setText(mUser.bio)
            prefManager.setBio(mUser.bio)
        }
        // Only the exact string "1" counts as verified. Any other value, including null, sets the
        // unverified icon and stores false.
        if (mUser.email_verified == "1") {
            findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(ContextCompat.getDrawable(baseContext, R.drawable.ic_verified))
            prefManager.setEmailVerified(true)
        } else {
            findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(ContextCompat.getDrawable(baseContext, R.drawable.ic_unverified))
            prefManager.setEmailVerified(false)
        }

        findViewById<ImageView>(R.id.mVerifyMob).visibility = View.VISIBLE
    }

    /**
     * Uses its own presenter so that a successful check opens SignUp3Activity instead of
     * triggering the main presenter's toast-and-finish. SignUp3Activity receives the phone-only
     * model and isEdit=true. Its result comes back through onActivityResult with request code 100.
     */
    private fun checkPhoneValidation(userModel: UserModel) {
        val userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@BasicDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@BasicDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@BasicDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
               startActivityForResult(Intent(this@BasicDetailsActivity, SignUp3Activity::class.java).putExtra(Constants.NOTIFI_MODEL, userModel).putExtra("isEdit", true), 100)
            }
        })
        // Errors and token expiry are reported through the same activity handlers as the main
        // presenter. Only onSuccess continues the flow.
        userPresenter.checkEmailAndPhone(userModel)
    }
}
