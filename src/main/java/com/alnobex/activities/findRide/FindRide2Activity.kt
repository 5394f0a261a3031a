/*
 * Second step of a ride search. It takes a SearchRideModel from the launching intent and lets the
 * user pick ride types, a date range and a time. Those choices are written into the same model,
 * which is then passed on to FindRide3Activity. The checkbox listeners set ride_type as the boxes
 * change, and validation then clears it when both are checked and fills in date. Because of this,
 * validation must run before the model is forwarded.
 */
package com.alnobex.activities.findRide

import android.content.Intent
import android.os.Bundle
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.models.SearchRideModel
import com.alnobex.utility.Constants
import com.archit.calendardaterangepicker.timepicker.AwesomeTimePickerDialog
import kotlinx.android.synthetic.main.activity_find_ride_second.*

class FindRide2Activity : BaseActivity() {

    // Filled from the intent in onCreate; every listener below reads or writes this one instance.
    private lateinit var searchRideModel: SearchRideModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_ride_second)
        // The model is taken only from this extra key, and the same key is used when forwarding to
        // FindRide3Activity.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            searchRideModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)!!
        } else {
            onBackPressed()
        }

        onClick()

    }

    private fun onClick() {

        mTitle.text = resources.getString(R.string.find_ride)
        mCheckboxPrivate.isChecked = true
        mCheckboxPublic.isChecked = true

        mTimePicker.setOnClickListener {

            AwesomeTimePickerDialog(
                this@FindRide2Activity, "Pick",
                object : AwesomeTimePickerDialog.TimePickerCallback {
                    override fun onTimeSelected(hours: Int, mins: Int) {
                        // Pads each part to two digits, so hours 9 and mins 5 give "09:05".
                        var h = hours.toString()
                        var m = mins.toString()
                        if (hours < 10) {
                            h = "0$hours"
                        }
                        if (mins < 10) {
                            m = "0$mins"
                        }
                        mTimePicker.text = String.format("%s:%s", h, m)


                    }

                    override fun onCancel() {

                    }
                }
            )
                .showDialog()
        }

        mBack.setOnClickListener {
            onBackPressed()
        }
        mBackBtn.setOnClickListener {
            onBackPressed()
        }
        mNext.setOnClickListener {
            if (validation()) {
                startActivity(
                    Intent(this@FindRide2Activity, FindRide3Activity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, searchRideModel)
                )
            }
        }

        // The last toggled box decides ride_type: checking private gives "1" and unchecking it
        // gives "2", while the public box maps the other way round.
        mCheckboxPrivate.setOnCheckedChangeListener { _, p1 ->
            searchRideModel.ride_type = if (p1) "1" else "2"
        }
        mCheckboxPublic.setOnCheckedChangeListener { _, p1 ->
            searchRideModel.ride_type = if (p1) "2" else "1"
        }

    }

    // Checks run in order and return at the first failure with a toast, so date is written only
    // when a type and a start date exist.
    private fun validation(): Boolean {
        if (!mCheckboxPublic.isChecked && !mCheckboxPrivate.isChecked) {
            toast(getString(R.string.fill_vehicle_type))
            return false
        }
        // Both types selected: search without a ride type filter
        if (mCheckboxPublic.isChecked && mCheckboxPrivate.isChecked) searchRideModel.ride_type = null

        if (mCalendar.startDate == null) {
            toast(getString(R.string.fill_date))
            return false
        }

        // The start of the picked range is sent in the API date format, followed by the picked time
        // when one is set.
        searchRideModel.date = Constants.APIDateFormat.format(mCalendar.startDate!!.time) +
                (if (mTimePicker.text.isNotEmpty()) " " + mTimePicker.text else "")

        return true
    }
}
