/*
 * Shows one car booking fetched by its id, lets the user choose whether the wallet pays part of
 * it, and starts payment. The booking id comes from the launching intent. getBookCarDetails loads
 * the booking through UserPresenter, and setData copies the returned OfferCarModel into the views;
 * setCheckWalletForBooking does the same after each wallet toggle. Confirming calls getPaymentUrl.
 * A booking the wallet pays in full goes straight to BookCarDialogActivity; otherwise
 * WebViewActivity opens, and onActivityResult turns its result into a success or failure
 * BookCarDialogActivity. offerCarModel is lateinit and only a successful response sets it, so
 * setData must not run before one arrives.
 */
package com.alnobex.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CheckboxViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.OfferCarModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.Constants.BOOKED_CAR_TYPE
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView

/**
 * Each server call builds a fresh UserPresenter with its own IUserView, so the three kinds of
 * request keep separate callbacks and share only the fields below.
 */
class CarBookingDetailsActivity : BaseActivity() {

    /**
     * Replaced whole by each successful load or wallet change, then read by setData and by the
     * wallet check in onSuccess.
     */
    lateinit var offerCarModel: OfferCarModel
    /**
     * Set from the Constants.NOTIFI_ID extra in onCreate and reused by the refresh, wallet and
     * payment requests.
     */
    private lateinit var mBookingId: String
    /**
     * True only while onError puts the wallet box back, so the change listener skips that
     * programmatic change instead of sending it to the server.
     */
    private var mRevertingWallet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_booking_details)
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.booking_details)
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            // Without the extra the screen closes instead of loading, though setClick below still
            // runs.
            mBookingId = intent.getStringExtra(Constants.NOTIFI_ID)
            getBookCarDetails(mBookingId)
        } else {
            finish()
        }
        setClick()
    }


    fun setData() {
        // Enabled here, once booking data has arrived, so Confirm and Cancel act on a loaded
        // booking.
        findViewById<ButtonViewRobotoMedium>(R.id.mCancel).isEnabled = true
        findViewById<ButtonViewRobotoMedium>(R.id.mConfirm).isEnabled = true
        offerCarModel.start_at?.let {
            findViewById<TextViewRobotoMedium>(R.id.mPickUpTime).text = it
        }
        offerCarModel.end_at?.let {
            findViewById<TextViewRobotoMedium>(R.id.mReturnTime).text = it
        }
        offerCarModel.pickupAddress?.let {
            findViewById<TextViewRobotoMedium>(R.id.mPickUp).text = it.capitalize()
        }
        offerCarModel.returnAddress?.let {
            findViewById<TextViewRobotoMedium>(R.id.mReturn).text = it.capitalize()
        }

        // The wallet balance uses the app-wide currency symbol from prefManager, not the booking's
        // own currency.
        offerCarModel.wallet_amount?.let {
            try {
                MyApplication.mAppInstance.prefManager.currencySymbol?.let { currencySymbol ->
                    findViewById<TextViewRobotoMedium>(R.id.mWalletMoney).text =
                        String.format("%s%s", currencySymbol, decimalFormat.format(offerCarModel.wallet_amount?.toDouble()))
                }
            } catch (_: Exception) {
            }
        }
        // Only the exact string "1" gives "day". For days "3", symbol "$" and rentPerDay "20", the
        // text is the total-amount label, four spaces, a dash, four spaces, then "3days x $"
        // followed by 20 as formatted by decimalFormat.
        offerCarModel.days?.let {
            try {
                findViewById<TextViewRobotoMedium>(R.id.mTotalAmountTitle).text = String.format("%s    -    %s%s x %s%s", getString(R.string.total_amount), it, if (it == "1") "day" else "days", offerCarModel.currency?.symbol, decimalFormat.format(offerCarModel.rentPerDay?.toDouble()))
            } catch (_: Exception) {
            }
        }

        offerCarModel.total_amount?.let {
            val amount = it.toDouble()

            try {
                offerCarModel.currency?.symbol?.let { symbol ->
                    findViewById<TextViewRobotoMedium>(R.id.mTotalAmount).text =
                        String.format("%s%s", symbol, decimalFormat.format(offerCarModel.total_amount?.toDouble()))
                }
            } catch (_: Exception) {
            }
        }
        // paid_from_wallet and payble_amount are shown in the booking's currency, unlike the
        // wallet balance above.
        offerCarModel.paid_from_wallet?.let {
            try {
                offerCarModel.currency?.symbol?.let { symbol ->
                    findViewById<TextViewRobotoMedium>(R.id.mPaidFromAmount).text =
                        String.format("%s%s", symbol, decimalFormat.format(it?.toDouble()))
                }
            } catch (_: Exception) {
            }
        }

        offerCarModel.payble_amount?.let {
            try {
                offerCarModel.currency?.symbol?.let { symbol ->
                    findViewById<TextViewRobotoMedium>(R.id.mPayableAmount).text =
                        String.format("%s%s", symbol, decimalFormat.format(it?.toDouble()))
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun setClick() {
        // The back arrow and Cancel both just leave the screen; neither changes the booking.
        findViewById<ImageView>(R.id.mBack).setOnClickListener { onBackPressed() }
        findViewById<ButtonViewRobotoMedium>(R.id.mCancel).setOnClickListener { onBackPressed() }
        // Pull to refresh reloads the booking, and onSuccess then resets the wallet box and every
        // field from the new model.
        findViewById<SwipeRefreshLayout>(R.id.mRefresh).setOnRefreshListener { getBookCarDetails(mBookingId) }
        // This also fires when onSuccess sets isChecked programmatically, which sends the matching
        // status to the server. Nothing fires if the box already has that state.
        findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).setOnCheckedChangeListener { _, isChecked ->
            if (!mRevertingWallet) setCheckWalletForBooking(if (isChecked) "1" else "0")
        }
        // Payment starts only after the user accepts the confirmation dialog.
        findViewById<ButtonViewRobotoMedium>(R.id.mConfirm).setOnClickListener {
            val dialog =
                CustomDialog(this@CarBookingDetailsActivity, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        getPaymentUrl()
                    }
                })
            dialog.show("Afri Ride", getString(R.string.book_car_payment))
        }
    }


    /**
     * Loads the booking and, on success, sets the wallet box and every field. If the reply is a
     * plain message instead of a model, it is shown in a dialog whose OK closes the screen.
     */
    fun getBookCarDetails(mBookingId: String) {
        val userPresenter: UserPresenter = UserPresenter(this@CarBookingDetailsActivity)
        userPresenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = enable
            }

            override fun onError(reason: String) {
                CustomDialog(this@CarBookingDetailsActivity).show(reason)
            }

            override fun onTokenExpired() {
                this@CarBookingDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                if (findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing) {
                    findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = false
                }
                // The cast expects this request to answer with an OfferCarModel; any other type
                // throws a ClassCastException here.
                offerCarModel = model as OfferCarModel

                // Tick the wallet box only when part of the booking is already paid from the wallet
                try {
                    findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).isChecked =
                        offerCarModel.paid_from_wallet.toString().toDouble() > 0
                } catch (_: Exception) {
                }
                // setData runs after the box is set, so the fields show this model even when the
                // box change also sent a wallet request.
                setData()
            }

            override fun onSuccess(message: String) {
                CustomDialog(this@CarBookingDetailsActivity, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        finish()
                    }
                }).show(message)
            }
        })
        userPresenter.getBookCarDetails(mBookingId)
    }

    /**
     * Sends the wallet choice, "1" to use the wallet and "0" not to, then shows the booking the
     * server returns.
     */
    fun setCheckWalletForBooking(mStatus: String) {
        // The box stays disabled until this request answers, so a second toggle cannot overlap one
        // still in flight.
        findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).isEnabled = false
        val userPresenter: UserPresenter = UserPresenter(this@CarBookingDetailsActivity)
        userPresenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = enable
            }

            override fun onError(reason: String) {
                // Undoes the user's toggle: a failed "1" sets the box back to unchecked, and a
                // failed "0" sets it back to checked. The flag is set around the assignment so the
                // listener does not send the reverted state.
                mRevertingWallet = true
                findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).isChecked = mStatus != "1"
                mRevertingWallet = false
                findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).isEnabled = true
                CustomDialog(this@CarBookingDetailsActivity).show(reason)
            }

            override fun onTokenExpired() {
                this@CarBookingDetailsActivity.onTokenExpired()
            }
            override fun onSuccess(model: Any) {
                // On success the box keeps the state the user chose, and only the displayed values
                // are refreshed from the new model.
                findViewById<CheckboxViewRobotoMedium>(R.id.mWalletCheck).isEnabled = true
                super.onSuccess(model)
                if (findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing) {
                    findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = false
                }
                offerCarModel = model as OfferCarModel
                setData()
            }
        })
        userPresenter.setCheckWalletForBooking(BOOKED_CAR_TYPE, mBookingId, mStatus)
    }

    /**
     * Asks the server how to pay for this booking. The answer arrives in onPaymentUrl, where
     * message holds the payment page address when payment is needed.
     */
    fun getPaymentUrl() {
        val userPresenter: UserPresenter = UserPresenter(this@CarBookingDetailsActivity)
        userPresenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = enable
            }

            override fun onError(reason: String) {
                CustomDialog(this@CarBookingDetailsActivity).show(reason)
            }

            override fun onTokenExpired() {
                this@CarBookingDetailsActivity.onTokenExpired()
            }

            override fun onPaymentUrl(message: String, proceed: String) {
                super.onPaymentUrl(message, proceed)
                // A proceed value of "0" means the wallet paid the whole booking: no payment page.
                // Connectivity is checked again before opening the WebView. When offline, the
                // message goes through the same onError dialog.
                if (proceed == "0") {
                    // Here and in onActivityResult, NOTIFI_BOOK is true for a confirmed booking
                    // and false for a failed payment.
                    startActivity(
                        Intent(this@CarBookingDetailsActivity, BookCarDialogActivity::class.java)
                            .putExtra(Constants.NOTIFI_TYPE, BOOKED_CAR_TYPE)
                            .putExtra(Constants.NOTIFI_BOOK, true)
                            .putExtra(Constants.NOTIFI_TITLE, getString(R.string.car_book_confirm))
                    )
                    // finish removes this screen, so Back does not return to the details of a
                    // booking that is already settled.
                    finish()
                } else if (MyApplication.mAppInstance.isNetworkAvailable()) {
                    // The result comes back to onActivityResult under REQUEST_CODE_PAYMENT; the
                    // booking id and type travel with the URL.
                    startActivityForResult(
                        Intent(this@CarBookingDetailsActivity, WebViewActivity::class.java).putExtra(
                            Constants.NOTIFI_TITLE,
                            getString(R.string.payment)
                        ).putExtra(
                            Constants.NOTIFI_BOOKING_ID,
                            mBookingId
                        ).putExtra(
                            Constants.NOTIFI_TYPE,
                            BOOKED_CAR_TYPE
                        ).putExtra(
                            Constants.NOTIFI_URL,
                            message
                        ), Constants.REQUEST_CODE_PAYMENT
                    )
                } else {
                    onError(getString(R.string.check_internet_connection))
                }
            }

        })
        // BOOKED_CAR_TYPE is passed as the booking type, the same value the wallet request uses.
        userPresenter.getPaymentUrl(BOOKED_CAR_TYPE, mBookingId)
    }


    /**
     * Only payment results are handled. Any result code other than RESULT_OK, including
     * RESULT_CANCELED, is shown as a failed payment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            var mMessage = ""
            // An optional message from the payment screen is forwarded below, but only when it is
            // not blank.
            if (data != null && data.hasExtra(Constants.MESSAGE)) {
                mMessage = data.getStringExtra(Constants.MESSAGE).toString()
            }
            if (resultCode == RESULT_OK) {
                // The success title has two lines: payment succeeded, then booking confirmed.
                startActivity(
                    Intent(
                        this@CarBookingDetailsActivity,
                        BookCarDialogActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TYPE, BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, true)
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format(
                                "%s\n%s",
                                getString(R.string.payment_successfully),
                                getString(R.string.car_book_confirm)
                            )
                        )
                        .let {
                            // putExtra returns the same Intent, so both branches of let hand back
                            // the intent to start.
                            if (mMessage.isNotBlank()) {
                                it.putExtra(
                                    Constants.NOTIFI_MESSAGE,
                                    mMessage
                                )
                            } else {
                                it
                            }
                        }
                )
                // In both outcomes this screen closes, leaving BookCarDialogActivity on top.
                finish()
            } else {
                // Failure uses a one-line title and sets NOTIFI_BOOK to false.
                startActivity(
                    Intent(
                        this@CarBookingDetailsActivity,
                        BookCarDialogActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TYPE, BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, false)
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format(
                                "%s",
                                getString(R.string.payment_failed)
                            )
                        )
                        .let {
                            if (mMessage.isNotBlank()) {
                                it.putExtra(
                                    Constants.NOTIFI_MESSAGE,
                                    mMessage
                                )
                            } else {
                                it
                            }
                        }
                )
                finish()
            }
        }
    }


}
