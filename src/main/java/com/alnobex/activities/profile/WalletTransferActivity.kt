/*
 * Sends wallet money to another user in two stages, chosen by the label of the mNext button. In
 * the first stage a phone number, typed or picked from contacts, is checked through
 * UserPresenter.verifyNumber. A found user is kept in mSendUserModel, the payee name is shown and
 * the button becomes proceed. In the second stage the amount is validated and sendMoney posts it
 * to that user's id. Any edit to the phone field drops the kept user and returns to the first
 * stage, so money goes only to the number verified last.
 */
package com.alnobex.activities.profile

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_wallet_transfer.*

class WalletTransferActivity : BaseActivity() {

    // Recipient from the last successful verification. It is null until then and is reset to null
    // on every edit of the phone number.
    private var mSendUserModel: UserModel? = null
    // Request code for the contact picker, matched again in onActivityResult.
    private var ContactRequest: Int = 333

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_transfer)
        disableAutofill()

        setData()
        setClick()
    }

    private fun setData() {
        mTitle.setText(getString(R.string.afrisend))

        // Shows the stored country code with a plus prefix, so a stored "91" displays as "+91".
        // When no code is stored, the field keeps its layout text.
        val code = MyApplication.mAppInstance.prefManager.phoneCode
        if (code != null) {
            code.apply {
                val text = String.format("%s%s", "+", code)
                phoneCode.setText(text)
            }
        }

        val currencySymbol = MyApplication.mAppInstance.prefManager.currencySymbol
        if (currencySymbol != null) {
            currencySymbol.apply {
                mCurrencySymbol.setText(currencySymbol)
            }
        }
    }

    private fun setClick() {

        mBack.setOnClickListener { onBackPressed() }

        mGetContact.setOnClickListener {
            val i = Intent(Intent.ACTION_PICK)
            i.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            MyApplication.mAppInstance.setFirstTime(true)
            startActivityForResult(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), ContactRequest)
        }

        mNext.setOnClickListener {
            // The button label marks the stage. While it reads next, a press verifies the number;
            // any other label means a recipient is verified and a press sends the amount.
            if (mNext.getText() == getString(R.string.next)) {
                if (TextUtils.isEmpty(mPhoneNumber.text.toString())) {
                    toast(getString(R.string.fill_phone))
                } else {
                    verifyPhoneNumber(mPhoneNumber.text.toString())
                }
            } else {
                if (mAmount.text.toString().length > 0) {
                    try {
                        // The amount must parse as an Int above zero. Text such as "10.5" or a
                        // value beyond the Int range throws and is caught, and the user is asked
                        // for a correct amount.
                        var amount = Integer.parseInt(mAmount.text.toString())
                        if (amount > 0) {
                            // The parsed value is turned back into text, so an entry such as "007"
                            // is sent as "7".
                            sendMoney(amount.toString())
                        } else {
                            toast(getString(R.string.fill_correct_amount))
                        }
                    } catch (e: Exception) {
                        toast(getString(R.string.fill_correct_amount))
                    }
                } else {
                    toast(getString(R.string.fill_amount))
                }
            }
        }

        mPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Any change to the number invalidates the earlier check: the payee panel hides,
                // the kept recipient clears and the button returns to the first stage.
                mVerifyPhone.visibility = View.GONE
                mSendUserModel = null
                mNext.setText(getString(R.string.next))
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only the contact-picker request, and only when the picker returned an Intent.
        if (requestCode == ContactRequest && data != null) {
            val contact_data = data.data

            if (contact_data != null) {
                val projection =
                    arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
                val cursor = applicationContext.contentResolver.query(contact_data, projection, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    //  Get Contact name & number
                    val column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val columnNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                    var name = cursor.getString(column)
                    var number = cursor.getString(columnNumber)

                    // Strips spaces, plus signs, brackets and dashes, so "+1 (555) 010-0000"
                    // becomes "15550100000". A country code stored with the contact stays in the
                    // digits.
                    val mFilterNum = number.replace(" ", "")
                        .replace("+", "")
                        .replace("(", "")
                        .replace(")", "")
                        .replace("-", "")

                    //  Set Contact number in editText
                    mPhoneNumber.setText(mFilterNum)
                    // Setting the text fires the TextWatcher first, which resets the stage.
                    // Verification therefore starts from a clean state, and its result can then
                    // switch the button to proceed.
                    verifyPhoneNumber(mPhoneNumber.text.toString())
                    hideKeyboard(this)
                }

                // The cursor is closed whether or not a row was found; a null cursor is skipped.
                cursor?.close()
            }
        }
    }

    private fun verifyPhoneNumber(mText: String) {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@WalletTransferActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                val dialog = CustomDialog(this@WalletTransferActivity)
                dialog.show(reason)
            }

            override fun onTokenExpired() {
                this@WalletTransferActivity.onTokenExpired()
            }

            // Only this success path fills in the recipient and moves to the second stage. An
            // error leaves the screen at the first stage.
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                mSendUserModel = mUser
                mVerifyPhone.visibility = View.VISIBLE

                mPayingTo.setText(
                    String.format(
                        "%s %s %s",
                        getString(R.string.paying_to),
                        mSendUserModel?.first_name,
                        mSendUserModel?.last_name
                    )
                )

                mNext.setText(getString(R.string.proceed))
            }
        })

        presenter.verifyNumber(mText)
    }

    private fun sendMoney(mamount: String) {
        // Without a verified recipient nothing is sent. The label check in the mNext handler
        // normally keeps this method from being reached in that case.
        if (mSendUserModel == null) return

        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@WalletTransferActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                val dialog = CustomDialog(this@WalletTransferActivity)
                dialog.show(reason)
            }

            override fun onTokenExpired() {
                this@WalletTransferActivity.onTokenExpired()
            }

            // The screen closes only when the success dialog's cancel action fires, so the user
            // sees the message first.
            override fun onSuccess(message: String) {
                CustomDialog(this@WalletTransferActivity, object : CustomDialog.DialogListener() {

                    override fun cancelClick() {
                        super.cancelClick()
                        finish()
                    }
                }).show(message)
            }
        })

        presenter.sendMoney(
            mSendUserModel!!.id.toString(),
            mamount
        )
    }

}
