/*
 * Runs the second sign-up step: it takes a partly filled UserModel from the intent, loads
 * countries into a spinner, and checks the phone and password fields before asking the server to
 * check the model. Choosing a country writes its phone code, id and model into the shared
 * userModel. A passing validation writes the phone and passwords into that same object.
 * checkPhoneValidation then sends it and, on success, forwards it to SignUp3Activity. The phone
 * code comes from the spinner listener, and validation refuses the placeholder entry, so a country
 * must be picked before the server check runs.
 */
package com.alnobex.activities.signUp

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.AdapterView
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.activities.settings.SupportActivity
import com.alnobex.adapter.MySpinnerAdapter
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.models.CountryModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants.NOTIFI_MODEL
import com.alnobex.utility.Constants.NOTIFI_TITLE
import com.alnobex.utility.Constants.NOTIFI_URL
import com.alnobex.utility.Constants.URL_ABOUT_US
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_signup_two.*

class SignUp2Activity : BaseActivity() {
    // The model passed between sign-up steps. Every later use dereferences it with !!, so it must
    // have come in through the intent.
    private var userModel: UserModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_two)
        disableAutofill()

        // When the extra is absent, onBackPressed is called, but the rest of onCreate still runs,
        // so the listeners and the country request are still set up.
        if (intent.hasExtra(NOTIFI_MODEL))
            userModel = intent.getParcelableExtra(NOTIFI_MODEL)
        else
            onBackPressed()

        val content = SpannableString(resources.getString(R.string.login))
        // The underline covers the whole string, from index 0 to its length, with no span flags.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        val textView: TextViewRobotoBold = findViewById(R.id.txtLogin)
        textView.text = content

        onClick()
        setCountry()
    }

    private fun onClick() {
        txtLogin.setOnClickListener {
            // finishAffinity closes the activities below this one in the task first, so Back from
            // the login screen does not return into sign-up.
            finishAffinity()
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        btSignUp.setOnClickListener {
            hideKeyboard(this)
            if (validation()) {
                checkPhoneValidation()
            }
        }

        mContactUs.setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }

        mAboutUs.setOnClickListener {
            startActivity(Intent(this, WebViewActivity::class.java).putExtra(NOTIFI_TITLE, getString(R.string.about_us)).
            putExtra(NOTIFI_URL,MyApplication.mAppInstance.prefManager.baseUrl + URL_ABOUT_US))
        }

    }

    private fun setCountry() {
        // Each request builds its own presenter. The anonymous IUserView passes loading, errors
        // and token expiry to the activity and overrides only the result callback this request
        // needs.
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@SignUp2Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@SignUp2Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@SignUp2Activity.onTokenExpired()
            }

            override fun onCountryList(list: ArrayList<CountryModel>) {
                super.onCountryList(list)
                // Slot 0 holds the "Country" placeholder, so countries[i] lands at i + 1; for three
                // countries the array has four slots. Entries with a null name, nicename or
                // phonecode are left out.
                val countries = list.filter { it.name != null && it.phonecode != null && it.nicename != null }
                val array = arrayOfNulls<String>(countries.size + 1)
                array[0] = "Country"
                for (i in countries.indices) {
                    array[i + 1] = countries[i].nicename
                }
                val listCountry: List<String?> = array.toList()
                val adapter = MySpinnerAdapter(this@SignUp2Activity, android.R.layout.simple_spinner_dropdown_item, listCountry)
                spinCountry!!.adapter = adapter
                spinCountry!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, i: Int, l: Long) {
                        if (i > 0) {
                            // Spinner position i maps to countries[i - 1] because of the placeholder;
                            // position 0 leaves the model unchanged.
                            userModel!!.phone_code = countries[i - 1].phonecode
                            userModel!!.country_id = countries[i - 1].id
                            userModel!!.country = countries[i - 1]
                            phoneCode.text = String.format("+%s", userModel!!.phone_code)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
        })
        // The request starts only after setView, so the reply reaches the onCountryList override
        // above.
        presenter.listCountry()
    }

    private fun validation(): Boolean {
        // The predicate it <= ' ' trims spaces and control characters from both ends.
        val phone = etPhone!!.text.toString().trim { it <= ' ' }
        val password = etPassword!!.text.toString().trim { it <= ' ' }
        val confirmPassword = etConPassword!!.text.toString().trim { it <= ' ' }

        return when {
            // The placeholder is detected by its text, so this string must match what
            // onCountryList puts in slot 0.
            spinCountry!!.selectedItem.toString() == "Country" ->
            {
                toast(getString(R.string.fill_country))
                false
            }
            // The phone must be non-empty and digits only; otherwise the final branch sets the
            // phone error. The branches stop at the first failure, so only one field error appears
            // per tap.
            phone.isNotEmpty() && Regex("^[0-9]+$").matches(phone) ->
            {
                when {
                    password.isEmpty() -> {
                        etPassword.error = resources.getText(R.string.fill_password)
                        false
                    }
                    // This needs at least eight characters, including at least one ASCII letter
                    // and one digit. "abcd1234" passes, while "abcdefgh" and "1234567" fail.
                    !Regex("^(?=.*?[a-zA-Z])(?=.*?[0-9]).{8,}$").matches(password) -> {
                        etPassword.error = resources.getString(R.string.fill_password_warning)
                        false
                    }
                    confirmPassword.isEmpty() -> {
                        etConPassword.error = resources.getText(R.string.fill_password)
                        false
                    }
                    password != confirmPassword -> {
                        etConPassword.error = resources.getText(R.string.fill_con_password)
                        false
                    }
                    else -> {
                        // The passwords are stored as typed, without the trimming the checks above
                        // used, while the phone is stored trimmed.
                        userModel!!.password = etPassword!!.text.toString()
                        userModel!!.password_confirmation = etConPassword!!.text.toString()
                        userModel!!.phone = phone
                        // Leading zeros are stripped after storing, so "0050123" is saved as
                        // "50123".
                        userModel!!.phone = trimLeadingZeros(userModel!!.phone!!)
                        true
                    }
                }
            }
            else -> {
                etPhone.error = resources.getText(R.string.fill_phone)
                false
            }
        }
    }

    private fun checkPhoneValidation() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@SignUp2Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@SignUp2Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@SignUp2Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                startActivity(Intent(this@SignUp2Activity, SignUp3Activity::class.java) .
                putExtra(NOTIFI_MODEL, userModel) .putExtra("isEdit", false))
            }
        })
        // The whole model is sent. Only onSuccess moves on to SignUp3Activity with isEdit false,
        // and failures stay on this screen through onError.
        presenter.checkEmailAndPhone(userModel!!)
    }

    // Returns the substring starting at the first character that is not '0'. "00720" gives "720",
    // and an empty or all-zero input such as "000" gives "".
    fun trimLeadingZeros(source: String): String{
        val length = source.length
        for (index in 0 until length) {
            if (source[index] != '0') {
                return source.substring(index);
            }
        }
        return "";
    }
}
