/*
 * Shows the details of one ride offer or booking and lets the user act on it: book, cancel,
 * delete, chat with the owner, report or share. getData reads the ride ID from the launching
 * intent and asks UserPresenter for the ride; setData then fills the screen from model and, for a
 * booking, bookmodel. setData needs both fields set first, because reading the lateinit model
 * before it is assigned throws. getData runs in onCreate, again in onResume, and on
 * swipe-to-refresh, so setData can run several times on the same views. Delete and cancel use
 * their own presenter, and on success restart the tab screen in a new task.
 */
package com.alnobex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.adapter.BookDateAdapter
import com.alnobex.adapter.StepOverAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_find_ride_details.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RideDetailsActivity : BaseActivity() {

    internal lateinit var mContext: Context
    internal lateinit var model: OfferRideModel
    /**
     * Non-null only when the screen shows the current user's booking rather than a plain offer;
     * setData switches to the booking layout on this.
     */
    internal var bookmodel: BookRideModel? = null
    /**
     * True when opened from ride history; it changes which buttons show and whether rating
     * controls appear.
     */
    private var isHistory: Boolean = false
    /**
     * Created when the field is initialised, with this activity as context; its view is attached
     * in onCreate before any request is made.
     */
    internal var userPresenter = UserPresenter(this)
    /**
     * Recomputed on every setData call; true when the ride's owner id matches the id stored in
     * preferences.
     */
    internal var mIsOwner = false
    var mBookingID: String = ""
    /**
     * Set from the intent in getData; when true, setData finally overwrites times and addresses
     * with the model's own fields.
     */
    private var isShare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_ride_details)
        mContext = this
        // The view must be attached before getData, because getData starts a presenter request
        // right away.
        userPresenter.setView(RideDetailsUserView(this))
        getData()
        onClick()
    }

    private fun getData() {
        // If the extra is absent, isHistory keeps its previous value instead of resetting to
        // false.
        if (intent.hasExtra(Constants.NOTIFI_HISTORY)) {
            isHistory = intent.getBooleanExtra(Constants.NOTIFI_HISTORY, false)
        }
        // Without a ride ID nothing is requested and the refresh spinner is not started, so the
        // screen stays as laid out.
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            val mOfferID = intent.getStringExtra(Constants.NOTIFI_ID)
            isShare = intent.getBooleanExtra(Constants.NOTIFI_SHARE, false)
            // NOTIFI_BOOK picks the booking lookup over the offer lookup; only the offer lookup
            // also receives the history and share flags.
            if (intent.getBooleanExtra(Constants.NOTIFI_BOOK, false)) {
                mRefresh.isRefreshing = true
                userPresenter.getBookRideDetails(mOfferID)
            } else {
                mRefresh.isRefreshing = true
                userPresenter.getOfferRideDetails(mOfferID, isHistory, isShare)
            }
        }
    }

    /**
     * Controls are enabled first, then each section is shown or hidden from the model, so every
     * branch below must set its own visibility.
     */
    internal fun setData() {
        mMessageToOwner.visibility = View.VISIBLE
        mReportRide.visibility = View.VISIBLE
        mMessageToOwnerLay.isEnabled = true
        mDelete.isEnabled = true
        mBookRide.isEnabled = true
        mEdit.isEnabled = true

        // If the owner is null, the left side is null, so the user counts as owner only when the
        // stored id is also null.
        mIsOwner = (model.owner?.id == MyApplication.mAppInstance.prefManager.id)

        val bookDateAdapter = BookDateAdapter(mContext)
        bookDateAdapter.mIsOwner = mIsOwner

        if (model.ride_data.size > 0) {
            mNoRideAvailable.visibility = View.GONE
            val list = bookDateAdapter.list
            list.addAll(model.ride_data)
            val layoutManager = LinearLayoutManager(mContext)
            mRecyclerViewWeekly.layoutManager = layoutManager
            mRecyclerViewWeekly.adapter = bookDateAdapter
            // The list is filled before the adapter is attached, so this refresh only repaints
            // rows that already exist.
            bookDateAdapter.notifyItemRangeChanged(0, bookDateAdapter.itemCount)


            if (bookmodel != null) {
                // For a booking the adapter is told mIsOwner even if the user does not own the
                // ride, so rows render in the same mode as the owner's view.
                bookDateAdapter.mIsOwner = true
                bookDateAdapter.notifyDataSetChanged()
                mTotalRentLay.visibility = View.VISIBLE
                mBookRide.text = getString(R.string.cancel_ride)
                mWeeklyTitle.text = getString(R.string.book_for_ride)
                mWeeklySubTitle.text = getString(R.string.booked_seats_for_ride)

                // Only status "0", "1" or "4" keeps the book/cancel button; any other status,
                // including null, hides it.
                when (bookmodel?.status) {
                    "0" -> mBookRide.visibility = View.VISIBLE
                    "1" -> mBookRide.visibility = View.VISIBLE
                    "4" -> mBookRide.visibility = View.VISIBLE
                    else -> mBookRide.visibility = View.GONE
                }
                if (bookmodel?.currency?.symbol != null) {
                    if (bookmodel?.total_amount != null) {
                        // The currency symbol is placed directly before the formatted amount with
                        // no space between them.
                        mTotalRent.text = String.format("%s%s", bookmodel?.currency?.symbol, decimalFormat.format(bookmodel?.total_amount!!.toDouble()))
                    }
                }
                if (isHistory) {
                    if (bookmodel?.ratingModel != null) {
                        mReviewLay.visibility = View.VISIBLE
                        mBookRide.visibility = View.GONE
                        if (bookmodel?.ratingModel?.rating != null) {
                            try {
                                // The rating goes through toString before parsing; if parsing
                                // fails, the error is dropped and the bar keeps its last value.
                                mRatingNo.rating = bookmodel?.ratingModel?.rating.toString().toFloat()
                            } catch (ex: Exception) {
                            }

                        }
                        if (bookmodel?.ratingModel?.comment != null) {
                            mRatingText.text = bookmodel?.ratingModel?.comment.toString()
                        }

                    } else {
                        // A history booking with no rating yet reuses the book button as a "rate
                        // user" action.
                        mBookRide.text = resources.getString(R.string.rate_user)
                    }
                }
            }

            if (model.source_city != null && model.start_date != null) {
                // The guard checks the model's own dates, but the time shown comes from the first
                // ride_data entry, parsed with the API format and reprinted with the display
                // format.
                var date: Date = Constants.APIDateTimeFormatY.parse(model.ride_data.get(0).start_date)
                mSourceCityTime.text = String.format("%s | %s", model.source_city, Constants.showTimeFormat.format(date))
            }
            if (model.destination_city != null && model.end_date != null) {
                var date: Date = Constants.APIDateTimeFormatY.parse(model.ride_data.get(0).end_date)
                mDestinationCityTime.text = String.format("%s | %s", model.destination_city, Constants.showTimeFormat.format(date))

            }
            if (model.source_location != null) {
                mSourceAddress.text = model.source_location
            }
            if (model.destination_location != null) {
                mDestinationAddress.text = model.destination_location
            }
            if (model.currencyModel?.symbol != null) {
                if (model.rent_per_seat != null) {
                    mPrice.text = String.format("%s%s", model.currencyModel?.symbol, decimalFormat.format(model.rent_per_seat!!.toDouble()))

                }
            }
            // The picture is scaled to 100 pixels and centre-cropped, with a placeholder drawable
            // when loading fails.
            if (model.owner?.profile_pic != null) {
                Glide.with(applicationContext)
                        .load(model.owner?.profile_pic)
                        .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100))
                        .into(mOwnerIcon)
            }
            if (model.owner?.first_name != null && model.owner?.last_name != null) {
                mOwnerName.text = String.format("%s %s", model.owner?.first_name, model.owner?.last_name)
            }
            if (model.owner?.rating != null) {
                try {
                    mOwnerRating.rating = model.owner?.rating.toString().toFloat()
                } catch (ex: Exception) {
                }
            }
        } else {
            mNoRideAvailable.visibility = View.VISIBLE
        }
        if (model.carModel?.name != null && model.carModel?.company != null) {
            // Both parts are capitalised and joined with one space, e.g. name "city" and company
            // "honda" become "City Honda".
            mCarName.text = String.format("%s %s", model.carModel?.name.toString().capitalize(), model.carModel?.company.toString().capitalize())
        }
        if (model.carModel?.model_year != null) {
            mCarModel.text = String.format("%s %s", model.carModel?.model_year, "Model")
        }
        if (model.carModel?.regitration_number != null) {
            mRegisterNo.text = model.carModel?.regitration_number
        }
        // Only the exact string "1" shows the badge; null or any other value hides it.
        if (model.confirmation.equals("1")) {
            mInstantBook.visibility = View.VISIBLE
        } else {
            mInstantBook.visibility = View.GONE
        }
        if (model.women_only.equals("1")) {
            mWomemOnlyRide.visibility = View.VISIBLE
        } else {
            mWomemOnlyRide.visibility = View.GONE
        }
        // A non-null ride type always makes the label visible, but only "1" and "2" set its text,
        // so another value leaves the old text.
        model.ride_type?.let {
            mTransport.visibility = View.VISIBLE
            when (it) {
                "1" -> mTransport.text = getString(R.string.private_vehicle)
                "2" -> mTransport.text = getString(R.string.public_vehicle)
            }
        }
        // An empty stopover list leaves the stopover section at whatever visibility the layout or
        // an earlier call gave it.
        if (model.stopover_city.size > 0) {
            mStopOverLay.visibility = View.VISIBLE
            mRecyclerStopover.layoutManager = LinearLayoutManager(mContext)
            mRecyclerStopover.adapter = StepOverAdapter(mContext, true, model.stopover_city)
            (mRecyclerStopover.adapter as StepOverAdapter).notifyDataSetChanged()
        }
        // The owner sees the riders and the delete button, but not the message, report or book
        // actions.
        if (mIsOwner) {
            mRideDetails.visibility = View.GONE
            mMessageToOwnerLay.visibility = View.GONE
            mReportRideLay.visibility = View.GONE
            mBookRide.visibility = View.GONE
            mDelete.text = getString(R.string.delete_ride)
            mOwnerRide.visibility = View.VISIBLE
            // In history the owner's controls are hidden, and the book button stays INVISIBLE so
            // it keeps its space in the layout.
            if (isHistory) {
                mOwnerRide.visibility = View.GONE
                mBookRide.visibility = View.INVISIBLE
            }
            if (model.bookings.size > 0) {
                mBookUserLay.visibility = View.VISIBLE
                val list = model.bookings
                // Rows from a previous setData call are removed first, since setData runs again on
                // each resume and refresh.
                mBooking.removeAllViews()
                // Only the first two riders are listed, followed by a "more" entry
                list.forEachIndexed { i, bookRideModel ->
                    if (i < 2) {
                        val view = LayoutInflater.from(mContext).inflate(R.layout.item_list_user, null)
                        val text = view.findViewById<TextViewRobotoMedium>(R.id.mRiderName)
                        text.setText(String.format("%s %s", (bookRideModel).borrower?.first_name, (bookRideModel).borrower?.last_name))
                        Glide.with(applicationContext)
                                .load(bookRideModel.borrower?.profile_pic)
                                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100))
                                .into(view.findViewById<CircleImageView>(R.id.mRiderImage))
                        bookRideModel.borrower?.rating?.let {
                            try {
                                view.findViewById<RatingBar>(R.id.mRiderRating).rating = (it.toFloat())
                            } catch (ex: Exception) {
                            }
                        }

                        // The first row has no divider above it, so the list starts without a
                        // line.
                        if (i == 0) {
                            view.findViewById<View>(R.id.mDivider).visibility = View.GONE
                        }
                        view.setOnClickListener(RideDetailsRowClickListener(bookRideModel, this))
                        mBooking.addView(view)
                    }
                    // The "more" row is added once, at the third booking. With 3 bookings there
                    // are two rider rows plus "more"; with 2 there is no "more" row.
                    if (i == 2) {
                        val view = LayoutInflater.from(mContext).inflate(R.layout.item_list_more, null)
                        mBooking.addView(view)
                        view.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                // The full bookings list, not just the hidden ones, is passed to
                                // the list screen.
                                startActivity(Intent(mContext, ListUsersActivity::class.java).putParcelableArrayListExtra(Constants.NOTIFI_BOOK_RIDE_LIST, model.bookings).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

                            }
                        })
                    }
                }

            } else {
                mBookUserLay.visibility = View.GONE
            }
        } else {
            // A non-owner gets the message, report and book actions; the owner-only sections are
            // hidden.
            mRideDetails.visibility = View.VISIBLE
            mMessageToOwnerLay.visibility = View.VISIBLE
            mReportRideLay.visibility = View.VISIBLE
            mBookRide.visibility = View.VISIBLE
            mOwnerRide.visibility = View.GONE
            mBookUserLay.visibility = View.GONE

            // Rated history: hidden. Completed but unrated: shown so the user can rate. Any other
            // status: hidden, which also overrides the first check.
            if (isHistory) {
                if (bookmodel != null) {
                    if (bookmodel?.ratingModel != null) {
                        mBookRide.visibility = View.INVISIBLE
                    }
                }
                if (bookmodel?.status == Constants.BOOKED_CAR_STATUS_COMPLETED) {
                    if (bookmodel?.ratingModel == null) {
                        mBookRide.visibility = View.VISIBLE
                    }
                } else {
                    mBookRide.visibility = View.INVISIBLE
                }
            } else {
                // An active booking whose first ride date is already past hides the button, so a
                // ride that has started can't be cancelled from here.
                if (bookmodel != null) {
                    if (model.ride_data.size > 0 && model.ride_data.get(0).start_date!=null) {
                        var date: Date = Constants.APIDateTimeFormatY.parse(model.ride_data.get(0).start_date)
                        val currentDate = System.currentTimeMillis()
                        if(currentDate > date.time){
                            mBookRide.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }

        // Runs last, so for shared links the model's own start and end dates replace the times
        // taken from ride_data above.
        if (isShare) {
            if (model.source_city != null && model.start_date != null) {
                var date: Date = Constants.APIDateTimeFormatY.parse(model.start_date)
                mSourceCityTime.text = String.format("%s | %s", model.source_city, Constants.showTimeFormat.format(date))
            }
            if (model.destination_city != null && model.end_date != null) {
                var date: Date = Constants.APIDateTimeFormatY.parse(model.end_date)
                mDestinationCityTime.text = String.format("%s | %s", model.destination_city, Constants.showTimeFormat.format(date))

            }
            if (model.source_location != null) {
                mSourceAddress.text = model.source_location
            }
            if (model.destination_location != null) {
                mDestinationAddress.text = model.destination_location
            }
            // A shared offer with no ride dates has nothing to book or delete, so both buttons are
            // removed.
            if (model.ride_data.size == 0) {
                mBookRide.visibility = View.GONE
                mDelete.visibility = View.GONE
            }
            if (model.owner?.first_name != null && model.owner?.last_name != null) {
                mOwnerName.text = String.format("%s %s", model.owner?.first_name, model.owner?.last_name)

            }
            if (model.owner?.rating != null) {
                try {
                    mOwnerRating.rating = model.owner?.rating.toString().toFloat()
                } catch (ex: Exception) {
                }
            }

        }
    }

    /**
     * Only attaches listeners and sets the title; most handlers read model when tapped, so a tap
     * before the data loads would hit the unset lateinit field.
     */
    private fun onClick() {
        mTitle.setText(resources.getString(R.string.ride_details))
        mBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        mMessageToOwner.setOnClickListener {
            startActivity(Intent(mContext, ChatListActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        mBookRide.setOnClickListener(RideDetailsBookRideClickListener(this))
        mRideDetails.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                enableLoadingBar(true)
                // If the owner or id is missing, toString sends the text "null" as the id.
                userPresenter.getUserProfile(model.owner?.id.toString())
            }
        })
        mDelete.setOnClickListener(RideDetailsCancelClickListener(this))
        mEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                toast("Coming soon")
            }
        })
        // Setting a listener again on the same view replaces the earlier one, so a tap opens chat
        // with the owner's firebaseUid.
        mMessageToOwner.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(Intent(mContext, ChatActivity::class.java).putExtra(Constants.NOTIFI_FIREUSER_ID, model.owner?.firebaseUid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        })
        mRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh only re-issues the request; the spinner keeps going until the presenter
                // side turns it off.
                getData()
            }
        })
        mReportRideLay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                reportRide()
            }
        })
        mShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Without a share URL, a generic error toast is shown and no share sheet opens.
                if (model.share_url.isNullOrEmpty()) {
                    toast(getString(R.string.something_went_wrong))
                    return
                }
                // The share text is the localised message followed by one space and the URL.
                val strShareMessage = "${getString(R.string.share_details_message)} ${model.share_url}"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, strShareMessage)
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
            }
        })
    }

    /**
     * The loading bar is turned off for any result, but only the payment request code shows an
     * outcome screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        enableLoadingBar(false)
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the dialog gets NOTIFI_BOOK true and a two-line title: payment
                // success, then booking confirmation.
                startActivity(Intent(mContext, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, true)
                        .putExtra(Constants.NOTIFI_TITLE, String.format("%s\n%s", getString(R.string.payment_successfully), getString(R.string.ride_book_confirm))))


            } else {
                // Any result other than RESULT_OK, including a cancel, is shown as a failed
                // payment.
                startActivity(Intent(mContext, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, false)
                        .putExtra(Constants.NOTIFI_TITLE, String.format("%s", getString(R.string.payment_failed))))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        enableLoadingBar(false)
        // Reloads each time the screen returns to the foreground, so changes made on screens
        // opened from here appear without a manual refresh.
        getData()
    }

    /**
     * Uses a separate presenter whose view only forwards loading, error and token-expiry events to
     * this activity, so delete success is handled here rather than by the main view.
     */
    internal fun deleteOfferRide() {
        var presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@RideDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@RideDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@RideDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                // finishAffinity closes this task's activities; the new-task and clear-task flags
                // then start the tab screen with "open" set to 2 as the only screen.
                finishAffinity()

                var intent = Intent(mContext, TabBarActivity::class.java).putExtra("open", 2)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })
        // The offer is deleted by model.ride_id; a null id is sent as the text "null".
        presenter.deleteBookRide(model.ride_id.toString())

    }

    /**
     * Same flow as deleteOfferRide, but it cancels the current user's booking by its id.
     */
    internal fun cancelBookedRide() {
        var presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                // super@ calls the BaseActivity versions directly, skipping any override this
                // class might define.
                super@RideDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                super@RideDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                super@RideDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                finishAffinity()

                var intent = Intent(mContext, TabBarActivity::class.java).putExtra("open", 2)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })

        // If bookmodel is null, toString turns the id into the text "null" before sending it.
        presenter.cancelBookedRide(bookmodel?.id.toString())
    }

    private fun reportRide() {
        // The dialog reports its outcome through the listener, which gets this activity.
        var dialog = CustomDialog(mContext, RideDetailsReportListener(this))
        dialog.showReportDialog("Carpool Hub", getString(R.string.report_ride))
    }

    /**
     * Pattern gives day, short month name and 24-hour time, e.g. "5 Mar 14:30", in the device's
     * default locale.
     */
    val sdtfShow = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())

}
