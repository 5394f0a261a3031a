/*
 * Builds and submits a return ride from an outbound ride offer passed in by intent. onCreate reads
 * the outbound OfferRideModel, setData copies its settings into a new model with source and
 * destination swapped, and onClick wires the views. Location taps launch a place picker whose
 * result arrives in onActivityResult and fills either end of the return model according to isFrom,
 * with the city filled later by a Handler message. Next runs validation, which writes start_date,
 * and only then does offerYourRide post the model through UserPresenter; success, and back after
 * its dialog, both lead to TabBarActivity.
 */
package com.alnobex.activities.offerRide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.OfferRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.GooglePlacePicker
import com.alnobex.utility.LocationAddress
import com.alnobex.views.IUserView
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.archit.calendardaterangepicker.timepicker.AwesomeTimePickerDialog
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.libraries.places.widget.Autocomplete
import kotlinx.android.synthetic.main.activity_offer_return_ride.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OfferReturnRideActivity : BaseActivity() {

    /**
     * Shared by fetchLocation, which launches the picker, and onActivityResult, which matches its
     * PLACE_PICKER_REQUEST code.
     */
    private lateinit var googlePlacePicker: GooglePlacePicker
    /**
     * The outbound ride from the intent; it supplies the copied fields and its start_date is the
     * lower bound for the return ride's start time.
     */
    private lateinit var offerRideModel: OfferRideModel
    /**
     * The model built and submitted here; it is created in setData, so it exists only when the
     * intent carried the outbound model.
     */
    private lateinit var returnOfferRideModel: OfferRideModel
    /**
     * Says which end the next place pick fills; mFrom and mTo set it just before fetchLocation,
     * and onActivityResult reads it when the result comes back.
     */
    internal var isFrom: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_return_ride)

        mTitle.text = resources.getString(R.string.offer_return_ride)
        googlePlacePicker = GooglePlacePicker()
        // Without the outbound model there is nothing to copy, so the activity goes to
        // onBackPressed, which shows the cancel dialog.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            offerRideModel = intent.getParcelableExtra<Parcelable>(Constants.NOTIFI_MODEL) as OfferRideModel
            setData()
        } else {
            onBackPressed()
        }

        onClick()
    }

    private fun onClick() {
        mFrom.setOnClickListener {
            // Clears any error shown on the field before a new place is picked.
            mFrom.error = null
            isFrom = true
            fetchLocation()
        }
        mTo.setOnClickListener {
            mTo.error = null
            isFrom = false
            fetchLocation()
        }

        mTimePicker.setOnClickListener {
            val tpd = AwesomeTimePickerDialog(this@OfferReturnRideActivity, "Pick", object : AwesomeTimePickerDialog.TimePickerCallback {
                override fun onTimeSelected(hours: Int, mins: Int) {
                    var hours_s = hours.toString()
                    var mins_s = mins.toString()
                    // Hours and minutes are zero-padded so the text is always HH:mm, for example 7
                    // and 5 become "07:05", which validation later parses with the "d-MM-yyyy
                    // HH:mm" pattern.
                    if (hours < 10)
                        hours_s = String.format("0%s", hours)
                    if (mins < 10)
                        mins_s = String.format("0%s", mins)

                    mTimePicker.text = String.format("%s:%s", hours_s, mins_s)
                }

                override fun onCancel() {
                }
            })
            tpd.showDialog()
        }

        mNext.setOnClickListener {
            // validation also writes returnOfferRideModel.start_date, so it must run before
            // offerYourRide submits the model.
            if (validation()) {
                offerYourRide()
            }
        }

        mCalendar.setCalendarListener(object : DateRangeCalendarView.CalendarListener {
            override fun onFirstDateSelected(startDate: Calendar?) {
                // A compareTo result above zero means the outbound start parses to a later instant
                // than the picked day, so the selection is cleared and an error dialog shown.
                val format = Constants.APIDateFormat
                // The return ride may not start before the outbound ride
                if (format.parse(offerRideModel.start_date.toString()).compareTo(startDate?.time) > 0) {
                    mCalendar.resetAllSelectedViews()
                    CustomDialog(this@OfferReturnRideActivity).show(getString(R.string.please_select_valid_date))
                }
            }

            // The range end is not used; validation reads only mCalendar.startDate.
            override fun onDateRangeSelected(startDate: Calendar?, endDate: Calendar?) {

            }
        })

        mBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setData() {

        // A fresh model, so fields not copied below keep their OfferRideModel defaults; start_date
        // is filled later by validation.
        returnOfferRideModel = OfferRideModel()

        // Ride settings carry over unchanged from the outbound offer.
        returnOfferRideModel.other = offerRideModel.other
        returnOfferRideModel.stopage = offerRideModel.stopage
        returnOfferRideModel.seats = offerRideModel.seats
        returnOfferRideModel.rent_per_seat = offerRideModel.rent_per_seat
        returnOfferRideModel.confirmation = offerRideModel.confirmation
        returnOfferRideModel.women_only = offerRideModel.women_only
        returnOfferRideModel.weekly = offerRideModel.weekly
        returnOfferRideModel.ride_type = offerRideModel.ride_type
        // Source and destination are swapped for the return ride
        returnOfferRideModel.destination_longitude = offerRideModel.source_longitude
        returnOfferRideModel.destination_latitude = offerRideModel.source_latitude
        returnOfferRideModel.destination_location = offerRideModel.source_location
        returnOfferRideModel.destination_city = offerRideModel.source_city

        returnOfferRideModel.source_latitude = offerRideModel.destination_latitude
        returnOfferRideModel.source_longitude = offerRideModel.destination_longitude
        returnOfferRideModel.source_location = offerRideModel.destination_location
        returnOfferRideModel.source_city = offerRideModel.destination_city

        // The views are filled only when a location is known; otherwise they keep their layout
        // text.
        if (returnOfferRideModel.source_location != null) {
            mFrom.text = returnOfferRideModel.source_location
        }

        if (returnOfferRideModel.destination_location != null) {
            mTo.text = returnOfferRideModel.destination_location
        }
    }

    private fun fetchLocation() {
        // The picker is launched only once both location permissions are granted; the loading bar
        // turned on here is turned off in onActivityResult.
        askPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
            enableLoadingBar(true)
            googlePlacePicker.fetchLocation(this)
        }.onDeclined { e ->

            if (e.hasDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.askAgain()
                    }
                }).show("Afri Ride", getString(R.string.please_accept_our_permission))
            }

            if (e.hasForeverDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.goToSettings()
                    }
                }).show(getString(R.string.please_accept_our_permission_from_app_setting))
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The loading bar is turned off for every result, including a cancelled pick, so it does
        // not stay on screen.
        enableLoadingBar(false)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == googlePlacePicker.PLACE_PICKER_REQUEST) {
                if (data == null) return
                val place = Autocomplete.getPlaceFromIntent(data)
                val address = place.address.toString()
                // Coordinates are stored in the model as strings.
                val latitude = place.latLng?.latitude.toString()
                val longitude = place.latLng?.longitude.toString()

                if (isFrom) {
                    returnOfferRideModel.source_latitude = latitude
                    returnOfferRideModel.source_longitude = longitude
                    returnOfferRideModel.source_location = address

                    // The city comes from reverse geocoding as a Handler message with key "city";
                    // it is assigned only when present, so until then source_city keeps its
                    // earlier value.
                    val handler = object : Handler() {
                        override fun handleMessage(msg: Message?) {
                            super.handleMessage(msg)
                            if (msg?.getData()?.getString("city") != null) {
                                returnOfferRideModel.source_city = msg.getData()?.getString("city").toString()
                            }
                        }
                    }

                    LocationAddress.getAddressFromLocation(place.latLng!!.latitude, place.latLng!!.longitude,
                            this, handler)

                    mFrom.text = returnOfferRideModel.source_location
                } else {
                    returnOfferRideModel.destination_latitude = latitude
                    returnOfferRideModel.destination_longitude = longitude
                    returnOfferRideModel.destination_location = address

                    // Same as the source branch, but the city goes to destination_city.
                    val handler = object : Handler() {
                        override fun handleMessage(msg: Message?) {
                            super.handleMessage(msg)
                            if (msg?.getData()?.getString("city") != null) {
                                returnOfferRideModel.destination_city = msg.getData()?.getString("city").toString()
                            }
                        }
                    }

                    LocationAddress.getAddressFromLocation(place.latLng!!.latitude, place.latLng!!.longitude,
                            this, handler)
                    mTo.text = returnOfferRideModel.destination_location
                }
            }
        }
    }

    private fun validation(): Boolean {
        // Both a date and a time are required before the start instant can be built.
        if (mCalendar.startDate == null) {
            toast(getString(R.string.fill_date))
            return false
        }

        if (TextUtils.isEmpty(mTimePicker.text.toString())) {
            toast(getString(R.string.fill_time))
            return false
        }

        // The date and time are joined into one string, for example day 5 of March with "07:05"
        // gives "5-03-" plus the year and " 07:05".
        val format = SimpleDateFormat("d-MM-yyyy", Locale.US)
        val start_date = mCalendar.startDate.time

        returnOfferRideModel.start_date = String.format("%s %s", format.format(start_date), mTimePicker.text.toString())

        val format1 = SimpleDateFormat("d-MM-yyyy HH:mm", Locale.US)
        // The joined string is parsed back to milliseconds with the matching pattern so it can be
        // checked against the current time.
        val s_date = format1.parse(returnOfferRideModel.start_date.toString()).time
        if (s_date < System.currentTimeMillis()) {
            toast(getString(R.string.fill_time_correct))
            return false
        }

        // The outbound start_date is parsed with the same pattern, so it must be in "d-MM-yyyy
        // HH:mm" form; a return starting before it is rejected, while an equal time passes.
        if (format1.parse(offerRideModel.start_date.toString()).time > format1.parse(returnOfferRideModel.start_date.toString()).time) {
            toast(getString(R.string.fill_time_correct))
            return false
        }

        return true
    }

    private fun offerYourRide() {

        // A presenter is created on each submit, and its view callbacks forward loading, errors
        // and token expiry to this activity.
        val userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@OfferReturnRideActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferReturnRideActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferReturnRideActivity.onTokenExpired()
            }

            // On success a dialog shows the message, and dismissing it leads to TabBarActivity.
            override fun onSuccess(message: String) {
                super.onSuccess(message)

                CustomDialog(this@OfferReturnRideActivity, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        finishAffinity()
                        // finishAffinity closes this task's activities, and NEW_TASK with
                        // CLEAR_TASK start TabBarActivity as the root of a fresh task on tab extra
                        // "open" = 2.
                        val intent = Intent(this@OfferReturnRideActivity, TabBarActivity::class.java).putExtra("open", 2)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }).show(message)

            }
        })

        // Submits the return model, including the start_date written by validation.
        userPresenter.offerRideBooking(returnOfferRideModel)
    }

    /**
     * Back is intercepted; dismissing the dialog drops the return ride and opens the same
     * TabBarActivity tab as a successful submit.
     */
    override fun onBackPressed() {
        CustomDialog(this, object : CustomDialog.DialogListener() {
            override fun dialogDismiss() {
                super.dialogDismiss()
                finishAffinity()
                val intent = Intent(this@OfferReturnRideActivity, TabBarActivity::class.java).putExtra("open", 2)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }).show(getString(R.string.return_posing_cancel))
    }
}
