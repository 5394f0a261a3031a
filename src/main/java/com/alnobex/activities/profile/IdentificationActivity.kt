/*
 * Screen for viewing and editing the user's passport and ID numbers. On creation it attaches an
 * anonymous IUserView to the presenter before requesting the profile, so the profile reply fills
 * both fields through setUserData. Save runs validation, which copies the trimmed inputs into
 * editUserModel and then passes it to editProfile. A success callback shows the message and closes
 * the screen; errors, loading and token expiry go to the base activity.
 */
package com.alnobex.activities.profile

import android.os.Bundle
import android.text.TextUtils

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_identification.*

class IdentificationActivity : BaseActivity() {

    private val userPresenter: UserPresenter = UserPresenter(this)
    // Starts empty and only its passport and ID fields are filled by validation, so the profile
    // edit carries just those two values from this screen.
    private var editUserModel: UserModel = UserModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_identification)
        userPresenter.view = object : IUserView() {

            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                setUserData(mUser)
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                finish()
            }

            override fun onError(reason: String) {
                this@IdentificationActivity.onError(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                this@IdentificationActivity.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                this@IdentificationActivity.onTokenExpired()
            }
        }
        userPresenter.getProfile()
        onClick()
    }

    private fun onClick() {
        mTitle.text=getString(R.string.identification)
        // The country comes from stored preferences, not from the fetched profile.
        mCountry.text=MyApplication.mAppInstance.prefManager.countryName
        mBack.setOnClickListener {
            onBackPressed() }

        mSave.setOnClickListener {
            if (validation())
            {
                userPresenter.editProfile(editUserModel)
            }
        }
    }

    // At least one number must be present, and each non-empty one may hold only ASCII letters and
    // digits. For example, " X9 " trims to "X9" and passes. "AB 12" fails because of its inner
    // space, and the error is set on that field.
    private fun validation(): Boolean {
        editUserModel.passport_number = mPassportNumber.text.toString().trim()
        editUserModel.id_number = mIdNumber.text.toString().trim()

        if (TextUtils.isEmpty(editUserModel.passport_number) && TextUtils.isEmpty(editUserModel.id_number)) {
            CustomDialog(this).show(getString(R.string.fill_id_passport))
            return false
        }

        if (!TextUtils.isEmpty(editUserModel.id_number)) {
            if (!editUserModel.id_number.toString().matches(Regex("^[a-zA-Z0-9]+$"))) {
                mIdNumber.error = getString(R.string.only_text_and_digit_allowed)
                return false
            }
        } else
            editUserModel.id_number = ""

        if (!TextUtils.isEmpty(editUserModel.passport_number)) {
            if (!editUserModel.passport_number.toString().matches(Regex("^[a-zA-Z0-9]+$"))) {
                mPassportNumber.error = getString(R.string.only_text_and_digit_allowed)
                return false
            }
        } else
            editUserModel.passport_number = ""


        return true
    }

    private fun setUserData(userModel: UserModel) {
        // A null value leaves the field as it is. Otherwise the cursor moves to the end of the
        // text.
        if (userModel.passport_number != null) {
            mPassportNumber.setText(userModel.passport_number)
            mPassportNumber.setSelection(mPassportNumber.text.toString().length)
        }
        if (userModel.id_number != null) {
            mIdNumber.setText(userModel.id_number)
            mIdNumber.setSelection(mIdNumber.text.toString().length)
        }
    }

}
