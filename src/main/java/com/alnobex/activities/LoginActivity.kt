/*
 * Runs the login screen: opening it signs out any Firebase session, underlines the reset and
 * sign-up links, and registers a presenter view callback. That callback passes errors, loading
 * state and token expiry to the base activity, and opens TabBarActivity once a user model arrives.
 * The login button validates the fields, masks the password, hides the keyboard and sends the
 * trimmed email and password to the presenter. The reset link opens a bottom sheet whose button
 * calls presenter.forgot, and the onForgot callback closes that sheet through the shared
 * forgotDialog field. The password visibility toggle keeps its state as a Boolean in the eye
 * icon's tag.
 */
package com.alnobex.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.alnobex.R
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.activities.settings.SupportActivity
import com.alnobex.activities.signUp.SignUp1Activity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.EdittextViewRobotoMedium
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : BaseActivity() {
    /**
     * The presenter gets its view in onCreate, and login and forgot are called only from click
     * handlers that are registered after setView.
     */
    internal var userPresenter = UserPresenter(this)
    /**
     * Holds the last reset sheet shown so onForgot can dismiss it; each tap on the reset link
     * replaces it with a new dialog.
     */
    private var forgotDialog: BottomSheetDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Signing out here clears any Firebase auth state whenever this screen is created, before
        // a new login.
        FirebaseAuth.getInstance().signOut()

        var str = SpannableString(resources.getString(R.string.reset))
        str.setSpan(UnderlineSpan(), 0, str.length, 0)
        findViewById<TextViewRobotoBold>(R.id.txt_reset).text = str
        str = SpannableString(resources.getString(R.string.sign_up))
        str.setSpan(UnderlineSpan(), 0, str.length, 0)
        findViewById<TextViewRobotoBold>(R.id.txt_signup).text = str
        // The tag is the value the next eye tap passes to setPasswordTransformation. False shows
        // the text and flips the tag to true; true masks it again and sets the tag back to false.
        findViewById<ImageView>(R.id.mVisible).tag = false
        // Errors, loading and token expiry go through super@LoginActivity, so the BaseActivity
        // handlers do the work rather than the IUserView defaults.
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                super@LoginActivity.onError(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                super@LoginActivity.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                super@LoginActivity.onTokenExpired()
            }

            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                // finishAffinity together with CLEAR_TASK and NEW_TASK leaves TabBarActivity alone
                // in a new task, so Back cannot return to login.
                finishAffinity()
                startActivity(Intent(this@LoginActivity, TabBarActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            override fun onForgot(message: String) {
                super.onForgot(message)
                // The forgot message is shown with the same onError display, after the sheet is
                // closed.
                forgotDialog?.dismiss()
                super@LoginActivity.onError(message)
            }
        })
        onClick()
    }

    private fun onClick() {
        findViewById<TextViewRobotoBold>(R.id.txt_reset).setOnClickListener {
            showForgotDialog()
        }
        findViewById<TextViewRobotoBold>(R.id.txt_signup).setOnClickListener {
            startActivity(Intent(this, SignUp1Activity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        // The presenter is called only when validation passes. The password is masked again before
        // the request, and trimming with it <= ' ' matches the trim used in validation.
        findViewById<ButtonViewRobotoBold>(R.id.bt_login).setOnClickListener {
            if (validation()) {
                setPasswordTransformation(true)
                hideKeyboard(this@LoginActivity)
                userPresenter.login(findViewById<EdittextViewRobotoMedium>(R.id.etUserName)!!.text.toString().trim { it <= ' ' }, findViewById<EdittextViewRobotoMedium>(R.id.etPassword).text.toString().trim { it <= ' ' })
            }

        }
        findViewById<ImageView>(R.id.mIcon).setOnClickListener {
        }
        findViewById<TextViewRobotoRegular>(R.id.mLayTremAndCondition).setOnClickListener {
            startActivity(Intent(this, WebViewActivity::class.java)
                .putExtra(Constants.NOTIFI_TITLE, getString(R.string.term_and_condition))
                .putExtra(Constants.NOTIFI_URL, MyApplication.mAppInstance.prefManager.baseUrl + Constants.URL_TERM_AND_CONDITION))

        }
        // The cast needs the Boolean tag set in onCreate and in setPasswordTransformation.
        findViewById<ImageView>(R.id.mVisible).setOnClickListener {
            setPasswordTransformation(findViewById<ImageView>(R.id.mVisible).tag as Boolean)
        }
        findViewById<EdittextViewRobotoMedium>(R.id.etPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Validation hides the eye icon when the password is empty, so typing brings it
                // back.
                if (findViewById<ImageView>(R.id.mVisible).visibility == View.GONE) {
                    findViewById<ImageView>(R.id.mVisible).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<TextViewRobotoLight>(R.id.mContactUs).setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }
        findViewById<TextViewRobotoLight>(R.id.mAboutUs).setOnClickListener {
            startActivity(Intent(this, WebViewActivity::class.java)
                .putExtra(Constants.NOTIFI_TITLE,getString(R.string.about_us))
                .putExtra(Constants.NOTIFI_URL, MyApplication.mAppInstance.prefManager.baseUrl +Constants.URL_ABOUT_US))
        }
    }

    private fun setPasswordTransformation(value : Boolean){
        if (value){
            findViewById<ImageView>(R.id.mVisible).tag = false
            findViewById<ImageView>(R.id.mVisible).setImageDrawable(getDrawable(R.drawable.ic_visibility_off))
            findViewById<EdittextViewRobotoMedium>(R.id.etPassword).transformationMethod = PasswordTransformationMethod()
        }else{
            findViewById<ImageView>(R.id.mVisible).tag = true
            findViewById<ImageView>(R.id.mVisible).setImageDrawable(getDrawable(R.drawable.ic_visibility))
            findViewById<EdittextViewRobotoMedium>(R.id.etPassword).transformationMethod = null
        }
        // Moves the caret to the end of the text after switching between masked and plain display.
        findViewById<EdittextViewRobotoMedium>(R.id.etPassword).setSelection(findViewById<EdittextViewRobotoMedium>(R.id.etPassword).text.toString().length)
    }

    private fun showForgotDialog() {
        // A fresh view is inflated on each call, so the email field starts empty every time the
        // sheet opens.
        val dialogView = layoutInflater.inflate(R.layout.forgot_password, null)
        dialogView.findViewById<Button>(R.id.btn_reset).setOnClickListener {
            val mEmail = dialogView.findViewById<View>(R.id.etForgotMail) as EditText
            val email = mEmail.text.toString()
            // Unlike login, this text is neither trimmed nor pattern-checked here, so any
            // non-empty input reaches the presenter.
            if (!TextUtils.isEmpty(email)) {
                userPresenter.forgot(email)
            } else {
                toast(getString(R.string.fill_email))
            }
        }
        forgotDialog = BottomSheetDialog(this@LoginActivity)
        forgotDialog?.setContentView(dialogView)
        forgotDialog?.setCanceledOnTouchOutside(true)
        // design_bottom_sheet is the Material sheet container; making it transparent lets the
        // inflated layout's own background show.
        forgotDialog?.window!!.findViewById<View>(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent)
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the email field and button
        // stay in view.
        forgotDialog?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        forgotDialog?.show()
    }

    private fun validation(): Boolean {
        val email = findViewById<EdittextViewRobotoMedium>(R.id.etUserName).text.toString().trim { it <= ' ' }
        val password = findViewById<EdittextViewRobotoMedium>(R.id.etPassword).text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(email)) {
            findViewById<EdittextViewRobotoMedium>(R.id.etUserName).error = (resources.getString(R.string.fill_email))
            return false
        } else if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            findViewById<EdittextViewRobotoMedium>(R.id.etUserName).error = resources.getText(R.string.fill_correct_mail)
            return false
        } else if (TextUtils.isEmpty(password)) {
            // Hiding the eye icon keeps it out of the field's error indicator until onTextChanged
            // shows it again.
            findViewById<ImageView>(R.id.mVisible).visibility = View.GONE
            findViewById<EdittextViewRobotoMedium>(R.id.etPassword).error = (resources.getString(R.string.fill_password))
            return false
        }
        return true
    }

}
