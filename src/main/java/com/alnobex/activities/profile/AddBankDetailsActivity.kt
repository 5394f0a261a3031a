/*
 * Shows a bank details form, loads any saved details into it and saves edited ones. On create it
 * registers an IUserView callback with the presenter, asks the presenter for existing details, and
 * setData copies each non-null field into the form. Tapping save runs validation, which trims
 * every field into editBankModel and checks them in order. Only when all checks pass is that model
 * sent through addBankDetails. A success message is then toasted and the screen closes.
 */
package com.alnobex.activities.profile

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.EdittextViewRobotoMedium
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.BankModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView

class AddBankDetailsActivity : BaseActivity() {
    /**
     * Holds the values to send. validation overwrites its fields on every save tap, and this same
     * object goes to addBankDetails.
     */
    private var editBankModel = BankModel()
    private val userPresenter = UserPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_bank_details)
        disableAutofill()
        // The view must be set before getBankDetails is called further down, or the fetched
        // details would have no callback to reach setData.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {//enable progress bar
                this@AddBankDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@AddBankDetailsActivity.onError(reason)

            }

            override fun onTokenExpired() {//token expired
                this@AddBankDetailsActivity.onTokenExpired()
            }

            // Fetched details fill the form through setData.
            override fun onBankModel(mBankModel: BankModel) {
                super.onBankModel(mBankModel)
                setData(mBankModel)
            }

            // Any success reported through this shared callback toasts and closes the screen.
            override fun onSuccess(message: String) {//success
                super.onSuccess(message)
                toast(message)
                finish()

            }
        })
        //hit api for getting bank details
        userPresenter.getBankDetails()
        val mTitle: TextViewRobotoMedium = findViewById(R.id.mTitle)
        mTitle.text = resources.getString(R.string.add_bank_detail)
        onClick()
    }

    private fun setData(bankModel: BankModel) {
        val mAccountNumber: EdittextViewRobotoMedium = findViewById(R.id.mAccountNumber)
        val mAccountHolder: EdittextViewRobotoMedium = findViewById(R.id.mAccountHolder)
        val mBankName: EdittextViewRobotoMedium = findViewById(R.id.mBankName)
        val mBranchNumber: EdittextViewRobotoMedium = findViewById(R.id.mBranchNumber)
        val mSwiftCode: EdittextViewRobotoMedium = findViewById(R.id.mSwiftCode)

        // A null field leaves its input untouched, so whatever is already there stays. The cursor
        // is moved to the end of the filled account number.
        if (bankModel.account_number != null) {
            mAccountNumber.setText(bankModel.account_number)
            mAccountNumber.setSelection("${mAccountNumber.text}".length)
        }
        if (bankModel.user_name != null) {
            mAccountHolder.setText(bankModel.user_name)
        }

        if (bankModel.bank_name != null) {
            mBankName.setText(bankModel.bank_name)
        }

        if (bankModel.branch_number != null) {
            mBranchNumber.setText(bankModel.branch_number)
        }

        if (bankModel.swift_code != null) {
            mSwiftCode.setText(bankModel.swift_code)
        }
    }

    private fun onClick() {
        val mBack: ImageView = findViewById(R.id.mBack)
        val mSave: ButtonViewRobotoBold = findViewById(R.id.mSave)
        mBack.setOnClickListener {
            onBackPressed()
        }
        mSave.setOnClickListener {
            // validation also fills editBankModel, so it has to run before addBankDetails reads
            // that model.
            if (validation())
                userPresenter.addBankDetails(editBankModel)
        }
    }

    private fun validation(): Boolean {
        val mAccountNumber: EdittextViewRobotoMedium = findViewById(R.id.mAccountNumber)
        val mAccountHolder: EdittextViewRobotoMedium = findViewById(R.id.mAccountHolder)
        val mBankName: EdittextViewRobotoMedium = findViewById(R.id.mBankName)
        val mBranchNumber: EdittextViewRobotoMedium = findViewById(R.id.mBranchNumber)
        val mSwiftCode: EdittextViewRobotoMedium = findViewById(R.id.mSwiftCode)

        // Values are stored trimmed, so " 12345 " becomes "12345" and an input of only spaces
        // counts as empty.
        editBankModel.account_number = mAccountNumber.text.toString().trim()
        editBankModel.user_name = mAccountHolder.text.toString().trim()
        editBankModel.bank_name = mBankName.text.toString().trim()
        editBankModel.branch_number = mBranchNumber.text.toString().trim()
        // The swift code is stored but none of the checks below look at it, so an empty value is
        // accepted.
        editBankModel.swift_code = "${mSwiftCode.text.toString().trim()}"
        // Branches are tried in order and the first match returns. If the account number is empty
        // and the holder name is invalid, only the account number field shows an error.
        when {
            TextUtils.isEmpty(editBankModel.account_number) -> {
                mAccountNumber.error = getString(R.string.fill_account_no)
                return false
            }
            // Letters and spaces only: "Abc Def" passes, while "Ab1" and "Ab-c" fail.
            TextUtils.isEmpty(editBankModel.user_name) || !"${editBankModel.user_name}".matches("^[a-zA-Z ]+\$".toRegex()) -> {
                mAccountHolder.error = getString(R.string.fill_account_holder_name)
                return false
            }
            TextUtils.isEmpty(editBankModel.bank_name) || !"${editBankModel.bank_name}".matches("^[a-zA-Z ]+\$".toRegex()) -> {
                mBankName.error = getString(R.string.fill_bank_name)
                return false
            }
            // Letters, digits and spaces: "AB 12" passes, "12-3" fails.
            TextUtils.isEmpty(editBankModel.branch_number) || !"${editBankModel.branch_number}".matches("^[a-zA-Z0-9 ]+\$".toRegex()) -> {
                mBranchNumber.error = getString(R.string.fill_branch_no)
                return false
            }
            else -> {
                // capitalize upper-cases only the first character, so "abc bank" becomes "Abc
                // bank" and "12ab" stays unchanged.
                editBankModel.account_number = "${editBankModel.account_number}".capitalize()
                editBankModel.user_name = "${editBankModel.user_name}".capitalize()
                editBankModel.bank_name = "${editBankModel.bank_name}".capitalize()

            }
        }
        return true
    }
}
