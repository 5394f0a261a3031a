/*
 * Final step of offering a ride: it takes the OfferRideModel passed under NOTIFI_MODEL, lets the
 * user set the return trip, women-only option, ride type and a note, and then submits it. When the
 * stored auth-payment flag is "1" the ride is sent at once; otherwise checkAuthPayment asks the
 * server first, which may send the user to a payment web view whose result returns through
 * onActivityResult. After a successful submit the user either lands on TabBarActivity in a fresh
 * task or goes on to OfferReturnRideActivity with the same model. The single model field is shared
 * and changed by every listener and callback.
 */
package com.alnobex.activities.offerRide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.OfferRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_offer_ride_four.*
import org.json.JSONObject

class OfferRide4Activity : BaseActivity() {

    /**
     * Must be assigned before onClick runs, because every listener and callback reads or writes
     * it.
     */
    private lateinit var offerRideModel: OfferRideModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_ride_four)

        if (intent.hasExtra(Constants.NOTIFI_MODEL))
            offerRideModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL) as OfferRideModel
        else
            onBackPressed()

        onClick()
    }

    private fun onClick() {
        // A weekly ride ("1") hides the return option, and every other value shows it.
        if (offerRideModel.weekly == "1")
            mReturnLay.visibility = View.GONE
        else
            mReturnLay.visibility = View.VISIBLE

        // The women-only box appears only when the stored gender is "f".
        if (MyApplication.mAppInstance.getPrefManager().gender == "f")
            mCheckboxWomenLay.visibility = View.VISIBLE
        else
            mCheckboxWomenLay.visibility = View.GONE

        mTitle.text = resources.getString(R.string.offer_ride)


        mFinish.setOnClickListener {
            offerRideModel.isReturn = mReturn.isChecked
            // Encoded as "1" when ticked and "2" when not, so the field is always set on submit.
            offerRideModel.women_only = if (mCheckboxWomen.isChecked) "1" else "2"
            offerRideModel.other = mAbout.text.toString().trim()

            // ride_type is null while neither box is ticked.
            if (offerRideModel.ride_type == null) {
                toast(getString(R.string.fill_vehicle_type))
                return@setOnClickListener
            }

            // A stored flag of "1" skips the server check, and any other value asks the server
            // first.
            if (MyApplication.mAppInstance.getPrefManager().getAuthPaymnet() == "1")
                offerYourRide()
            else
                checkAuthPayment()
        }

        mCheckboxPrivate.setOnCheckedChangeListener { _, b ->
            if (b) {
                // Clearing the other box first fires that box's listener, which leaves ride_type
                // alone while this box is ticked. The assignment that follows sets the value.
                mCheckboxPublic.isChecked = false
                offerRideModel.ride_type="1"
            }
            else if (!mCheckboxPublic.isChecked)
                // The value is cleared only when the other box is also unticked. When the user
                // switches from Private to Public, Public's listener untick Private, and this
                // branch leaves ride_type as it was.
                offerRideModel.ride_type=null
        }

        mCheckboxPublic.setOnCheckedChangeListener { _, b ->
            if (b){
                mCheckboxPrivate.isChecked=false
                offerRideModel.ride_type="2"
            }
            else if (!mCheckboxPrivate.isChecked)
                // Same rule as the Private listener: the value is cleared only when neither box is
                // ticked.
                offerRideModel.ride_type=null
        }

        mBack.setOnClickListener { onBackPressed() }
    }

    fun offerYourRide() {
        val userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@OfferRide4Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferRide4Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferRide4Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)

                // A one-way ride ends the flow here, and the dialog's dismissal leads to the next
                // screen.
                if (!offerRideModel.isReturn) {
                    CustomDialog(this@OfferRide4Activity, object : CustomDialog.DialogListener() {
                        override fun dialogDismiss() {
                            super.dialogDismiss()

                            // finishAffinity closes this activity and the ones below it in the
                            // task. The new-task and clear-task flags then start TabBarActivity as
                            // the only screen, with "open" set to 2.
                            finishAffinity()
                            startActivity(Intent(this@OfferRide4Activity, TabBarActivity::class.java)
                                    .putExtra("open", 2)
                                    .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
                        }
                    }).show(message)
                } else {
                    toast(message)
                    // The same model, with isReturn set to true, is passed on so that the return
                    // leg can build on it.
                    startActivity(Intent(this@OfferRide4Activity, OfferReturnRideActivity::class.java)
                            .putExtra(Constants.NOTIFI_MODEL, offerRideModel))
                }
            }
        })
        userPresenter.offerRideBooking(offerRideModel)
    }

    private fun checkAuthPayment() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@OfferRide4Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferRide4Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferRide4Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                // The message is parsed as JSON. If the "auth_payment" key is missing, nothing
                // further happens.
                val jObject = JSONObject(message)
                if (jObject.has("auth_payment")) {
                    // Only "0" needs payment: pressing OK opens the web view at payment_url, which
                    // reports back under REQUEST_CODE_PAYMENT. Any other value submits the ride
                    // directly.
                    if (jObject.getString("auth_payment") == "0") {
                        CustomDialog(this@OfferRide4Activity, object : CustomDialog.DialogListener() {
                            override fun okClick() {
                                super.okClick()
                                startActivityForResult(Intent(this@OfferRide4Activity, WebViewActivity::class.java)
                                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.payment))
                                        .putExtra(Constants.NOTIFI_TYPE, Constants.AUTH_PAYMENT_TYPE)
                                        .putExtra(Constants.NOTIFI_URL, jObject.getString("payment_url")), Constants.REQUEST_CODE_PAYMENT)
                            }
                        }).show(getString(R.string.app_name), jObject.getString("message"))
                    } else
                        offerYourRide()
                }
            }
        })
        presenter.checkAuthPayment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            // A successful payment submits the ride directly and does not run the auth check
            // again.
            if (resultCode == Activity.RESULT_OK) // payment successfully done
                    offerYourRide()
            else if (resultCode == Activity.RESULT_CANCELED) {
                // payment canceled
                var msg = ""
                // The message stays empty unless the web view sent one back, so the dialog gets
                // NOTIFI_MESSAGE only when there is text to show.
                if (data != null && data.hasExtra(Constants.MESSAGE)) {
                    msg = data.getStringExtra(Constants.MESSAGE)
                }

                // NOTIFI_BOOK set to false shows the failure form of the booking dialog, with the
                // payment-failed title.
                startActivity(Intent(this, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, false)
                        .putExtra(Constants.NOTIFI_TITLE, String.format("%s", getString(R.string.payment_failed)))
                        .apply {
                            if (msg.isNotBlank())
                                putExtra(Constants.NOTIFI_MESSAGE, msg)
                        })
            }
        }
    }
}
