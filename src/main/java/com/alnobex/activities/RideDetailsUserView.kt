/*
 * Receives user-presenter results for the ride-details screen and turns them into screen updates
 * and navigation. Loaded data comes through onSuccess(Any), which stores either an offered ride or
 * a booking with its ride details on the activity and then redraws the screen. A booking result
 * comes as a message string. When the ride's confirmation flag is "1", that string is used to
 * request a payment URL, and onPaymentUrl then either shows the confirmed screen or opens payment
 * in a web view. Errors show a dialog that closes the activity on OK.
 */
package com.alnobex.activities

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView

internal class RideDetailsUserView(private val activity: RideDetailsActivity) : IUserView() {

    /**
     * Left empty; the other callbacks call activity.enableLoadingBar directly.
     */
    override fun enableLoadingBar(enable: Boolean) {}

    override fun onError(reason: String) {
        // The pull-to-refresh spinner is stopped too, so an error during a refresh does not leave
        // it running.
        val mRefresh: SwipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.mRefresh)
        mRefresh.isRefreshing = false
        activity.enableLoadingBar(false)
        val customDialog = CustomDialog(activity, object : CustomDialog.DialogListener() {
            override fun okClick() {
                super.okClick()
                activity.finish()
            }
        })
        customDialog.show(reason)
    }

    override fun onTokenExpired() {
        activity.enableLoadingBar(false)
        activity.onTokenExpired()
    }

    override fun onUserModel(mUser: UserModel) {
        super.onUserModel(mUser)
        activity.enableLoadingBar(false)
        // When the activity holds no booking, the user is marked private before the profile opens.
        if (activity.bookmodel == null) {
            mUser.isPrivacy = true
        }
        activity.startActivity(Intent(activity.mContext, ProfileActivity::class.java)
                .putExtra(Constants.NOTIFI_MODEL, mUser)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    override fun onSuccess(message: String) {
        super.onSuccess(message)
        activity.enableLoadingBar(false)
        // The message is used as the booking id: it is kept in mBookingID for the payment screen
        // and passed to getPaymentUrl. Otherwise the pending-booking screen opens instead.
        if (activity.model.confirmation == "1") {
            activity.mBookingID = message
            activity.userPresenter.getPaymentUrl(Constants.BOOKED_RIDE_TYPE, message)
        } else {
            activity.startActivity(Intent(activity.mContext, BookCarDialogActivity::class.java)
                    .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE)
                    .putExtra(Constants.NOTIFI_BOOK, true)
                    .putExtra(Constants.NOTIFI_TITLE, activity.getString(R.string.ride_book_pending)))
        }
    }

    override fun onSuccess(modelData: Any) {
        super.onSuccess(modelData)
        enableLoadingBar(false)
        val mShare: LinearLayout = activity.findViewById<LinearLayout>(R.id.mShare)
        mShare.visibility = View.VISIBLE
        val mRefresh: SwipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.mRefresh)
        if (mRefresh.isRefreshing) {
            val mRefresh: SwipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.mRefresh)
            mRefresh.isRefreshing = false
        }
        // Any other type only shows the share row and stops the refresh.
        if (modelData is OfferRideModel) {
            activity.model = modelData
            activity.setData()
        } else if (modelData is BookRideModel) {
            activity.bookmodel = modelData
            // A booking carries its ride in ride_details, and the booking's booking_data is copied
            // onto that ride as ride_data before setData. Both !! throw if bookmodel or
            // ride_details is null.
            activity.model = activity.bookmodel!!.ride_details!!
            activity.model.ride_data = activity.bookmodel!!.booking_data
            activity.setData()
        }
    }

    override fun onPaymentUrl(message: String, proceed: String) {
        super.onPaymentUrl(message, proceed)
        // A proceed value of "0" skips payment and opens the confirmed-booking screen. Any other
        // value treats message as the payment URL.
        if (proceed == "0") {
            activity.startActivity(Intent(activity, BookCarDialogActivity::class.java)
                    .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE)
                    .putExtra(Constants.NOTIFI_BOOK, true)
                    .putExtra(Constants.NOTIFI_TITLE, String.format("%s", activity.getString(R.string.ride_book_confirm))))
        } else {
            activity.enableLoadingBar(false)
            // With no network it goes down the error path, which shows the text and finishes the
            // activity on OK.
            if (MyApplication.mAppInstance.isNetworkAvailable()) {
                activity.startActivityForResult(Intent(activity.mContext, WebViewActivity::class.java)
                        .putExtra(Constants.NOTIFI_TITLE, activity.getString(R.string.payment))
                        .putExtra(Constants.NOTIFI_BOOKING_ID, activity.mBookingID)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE)
                        .putExtra(Constants.NOTIFI_URL, message), Constants.REQUEST_CODE_PAYMENT)
            } else {
                this@RideDetailsUserView.onError(activity.getString(R.string.check_internet_connection))
            }
        }
    }
}
