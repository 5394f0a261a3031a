/*
 * Third step of the offer-ride flow, taking the OfferRideModel passed in the intent, collecting
 * seat count, booking confirmation choice and price per seat, and forwarding the model to
 * OfferRide4Activity. The seat counter is driven by plus and minus buttons through setValue, which
 * also tints the buttons. Next runs validation, which writes the form values into the shared model
 * before checking them, so the next screen receives the filled-in model.
 */
package com.alnobex.activities.offerRide

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.models.OfferRideModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication

import kotlinx.android.synthetic.main.activity_offer_ride_third.*

class OfferRide3Activity : BaseActivity() {
    private lateinit var offerRideModel: OfferRideModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_ride_third)
        if (intent.hasExtra(Constants.NOTIFI_MODEL))
            offerRideModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
        else
            onBackPressed()
        onClick()
    }

    private fun onClick() {
        mTitle.text = resources.getString(R.string.offer_ride)

        val currencySymbol =  MyApplication.mAppInstance.prefManager.currencySymbol
        if(currencySymbol != null) {
            // The literal "$" in the hint text is swapped for the stored currency symbol; with no
            // stored symbol the hint is left unchanged.
            mPricePerSeat.hint = getString(R.string.hint_price).replace("$" , currencySymbol)
        }

        mNext.setOnClickListener {
            if (validation()) {
                startActivity(Intent(this, OfferRide4Activity::class.java).putExtra(Constants.NOTIFI_MODEL, offerRideModel))
            }
        }
        mBack.setOnClickListener { onBackPressed() }
        mBackBtn.setOnClickListener { onBackPressed() }
        mMinus.setOnClickListener { setValue(0) }
        mPlus.setOnClickListener { setValue(1) }
    }

    private fun validation(): Boolean {
        offerRideModel.seats = mPassengersCount.text.toString()
        // Confirmation is encoded as "1" when radioYes is checked and "2" otherwise.
        offerRideModel.confirmation = if (radioYes.isChecked) "1" else "2"
        offerRideModel.rent_per_seat = mPricePerSeat.text.toString().trim()
        try {
            if (offerRideModel.rent_per_seat!!.toDouble() < 0.1) {
                mPricePerSeat.error = getString(R.string.fill_car_rent_per_seat)
                return false
            }
        } catch (e: Exception) {
            mPricePerSeat.error = getString(R.string.fill_car_rent_per_seat)
            return false
        }
        if (offerRideModel.seats == "0") {
            toast(getString(R.string.fill_seats))
            return false
        }
        return true
    }

    private fun setValue(operation: Int) {
        val value = mPassengersCount.text.toString().toInt()
        if (operation == 0) { // -
            // Decrementing is allowed only from 2 upward, so the count cannot drop below 1 through
            // this button.
            if (value >= 2 && value <= Constants.MAX_SEATS) {
                mPassengersCount.text = (value - 1).toString()
            }
        } else if (operation == 1) { // +
            // At MAX_SEATS the increment is refused, so the count never exceeds MAX_SEATS.
            if (value < 0 || value > Constants.MAX_SEATS - 1) {
                toast("Max Value")
            } else {
                mPassengersCount.text = (value + 1).toString()
            }
        }

        val passCount = mPassengersCount.text.toString()
        // Button tints are recomputed after every press, greying plus at the maximum and minus at
        // 0 or MIN_SEATS.
        if (passCount == Constants.MAX_SEATS.toString()) mPlus.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        else mPlus.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        if (passCount == "0" || passCount == Constants.MIN_SEATS.toString()) mMinus.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        else mMinus.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)
    }
}
