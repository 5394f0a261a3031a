/*
 * Gathers a car booking request (destination, reason, start and end date-times and extra details)
 * into one BookCarModel and sends it through UserPresenter once the user confirms. Each date field
 * is filled in two steps: a date dialog writes the day, month and year, and a time picker then
 * appends hours and minutes, giving the text that validation() parses with sdtf. Presenter
 * callbacks decide the next screen. For an instantly bookable car, the returned booking id is used
 * to fetch a payment URL, which opens in a web view; otherwise a pending-booking screen is shown.
 * Results from the location picker and the payment screen return through onActivityResult and are
 * told apart by request code.
 */
package com.alnobex.activities.findCar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.BookCarModel
import com.alnobex.models.LocationModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.LocationAddress
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.archit.calendardaterangepicker.timepicker.AwesomeTimePickerDialog
import com.github.florent37.runtimepermission.kotlin.askPermission
import kotlinx.android.synthetic.main.activity_book_car.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BookCarActivity : BaseActivity() {

    /**
     * Single request object, filled from intent extras, the location result and validation(), then
     * passed whole to bookCar.
     */
    val bookCarModel = BookCarModel()
    /**
     * Reassigned in onCreate, where its view callbacks are attached; later calls use that
     * instance.
     */
    internal var userPresenter = UserPresenter(this)
    /**
     * Matched in onActivityResult to recognise the location picker's result.
     */
    private var LOCATION_REQUEST_CODE = 500
    /**
     * Tells the shared date and time pickers which field to write; each field's click listener
     * sets it before opening the picker.
     */
    private var isStart: Boolean = false
    /**
     * Empty until an instant booking succeeds; then sent both to the payment URL request and to
     * the web view.
     */
    private var mBookingId = ""
    /**
     * Must match the text the pickers build: an unpadded day, the month number, a four-digit year
     * and 24-hour time. When parsing, the two-letter month pattern also accepts a single digit.
     */
    val sdtf = SimpleDateFormat("d-MM-yyyy HH:mm", Locale.getDefault())
    /**
     * Used only for the confirmation dialog: day, abbreviated month name and time.
     */
    val sdtfShow = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
    /**
     * Chooses the payment path over the pending-booking path after bookCar succeeds.
     */
    private var isInstantBooked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_car)

        // Extras are read only when offercar_id is present; otherwise the model keeps its
        // defaults.
        if (intent.hasExtra("offercar_id")) {
            bookCarModel.offercar_id = intent.getStringExtra("offercar_id")
            bookCarModel.rent_per_day = intent.getStringExtra(Constants.NOTIFI_AMOUNT)
            // Because of the safe call, the currency extra is dropped if the model's currency
            // object is null.
            bookCarModel.currency?.currency = intent.getStringExtra(Constants.NOTIFI_CURRENCY)
            isInstantBooked = intent.getBooleanExtra("isInstantBooked", false)
        }

        mTitle.text = resources.getString(R.string.rent_car_details)
        onClick()

        userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@BookCarActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@BookCarActivity.onError(reason)
            }

            // A proceed value of "0" skips payment and shows the confirmed screen directly. Any
            // other value treats message as the payment URL.
            override fun onPaymentUrl(message: String, proceed: String) {
                super.onPaymentUrl(message, proceed)
                if (proceed == "0")
                    startActivity(
                        Intent(this@BookCarActivity, BookCarDialogActivity::class.java)
                            .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                            .putExtra(
                                Constants.NOTIFI_BOOK,
                                true
                            )
                            .putExtra(
                                Constants.NOTIFI_TITLE,
                                String.format("%s", getString(R.string.car_book_confirm))
                            )
                    )
                else {
                    // The network check runs before launch. The web view's result returns with
                    // REQUEST_CODE_PAYMENT and is handled in onActivityResult.
                    if (MyApplication.mAppInstance.isNetworkAvailable())
                        startActivityForResult(
                            Intent(this@BookCarActivity, WebViewActivity::class.java)
                                .putExtra(
                                    Constants.NOTIFI_TITLE,
                                    getString(R.string.payment)
                                )
                                .putExtra(
                                    Constants.NOTIFI_URL,
                                    message
                                )
                                .putExtra(
                                    Constants.NOTIFI_BOOKING_ID,
                                    mBookingId
                                )
                                .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE),
                            Constants.REQUEST_CODE_PAYMENT
                        )
                    else
                        onError(getString(R.string.check_internet_connection))
                }

            }
            override fun onTokenExpired() {
                this@BookCarActivity.onTokenExpired()
            }

            // The !! requires the returned model to carry an id whenever the booking is instant.
            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                if (isInstantBooked) {
                    mBookingId = (model as BookCarModel).id!!
                    userPresenter.getPaymentUrl(Constants.BOOKED_CAR_TYPE, mBookingId)
                } else
                    startActivity(
                        Intent(this@BookCarActivity, BookCarDialogActivity::class.java)
                            .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                            .putExtra(
                                Constants.NOTIFI_BOOK,
                                true
                            )
                            .putExtra(
                                Constants.NOTIFI_TITLE,
                                getString(R.string.car_book_pending)
                            )
                    )
            }
        })

    }

    /**
     * Attaches all click listeners; none of them reaches the presenter until a click happens.
     */
    private fun onClick() {

        mStartDate.setOnClickListener {
            isStart = true
            datePicker()
        }

        mEndDate.setOnClickListener {
            isStart = false
            datePicker()
        }

        mLocation.setOnClickListener {
            fetchLocation()
        }

        mBack.setOnClickListener {
            onBackPressed()
        }

        // Booking is sent only after validation() passes and the user presses OK in the
        // confirmation dialog.
        mBook.setOnClickListener {
            // Because validation() has already parsed start_at and end_at, the parses in the
            // dialog text below get the same strings.
            if (validation()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        userPresenter.bookCar(bookCarModel)
                    }
                }).show(
                    "Example Cars",
                    String.format(
                        "%s\nFrom %s to %s\nAmount to be paid - %s%s/day",
                        getString(R.string.book_this_car),
                        sdtfShow.format(sdtf.parse(bookCarModel.start_at).time),
                        sdtfShow.format(sdtf.parse(bookCarModel.end_at).time),
                        bookCarModel.currency?.currency,
                        bookCarModel.rent_per_day
                    )
                )
            }
        }

    }

    /**
     * Asks for both location permissions. If they are granted, it turns the loading bar on and
     * opens the picker; onActivityResult turns the bar off again.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLocation() {
        askPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) {
            enableLoadingBar(true)
            startActivityForResult(
                Intent(this, LocationPickerActivity::class.java),
                LOCATION_REQUEST_CODE
            )

        }.onDeclined { e ->
            if (e.hasDenied()) {
                // After a plain denial, pressing OK asks for the permissions again.
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.askAgain()

                    }
                }).show(
                    "Example Cars",
                    getString(R.string.please_accept_our_permission)
                )
            }

            // After a permanent denial, pressing OK sends the user to the app settings.
            if (e.hasForeverDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.goToSettings()

                    }
                }).show(
                    getString(R.string.please_accept_our_permission_from_app_setting)
                )
            }
        }

    }

    /**
     * The loading bar is switched off first, for every request code and result, including
     * cancelled picks.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        enableLoadingBar(false)

        if (requestCode == LOCATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A successful result with no data leaves the model unchanged.
                if (data == null)
                    return
                val obj = data.getParcelableExtra(Constants.NOTIFI_MODEL) as LocationModel

                // Receives the city asynchronously from LocationAddress on the thread that created
                // it. destination_city is set only when the message bundle holds a "city" string.
                val mHandler = @SuppressLint("HandlerLeak")
                object : Handler() {
                    override fun handleMessage(msg: Message?) {
                        super.handleMessage(msg)
                        val locationAddress = msg?.data?.getString("city")
                        locationAddress?.let {
                            bookCarModel.destination_city = msg?.data?.getString("city").toString()
                        }
                    }
                }
                // The !! operators require the picked location to have both latitude and
                // longitude.
                LocationAddress.getAddressFromLocation(
                    obj.latitude!!,
                    obj.longitude!!,
                    this,
                    mHandler
                )
                // These fields are set at once, so validation() sees destination_location right
                // away, whatever the handler's timing.
                mLocation.setText(obj.address)
                bookCarModel.destination_location = obj.address
                bookCarModel.destination_latitude = obj.latitude.toString()
                bookCarModel.destination_longitude = obj.longitude.toString()
            }
            // Returning here stops a location result from reaching the payment branch.
            return
        }

        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            // Stays empty when the payment screen sends no message. Blank messages are never
            // forwarded.
            var message: String? = ""
            if (data != null && data.hasExtra(Constants.MESSAGE))
                message = data.getStringExtra(Constants.MESSAGE)

            // A successful payment opens the confirmed screen with the booked flag true. A
            // cancelled payment opens the failed screen with false. Any other result code shows
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                val intent =
                    Intent(this@BookCarActivity, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(
                            Constants.NOTIFI_BOOK,
                            true
                        )
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format(
                                "%s\n%s",
                                getString(R.string.payment_successfully),
                                getString(R.string.car_book_confirm)
                            )
                        )
                if (!message.isNullOrBlank())
                    intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                startActivity(intent)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                val intent =
                    Intent(this@BookCarActivity, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(
                            Constants.NOTIFI_BOOK,
                            false
                        )
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format(
                                "%s",
                                getString(R.string.payment_failed)
                            )
                        )
                if (!message.isNullOrBlank())
                    intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                startActivity(intent)
            }
        }

    }

    /**
     * The dialog opens on today's date.
     */
    private fun datePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // The lambda's year, month and day parameters shadow the locals above, so the chosen
        // values are the ones written.
        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                if (isStart) {
                    // The month is zero-based, so a picked day 7 with monthOfYear 2 becomes "7-3-"
                    // followed by the year. This replaces any earlier text, including a previously
                    // appended time.
                    mStartDate.setText(String.format("%s-%s-%s", dayOfMonth, monthOfYear + 1, year))
                } else {
                    mEndDate.setText(String.format("%s-%s-%s", dayOfMonth, monthOfYear + 1, year))
                }
                // A time is always requested after a date, because sdtf cannot parse a date
                // without a time.
                timePicker()
            },
            year,
            month,
            day
        )
        // Only past days are blocked here; an earlier time on today is rejected later by
        // validation().
        datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    private fun timePicker() {
        val awesomeValidation =
            AwesomeTimePickerDialog(
                this, "Pick", object : AwesomeTimePickerDialog.TimePickerCallback {
                // Cancelling clears the field instead of leaving a date without a time, so
                // validation() reports it as empty rather than failing to parse.
                override fun onCancel() {
                    if (isStart) {
                        mStartDate.setText("")
                    } else {
                        mEndDate.setText("")
                    }
                }

                // Hours and minutes are zero-padded, so 9 and 5 become "09:05".
                override fun onTimeSelected(hours: Int, mins: Int) {
                    var time1 = hours.toString()
                    var time2 = mins.toString()
                    if (hours < 10) {
                        time1 = String.format("0%s", hours)
                    }
                    if (mins < 10) {
                        time2 = String.format("0%s", mins)
                    }
                    if (isStart) {
                        // Appends to the date just written, producing for example "7-3-<year>
                        // 09:05".
                        mStartDate.setText(String.format("%s %s:%s", mStartDate.text, time1, time2))
                    } else {
                        mEndDate.setText(String.format("%s %s:%s", mEndDate.text, time1, time2))
                    }
                }
            })
        awesomeValidation.showDialog()

    }

    /**
     * Copies the form into bookCarModel before checking, so the model is updated even when
     * validation fails. Checks run in order; the first failure shows a toast or a field error and
     * returns false.
     */
    fun validation(): Boolean {
        bookCarModel.reason = mReason.text.toString().trim()
        bookCarModel.start_at = mStartDate.text.toString().trim()
        bookCarModel.end_at = mEndDate.text.toString().trim()
        bookCarModel.other = mOtherDetails.text.toString().trim()
        // Stays null until a location result arrives in onActivityResult.
        if (bookCarModel.destination_location == null) {
            toast(getString(R.string.fill_address))
            return false
        }
        if (TextUtils.isEmpty(bookCarModel.reason)) {
            mReason.error = getString(R.string.fill_reason)
            return false
        }
        // Allows only ASCII letters, digits and spaces, at least one of them, so punctuation and
        // accented letters are rejected.
        if (!bookCarModel.reason.toString().matches("^[a-zA-Z0-9 ]+$".toRegex())) {
            mReason.error = getString(R.string.only_text_and_digit_allowed)
            return false
        }

        if (TextUtils.isEmpty(bookCarModel.start_at)) {
            toast(getString(R.string.fill_start_date))
            return false
        }

        if (TextUtils.isEmpty(bookCarModel.end_at)) {
            toast(getString(R.string.fill_end_date))
            return false
        }
        // The start must not be earlier than the current moment.
        if (sdtf.parse(bookCarModel.start_at.toString()).time < System.currentTimeMillis()) {
            this.toast(getString(R.string.fill_start_date_time_correct))
            return false
        }
        // An end equal to the start passes, because only a strictly earlier end is rejected.
        if (sdtf.parse(bookCarModel.end_at.toString()).time < sdtf.parse(bookCarModel.start_at.toString()).time) {
            this.toast(getString(R.string.fill_end_date_time_correct))
            return false
        }
        // Other details are optional and are pattern-checked only when not empty.
        if (!TextUtils.isEmpty(bookCarModel.other)) {
            if (!bookCarModel.other.toString().matches("^[a-zA-Z0-9 ]+$".toRegex())) {
                mOtherDetails.error = getString(R.string.only_text_and_digit_allowed)
                return false
            }
        }

        return true
    }
}
