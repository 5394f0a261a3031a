/*
 * Runs a car search screen. It takes a search model from the launching intent, sets its time
 * window to run from now until one day later, and asks the presenter for matching cars. Results
 * come back through an IUserView callback that refills the list adapter. The date and time pickers
 * and the bottom-sheet filter all edit the same searchCarModel, and each change calls searchForCar
 * again. Every from/to string is written and parsed with sdf. onClick reads searchCarModel, so it
 * runs after the intent has supplied the model.
 */
package com.alnobex.activities.findCar

import android.app.DatePickerDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.adapter.MySpinnerAdapter
import com.alnobex.models.OfferCarModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.SearchCarModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.archit.calendardaterangepicker.timepicker.AwesomeTimePickerDialog
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.activity_borrow_a_car_two.*
import kotlinx.android.synthetic.main.filter_search_car.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BorrowCar2Activity : BaseActivity() {

    /**
     * onCreate builds a second presenter and gives that one the view. The adapter listener reads
     * this field only when it is called, so it uses the later instance.
     */
    internal var userPresenter = UserPresenter(this)
    /**
     * This is set only from the NOTIFI_MODEL extra. Any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var searchCarModel: SearchCarModel
    /**
     * Day and month are not zero-padded and the time is on a 24-hour clock, so day 5, month 3 at
     * 14:07 gives "5-3-yyyy 14:07". Locale.US keeps the digits ASCII for both format and parse.
     */
    val sdf = SimpleDateFormat("d-M-yyyy HH:mm", Locale.US)
    /**
     * This is read once when the activity is created. It is the prefix of the price text, and its
     * length is what setValue and Apply cut off to get the number.
     */
    var mCurrentUserCurrency: String? = MyApplication.mAppInstance.prefManager.currencySymbol

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrow_a_car_two)

        val adapter = ListItemAdapter(
            this,
            object : ListItemAdapter.Listener {
                // Paging request: the adapter supplies the url, the refresh spinner turns on, and
                // the presenter is asked for the next page with the same filters.
                override fun onMoreData(url: String) {
                    mRefresh.isRefreshing = true
                    userPresenter.getMoreDataSearchCar(url, searchCarModel)
                }
            }
        )
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        (mRecyclerView.adapter as ListItemAdapter).mType = Constants.SEARCH_CAR

        // The view is attached to this new presenter; from here on the field holds this instance.
        userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            // The presenter's loading state drives the swipe-refresh spinner directly.
            override fun enableLoadingBar(enable: Boolean) {
                mRefresh.isRefreshing = enable
            }

            // Each call replaces the whole list. If the result is empty, the server message is
            // shown as HTML; otherwise the message is hidden. The new items are then added and the
            // adapter is notified.
            override fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) {
                super.onOfferCarList(list, message)
                this@BorrowCar2Activity.enableLoadingBar(false)
                (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                if (list.size == 0) {
                    mNoCar.visibility = View.VISIBLE
                    mNoCar.text = Html.fromHtml(message)
                } else {
                    mNoCar.visibility = View.GONE
                }
                (mRecyclerView.adapter as ListItemAdapter).mSearchCarList.addAll(list)
                (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()
                // Scrolls back to the top only when the list is not empty.
                if ((mRecyclerView.adapter as ListItemAdapter).mSearchCarList.size > 0) {
                    mRecyclerView.smoothScrollToPosition(0)
                }
            }

            // Stores the page details on the adapter; the activity itself does not read them.
            override fun onPageDetails(model: PageDetailModel) {
                super.onPageDetails(model)
                (mRecyclerView.adapter as ListItemAdapter).mPageDetails = model
            }

            // Passes control to the activity's own handler instead of IUserView's.
            override fun onTokenExpired() {
                super@BorrowCar2Activity.onTokenExpired()
            }

            // Errors likewise go to the activity's base handler.
            override fun onError(reason: String) {
                super@BorrowCar2Activity.onError(reason)
            }
        })

        // The default window is set here. If "now" formats as "5-3-yyyy 14:07", then "to" becomes
        // "6-3-yyyy 14:07". The first search then starts at once.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            searchCarModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_MONTH, 1)

            searchCarModel.from = sdf.format(Date())
            searchCarModel.to = sdf.format(calendar.time)

            mTextFrom.text = searchCarModel.from
            mTextTo.text = searchCarModel.to
            searchForCar()
        }
        // Runs after the model is set, because the range label reads searchCarModel.radius.
        onClick()
    }

    private fun onClick() {
        img_back.setOnClickListener { onBackPressed() }
        mFilter.setOnClickListener { showBottomSheetDailog() }

        // The first label includes "Default"; after Apply the label is rebuilt without that word.
        mRangeText.text = String.format("Default %s - %skm", getString(R.string.search_range), searchCarModel.radius)
        mDateFrom.setOnClickListener {
            // Parses the current value so the picker opens on the date already chosen.
            val date: Date = sdf.parse(searchCarModel.from)
            datePicker(true, date)
        }

        mDateTo.setOnClickListener {
            val date: Date = sdf.parse(searchCarModel.to)
            datePicker(false, date)
        }

        mRefresh.setOnRefreshListener { searchForCar() }
    }

    /**
     * Opens a date dialog at the given date, then hands the chosen day to timePicker, which
     * commits the full value.
     */
    private fun datePicker(isFrom: Boolean, date: Date) {
        val c = Calendar.getInstance()
        c.time = date
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // DatePicker months start at 0, so the callback adds 1. Day 9 with monthOfYear 0 becomes
        // "9-1-yyyy", which matches sdf's d-M-yyyy part.
        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val formattedDate = String.format("%s-%s-%s", dayOfMonth.toString(), monthOfYear + 1, year)
                timePicker(formattedDate, isFrom)
            },
            mYear,
            mMonth,
            mDay
        )
        if (isFrom) {
            // A start date cannot be before today.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        } else {
            // The end date must be at least one day after the start date
            val calendar = Calendar.getInstance()
            // The minimum is the start plus one day, time of day included. A start of day 10 at
            // 15:00 lets the end dialog open from day 11.
            val dateMinus = sdf.parse(searchCarModel.from)
            calendar.time = dateMinus
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            datePickerDialog.datePicker.minDate = calendar.time.time
        }
        datePickerDialog.show()
    }

    /**
     * Zero-pads the hour and minute, joins them to the chosen date, and parses the result with
     * sdf. A past time is rejected; otherwise the start or end is stored and the search runs
     * again.
     */
    private fun timePicker(formattedDate: String, isFrom: Boolean) {
        AwesomeTimePickerDialog(this, "Pick", object : AwesomeTimePickerDialog.TimePickerCallback {
            override fun onCancel() {}
            override fun onTimeSelected(hours: Int, minutes: Int) {
                var h = hours.toString()
                var mins = minutes.toString()
                if (hours < 10) {
                    // For example, hours 9 and minutes 5 become "09:05".
                    h = String.format("0%s", hours)
                }
                if (minutes < 10) {
                    mins = String.format("0%s", minutes)
                }
                val finalDate = String.format("%s %s:%s", formattedDate, h, mins)
                val date: Date = sdf.parse(finalDate)
                // A time in the past shows a toast and returns. Nothing is stored and no search
                // runs.
                if (date.time < System.currentTimeMillis()) {
                    toast(getString(R.string.select_correct_time))
                    return
                }
                if (isFrom) {
                    mTextFrom.text = finalDate
                    searchCarModel.from = finalDate
                    // Push the end date forward when it falls before the new start date
                    val hm = sdf.parse(searchCarModel.to).compareTo(sdf.parse(searchCarModel.from))
                    // A negative result means the end is now before the new start; an equal end is
                    // left alone. Example: with the start moved to day 10 at 12:00 and the end at
                    // day 9 at 18:00, the end becomes day 11 at 12:00.
                    if (hm < 0) {
                        val calendar = Calendar.getInstance()
                        val dateMinus = sdf.parse(searchCarModel.from)
                        calendar.time = dateMinus
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        searchCarModel.to = sdf.format(calendar.time)
                        mTextTo.text = searchCarModel.to
                    }
                } else {
                    // The end time is not checked against the start here; only the date dialog's
                    // minimum limits it.
                    mTextTo.text = finalDate
                    searchCarModel.to = finalDate
                }
                // Every accepted time change reruns the search, which clears the list first.
                searchForCar()
            }
        }).showDialog()
    }

    /**
     * Builds the filter sheet from the current model. Controls change only the sheet until Reset
     * or Apply writes them back; Cancel discards them.
     */
    private fun showBottomSheetDailog() {
        val bottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.filter_search_car, null)
        // The body type names come from this array, and their positions in itemList are used for
        // the spinner selection.
        val startTimes = resources.getStringArray(R.array.arr_body_type)
        val itemList = Arrays.asList(*startTimes)
        val adapter1 = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, itemList)
        sheetView.mBodyBoxType.adapter = adapter1

        sheetView.mRangText.text = "${searchCarModel.radius}"

        // Maps the stored radius in km to the seek bar step
        val seekBarValue = when (searchCarModel.radius) {
            "20" -> 0
            "30" -> 1
            "40" -> 2
            "50" -> 3
            "60" -> 4
            "70" -> 5
            "80" -> 6
            "90" -> 7
            "100" -> 8
            else -> 6
        }
        // An unlisted radius such as "25" puts the bar at step 6 while the text still reads 25.
        // The listener is attached later, so setting progress here does not rewrite the text.
        sheetView.mRadiusBar.progress = seekBarValue

        sheetView.mPriceCheck.isChecked = searchCarModel.isPriceCheck

        sheetView.mRadiusBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Logs every move at error level.
                Log.e("BorrowCar2Activity", progress.toString() + "    " + fromUser)

                // Each step rewrites the text, and Apply later reads that text as the new radius.
                setRangText(progress, sheetView.mRangText)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // When the currency symbol is null, this whole block is skipped and the price text keeps
        // its layout value.
        if (mCurrentUserCurrency != null) {
            if (searchCarModel.isPriceCheck) {
                if (searchCarModel.rent_per_day != null) {
                    sheetView.mPrice.text = String.format("%s%s", mCurrentUserCurrency, searchCarModel.rent_per_day)
                } else {
                    sheetView.mPrice.text = String.format("%s%s", mCurrentUserCurrency, Constants.MIN_AMOUNT)
                }
                // Operation -1 neither adds nor subtracts; it only recolours the minus and plus
                // buttons for the current value.
                setValue(true, -1, sheetView.mPrice, sheetView.mPriceMin, sheetView.mPriceAdd)
            } else {
                sheetView.mPrice.text = String.format("%s%s", mCurrentUserCurrency, Constants.MIN_AMOUNT)
            }
        }


        // The fuel codes "1", "2" and "3" tick petrol, diesel and electric; any other code is
        // ignored.
        if (searchCarModel.type != null) {
            if (searchCarModel.type!!.size > 0) {
                for (i in searchCarModel.type!!) {
                    if (i == "1")
                        sheetView.checkboxPetrol.isChecked = true

                    if (i == "2")
                        sheetView.checkboxDeisel.isChecked = true

                    if (i == "3")
                        sheetView.checkboxElectric.isChecked = true
                }
            }
        }
        // Only the exact strings "Manual" and "Automatic" tick a box.
        if (searchCarModel.gear_type != null) {

            if (searchCarModel.gear_type== "Manual")
                sheetView.mManualCheck.isChecked = true

            if (searchCarModel.gear_type == "Automatic")
                sheetView.mAutomaticCheck.isChecked = true
        }

        if (searchCarModel.body_type != null) {
            sheetView.mBodyTypeCheck.isChecked = true
            // The spinner is set to where the stored name sits in the array list.
            sheetView.mBodyBoxType.setSelection(itemList.indexOf(searchCarModel.body_type))
        } else {
            // With no body type filter the spinner is disabled until mBodyTypeCheck is ticked.
            sheetView.mBodyBoxType.isEnabled = false
        }

        // Minus and plus work only while the price filter is ticked; otherwise they only show a
        // toast.
        sheetView.mPriceMin.setOnClickListener {
            if (sheetView.mPriceCheck.isChecked)
                setValue(true, 0, sheetView.mPrice, sheetView.mPriceMin, sheetView.mPriceAdd)
            else
                toast(getString(R.string.price_filter))
        }
        sheetView.mPriceAdd.setOnClickListener {
            if (sheetView.mPriceCheck.isChecked)
                setValue(true, 1, sheetView.mPrice, sheetView.mPriceMin, sheetView.mPriceAdd)
            else
                toast(getString(R.string.price_filter))
        }

        sheetView.mBodyTypeCheck.setOnCheckedChangeListener { _, isChecked ->
            sheetView.mBodyBoxType.isEnabled = isChecked
        }

        sheetView.mPriceCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                // Ticking the box recolours the buttons for the current price without changing it.
                setValue(true, -1, sheetView.mPrice, sheetView.mPriceMin, sheetView.mPriceAdd)
            else {
                // Unticking resets the text to the minimum and greys both buttons.
                sheetView.mPrice.text = String.format("%s%s", mCurrentUserCurrency, Constants.MIN_AMOUNT)
                sheetView.mPriceMin.setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN)
                sheetView.mPriceAdd.setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN)
            }
        }

        // This listener and the next keep at most one gear box ticked; both may be unticked.
        sheetView.mManualCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                sheetView.mAutomaticCheck.isChecked = false
        }
        sheetView.mAutomaticCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                sheetView.mManualCheck.isChecked = false
        }

        // Reset clears the price, fuel, gear and body filters and searches at once. Radius and
        // dates stay as they are.
        sheetView.mReset.setOnClickListener {
            searchCarModel.isPriceCheck = false
            searchCarModel.rent_per_day = null
            searchCarModel.type = null
            searchCarModel.gear_type = null
            searchCarModel.body_type = null
            searchForCar()
            Toast.makeText(this, "Filter Applied", Toast.LENGTH_SHORT).show()
            bottomSheet.dismiss()
        }
        sheetView.mCancel.setOnClickListener { bottomSheet.dismiss() }
        // Apply rebuilds every filter from the sheet's current state, not from the model.
        sheetView.mApply.setOnClickListener {
            searchCarModel.isPriceCheck = sheetView.mPriceCheck.isChecked
            // Starts a fresh list and adds one code per ticked fuel box. An empty list is turned
            // into null further down.
            searchCarModel.type = ArrayList()

            if (sheetView.checkboxPetrol.isChecked) {
                searchCarModel.type?.add("1")
            }

            if (sheetView.checkboxDeisel.isChecked) {
                searchCarModel.type?.add("2")
            }

            if (sheetView.checkboxElectric.isChecked) {
                searchCarModel.type?.add("3")
            }

            if (sheetView.mManualCheck.isChecked)
                searchCarModel.gear_type = "Manual"
            if (sheetView.mAutomaticCheck.isChecked)
                searchCarModel.gear_type = "Automatic"
            // The empty branch leaves gear_type as set above; with neither box ticked it becomes
            // null.
            if (sheetView.mManualCheck.isChecked || sheetView.mAutomaticCheck.isChecked)
            else searchCarModel.gear_type = null
            if (sheetView.mBodyTypeCheck.isChecked)
                searchCarModel.body_type = sheetView.mBodyBoxType.selectedItem.toString()
            else
                searchCarModel.body_type = null

            // An empty fuel list is sent as null, meaning no fuel filter.
            if (searchCarModel.type != null)
                if (searchCarModel.type?.size == 0)
                    searchCarModel.type = null

            if (searchCarModel.isPriceCheck) {
                // Strip the leading currency symbol from the price text
                var fr = sheetView.mPrice.text.toString()
                val length = sheetView.mPrice.text.toString().length
                // Cuts off the currency prefix, so "$40" stores "40". With no symbol, one
                // character is removed.
                fr = fr.substring(mCurrentUserCurrency?.length ?: 1, length)
                searchCarModel.rent_per_day = fr
            }
            else
                searchCarModel.rent_per_day = null

            // The radius comes from the sheet text, which the bar updates through setRangText.
            searchCarModel.radius = sheetView.mRangText.text.toString()
            searchForCar()
            Toast.makeText(this, "Filter Applied", Toast.LENGTH_SHORT).show()
            mRangeText.text = String.format("%s - %skm", getString(R.string.search_range), searchCarModel.radius)
            bottomSheet.dismiss()
        }
        bottomSheet.setContentView(sheetView)
        // Makes the sheet's container transparent so only the inflated layout's own background
        // shows.
        bottomSheet.window!!.findViewById<View>(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent)
        bottomSheet.show()
    }

    /**
     * Steps a price by 10 or a seat count by 1. Operation 0 subtracts, 1 adds, and any other value
     * only recolours the buttons. Example: "$20" with operation 0 becomes "$10".
     */
    fun setValue(
        isPrice: Boolean,
        operation: Int,
        mTextView: TextView,
        mMinButton: ImageView,
        mAddButton: ImageView
    ) {
        if (isPrice) {
            // The price text starts with the currency symbol
            val v = Integer.valueOf(mTextView.text.toString().substring(mCurrentUserCurrency?.length ?: 1).toInt())
            if (operation == 0)
                // Subtracting is allowed only from 11 upward, so the price never drops below 1.
                if (11 <= v && Constants.MAX_AMOUNT >= v) {
                    val finalValue = v - 10
                    mTextView.text = String.format("%s%s", mCurrentUserCurrency, finalValue)
                }
            if (operation == 1)
                // Adding checks only that the value is at most MAX_AMOUNT - 1 before adding 10.
                if (0 <= v && Constants.MAX_AMOUNT - 1 >= v) {
                    val finalValue = v + 10
                    mTextView.text = String.format("%s%s", mCurrentUserCurrency, finalValue)
                }
            // The limits are compared as full strings, symbol included, so a button greys only on
            // an exact match.
            setButtonBackground(
                mCurrentValue = mTextView.text.toString(),
                mMinValue = mCurrentUserCurrency + Constants.MIN_AMOUNT.toString(),
                mMaxValue = mCurrentUserCurrency + Constants.MAX_AMOUNT.toString(),
                mMinButton = mMinButton,
                mAddButton = mAddButton
            )
        } else {
            // Seat text has no prefix, so it is parsed as it is.
            val v = Integer.valueOf(mTextView.text.toString())
            if (operation == 0)
                if (2 <= v && Constants.MAX_SEATS >= v) {
                    val finalValue = v - 1
                    mTextView.text = finalValue.toString()
                }

            if (operation == 1)
                if (0 <= v && Constants.MAX_SEATS - 1 >= v) {
                    val finalValue = v + 1
                    mTextView.text = finalValue.toString()
                } else {
                    // This toast shows only when an increase is refused.
                    Toast.makeText(this, R.string.max_seat_value, Toast.LENGTH_SHORT).show()
                }
            setButtonBackground(
                mCurrentValue = mTextView.text.toString(),
                mMinValue = Constants.MIN_SEATS.toString(),
                mMaxValue = Constants.MAX_SEATS.toString(),
                mMinButton = mMinButton,
                mAddButton = mAddButton
            )
        }
    }

    /**
     * Greys a button when the current text equals its limit and colours it primary otherwise. Both
     * buttons are recoloured on every call.
     */
    private fun setButtonBackground(
        mCurrentValue: String,
        mMinValue: String,
        mMaxValue: String,
        mMinButton: ImageView,
        mAddButton: ImageView
    ) {
        if (mCurrentValue == mMaxValue) {
            mAddButton.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            mAddButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        if (mCurrentValue == mMinValue) {
            mMinButton.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            mMinButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Maps a bar step to kilometres as step × 10 + 20, so step 3 gives "50". Any other step gives
     * "70", unlike the sheet's reverse mapping, whose fallback is step 6.
     */
    private fun setRangText(progress: Int?, mRangText: TextView) {
        when (progress) {
            0 -> mRangText.text = "20"
            1 -> mRangText.text = "30"
            2 -> mRangText.text = "40"
            3 -> mRangText.text = "50"
            4 -> mRangText.text = "60"
            5 -> mRangText.text = "70"
            6 -> mRangText.text = "80"
            7 -> mRangText.text = "90"
            8 -> mRangText.text = "100"
            else -> mRangText.text = "70"
        }
    }

    /**
     * Hides the empty message and clears the list before the request; results arrive later through
     * onOfferCarList.
     */
    private fun searchForCar() {
        mNoCar.visibility = View.GONE
        (mRecyclerView.adapter as ListItemAdapter).clearAllList()
        userPresenter.searchForCar(searchCarModel)
    }
}
