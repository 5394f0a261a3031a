/*
 * Shows the user's notifications in a pull-to-refresh list and lets the user act on booking
 * notifications from it. onCreateView creates a UserPresenter and gives it an IUserView callback
 * object. It then attaches the list adapter and only then starts the first load, and each
 * presenter answer comes back through that callback object. Accept and reject taps go to presenter
 * calls, and a success answer reloads the list, while a profile tap ends in ProfileActivity. A
 * payment URL answer opens a web view for a result, and onActivityResult reloads the list and
 * opens a dialog activity with the payment outcome.
 */
package com.alnobex.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.alnobex.R
import com.alnobex.activities.CarBookingDetailsActivity
import com.alnobex.activities.ProfileActivity
import com.alnobex.activities.RideBookingDetailsActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.adapter.ListNotificationAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.NotificationModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.fragment_share.view.*

class ShareFragment : BaseFragment() {
    // Root view from onCreateView; every callback reaches the synthetic views through it, so it
    // must be set before any presenter answer arrives.
    lateinit var fragmentView: View
    // Created once per view and given its callback object before any request is made, so results
    // always have a receiver.
    lateinit var userPresenter: UserPresenter
    // Passed, together with mBookingId, as extras to the payment web view in onPaymentUrl.
    var mType = ""
    var mBookingId = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_share, container, false)
        // activity!! throws if the fragment is not attached when the view is built.
        userPresenter = UserPresenter(activity!!)
        // A pull reloads the list, and the spinner is turned off again in onNotificationList,
        // onError or onTokenExpired.
        fragmentView.mRefresh.setOnRefreshListener {
            userPresenter.getNotifications()
        }
        // Turned on at once because the first load starts at the end of this method.
        fragmentView.mRefresh.isRefreshing = true
        fragmentView.mRecyclerView.layoutManager = LinearLayoutManager(activity)

        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
            }

            // The dialog's OK button always reloads the list and does not repeat the call that
            // failed. That holds even when the failure came from accept, reject or a profile
            // request.
            override fun onError(reason: String) {
                CustomDialog(activity!!, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        userPresenter.getNotifications()
                    }
                }).show(reason)
                // Turns off the loading bar that onViewProfile turned on.
                this@ShareFragment.enableLoadingBar(false)
                if (fragmentView.mRefresh.isRefreshing)
                    fragmentView.mRefresh.isRefreshing = false
            }

            // Arrives after onViewProfile asks for a profile; isPrivacy is set to true on the
            // model before it is handed to ProfileActivity.
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                this@ShareFragment.enableLoadingBar(false)
                mUser.isPrivacy = true
                startActivity(
                    Intent(activity, ProfileActivity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, mUser)
                )
            }

            override fun onTokenExpired() {
                this@ShareFragment.onTokenExpired()
                if (fragmentView.mRefresh.isRefreshing)
                    fragmentView.mRefresh.isRefreshing = false
            }

            // Any success, such as an accepted or rejected booking, reloads the list. The spinner
            // is turned on by hand here because no pull started this load.
            override fun onSuccess(model: Any, message: String) {
                super.onSuccess(model, message)
                fragmentView.mRefresh.isRefreshing = true
                userPresenter.getNotifications()
                if (activity is TabBarActivity) {
                    (activity as TabBarActivity).getFCMToken()
                }
            }

            // The adapter's list is cleared first, so an empty answer leaves no old rows. The cast
            // works because the adapter is assigned before the first load starts.
            override fun onNotificationList(list: ArrayList<NotificationModel>) {
                super.onNotificationList(list)
                (fragmentView.mRecyclerView.adapter as ListNotificationAdapter).list.clear()
                if (fragmentView.mRefresh.isRefreshing)
                    fragmentView.mRefresh.isRefreshing = false

                // With 3 items the placeholder is hidden and 3 rows are shown. With 0 items the
                // placeholder is shown over an empty list.
                if (list.size > 0) {
                    fragmentView.mNoNotification.visibility = View.GONE
                    (fragmentView.mRecyclerView.adapter as ListNotificationAdapter).list.addAll(list)
                    (fragmentView.mRecyclerView.adapter as ListNotificationAdapter).notifyDataSetChanged()
                } else {
                    fragmentView.mNoNotification.visibility = View.VISIBLE
                    (fragmentView.mRecyclerView.adapter as ListNotificationAdapter).notifyDataSetChanged()
                }
                // Like onSuccess, this asks the host for its FCM token only when the host is a
                // TabBarActivity.
                if (activity is TabBarActivity) {
                    (activity as TabBarActivity).getFCMToken()
                }
            }

            override fun onPaymentUrl(message: String, proceed: String) {
                super.onPaymentUrl(message, proceed)
                // A fragment detached before the answer came has no context to open anything.
                if (!isAdded) return
                // With no network, the work goes to onError, whose dialog OK then reloads
                // notifications.
                if (MyApplication.mAppInstance.isNetworkAvailable())
                    // The result comes back to onActivityResult under REQUEST_CODE_PAYMENT.
                    startActivityForResult(
                        Intent(activity, WebViewActivity::class.java)
                            .putExtra(Constants.NOTIFI_TITLE, getString(R.string.payment))
                            .putExtra(Constants.NOTIFI_BOOKING_ID, mBookingId)
                            .putExtra(Constants.NOTIFI_TYPE, mType)
                            .putExtra(Constants.NOTIFI_URL, message),
                        Constants.REQUEST_CODE_PAYMENT
                    )
                else
                    onError(getString(R.string.check_internet_connection))
            }
        })

        val profileAdapter =
            ListNotificationAdapter(activity!!, object : ListNotificationAdapter.OnClickListener {
                override fun onPayment(bookingType: Int, bookingId: Int) {
                    // The int type is turned into text to compare with the constants; a type
                    // matching neither constant opens nothing.
                    if (bookingType.toString() == Constants.BOOKED_CAR_TYPE) {
                        startActivity(
                            Intent(activity, CarBookingDetailsActivity::class.java)
                                .putExtra(Constants.NOTIFI_ID, bookingId.toString())
                        )
                    } else if (bookingType.toString() == Constants.BOOKED_RIDE_TYPE) {
                        startActivity(
                            Intent(activity, RideBookingDetailsActivity::class.java)
                                .putExtra(Constants.NOTIFI_ID, bookingId.toString())
                        )
                    }
                }

                // Any type other than the car type is answered as a ride booking. The code 1 here
                // accepts and 2 in onReject rejects, and the outcome comes back in onSuccess or
                // onError.
                override fun onAccept(bookingType: Int, bookingId: Int) {
                    if (bookingType.toString() == Constants.BOOKED_CAR_TYPE)
                        userPresenter.responseForCarBooking(bookingId, 1)
                    else
                        userPresenter.responseForRideBooking(bookingId, 1)
                }

                override fun onReject(bookingType: Int, bookingId: Int) {
                    if (bookingType.toString() == Constants.BOOKED_CAR_TYPE)
                        userPresenter.responseForCarBooking(bookingId, 2)
                    else
                        userPresenter.responseForRideBooking(bookingId, 2)
                }

                // The loading bar is turned off again in onUserModel or onError.
                override fun onViewProfile(userId: String) {
                    enableLoadingBar(true)
                    userPresenter.getUserProfile(userId)
                }
            })
        fragmentView.mRecyclerView.adapter = profileAdapter
        // First load; the adapter was assigned just above, so the cast in onNotificationList finds
        // it.
        userPresenter.getNotifications()

        return fragmentView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are handled only by the super call.
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            // The list is reloaded whatever the result, so it shows the booking's state after the
            // payment attempt.
            userPresenter.getNotifications()
            var message = ""
            // The message stays empty unless the result intent carries a MESSAGE extra.
            if (data != null) {
                if (data.hasExtra(Constants.MESSAGE)) {
                    message = data.getStringExtra(Constants.MESSAGE).toString()
                }
            }
            // Any result other than RESULT_OK, including a cancelled web view, is treated as a
            // failed payment.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The title puts the success line and the car confirmation line on two lines,
                    // joined by a newline.
                    val intent = Intent(activity, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, true)
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format(
                                "%s\n%s",
                                getString(R.string.payment_successfully),
                                getString(R.string.car_book_confirm)
                            )
                        )
                    // The message extra is added only when it is not blank.
                    if (message.isNotBlank())
                        intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                    startActivity(intent)
                }
                else -> {
                    // The failure dialog always gets the car booking type and NOTIFI_BOOK set to
                    // false, and its title is only the failure text.
                    val intent = Intent(activity, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, false)
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format("%s", getString(R.string.payment_failed))
                        )
                    if (message.isNotBlank())
                        intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                    startActivity(intent)
                }
            }
        }
    }
}
