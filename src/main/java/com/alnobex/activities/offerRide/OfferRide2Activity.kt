/*
 * Second step of the offer-ride flow. It takes an OfferRideModel from the intent, collects a start
 * date from a range calendar, a time from a picker and an optional set of weekly days, then writes
 * them into the model and passes it on to OfferRide3Activity. onCreate loads the model, and
 * onClick then wires every listener. When the weekly box is checked, picking a first date fills
 * the seven day views through setWeekDayDate, and tapping a day view toggles it through
 * setWeekDays. Next runs validation, which builds week_days and start_date and rejects a start
 * time in the past.
 */
package com.alnobex.activities.offerRide

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.models.OfferRideModel
import com.alnobex.utility.Constants
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.archit.calendardaterangepicker.timepicker.AwesomeTimePickerDialog
import kotlinx.android.synthetic.main.activity_offer_ride_second.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OfferRide2Activity : BaseActivity() {
    private lateinit var offerRideModel: OfferRideModel
    /**
     * mDayArray and mDateArray line up by index: view i shows, and entry i holds, the start date
     * plus i days.
     */
    private lateinit var mDayArray: Array<TextView>
    private val mDateArray = ArrayList<Date>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_ride_second)
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            offerRideModel =
                intent.getParcelableExtra(Constants.NOTIFI_MODEL)
            // Resetting week_days to an empty list lets validation clear and refill it with its
            // null-safe calls.
            offerRideModel.week_days = ArrayList()
        } else {
            // The return stops onClick from reading the uninitialised lateinit model.
            onBackPressed()
            return
        }
        mTitle.text = resources.getString(R.string.offer_ride)
        onClick()
    }

    private fun onClick() {
        // "2" marks a non-weekly ride and is only a default, because validation sets weekly again
        // from the checkbox.
        offerRideModel.weekly = "2"
        mDayArray = arrayOf(
            mDay1, mDay2, mDay3, mDay4, mDay5,
            mDay6, mDay7
        )

        mTimePicker.setOnClickListener {

            AwesomeTimePickerDialog(
                this, "Pick", object :
                    AwesomeTimePickerDialog.TimePickerCallback {
                    override fun onTimeSelected(hours: Int, mins: Int) {
                        var hoursString = hours.toString()
                        var minuteString = mins.toString()

                        // Zero padding gives the HH:mm form that validation parses: 9 hours and 5
                        // minutes become "09:05".
                        if (hours < 10)
                            hoursString = String.format("0%s", hours)
                        if (mins < 10)
                            minuteString = String.format("0%s", mins)

                        mTimePicker.text = String.format("%s:%s", hoursString, minuteString)
                    }

                    override fun onCancel() {}
                }
            ).showDialog()
        }

        mNext.setOnClickListener {
            if (validation())
                startActivity(
                    Intent(this, OfferRide3Activity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, offerRideModel)
                )
        }
        mBack.setOnClickListener { onBackPressed() }
        mBackBtn.setOnClickListener { onBackPressed() }


        // Any toggle clears the calendar selection. Unchecking hides the day row, but checking
        // does not show it; only a new first date does.
        mCheckboxOfferWeekly.setOnCheckedChangeListener { _, isChecked ->
            mCalendar.resetAllSelectedViews()
            if (!isChecked)
                runOnUiThread {
                    mWeekLay.visibility = View.GONE
                }
        }
        mCalendar.setCalendarListener(object : DateRangeCalendarView.CalendarListener {
            override fun onFirstDateSelected(startDate: Calendar?) {
                if (mCheckboxOfferWeekly.isChecked)
                    runOnUiThread {
                        // startDate is force-unwrapped, so this relies on the calendar passing a
                        // non-null first date.
                        setWeekDayDate(startDate!!)
                        mWeekLay.visibility = View.VISIBLE
                    }
            }

            override fun onDateRangeSelected(
                startDate: Calendar?,
                endDate: Calendar?
            ) {

            }
        })

    }

    /**
     * The start date is cloned for each offset 0 to 6, so mStartDate itself never moves. After the
     * seventh day, the calendar is marked from the start to start plus 6 days.
     */
    fun setWeekDayDate(mStartDate: Calendar) {
        mDateArray.clear()
        val formatter = SimpleDateFormat("MMM d, EEE", Locale.getDefault())
        var date: Date
        for (a in 0..6) {
            val cal = mStartDate.clone() as Calendar
            cal.add(Calendar.DATE, a)  // number of days to add

            date = cal.time
            mDateArray.add(date)
            setClickOnDay(mDayArray[a], formatter.format(date))

            if (a == 6)
                mCalendar.setSelectedDateRange(mStartDate, cal)
        }
    }

    private fun setClickOnDay(textView: TextView, date: String) {
        // A tag of true means selected, so every new first date reselects all seven days.
        textView.tag = true
        textView.text = date
        textView.background = baseContext.getDrawable(R.drawable.rounded_corner_fill_text_yellow)
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        textView.setOnClickListener { setWeekDays(textView) }
    }

    private fun setWeekDays(textView: TextView) {
        // The tag always holds a Boolean here, because this listener is only attached in
        // setClickOnDay after the tag is set. The style shown is the opposite of the current
        // state, and the tag is then flipped to match.
        if (textView.tag as Boolean) {
            textView.background =
                baseContext.getDrawable(R.drawable.rounded_corner_fill_text_grey)
            textView.setTextColor(ContextCompat.getColor(this, R.color.black))
        } else {
            textView.background =
                baseContext.getDrawable(R.drawable.rounded_corner_fill_text_yellow)
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        }

        textView.tag = !(textView.tag as Boolean)

    }

    private fun validation(): Boolean {
        if (mCalendar.startDate == null) {
            toast(getString(R.string.fill_date))
            return false
        }
        if (TextUtils.isEmpty(mTimePicker.text.toString())) {
            toast(getString(R.string.fill_time))
            return false
        }

        val formatter = SimpleDateFormat("d-MM-yyyy", Locale.US)
        // Clearing first stops repeated Next taps from adding duplicate entries.
        offerRideModel.week_days?.clear()
        if (mCheckboxOfferWeekly.isChecked)
            for (z in mDayArray.indices)
                // Each selected day gives "d-MM-yyyy HH:mm" from its stored date plus the picked
                // time. For example, day 7 of month 4 gives "7-04-" followed by the year, a space
                // and "09:05".
                if (mDayArray[z].tag as Boolean
                ) {
                    offerRideModel.week_days?.add(
                        String.format(
                            "%s %s",
                            formatter.format(mDateArray[z]),
                            mTimePicker.text.toString()
                        )
                    )

                }

        offerRideModel.weekly = if (mCheckboxOfferWeekly.isChecked) "1" else "2"

        val calendar = mCalendar.startDate
        offerRideModel.start_date = String.format(
            "%s %s",
            formatter.format(calendar.time),
            mTimePicker.text.toString()
        )


        // This parses with the same pattern start_date was built with. Only the start date is
        // checked against the current time; the weekly entries are not checked.
        val formatter1 = SimpleDateFormat("d-MM-yyyy HH:mm", Locale.US)
        val currentDate = formatter1.parse(offerRideModel.start_date.toString())
        if (currentDate.time < System.currentTimeMillis()) {
            toast(getString(R.string.fill_time_correct))
            return false
        }
        return true
    }


}
