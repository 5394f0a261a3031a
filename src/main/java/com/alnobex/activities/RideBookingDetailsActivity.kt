/*
 * Shows one ride booking, picked by the id in the launching intent, and lets the user apply wallet
 * money and then pay. getBookCarDetails asks UserPresenter for a BookRideModel; each success
 * callback stores it in offerRideModel and calls setData to redraw the screen. Toggling the wallet
 * switch sends setCheckWalletForBooking, which returns an updated model, and mRevertingWallet
 * stops the switch's own undo from sending a second request. Confirm leads through a dialog to
 * getPaymentUrl, which either shows the confirmation screen at once or opens a payment web page
 * whose result comes back in onActivityResult.
 */
package com.alnobex.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alnobex.R
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.BookRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_ride_booking_details.*
import java.text.SimpleDateFormat
import java.util.Locale

class RideBookingDetailsActivity : BaseActivity() {
    /**
     * Set only in the presenter success callbacks; because it is lateinit, calling setData before
     * the first response throws UninitializedPropertyAccessException.
     */
    internal lateinit var offerRideModel: BookRideModel
    /**
     * Formats each booking's start date as an abbreviated weekday followed by day/month/year,
     * using the device locale.
     */
    val formatterDate = SimpleDateFormat("EEE, dd/MM/yyyy", Locale.getDefault())
    /**
     * Read once from the intent and reused by pull-to-refresh, the wallet toggle and the payment
     * request.
     */
    private lateinit var mBookingId: String
    /**
     * True only while onError puts the switch back, so the change listener ignores that
     * programmatic change.
     */
    private var mRevertingWallet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_booking_details)

        mTitle.text =getString(R.string.booking_details)

        // Without a booking id the activity closes, but onClick below still registers the
        // listeners.
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            mBookingId=intent.getStringExtra(Constants.NOTIFI_ID)
            getBookCarDetails(mBookingId)
        } else {
            finish()
        }
        onClick()
    }

    internal fun setData() {
        mCancel.isEnabled = true
        mConfirm.isEnabled = true
        // These two fields are built by appending one line per booking, so they must be cleared
        // first or each refresh would repeat the lines.
        mDate.text = ""
        mPricePerSeat.text = ""

        // The time line is written only when both the city and the date exist; a parse failure is
        // swallowed and the earlier text stays.
        if (offerRideModel.ride_details ?.source_city!= null && offerRideModel.ride_details ?.start_date!= null) {
            try {
                val date = Constants.APIDateTimeFormatY.parse(offerRideModel.ride_details ?.start_date.toString())
                mSourceCityTime.text =String.format("%s | %s", offerRideModel.ride_details ?.source_city, Constants.showTimeFormat.format(date))
            } catch (e: Exception) {
            }
        }
        if (offerRideModel.ride_details ?.destination_city!= null && offerRideModel.ride_details ?.end_date!= null) {
            try {
                val date = Constants.APIDateTimeFormatY.parse(offerRideModel.ride_details ?.end_date.toString())
                mDestinationCityTime.text =String.format("%s | %s", offerRideModel.ride_details ?.destination_city, Constants.showTimeFormat.format(date))
            } catch (e: Exception) {
            }
        }


        // The address fields are left unchanged when ride_details or the location is null.
        offerRideModel.ride_details ?.let {
            it.source_location?.let{
                mSourceAddress.text=it
            }
        }

        offerRideModel.ride_details ?.let {
            it.destination_location?.let{
                mDestinationAddress.text=it
            }
        }

        var currencySymbol: String?

        for (model in offerRideModel.booking_data) {
            try {
                val date = Constants.APIDateTimeFormatY.parse(model.start_date.toString())
                mDate.text = String.format("%s\n%s", mDate.text.toString(), formatterDate.format(date))
                mPricePerSeat.text =String.format("%s\n%s x %s%s", mPricePerSeat.text.toString(), model.seat, offerRideModel.currency?.symbol, offerRideModel.rent_per_seat)
            } catch (e: Exception) {
            }
        }

        // The wallet balance uses the currency symbol saved in preferences, while the amounts
        // below use the booking's own currency symbol. A null symbol leaves the old text in place.
        if (offerRideModel.wallet_amount != null) {
            try {
                currencySymbol = MyApplication.mAppInstance.prefManager.currencySymbol
                if (currencySymbol != null) {
                    mWalletMoney.text = String.format("%s%s", currencySymbol, decimalFormat.format(offerRideModel.wallet_amount?.toDouble()))
                }
            } catch (e: Exception) {
            }
        }
        if (offerRideModel.total_amount != null) {
            try {
                currencySymbol = offerRideModel.currency?.symbol
                currencySymbol?.let {
                    mTotalAmount.text = String.format("%s%s", it, decimalFormat.format(offerRideModel.total_amount?.toDouble()))
                }
            } catch (e: Exception) {
            }
        }
        if (offerRideModel.paid_from_wallet != null) {
            try {
                currencySymbol = offerRideModel.currency?.symbol
                currencySymbol?.let {
                    mPaidFromAmount.text = String.format("%s%s", it, decimalFormat.format(offerRideModel.paid_from_wallet?.toDouble()))
                }
            } catch (e: Exception) {
            }
        }
        if (offerRideModel.payble_amount != null) {
            try {
                currencySymbol = offerRideModel.currency?.symbol
                currencySymbol?.let {
                    mPayableAmount.text = String.format("%s%s", it, decimalFormat.format(offerRideModel.payble_amount?.toDouble()))
                }
            } catch (e: Exception) {
            }
        }
    }

    private  fun onClick() {
        mBack.setOnClickListener {
            onBackPressed()
        }
        mCancel.setOnClickListener {
            onBackPressed()
        }
        // Pull-to-refresh reloads the same booking, and the reply redraws the screen through
        // setData.
        mRefresh.setOnRefreshListener {
            getBookCarDetails(mBookingId)
        }
        // Sends "1" when checked and "0" when unchecked; the server's reply replaces the model.
        mWalletCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!mRevertingWallet) setCheckWalletForBooking(if (isChecked) "1" else "0")
        }
        // Payment is requested only after the user confirms in the dialog.
        mConfirm.setOnClickListener {
            CustomDialog(this@RideBookingDetailsActivity,object : CustomDialog.DialogListener(){
                override fun okClick() {
                    super.okClick()
                    getPaymentUrl()
                }
            }).show("Afri Ride", getString(R.string.book_car_payment))
        }
    }

    /*get BookCarDetails*/
    fun getBookCarDetails( mBookingId:String) {
        // Each call builds a new presenter with its own anonymous view, so callbacks from this
        // request only touch this activity.
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            public override fun enableLoadingBar(enable: Boolean) {
                mRefresh.isRefreshing = enable
            }

            public override fun onError(reason: String) {
                CustomDialog(this@RideBookingDetailsActivity).show(reason)
            }

            public override fun onTokenExpired() {
                this@RideBookingDetailsActivity.onTokenExpired()
            }

            // A plain message reply closes the screen once the dialog is dismissed.
            public override fun onSuccess(message: String) {
                CustomDialog(this@RideBookingDetailsActivity, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        finish()
                    }
                }).show(message)
            }

            public override fun onSuccess(model: Any) {
                super.onSuccess(model)
                if (mRefresh.isRefreshing) mRefresh.isRefreshing = false
                // The cast throws ClassCastException if the presenter delivers any type other than
                // BookRideModel.
                offerRideModel = model as BookRideModel
                try {
                    mWalletCheck.isChecked = offerRideModel.paid_from_wallet.toString().toDouble() > 0
                } catch (e: Exception) {
                }

                setData()
            }
        })
        presenter.getBookRideDetails(mBookingId)
    }
    /*setCheckWalletForBooking*/
    fun setCheckWalletForBooking( mStatus:String) {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            public override fun enableLoadingBar(enable: Boolean) {
                mRefresh.isRefreshing = enable
            }

            public override fun onError(reason: String) {
                // Undoes the user's toggle: a failed "1" request unchecks the switch and a failed
                // "0" request checks it. The flag keeps the listener from sending that change back
                // to the server.
                mRevertingWallet = true
                mWalletCheck.isChecked = mStatus != "1"
                mRevertingWallet = false
                CustomDialog(this@RideBookingDetailsActivity).show(reason)
            }

            public override fun onTokenExpired() {
                this@RideBookingDetailsActivity.onTokenExpired()
            }

            public override fun onSuccess(model: Any) {
                super.onSuccess(model)
                if (mRefresh.isRefreshing) mRefresh.isRefreshing = false
                // The returned model carries the amounts recalculated for the wallet choice, so
                // the screen is redrawn from it.
                offerRideModel = model as BookRideModel
                setData()
            }
        })
        // Sends the booked-ride type, the booking id and the "1"/"0" wallet status.
        presenter.setCheckWalletForBooking( Constants.BOOKED_RIDE_TYPE, mBookingId, mStatus)
    }

    /*getPaymentUrl*/
    fun getPaymentUrl() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            public override fun enableLoadingBar(enable: Boolean) {
                mRefresh.isRefreshing = enable
            }

            public override fun onError(reason: String) {
                CustomDialog(this@RideBookingDetailsActivity).show(reason)
            }

            public override fun onTokenExpired() {
                this@RideBookingDetailsActivity.onTokenExpired()
            }

            public override fun onPaymentUrl(message: String, proceed: String) {
                super.onPaymentUrl(message, proceed)
                // A proceed value of "0" means the wallet paid the whole booking: no payment page.
                // The connection is checked again before opening the payment page; the returned
                // message is passed on as the page URL.
                if (proceed == "0") {
                    startActivity(Intent(this@RideBookingDetailsActivity, BookCarDialogActivity::class.java).putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE).putExtra(Constants.NOTIFI_BOOK, true).putExtra(Constants.NOTIFI_TITLE, getString(R.string.ride_book_confirm)))
                    finish()
                } else if (MyApplication.mAppInstance.isNetworkAvailable()) {
                    startActivityForResult(Intent(this@RideBookingDetailsActivity, WebViewActivity::class.java).putExtra(Constants.NOTIFI_TITLE, getString(R.string.payment)).putExtra(Constants.NOTIFI_BOOKING_ID, mBookingId).putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE).putExtra(Constants.NOTIFI_URL, message), Constants.REQUEST_CODE_PAYMENT)
                } else {
                    // Reuses this view's own onError, so the missing connection is shown in the
                    // same error dialog.
                    onError(getString(R.string.check_internet_connection))
                }
            }
        })
        presenter.getPaymentUrl(Constants.BOOKED_RIDE_TYPE, mBookingId)
    }

    /**
     * Only the payment request code is handled. Any other result passes through to the base class
     * only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            var message = ""
            // The message extra is optional. When it is missing or blank, nothing is passed on to
            // the result screen.
            if (data != null && data.hasExtra(Constants.MESSAGE)) {
                message = data.getStringExtra(Constants.MESSAGE).toString()
            }
            // RESULT_OK opens the confirmation screen with the book flag set to true. Any other
            // code, including a cancelled page, opens it with false and a failure title. Both
            // branches close this activity.
            if (resultCode == Activity.RESULT_OK) {
                val intent = Intent(this, BookCarDialogActivity::class.java).putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE).putExtra(Constants.NOTIFI_BOOK, true).putExtra(Constants.NOTIFI_TITLE, String.format("%s\n%s", getString(R.string.payment_successfully), getString(R.string.ride_book_confirm)))
                if (!message.isBlank()) intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, BookCarDialogActivity::class.java).putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE).putExtra(Constants.NOTIFI_BOOK, false).putExtra(Constants.NOTIFI_TITLE, String.format("%s", getString(R.string.payment_failed)))
                if (!message.isBlank()) intent.putExtra(Constants.NOTIFI_MESSAGE, message)
                startActivity(intent)
                finish()
            }
        }
    }
}
