/*
 * Shows a member's profile and, when opened for a car or ride booking, that booking's dates,
 * reference, amount and a cancel button. onCreate looks for three optional extras in turn: a plain
 * user, a car booking or a ride booking. For a booking, the borrower becomes the profile shown,
 * and setData redraws the screen from whichever models are set. A UserPresenter, wired to an
 * IUserView, sends reports and cancellations and reports back through callbacks. A success message
 * appears in a dialog, and dismissing it closes the activity; onClick attaches every button and
 * row handler.
 */
package com.alnobex.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Locale

class ProfileActivity : BaseActivity() {
    var userModel: UserModel? = null
    var bookCarModel: BookCarModel? = null
    var bookRideModel: BookRideModel? = null
    lateinit var userPresenter: UserPresenter
    /**
     * Formats booking slot dates as a short day name, two-digit day and month and four-digit year,
     * using the device locale.
     */
    val formatterDate = SimpleDateFormat("EEE, dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The three extras are checked one after another, not as alternatives; if more than one is
        // present, each later match replaces userModel and calls setData again, so a booking's
        // borrower wins over a plain user extra.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            userModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
            setData()
        }
        if (intent.hasExtra(Constants.NOTIFI_BOOK_CAR_MODEL)) {
            bookCarModel = intent.getParcelableExtra(Constants.NOTIFI_BOOK_CAR_MODEL)
            // The double-bang throws if the parceled car booking has no borrower, so a car booking
            // extra must always carry one.
            userModel = bookCarModel!!.borrower!!
            setData()
        }
        if (intent.hasExtra(Constants.NOTIFI_BOOK_RIDE_MODEL)) {
            bookRideModel = intent.getParcelableExtra(Constants.NOTIFI_BOOK_RIDE_MODEL)
            userModel = bookRideModel!!.borrower!!
            setData()
        }
        // The presenter is created after setData has already run; setData only touches views and
        // never uses the presenter.
        userPresenter = UserPresenter(this)
        userPresenter!!.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@ProfileActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@ProfileActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@ProfileActivity.onTokenExpired()
            }

            // Both a finished report and a finished cancellation end up here; the dialog's dismiss
            // callback finishes the activity, so the user returns to the previous screen after
            // either action.
            override fun onSuccess(message: String) {
                super.onSuccess(message)
                CustomDialog(this@ProfileActivity, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        finish()
                    }
                }).show(message)
            }
        })
        onClick()
    }

    private fun onClick() {
        val mTitle = findViewById<TextViewRobotoMedium>(R.id.mTitle)
        mTitle.setText(getString(R.string.profile))

        findViewById<ImageView>(R.id.mBack).setOnClickListener { onBackPressed() }
        findViewById<ButtonViewRobotoMedium>(R.id.mReport).setOnClickListener {
            CustomDialog(this@ProfileActivity, object : CustomDialog.DialogListener() {
                override fun onReport(mCommnet: String) {
                    super.onReport(mCommnet)
                    // The report text from the dialog is sent together with the shown user's id
                    // turned into a string.
                    userPresenter!!.reportUser(userModel?.id.toString(), mCommnet)
                }
            }).showReportDialog("Afri Ride", getString(R.string.report_member))
        }
        findViewById<ButtonViewRobotoMedium>(R.id.mChat).setOnClickListener {
            userModel?.let {
                // Chat opens only when the user has a firebaseUid; otherwise the tap does nothing,
                // with no message. CLEAR_TOP reuses an existing ChatActivity in the back stack
                // instead of stacking a new one.
                it.firebaseUid?.let {
                    startActivity(Intent(this@ProfileActivity, ChatActivity::class.java)
                            .putExtra(Constants.NOTIFI_FIREUSER_ID, it)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
            }
        }
        findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).setOnClickListener {
            CustomDialog(this@ProfileActivity, object : CustomDialog.DialogListener() {
                override fun okClick() {
                    super.okClick()
                    // Cancels whichever booking models are set; when both exist, both cancel
                    // requests are sent.
                    bookCarModel?.let {
                        userPresenter!!.cancelBookedCar(bookCarModel?.id.toString())
                    }
                    bookRideModel?.let {
                        userPresenter!!.cancelBookedRide(bookRideModel?.id.toString())
                    }
                }
            }).show("Afri Ride", getString(R.string.cancel_this_booking))
        }
        findViewById<RelativeLayout>(R.id.mLayPhone).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. The number is built as "tel:+" then the code then the phone, so code "44" with
            // phone "7700" gives "tel:+447700". The same check and intent are repeated for the
            // phone text and the phone value below.
            if (userModel != null && userModel!!.phone_code != null && userModel != null && userModel!!.phone != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:+" + userModel!!.phone_code + userModel!!.phone)
                startActivity(intent)
            }
        }
        findViewById<TextViewRobotoLight>(R.id.mPhoneText).setOnClickListener {
            if (userModel != null && userModel!!.phone_code != null && userModel != null && userModel!!.phone != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:+" + userModel!!.phone_code + userModel!!.phone)
                startActivity(intent)
            }
        }
        findViewById<TextViewRobotoMedium>(R.id.mPhone).setOnClickListener {
            if (userModel != null && userModel!!.phone_code != null && userModel != null && userModel!!.phone != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:+" + userModel!!.phone_code + userModel!!.phone)
                startActivity(intent)
            }
        }
        findViewById<CircleImageView>(R.id.mProfileIcon).setOnClickListener {
            // A null or empty picture gives a toast instead of the viewer; otherwise the viewer
            // gets a one-item list, and its loader ignores the image argument and loads
            // profile_pic straight into the view.
            if (userModel?.profile_pic == null || (userModel?.profile_pic?.isEmpty() == true)) {
                toast(getString(R.string.no_profile_photo))
            } else {
                StfalconImageViewer.Builder(this@ProfileActivity, listOf(userModel?.profile_pic.toString()),
                        ImageLoader { imageView, image ->
                            Glide.with(this@ProfileActivity).load(userModel?.profile_pic.toString()).into(imageView)
                        }).show()
            }
        }
    }

    fun setData() {
        // Car bookings fill the from, to, reference and reason rows only for fields that are
        // non-null; missing fields leave the layout's existing text.
        bookCarModel?.let {
            findViewById<LinearLayout>(R.id.mBookingDetails).setVisibility(View.VISIBLE)
            it.start_at?.let {
                findViewById<TextViewRobotoMedium>(R.id.mFrom).setText(it)
            }
            bookCarModel?.end_at?.let {
                findViewById<TextViewRobotoMedium>(R.id.mTo).setText(it)
            }
            bookCarModel?.reference_id?.let {
                findViewById<TextViewRobotoMedium>(R.id.mReferId).setText(it)
            }
            bookCarModel?.reason?.let {
                findViewById<TextViewRobotoMedium>(R.id.mReason).setText(it)
            }
            if (bookCarModel!!.total_amount != null) {
                bookCarModel?.currency?.symbol?.let {
                    findViewById<LinearLayout>(R.id.mAmountLay).visibility = View.VISIBLE
                    findViewById<TextViewRobotoMedium>(R.id.mAmount).setText(
                            String.format("%s%s", it, decimalFormat.format(bookCarModel!!.total_amount!!.toDouble())))
                }
            }
            // Only status "4" keeps the cancel button; every other status, including null, hides
            // it.
            if (bookCarModel?.status == "4") {
                findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).visibility = View.VISIBLE
            } else {
                findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).visibility = View.GONE
            }
        }
        bookRideModel?.let {
            // This makes the cancel button visible first, but the status check below decides its
            // final state. The reason row is hidden because ride bookings show no reason.
            findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mBookingDetails).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mReasonLay).visibility = View.GONE
            // Both strings start empty and each pass prepends a newline, so two slots A and B give
            // "\nA\nB" and the text opens with a blank line. Each start_date and end_date must
            // match APIDateTimeFormatY, or parse throws.
            if (it.booking_data.size > 0) {
                // Each booked slot adds its start and end date on a new line
                var selected_date = ""
                var return_Date = ""
                var i = 0
                while (i < it.booking_data.size) {
                    val model = it.booking_data[i]
                    val start_d = Constants.APIDateTimeFormatY.parse(model.start_date)
                    val end_d = Constants.APIDateTimeFormatY.parse(model.end_date)
                    selected_date = String.format("%s\n%s", selected_date, formatterDate.format(start_d))
                    return_Date = String.format("%s\n%s", return_Date, formatterDate.format(end_d))
                    i++
                }
                findViewById<TextViewRobotoMedium>(R.id.mFrom).setText(selected_date)
                findViewById<TextViewRobotoMedium>(R.id.mTo).setText(return_Date)
            }
            // Unlike the car section, from and to stay untouched when booking_data is empty.
            bookRideModel?.reference_id?.let {
                findViewById<TextViewRobotoMedium>(R.id.mReferId).setText(it)
            }
            // Same rule as for cars: the amount shows only with both a total and a currency
            // symbol.
            if (bookRideModel!!.total_amount != null) {
                bookRideModel?.currency?.symbol?.let {
                    findViewById<LinearLayout>(R.id.mAmountLay).visibility = View.VISIBLE
                    findViewById<TextViewRobotoMedium>(R.id.mAmount).setText(
                            String.format("%s%s", it, decimalFormat.format(bookRideModel!!.total_amount!!.toDouble())))
                }
            }
            if (bookRideModel?.status == "4") {
                findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).visibility = View.VISIBLE
            } else {
                findViewById<ButtonViewRobotoMedium>(R.id.mCancelBooking).visibility = View.GONE
            }
        }
        // The name is built in two steps: the capitalized first name is set, then the last name is
        // added after the current text. If first_name is null, the last name is added to whatever
        // the view already holds.
        userModel?.let { user ->
            user.first_name?.let { name ->
                findViewById<TextViewRobotoBold>(R.id.mUsername).setText(name.capitalize())
            }
            user.last_name?.let { name ->
                findViewById<TextViewRobotoBold>(R.id.mUsername).setText(String.format("%s %s",
                        findViewById<TextViewRobotoBold>(R.id.mUsername).text.toString(), name.capitalize()))
            }

            // Email, phone and rating are set directly, even when null.
            findViewById<TextViewRobotoMedium>(R.id.mEmail).setText(user.email)
            findViewById<TextViewRobotoMedium>(R.id.mPhone).setText(user.phone)
            findViewById<TextViewRobotoMedium>(R.id.mRating).setText(user.rating)

            // A missing or failing picture falls back to the dummy drawable; override(200) asks
            // Glide to decode at 200 pixels rather than full size.
            Glide.with(this@ProfileActivity)
                    .load(user.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(findViewById<CircleImageView>(R.id.mProfileIcon))

            // Only an email_verified value equal to "1" gets the verified icon; any other value,
            // null included, shows the unverified one.
            findViewById<ImageView>(R.id.mVerifyEmail).setImageDrawable(ContextCompat.getDrawable(baseContext,
                    if (user.email_verified.equals("1")) R.drawable.ic_verified else R.drawable.ic_unverified
            ))

            // Privacy hides the email and phone rows; chat stays visible in both branches, so it
            // is the one contact path that privacy does not hide.
            if (user.isPrivacy) {
                findViewById<RelativeLayout>(R.id.mLayEmail).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mLayPhone).visibility = View.GONE
                findViewById<ButtonViewRobotoMedium>(R.id.mChat).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.mLayEmail).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.mLayPhone).visibility = View.VISIBLE
                findViewById<ButtonViewRobotoMedium>(R.id.mChat).visibility = View.VISIBLE
            }
            // A null bio and an empty bio both hide the bio section; a non-empty bio is shown with
            // its first letter capitalized.
            user.bio?.let {
                if (TextUtils.isEmpty(user.bio)) {
                    findViewById<LinearLayout>(R.id.mLayBio).visibility = View.GONE
                } else {
                    findViewById<TextViewRobotoMedium>(R.id.mBio).setText(user.bio.toString().capitalize())
                }
            } ?: run {
                findViewById<LinearLayout>(R.id.mLayBio).visibility = View.GONE
            }
        }
    }
}
