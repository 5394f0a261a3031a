/*
 * Shows one car offer or booking, fetched by the id in the launching intent, and offers different
 * actions depending on whether the viewer owns the car. onCreate gives a UserPresenter a view
 * callback that receives the fetched OfferCarModel, stores it in offerCarModel and passes it to
 * setData, which fills the image pager, the borrower or owner section, the prices and the car
 * attributes. getData runs at creation, on pull-to-refresh and again in onResume, so the screen
 * reloads each time it returns to the foreground. Deleting, cancelling and the licence check each
 * create their own UserPresenter, which keeps their callbacks apart from the detail-loading one.
 */
package com.alnobex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.alnobex.R
import com.alnobex.activities.findCar.BookCarActivity
import com.alnobex.activities.offerCar.OfferCar1Activity
import com.alnobex.activities.profile.DrivingLicenceActivity
import com.alnobex.adapter.ViewPagerAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.OfferCarModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_offer_car_details.*
import kotlinx.android.synthetic.main.item_list_user.view.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

/**
 * Click handlers that read offerCarModel need a load to have succeeded first, because the lateinit
 * field is only assigned in the presenter's onSuccess.
 */
class CarDetailsActivity : BaseActivity() {

    private lateinit var mContext: Context
    /**
     * Replaced on every successful load; setData and all the click handlers read the latest
     * instance.
     */
    private lateinit var offerCarModel: OfferCarModel
    /**
     * Created together with the activity; onCreate must attach its view before getData issues any
     * request.
     */
    private val userPresenter = UserPresenter(this)
    /**
     * Comes only from the intent. For owners it selects bookingHistory over booking; for borrowers
     * it switches to the review and rate flow.
     */
    private var isHistory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_car_details)
        mContext = this@CarDetailsActivity
        userPresenter.setView(object : IUserView() {

            // Ignores the presenter's loading toggles; progress for the detail load is shown by
            // the swipe-refresh spinner instead.
            override fun enableLoadingBar(enable: Boolean) {}

            // A failed load stops the spinner and shows the reason. Pressing OK closes the screen,
            // because none of its content can be built without the model.
            override fun onError(reason: String) {
                mRefresh.isRefreshing = false
                enableLoadingBar(false)
                CustomDialog(this@CarDetailsActivity, object : CustomDialog.DialogListener() {

                    override fun okClick() {
                        super.okClick()
                        finish()
                    }
                }).show(reason)
            }

            override fun onTokenExpired() {
                this@CarDetailsActivity.onTokenExpired()
            }

            // Both getBookCarDetails and getOfferCarDetails report here, so the cast assumes
            // either endpoint yields an OfferCarModel. Share only becomes visible after a load,
            // because its handler reads share_url from the model.
            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                if (mRefresh.isRefreshing) mRefresh.isRefreshing = false
                mShare.visibility = View.VISIBLE
                offerCarModel = model as OfferCarModel
                setData()
            }

            // Result of getUserProfile, started by tapping the owner section. When the viewer has
            // not booked this car, the profile is opened with isPrivacy set to true.
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                enableLoadingBar(false)
                if (!offerCarModel.isBooked) mUser.isPrivacy = true
                startActivity(
                    Intent(mContext, ProfileActivity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, mUser)
                )
            }
        })
        // Starts the async load before the listeners are attached, because the results arrive
        // later on the presenter callback.
        getData()
        onClick()
    }


    /**
     * The NOTIFI_BOOK flag chooses the booked-car endpoint; otherwise the offer endpoint also
     * receives isHistory and the share flag. Without a NOTIFI_ID extra, no request is made.
     * isHistory changes only when its extra is present, so reloads keep the value from the first
     * call.
     */
    private fun getData() {
        if (intent.hasExtra(Constants.NOTIFI_HISTORY))
            isHistory = intent.getBooleanExtra(Constants.NOTIFI_HISTORY, false)
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            val id = intent.getStringExtra(Constants.NOTIFI_ID)
            val isShare = intent.getBooleanExtra(Constants.NOTIFI_SHARE, false)
            if (intent.getBooleanExtra(Constants.NOTIFI_BOOK, false)) {
                mRefresh.isRefreshing = true
                userPresenter.getBookCarDetails(id)
            } else {
                mRefresh.isRefreshing = true
                userPresenter.getOfferCarDetails(id, isHistory, isShare)
            }
        }
    }

    /**
     * Rebuilds the whole screen from offerCarModel after each successful load, so it runs again
     * after every refresh and resume. Views it makes visible are not hidden again on a later call.
     */
    fun setData() {
        // A new adapter per load means the pager shows only the images of the latest model.
        val adapter = ViewPagerAdapter(this)
        adapter.imageList.addAll(offerCarModel.images)
        mViewPager.adapter = adapter
        adapter.notifyDataSetChanged()
        // The indicator is bound after the adapter is set, so it picks up the new page count.
        mIndicator.setViewPager(mViewPager)
        // Ownership is decided by comparing the car's userId with the id stored in preferences.
        if (offerCarModel.userId == MyApplication.mAppInstance.prefManager.id) {
            // Clears rows from an earlier load, otherwise each refresh or resume would add the
            // same borrowers again.
            mBookUserLay.removeAllViews()
            if (isHistory) {
                mOffer.visibility = View.GONE
                mBookUsers.visibility = View.VISIBLE
                // Only indices 0 and 1 get a borrower row, and index 2 adds a single "more" row.
                // With 5 entries the screen shows two rows plus "more"; with 2 entries, just two
                // rows; with 3, two rows plus "more", and the third borrower is reachable only
                // through the list screen.
                offerCarModel.bookingHistory.forEachIndexed { index, bookCarModel ->
                    if (index < 2) {
                        val row =
                            LayoutInflater.from(mContext).inflate(R.layout.item_list_user, null)
                        // String.format prints a null name part as the text "null", so a missing
                        // borrower shows as "null null".
                        row.mRiderName.text = String.format(
                            "%s %s",
                            bookCarModel.borrower?.first_name,
                            bookCarModel.borrower?.last_name
                        )
                        Glide.with(applicationContext).load(bookCarModel.borrower?.profile_pic)
                            .apply(RequestOptions().error(R.drawable.dummy).override(100))
                            .into(row.mRiderImage)
                        // Hides the divider on the first row, so dividers appear only between
                        // rows.
                        if (index == 0) row.mDivider.visibility = View.GONE
                        // A null rating becomes the string "null", which makes toFloat throw, and
                        // the catch leaves the bar at its default. A rating of 4.5 becomes "4.5"
                        // and then 4.5f.
                        try {
                            row.mRiderRating.rating =
                                (bookCarModel.borrower?.rating).toString().toFloat()
                        } catch (ex: Exception) {
                        }
                        // Copies the offer's currency onto the booking before passing it on, so
                        // the profile screen can show amounts with the right symbol.
                        row.setOnClickListener {
                            enableLoadingBar(true)
                            bookCarModel.currency = offerCarModel.currency
                            startActivity(
                                Intent(mContext, ProfileActivity::class.java)
                                    .putExtra(
                                        Constants.NOTIFI_BOOK_CAR_MODEL,
                                        bookCarModel
                                    )
                            )
                        }
                        mBookUserLay.addView(row)
                    }
                    // Opens the full booking-history list; unlike the current-bookings branch,
                    // this intent adds FLAG_ACTIVITY_CLEAR_TOP.
                    if (index == 2) {
                        val row =
                            LayoutInflater.from(mContext).inflate(R.layout.item_list_more, null)
                        mBookUserLay.addView(row)
                        row.setOnClickListener {
                            startActivity(
                                Intent(mContext, ListUsersActivity::class.java)
                                    .putExtra(
                                        Constants.NOTIFI_BOOK_CAR_LIST,
                                        offerCarModel.bookingHistory as Serializable
                                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            )
                        }
                    }
                }
            } else {
                // For current bookings, the owner sees both the offer controls and the borrower
                // rows.
                mBookUsers.visibility = View.VISIBLE
                mOffer.visibility = View.VISIBLE
                // Same rule as the history branch: two rows at most, then a "more" row when a
                // third entry exists.
                offerCarModel.booking.forEachIndexed { index, bookCarModel ->
                    if (index < 2) {
                        val row =
                            LayoutInflater.from(mContext).inflate(R.layout.item_list_user, null)
                        row.mRiderName.text = String.format(
                            "%s %s",
                            bookCarModel.borrower?.first_name,
                            bookCarModel.borrower?.last_name
                        )
                        Glide.with(applicationContext).load(bookCarModel.borrower?.profile_pic)
                            .apply(RequestOptions().error(R.drawable.dummy).override(100))
                            .into(row.mRiderImage)
                        if (index == 0) row.mDivider.visibility = View.GONE
                        try {
                            row.mRiderRating.rating =
                                (bookCarModel.borrower?.rating).toString().toFloat()
                        } catch (ex: Exception) {
                        }
                        row.setOnClickListener {
                            enableLoadingBar(true)
                            bookCarModel.currency = offerCarModel.currency
                            startActivity(
                                Intent(mContext, ProfileActivity::class.java)
                                    .putExtra(
                                        Constants.NOTIFI_BOOK_CAR_MODEL,
                                        bookCarModel
                                    )
                            )
                        }
                        mBookUserLay.addView(row)
                    }
                    // Opens the full list of current bookings, without any extra intent flags.
                    if (index == 2) {
                        val row =
                            LayoutInflater.from(mContext).inflate(R.layout.item_list_more, null)
                        mBookUserLay.addView(row)
                        row.setOnClickListener {
                            startActivity(
                                Intent(mContext, ListUsersActivity::class.java)
                                    .putExtra(
                                        Constants.NOTIFI_BOOK_CAR_LIST,
                                        offerCarModel.booking as Serializable
                                    )
                            )
                        }
                    }
                }
            }
        } else {
            // The viewer does not own the car: the book button and the owner's details are shown.
            mBookButton.visibility = View.VISIBLE
            mOwnerDetail.visibility = View.VISIBLE
            // isBooked means this viewer holds a booking for the car, so the total rent section is
            // shown.
            if (offerCarModel.isBooked) {
                mTotalRentLay.visibility = View.VISIBLE
                // The total appears only when both the amount and the currency symbol exist. It is
                // written as the symbol followed directly by the formatted amount, with no space.
                if (offerCarModel.total_amount != null) {
                    if (offerCarModel.currency?.symbol != null)
                        mTotalRent.text = String.format(
                            "%s%s",
                            offerCarModel.currency?.symbol,
                            decimalFormat.format(offerCarModel.total_amount)
                        )
                }
                // For a past booking the button depends on the status and on the rating. A
                // completed booking that has a rating shows the review and hides the button. A
                // completed booking without one turns the button into rate-user. Any other status
                // hides the button.
                if (isHistory) {
                    if (offerCarModel.status == Constants.BOOKED_CAR_STATUS_COMPLETED) {
                        if (offerCarModel.ratingModel != null) {
                            mReviewLay.visibility = View.VISIBLE
                            mBookButton.visibility = View.GONE
                            if (offerCarModel.ratingModel?.rating != null)
                                try {
                                    mRatingNo.rating =
                                        (offerCarModel.ratingModel?.rating).toString().toFloat()
                                } catch (ex: Exception) {
                                }
                            if (offerCarModel.ratingModel?.comment != null)
                                mRatingText.text =
                                    (offerCarModel.ratingModel?.comment).toString()
                        } else mBookButton.text = resources.getString(R.string.rate_user)
                    } else {
                        mBookButton.visibility = View.GONE
                    }
                } else {
                    // The button text set here is what the click handler in onClick compares
                    // against, so it decides what a tap does. The button stays visible only for
                    // status "0", "1" or "4".
                    mBookButton.text = resources.getString(R.string.cancel_booking)
                    val status = offerCarModel.status
                    if (status == "0" || status == "1" || status == "4")
                        mBookButton.visibility = View.VISIBLE
                    else mBookButton.visibility = View.GONE
                }
            } else if (offerCarModel.confirmation != null) {
                // Only confirmation "1" shows the instant-book badge. When confirmation is null,
                // the badge keeps its layout visibility.
                if (offerCarModel.confirmation == "1")
                    mInstantBook.visibility = View.VISIBLE
                else
                    mInstantBook.visibility = View.GONE
            }
            // The booking dates block appears only when start_at is present; end_at is optional
            // within it.
            if (offerCarModel.start_at != null) {
                mBookDetails.visibility = View.VISIBLE
                mStartDate.text = offerCarModel.start_at
                if (offerCarModel.end_at != null)
                    mEndDate.text = offerCarModel.end_at
            }
            if (offerCarModel.ownerName != null)
                mRiderName.text = offerCarModel.ownerName
            if (offerCarModel.ownerProfile != null)
                Glide.with(applicationContext).load(offerCarModel.ownerProfile)
                    .apply(RequestOptions().error(R.drawable.dummy).override(100))
                    .into(mRiderImage)
            // The owner's rating is assigned directly, and any failure leaves the bar at its
            // default.
            try {
                mRiderRating.rating = offerCarModel.ownerRating
            } catch (ex: Exception) {
            }
            // The profile result comes back through onUserModel in the callback set in onCreate,
            // which clears the loading bar turned on here.
            mOwnerDetail.setOnClickListener {
                enableLoadingBar(true)
                userPresenter.getUserProfile(offerCarModel.owner_id.toString())
            }
        }
        // Same rule as the total: shown only when both the rent and the currency symbol exist, for
        // example the symbol followed by the formatted rent.
        if (offerCarModel.rentPerDay != null) {
            if (offerCarModel.currency?.symbol != null)
                mRentPerDay.text = String.format(
                    "%s%s",
                    offerCarModel.currency?.symbol,
                    decimalFormat.format(offerCarModel.rentPerDay)
                )
        }
        // The car name is shown only when the manufacturer, the name and the manufacturer year
        // exist. For example, "toyota", "corolla" and "2018" give "Toyota Corolla : (2018)".
        if (offerCarModel.manufacturer != null) {
            if (offerCarModel.name != null) {
                if (offerCarModel.manufacturerYear != null) {
                    mCarName.text = String.format(
                        "%s %s : (%s)",
                        offerCarModel.manufacturer?.capitalize(),
                        offerCarModel.name?.capitalize(),
                        offerCarModel.manufacturerYear
                    )
                } else mCarName.visibility = View.GONE
            } else mCarName.visibility = View.GONE
        } else mCarName.visibility = View.GONE
        // capitalize changes only the first character, so the rest of the address stays as the
        // server sent it.
        offerCarModel.pickupAddress?.let {
            mPickUp.text = it.capitalize()
        }
        offerCarModel.returnAddress?.let {
            mReturn.text = it.capitalize()
        }
        offerCarModel.registrationNumber?.let {
            mCarNumber.text = it
        }
        // Only "1" and "2" are mapped explicitly; every other non-null value, including unexpected
        // ones, shows as Electric.
        offerCarModel.type?.let {
            mFuelType.text = String.format("%s", when (it) {
                "1" -> "Petrol"
                "2" -> "Diesel"
                else -> "Electric"
            })
        }

        offerCarModel.body_type?.let { mBodyType.text = it }
        offerCarModel.gear_type?.let { mGearType.text = it }

        // Any non-null value makes the row visible, but only "1" and "2" set its text; other
        // values keep whatever text the view already had.
        offerCarModel.is_driver?.let {
            mDrivingMode.visibility = View.VISIBLE
            when (it) {
                "1" -> mDrivingMode.text = getString(R.string.with_driver)
                "2" -> mDrivingMode.text = getString(R.string.without_driver)
            }

        }

        offerCarModel.time?.let {
            mDate.text = it
        }
        // The section opens expanded, with the text visible, which matches the tag's initial false
        // value set in onClick.
        offerCarModel.otherDetails?.let {
            mOtherDetailsLay.visibility = View.VISIBLE
            mOtherDetailsText.text = it
        }
    }

    /**
     * Runs once from onCreate. It sets the title and attaches every listener, and these handlers
     * read offerCarModel only when they are tapped.
     */
    private fun onClick() {
        if (intent.hasExtra(Constants.NOTIFI_TITLE))
            mTitle.text = intent.getStringExtra(Constants.NOTIFI_TITLE)
        else mTitle.text = getString(R.string.car_details)
        mBack.setOnClickListener { onBackPressed() }
        // The action is chosen by comparing the button's current text with string resources. Text
        // that matches none of the three does nothing.
        mBookButton.setOnClickListener {
            if (mBookButton.text == getString(R.string.book_car)) {
                checkDrivingLicenceStatus()
            } else if (mBookButton.text == getString(R.string.cancel_booking)) {
                val customDialog =
                    CustomDialog(this@CarDetailsActivity, object : CustomDialog.DialogListener() {

                        override fun okClick() {
                            super.okClick()
                            cancelBookedCar()
                        }
                    })
                // Asks for confirmation first; cancelBookedCar runs only when OK is pressed.
                customDialog.show("Car Rental", getString(R.string.cancel_this_booking))
            } else if (mBookButton.text == getString(R.string.rate_user)) {
                // Passes the booking id, the owner's id and the booked-car type, so the rating
                // screen knows whom and what is being rated.
                startActivity(
                    Intent(mContext, RateUserActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, offerCarModel.id)
                        .putExtra(Constants.NOTIFI_USERID, offerCarModel.owner_id)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                )
            }
        }
        // Deletion also waits for confirmation in a dialog.
        mDelete.setOnClickListener {
            val customDialog =
                CustomDialog(this@CarDetailsActivity, object : CustomDialog.DialogListener() {

                    override fun okClick() {
                        super.okClick()
                        deleteOfferCar()
                    }
                })
            customDialog.show("Car Rental", getString(R.string.delete_this_car))
        }
        // Request code 100 is matched in onActivityResult. The isEdit flag and the model let the
        // offer flow open prefilled.
        mEdit.setOnClickListener {
            val intent = Intent(mContext, OfferCar1Activity::class.java)
            intent.putExtra("isEdit", true)
            intent.putExtra(Constants.NOTIFI_MODEL, offerCarModel)
            startActivityForResult(intent, 100)
        }
        mShare.setOnClickListener {
            // A null or empty share_url shows an error toast instead of starting the share
            // chooser.
            if (offerCarModel.share_url.isNullOrEmpty()) toast(getString(R.string.something_went_wrong))
            else {
                val message =
                    String.format(
                        "%s%s",
                        getString(R.string.share_details_message),
                        offerCarModel.share_url
                    )
                // Shares the message as plain text through ACTION_SEND, with the URL appended
                // directly after the resource message.
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message)
                sharingIntent.type = "text/plain"
                startActivity(sharingIntent)
            }
        }
        // The tag tracks whether the other-details text is collapsed
        mOtherDetailsLay.tag = false
        // Toggling does nothing when otherDetails is null, which matches setData leaving the
        // section hidden in that case.
        mOtherDetailsLay.setOnClickListener {
            offerCarModel.otherDetails?.let {
                if (mOtherDetailsLay.tag as Boolean) {
                    mOtherDetailsText.visibility = View.VISIBLE
                    mOtherDetailsDropDowm.setImageDrawable(getDrawable(R.drawable.ic_other_up))
                    mOtherDetailsLay.tag = false
                } else {
                    mOtherDetailsText.visibility = View.GONE
                    mOtherDetailsDropDowm.setImageDrawable(getDrawable(R.drawable.ic_other_down))
                    mOtherDetailsLay.tag = true
                }
            }
        }
        // Pull-to-refresh repeats the same request getData made at creation.
        mRefresh.setOnRefreshListener {
            getData()
        }
    }


    /**
     * A successful edit returns RESULT_OK to this screen's caller and closes the screen, rather
     * than reloading the edited car here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            this@CarDetailsActivity.finish()
        }
    }

    /**
     * Uses its own presenter, whose loading and error callbacks go to the activity's shared
     * handlers.
     */
    private fun deleteOfferCar() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@CarDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@CarDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@CarDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                CustomDialog(mContext, object : CustomDialog.DialogListener() {

                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        // Runs when the success dialog is dismissed. finishAffinity, together with
                        // NEW_TASK and CLEAR_TASK, removes the whole back stack, so the deleted
                        // car's screen cannot be reached with back. TabBarActivity starts with
                        // "open" set to 2.
                        finishAffinity()
                        val intent =
                            Intent(mContext, TabBarActivity::class.java).putExtra("open", 2)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }

                }).show(message)
            }

        })
        // The request sends the car's id as a string; the result reaches onSuccess or onError
        // above.
        presenter.deleteBookCar(offerCarModel.id.toString())
    }


    /**
     * After a successful cancel it shows the message, posts NOTIFI_BOOK_CAR_CANCEL on the default
     * EventBus for subscribers, and closes the screen.
     */
    private fun cancelBookedCar() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@CarDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@CarDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@CarDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                EventBus.getDefault().post(Constants.NOTIFI_BOOK_CAR_CANCEL)
                finish()
            }

        })
        presenter.cancelBookedCar(offerCarModel.id.toString())
    }


    /**
     * getProfile is called first, and the decision is made in onUserModel from the drivingVerified
     * value in preferences, not from the returned user. Only cars with is_driver "2" check the
     * licence; any other value books directly.
     */
    private fun checkDrivingLicenceStatus() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@CarDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@CarDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@CarDetailsActivity.onTokenExpired()
            }

            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                val status = MyApplication.mAppInstance.prefManager.drivingVerified
                Log.e("CarDetailsActivity", "STATUS : $status")
                if (offerCarModel.is_driver == "2") {
                    // let is inline, so each return inside the when leaves onUserModel itself and
                    // skips the licence dialog below. Status "1" books; "0", "2" and "4" each show
                    // their own message.
                    status?.let {
                        when (status) {
                            "0" -> {
                                CustomDialog(mContext).show(getString(R.string.driving_status_pending))
                                return
                            }
                            "1" -> {
                                // A missing currency symbol or rent becomes the string "null"
                                // through toString before it is put in the extras.
                                startActivity(
                                    Intent(mContext, BookCarActivity::class.java)
                                        .putExtra("offercar_id", offerCarModel.id)
                                        .putExtra("isInstantBooked", offerCarModel.confirmation == "1")
                                        .putExtra(
                                            Constants.NOTIFI_CURRENCY,
                                            offerCarModel.currency?.symbol.toString()
                                        )
                                        .putExtra(
                                            Constants.NOTIFI_AMOUNT,
                                            offerCarModel.rentPerDay.toString()
                                        )
                                )
                                return
                            }
                            "2" -> {
                                CustomDialog(mContext).show(
                                    String.format(
                                        "%s %s",
                                        getString(R.string.driving_status_pending),
                                        getString(R.string.driving_status_null)
                                    )
                                )
                                return
                            }
                            "4" -> {
                                CustomDialog(mContext).show(getString(R.string.driving_status_expiry))
                                return
                            }
                            else -> {}
                        }
                    }
                    // Reached when the status is null or matches no branch; pressing OK opens the
                    // driving-licence screen.
                    CustomDialog(mContext, object : CustomDialog.DialogListener() {

                        override fun okClick() {
                            super.okClick()
                            startActivity(
                                Intent(
                                    this@CarDetailsActivity,
                                    DrivingLicenceActivity::class.java
                                )
                            )
                        }
                    }).show(getString(R.string.driving_status_null))
                } else {
                    // Without the "2" value there is no licence check, and booking opens with the
                    // same extras as the verified case.
                    startActivity(
                        Intent(mContext, BookCarActivity::class.java)
                            .putExtra("offercar_id", offerCarModel.id)
                            .putExtra("isInstantBooked", offerCarModel.confirmation == "1")
                            .putExtra(
                                Constants.NOTIFI_CURRENCY,
                                offerCarModel.currency?.symbol.toString()
                            )
                            .putExtra(
                                Constants.NOTIFI_AMOUNT,
                                offerCarModel.rentPerDay.toString()
                            )
                    )
                }
            }

        })
        // Triggers the onUserModel callback above, which makes the booking decision.
        presenter.getProfile()
    }

    /**
     * Clears the loading bar that row and owner taps turn on before opening another screen, then
     * reloads so changes made there appear here.
     */
    override fun onResume() {
        super.onResume()
        enableLoadingBar(false)
        getData()
    }

}
