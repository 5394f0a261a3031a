/*
 * Lets the user rate another user for a booking and sends that review through UserPresenter.
 * onCreate reads the booking id, type and user id from the intent extras, then asks the presenter
 * for that user's profile. The presenter view set in getUser shows the name and photo and keeps
 * the loaded UserModel. Submit sends the rating and optional remark only once a rating is chosen
 * and the profile has loaded. A success message opens a dialog, and closing it returns RESULT_OK.
 */
package com.alnobex.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.alnobex.R
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_rate_user.*

class RateUserActivity : BaseActivity() {

    private lateinit var mContext: Context
    private lateinit var mBookingID: String
    private lateinit var mType: String
    // One presenter serves both the profile load and the review submit, and its view is replaced
    // in getUser before the profile request.
    internal var userPresenter: UserPresenter = UserPresenter(this)
    private lateinit var userModel: UserModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_user)
        mContext = this

        // Each extra is optional, so only the extras that are present are read.
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            mBookingID = intent.getStringExtra(Constants.NOTIFI_ID)
        }
        if (intent.hasExtra(Constants.NOTIFI_TYPE)) {
            mType = intent.getStringExtra(Constants.NOTIFI_TYPE)
        }
        // Without a user id extra no profile loads, so userModel stays uninitialized and submit
        // does nothing.
        if (intent.hasExtra(Constants.NOTIFI_USERID)) {
            getUser(intent.getStringExtra(Constants.NOTIFI_USERID))
        }

        onClick()
    }

    private fun onClick() {
        val mTitle = findViewById<TextViewRobotoMedium>(R.id.mTitle)
        mTitle.setText(getString(R.string.rate_user))

        mBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        mSumbit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The review needs userModel.id, so the profile must have loaded before
                // submitting.
                if (validation() && ::userModel.isInitialized) {
                    // The rating goes as a float string, for example 4f becomes "4.0", and an
                    // empty remark is sent as null.
                    userPresenter.giveUserReview(mBookingID, mType, userModel.id, mRatingNo.getRating().toString(), if (TextUtils.isEmpty(mRemark.text.toString())) null else mRemark.text.toString())
                }
            }
        })
    }

    private fun getUser(userId: String) {
        // Loading, error and token-expiry callbacks go to the BaseActivity handlers of this
        // activity.
        userPresenter.setView(object : IUserView() {
            // Delegate to the activity's own handling
            override fun enableLoadingBar(enable: Boolean) {
                super@RateUserActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                super@RateUserActivity.onError(reason)
            }

            override fun onTokenExpired() {
                super@RateUserActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                // Closing the dialog sets RESULT_OK and finishes, so the caller can see the review
                // was accepted.
                CustomDialog(mContext, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }).show(message)
            }

            //User model
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                userModel = mUser
                if (mUser.first_name != null)
                    mUsername.setText(mUser.first_name)

                // The last name is added after a space, so "Ann" and "Lee" become "Ann Lee".
                if (mUser.last_name != null) {
                    mUsername.setText(String.format("%s %s", mUsername.getText().toString(), mUser.last_name))
                }

                if (mUser.profile_pic != null) {
                    // The picture is center-cropped and resized to 400, with the dummy drawable
                    // shown if loading fails.
                    Glide.with(applicationContext).load(mUser.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(400)).into(mProfileIcon)
                }
            }
        })

        userPresenter.getUserProfile(userId)
    }

    private fun validation(): Boolean {
        // A rating of 0 means no star is chosen, so submit is blocked with a toast.
        if (mRatingNo.getRating() == 0f) {
            toast(getString(R.string.fill_rating))
            return false
        }

        return true
    }
}
