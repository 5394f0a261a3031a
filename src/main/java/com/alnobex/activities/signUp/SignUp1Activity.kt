/*
 * First sign-up step. It collects a first name, last name, email, gender and age, checks them on
 * the device, and then asks the server through UserPresenter to check the email before opening
 * SignUp2Activity. onCreate underlines the login link, fills both spinners from string arrays and
 * then wires the buttons in onClick. The userModel field is shared state: validation() writes it
 * only when every check passes, and checkEmailValidation() sends and forwards that same object.
 * That is why the Next handler runs validation before the server check.
 */
package com.alnobex.activities.signUp

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.UnderlineSpan
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.activities.settings.SupportActivity
import com.alnobex.adapter.MySpinnerAdapter
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_signup_one.*
import java.util.Arrays
import kotlin.text.Regex

class SignUp1Activity : BaseActivity() {
    /**
     * Created empty in onCreate and filled only by a successful validation(), so it is incomplete
     * until then.
     */
    private lateinit var userModel: UserModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_one)
        disableAutofill()
        userModel = UserModel()
        val login = getString(R.string.login)
        val f = SpannableString(login)
        val t = UnderlineSpan()
        val paint = TextPaint()
        paint.color = ContextCompat.getColor(this, R.color.theme_color_main)
        t.updateDrawState(paint)
        // The underline covers the whole login text, from index 0 to its length.
        f.setSpan(t, 0, f.length, 0)
        btnLogin.text = f
        val mGender = resources.getStringArray(R.array.arr_gender)
        val mReason = Arrays.asList(*mGender)
        val reasonAdapter = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, mReason)
        spinGender.adapter = reasonAdapter
        val mAgeAdapter = ArrayList<String>()
        mAgeAdapter.add("Age")
        for (i in 18..100) {
            mAgeAdapter.add("" + i)
        }
        // The age spinner shows the arr_age resource entries.
        val mAge = resources.getStringArray(R.array.arr_age)
        val mAge2 = Arrays.asList(*mAge)
        val mAgeReasonAdapter = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, mAge2)
        spinAge.adapter = mAgeReasonAdapter
        onClick()
    }

    private fun onClick() {
        btNext.setOnClickListener {
            hideKeyboard(this@SignUp1Activity)
            // The server check runs only when every local check passes, so an invalid form makes
            // no request.
            if (validation()) {
                checkEmailValidation()
            }
        }
        btnLogin.setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP means that if a LoginActivity is already in the back stack,
            // the activities above it are closed instead of a new copy being stacked.
            startActivity(
                Intent(
                    this@SignUp1Activity,
                    LoginActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        mContactUs.setOnClickListener {
            startActivity(Intent(this@SignUp1Activity, SupportActivity::class.java))
        }

        mAboutUs.setOnClickListener {
            startActivity(
                Intent(this@SignUp1Activity, WebViewActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.about_us))
                    .putExtra(
                        Constants.NOTIFI_URL,
                        MyApplication.mAppInstance.prefManager.baseUrl + Constants.URL_ABOUT_US
                    )
            )
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets that field's error or
     * shows a toast and returns false. Later fields are not checked until earlier ones pass. Names
     * accept only ASCII letters, digits and spaces, so "Anna-Marie" fails on the hyphen.
     */
    private fun validation(): Boolean {
        val mFirstName = etFirstName.text.toString().trim()
        val mLastName = etLastName.text.toString().trim()
        val mEmail = etEmail.text.toString().trim()
        if (TextUtils.isEmpty(mFirstName)) {
            etFirstName.error = resources.getString(R.string.fill_first_name)
            return false
        } else if (!mFirstName.matches(Regex("^[a-zA-Z0-9 ]+$"))) {
            etFirstName.error = resources.getString(R.string.only_text_and_digit_allowed)
            return false
        } else if (TextUtils.isEmpty(mLastName)) {
            etLastName.error = resources.getString(R.string.fill_last_name)
            return false
        } else if (!mLastName.matches(Regex("^[a-zA-Z0-9 ]+$"))) {
            etLastName.error = resources.getString(R.string.only_text_and_digit_allowed)
            return false
        } else if (TextUtils.isEmpty(mEmail)) {
            etEmail.error = resources.getText(R.string.fill_email)
            return false
        } else if (TextUtils.isEmpty(mEmail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(
                mEmail
            )
                .matches()
        ) {
            etEmail.error = resources.getText(R.string.fill_correct_mail)
            return false
        } else if (spinGender.selectedItem.toString() == "Gender") {
            toast(getString(R.string.fill_gender))
            return false
        } else if (spinAge.selectedItem.toString() == "Age") {
            toast(getString(R.string.fill_age))
            return false
        } else {
            // capitalize() uppercases only the first character, so "john smith" becomes "John
            // smith".
            userModel.first_name = etFirstName.text.toString().trim().capitalize()
            userModel.last_name = etLastName.text.toString().trim().capitalize()
            userModel.email = etEmail.text.toString().trim()
            // birth_year stores the selected spinner text unchanged.
            userModel.birth_year = spinAge.selectedItem.toString()
            // "Male" maps to "m" and "Female" maps to "f". Any other selection that passed the
            // placeholder check maps to "o".
            userModel.gender =
                if (spinGender.selectedItem.toString() == "Male")
                    "m"
                else if (spinGender.selectedItem.toString() == "Female")
                    "f"
                else
                    "o"
        }
        return true
    }

    private fun checkEmailValidation() {
        // A new presenter is created on each Next click that passes validation.
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                super@SignUp1Activity.enableLoadingBar(enable)
            }

            // On success, the filled userModel is passed to the next step as an extra.
            override fun onSuccess(message: String) {
                super.onSuccess(message)
                startActivity(
                    Intent(this@SignUp1Activity, SignUp2Activity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, userModel)
                )
            }

            override fun onError(reason: String) {
                super@SignUp1Activity.onError(reason)
            }

            override fun onTokenExpired() {
                super@SignUp1Activity.onTokenExpired()
            }
        })
        // This call comes after setView, so its result reaches the callbacks above.
        presenter.checkEmailAndPhone(userModel)
    }
}
