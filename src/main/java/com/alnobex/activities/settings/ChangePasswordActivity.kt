/*
 * Lets the user change their password. Each tap on the change button first runs validation(). If
 * the fields pass, a new UserPresenter is created and given an anonymous IUserView that forwards
 * loading, error and token-expiry callbacks to this activity. Only after that view is set does the
 * trimmed old and new password go to changePassword. Success shows a toast and closes the screen.
 */
package com.alnobex.activities.settings

import android.os.Bundle
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlin.text.Regex

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        disableAutofill()

        mTitle.text = resources.getString(R.string.change_password)

        onClick()
    }

    private fun onClick() {

        mBack.setOnClickListener {
            onBackPressed()
        }

        mChangePassword.setOnClickListener {
            if (validation()) {

                // A fresh presenter is built on every valid tap, and its view must be set before
                // changePassword so the result callbacks have somewhere to go.
                val presenter = UserPresenter(this)
                presenter.setView(object : IUserView() {
                    override fun enableLoadingBar(enable: Boolean) {
                        this@ChangePasswordActivity.enableLoadingBar(enable)
                    }

                    override fun onError(reason: String) {
                        this@ChangePasswordActivity.onError(reason)
                    }

                    override fun onTokenExpired() {
                        this@ChangePasswordActivity.onTokenExpired()
                    }

                    // Only the success callback finishes the activity; errors leave the filled
                    // fields in place for another try.
                    override fun onSuccess(message: String) {
                        super.onSuccess(message)

                        toast("Password Change")
                        finish()
                    }
                })

                // These are trimmed the same way as in validation(), so the text that was checked
                // is exactly the text sent.
                val oldPassword = mOldPassword.text.toString().trim()
                val newPassword = mNewPassword.text.toString().trim()

                presenter.changePassword(oldPassword, newPassword)
            }
        }
    }

    /**
     * Checks run in field order and stop at the first failure, putting an error only on that
     * field; e.g. old "x", new "abcdefgh" fails at the pattern check because it has no digit.
     */
    internal fun validation(): Boolean {
        val oldPassword = mOldPassword.text.toString().trim()
        val newPassword = mNewPassword.text.toString().trim()
        val confirmPass = mConPassword.text.toString().trim()

        if (TextUtils.isEmpty(oldPassword)) {
            mOldPassword.error = resources.getText(R.string.fill_password)
            return false
        } else if (TextUtils.isEmpty(newPassword)) {
            mNewPassword.error = resources.getText(R.string.fill_password)
            return false
        } else if (!Regex("^(?=.*?[a-zA-Z])(?=.*?[0-9]).{8,}\$").matches(newPassword)) {
            mNewPassword.error = resources.getString(R.string.fill_password_warning)
            return false
        } else if (TextUtils.isEmpty(confirmPass)) {
            mConPassword.error = resources.getText(R.string.fill_con_password)
            return false
        } else if (newPassword != confirmPass) {
            mConPassword.error = resources.getText(R.string.fill_con_password)
            return false
        }

        return true
    }
}
