/*
 * Lets the user set a new four-character wallet passcode by giving their login password. The
 * submit button first runs validation, which checks the fields in order and stops at the first
 * failure with a toast. Only when every check passes does walletChangePin build a UserPresenter,
 * attach a view callback and send the request. The callback sends errors to a dialog, sends
 * loading and token expiry to the base activity, and on success shows the message and closes the
 * screen.
 */
package com.alnobex.activities.profile

import android.os.Bundle
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_wallet_forget_passcode.*

class WalletForgetPasscodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_forget_passcode)

        onClick()
    }

    // Sets the title and wires both buttons. It is called once from onCreate, after the layout
    // that provides these views has been inflated.
    private fun onClick() {
        mTitle.setText(getString(R.string.forgot_passcode))
        mBack.setOnClickListener {
            onBackPressed()
        }
        mSumbit.setOnClickListener {
            if (validation()) {
                walletChangePin()
            }
        }
    }

    private fun walletChangePin() {

        val presenter = UserPresenter(this)
        // The view is set before walletChangePin is called, so the handlers are in place for the
        // outcome of that call.
        presenter.setView(object : IUserView() {

            override fun onError(reason: String) {
                val dialog = CustomDialog(this@WalletForgetPasscodeActivity)
                dialog.show(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                super@WalletForgetPasscodeActivity.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                super@WalletForgetPasscodeActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                finish()
            }
        })

        val mNewPassword = mNewPassword.text.toString().trim()
        val mPassword = mPassword.text.toString().trim()
        // The new passcode is passed first and the login password second. The confirm field is not
        // sent, because validation already required it to equal the new passcode.
        presenter.walletChangePin(mNewPassword, mPassword)
    }

    // Returns true only when the trimmed login password is non-empty, the trimmed new and confirm
    // passcodes are each exactly 4 characters long, and the two are equal. For example, new "1234"
    // with confirm "1243" passes both length checks and then fails at the match.
    private fun validation(): Boolean {
        val mPassword = mPassword.text.toString().trim()
        val mNewPasscode = mNewPassword.text.toString().trim()
        val mConPasscode = mConPassword.text.toString().trim()

        if (TextUtils.isEmpty(mPassword)) {
            toast(getString(R.string.fill_login_password))
            return false
        }

        if (TextUtils.isEmpty(mNewPasscode)) {
            toast("Fill ${getString(R.string.new_passcode)}")
            return false
        } else if (mNewPasscode.length != 4) {
            toast("Fill 4 Digit ${getString(R.string.new_passcode)}")
            return false
        }

        if (TextUtils.isEmpty(mConPasscode)) {
            toast("Fill ${getString(R.string.confirm_passcode)}")
            return false
        } else if (mConPasscode.length != 4) {
            toast("Fill 4 Digit ${getString(R.string.confirm_passcode)}")
            return false
        }

        if (mNewPasscode != mConPasscode) {
            toast(getString(R.string.confirm_passcode_dont_match))
            return false
        }

        return true
    }

}
