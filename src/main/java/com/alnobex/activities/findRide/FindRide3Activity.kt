/*
 * Shows ride search results for a search model passed in the starting intent, and lets the user
 * narrow them with a bottom-sheet filter. onCreate reads the model, wires the list adapter and a
 * presenter view, then starts the first search. Each result list replaces the adapter's contents.
 * The filter dialog edits a copy of its state in the views and only writes back into the shared
 * searchRideModel on Apply or Reset, each of which clears the list and runs the search again.
 * setValue and setButtonBackground step the price or seat counters and tint their +/- buttons.
 */
package com.alnobex.activities.findRide

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.SearchRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.activity_search_result.*
import kotlinx.android.synthetic.main.filter_search_ride.view.*

import java.text.ParseException

/**
 * Holds one SearchRideModel for its lifetime; the refresh, paging and filter paths all search with
 * that same mutated instance.
 */
class FindRide3Activity : BaseActivity() {
    private lateinit var searchRideModel: SearchRideModel
    internal var userPresenter: UserPresenter = UserPresenter(this)
    /**
     * Read once when the activity is built; a null symbol means the price counter text is never
     * prefilled by the dialog.
     */
    var mCurrentUserCurrency: String? = MyApplication.mAppInstance.prefManager.currencySymbol

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        // Without the extra there is nothing to search, so the screen closes before any listener
        // or search is set up.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            searchRideModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)!!
            try {
                // Parsing and formatting with the same pattern re-renders the date; if parsing
                // fails, mDate keeps its layout text.
                val date = Constants.APIDateFormat.parse(searchRideModel.date)
                mDate.text = Constants.APIDateFormat.format(date)!!
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        } else {
            onBackPressed()
            return
        }
        onClick()
        // Paging requests turn the activity's own loading bar on, which onRideSearchList turns off
        // again.
        val mAdapter = ListItemAdapter(this, object : ListItemAdapter.Listener {
            override fun onMoreData(url: String) {
                enableLoadingBar(true)
                userPresenter.getMoreDataSearchRide(url, searchRideModel)
            }
        })
        mAdapter.mType = Constants.SEARCH_RIDE
        mRecyclerView.layoutManager = LinearLayoutManager(this@FindRide3Activity)
        mRecyclerView.adapter = mAdapter
        // The adapter callback reads this field only when it fires, so it uses the presenter
        // created here, which is the one given the view below.
        userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                super@FindRide3Activity.onError(reason)
            }

            override fun onTokenExpired() {
                super@FindRide3Activity.onTokenExpired()
            }

            // The page details are handed to the adapter, which passes the next page URL back
            // through onMoreData.
            override fun onPageDetails(model: PageDetailModel) {
                super.onPageDetails(model)
                (mRecyclerView.adapter as ListItemAdapter).mPageDetails = model
            }

            // Stops the pull-to-refresh spinner started in onClick or by a swipe, then swaps in
            // the new list.
            override fun onRideSearchList(list: ArrayList<OfferRideModel>) {
                super.onRideSearchList(list)
                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }
                this@FindRide3Activity.enableLoadingBar(false)
                (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                (mRecyclerView.adapter as ListItemAdapter).mSearchRideList.addAll(list)
                (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()
                // An empty result hides the list and shows the no-car view instead.
                if (list.size == 0) {
                    mNoCar.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.GONE
                } else {
                    mNoCar.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                }
                // Scrolls back to the top only when there is at least one row to scroll to.
                if ((mRecyclerView.adapter as ListItemAdapter).mSearchRideList.size > 0) {
                    mRecyclerView.smoothScrollToPosition(0)
                }
            }

            // The activity drives the loading bar itself
            override fun enableLoadingBar(enable: Boolean) {}
        })


        // First search; onClick has already shown the refresh spinner, and the result callback
        // hides it.
        userPresenter.searchForRide(searchRideModel)

    }

    /**
     * Must run after setContentView, because it touches the synthetic views.
     */
    fun onClick() {
        // Shows the spinner for the initial search started at the end of onCreate.
        if (!mRefresh.isRefreshing) {
            mRefresh.isRefreshing = true
        }
        mBack.setOnClickListener {
            onBackPressed()
        }
        mFilter.setOnClickListener {
            showBottomSheetDialog()
        }
        // A swipe repeats the search with the current filters kept in searchRideModel.
        mRefresh.setOnRefreshListener {
            (mRecyclerView.adapter as ListItemAdapter).clearAllList()
            userPresenter.searchForRide(searchRideModel)
        }
    }

    /**
     * Builds a fresh dialog each time, prefilled from searchRideModel, so Cancel just drops any
     * edits made in the views.
     */
    private fun showBottomSheetDialog() {
        val dialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.filter_search_ride, null)
        dialogView.mSeatCheck.isChecked = searchRideModel.isSeatCheck
        dialogView.mPriceCheck.isChecked = searchRideModel.isPriceCheck
        // When the model has no price yet, the counter starts at the currency symbol plus
        // MIN_AMOUNT, for example "$" and 10 give "$10".
        if (mCurrentUserCurrency != null) {
            if (searchRideModel.isPriceCheck) {
                if (searchRideModel.rent_per_seat != null) {
                    dialogView.mPrice.text =
                        String.format("%s%s", mCurrentUserCurrency!!, searchRideModel.rent_per_seat!!)
                } else {
                    dialogView.mPrice.text =
                        String.format("%s%s", mCurrentUserCurrency!!, Constants.MIN_AMOUNT)
                }
                // Operation -1 leaves the value alone and only tints the buttons to match it.
                setValue(true, -1, dialogView.mPrice, dialogView.mPriceMin, dialogView.mPriceAdd)
            } else {
                dialogView.mPrice.text =
                    String.format("%s%s", mCurrentUserCurrency!!, Constants.MIN_AMOUNT)
            }
        }
        if (searchRideModel.isSeatCheck) {
            if (searchRideModel.seats != null) {
                dialogView.mSeats.text = searchRideModel.seats
            } else {
                dialogView.mSeats.text = Constants.MIN_SEATS.toString()
            }
            setValue(false, -1, dialogView.mSeats, dialogView.mSeatMin, dialogView.mSeatAdd)
        } else {
            dialogView.mSeats.text = Constants.MIN_SEATS.toString()
        }
        // The flags are stored as "1" or null; any other value leaves the box unticked.
        if (searchRideModel.women_only != null) {
            if (searchRideModel.women_only == "1") {
                dialogView.mWomanOnlyCheck.isChecked = true
            }
        }
        if (searchRideModel.weekly != null) {
            if (searchRideModel.weekly == "1") {
                dialogView.mWeeklyCheck.isChecked = true
            }
        }
        // The four step buttons do nothing but toast a hint while their filter checkbox is
        // unticked.
        dialogView.mPriceMin.setOnClickListener {
            if (dialogView.mPriceCheck.isChecked) {
                setValue(true, 0, dialogView.mPrice, dialogView.mPriceMin, dialogView.mPriceAdd)
            } else {
                toast(getString(R.string.price_filter))
            }
        }
        dialogView.mPriceAdd.setOnClickListener {
            if (dialogView.mPriceCheck.isChecked) {
                setValue(true, 1, dialogView.mPrice, dialogView.mPriceMin, dialogView.mPriceAdd)
            } else {
                toast(getString(R.string.price_filter))
            }
        }
        dialogView.mSeatMin.setOnClickListener {
            if (dialogView.mSeatCheck.isChecked) {
                setValue(false, 0, dialogView.mSeats, dialogView.mSeatMin, dialogView.mSeatAdd)
            } else {
                toast(getString(R.string.seat_filter))
            }
        }
        dialogView.mSeatAdd.setOnClickListener {
            if (dialogView.mSeatCheck.isChecked) {
                setValue(false, 1, dialogView.mSeats, dialogView.mSeatMin, dialogView.mSeatAdd)
            } else {
                toast(getString(R.string.seat_filter))
            }
        }
        // Unticking puts the counter back to its minimum and greys both buttons; ticking tints
        // them again from the current value.
        dialogView.mSeatCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                setValue(false, -1, dialogView.mSeats, dialogView.mSeatMin, dialogView.mSeatAdd)
            } else {
                dialogView.mSeats.text = Constants.MIN_SEATS.toString()
                dialogView.mSeatMin.setColorFilter(
                    ContextCompat.getColor(this@FindRide3Activity, R.color.grey),
                    PorterDuff.Mode.SRC_IN
                )
                dialogView.mSeatAdd.setColorFilter(
                    ContextCompat.getColor(this@FindRide3Activity, R.color.grey),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
        // This reset formats mCurrentUserCurrency without a null check, unlike the prefill above.
        dialogView.mPriceCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                setValue(true, -1, dialogView.mPrice, dialogView.mPriceMin, dialogView.mPriceAdd)
            } else {
                dialogView.mPrice.text =
                    String.format("%s%s", mCurrentUserCurrency, Constants.MIN_AMOUNT)
                dialogView.mPriceMin.setColorFilter(
                    ContextCompat.getColor(this@FindRide3Activity, R.color.grey),
                    PorterDuff.Mode.SRC_IN
                )
                dialogView.mPriceAdd.setColorFilter(
                    ContextCompat.getColor(this@FindRide3Activity, R.color.grey),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
        // Copies every dialog control into the model, then clears the list and searches again with
        // the new filters.
        dialogView.mApply.setOnClickListener {
            searchRideModel.isSeatCheck = dialogView.mSeatCheck.isChecked
            searchRideModel.isPriceCheck = dialogView.mPriceCheck.isChecked
            if (dialogView.mWomanOnlyCheck.isChecked) {
                searchRideModel.women_only = "1"
            } else {
                searchRideModel.women_only = null
            }
            if (dialogView.mWeeklyCheck.isChecked) {
                searchRideModel.weekly = "1"
            } else {
                searchRideModel.weekly = null
            }
            // The seat count is kept as the counter text, for example "3".
            if (searchRideModel.isSeatCheck) {
                searchRideModel.seats = dialogView.mSeats.text.toString()
            } else {
                searchRideModel.seats = null
            }
            if (searchRideModel.isPriceCheck) {
                // The same currency prefix is stripped here, so "$50" is stored as "50".
                searchRideModel.rent_per_seat = dialogView.mPrice.text.toString()
                    .substring(mCurrentUserCurrency?.length ?: 0)
            } else {
                searchRideModel.rent_per_seat = null
            }
            (mRecyclerView.adapter as ListItemAdapter).clearAllList()
            // The refresh spinner is not started here; the list is simply empty until results
            // arrive.
            userPresenter.searchForRide(searchRideModel)
            Toast.makeText(this, "Filter Applied", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        // Reset nulls the filter values and unticks the seat and price filters.
        dialogView.mReset.setOnClickListener {
            searchRideModel.isSeatCheck = false
            searchRideModel.isPriceCheck = false
            searchRideModel.weekly = null
            searchRideModel.women_only = null
            searchRideModel.seats = null
            searchRideModel.rent_per_seat = null
            (mRecyclerView.adapter as ListItemAdapter).clearAllList()
            userPresenter.searchForRide(searchRideModel)
            Toast.makeText(this, "Filter Applied", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialogView.mCancel.setOnClickListener {
            dialog.dismiss()
        }

        // The women-only option is offered only when the stored gender is "f"; a preset value is
        // still applied on Apply while hidden.
        if (MyApplication.mAppInstance.prefManager.gender == "f") {
            dialogView.mWomanOnlyCheck.visibility = View.VISIBLE
        } else {
            dialogView.mWomanOnlyCheck.visibility = View.GONE
        }
        dialog.setContentView(dialogView)
        // Clears the default sheet background so the inflated layout's own shape shows through.
        val mDialog: View =
            dialog.window!!.findViewById(com.google.android.material.R.id.design_bottom_sheet)
        mDialog.setBackgroundResource(android.R.color.transparent)
        dialog.show()
    }

    // operation: 0 decreases, 1 increases, -1 only refreshes the button tints
    fun setValue(
        isPrice: Boolean,
        operation: Int,
        mTextView: TextView,
        mMinButton: ImageView,
        mAddButton: ImageView
    ) {
        // Price and seat counters share this method but differ in step size, parsing and the limit
        // message.
        if (isPrice) {
            // The currency symbol is cut off before parsing, so "$30" or "KSh30" gives 30.
            val mAmount = mTextView.text.toString().substring(mCurrentUserCurrency?.length ?: 0).toInt()
            // Steps down by 10 only from 11 upward, so "$30" becomes "$20" and the value never
            // goes below 1; toInt throws if the text after the symbol is not a whole number.
            if (operation == 0) {
                if (11 <= mAmount && Constants.MAX_AMOUNT >= mAmount) {
                    mTextView.text = String.format(
                        "%s%s", mCurrentUserCurrency,
                        mAmount - 10
                    )
                }
            }
            // Steps up by 10 while the amount is below MAX_AMOUNT, for example "$20" becomes
            // "$30"; at the limit the text is left unchanged and no message is shown.
            if (operation == 1) {
                if (0 <= mAmount && (Constants.MAX_AMOUNT - 1) >= mAmount) {
                    mTextView.text = String.format(
                        "%s%s", mCurrentUserCurrency,
                        mAmount + 10
                    )
                }
            }
            setButtonBackground(
                mTextView.text.toString(),
                mCurrentUserCurrency + Constants.MIN_AMOUNT.toString(),
                mCurrentUserCurrency + Constants.MAX_AMOUNT.toString(),
                mMinButton, mAddButton
            )
        } else {
            // The seat text has no prefix and is parsed as it stands.
            val mSeat = mTextView.text.toString().toInt()
            // Steps down by 1 only from 2 upward, so "3" becomes "2" and the count never drops
            // below 1.
            if (operation == 0) {
                if (2 <= mSeat && Constants.MAX_SEATS >= mSeat) {
                    mTextView.text = (mSeat - 1).toString()
                }
            }
            // Steps up by 1 below MAX_SEATS; at or above it the count stays unchanged and a
            // max-seat toast is shown.
            if (operation == 1) {
                if (0 <= mSeat && (Constants.MAX_SEATS - 1) >= mSeat) {
                    mTextView.text = (mSeat + 1).toString()
                } else {
                    Toast.makeText(this, R.string.max_seat_value, Toast.LENGTH_SHORT).show()
                }
            }
            // Tints the buttons from the text after any change, so a button greys exactly when its
            // limit is reached.
            setButtonBackground(
                mTextView.text.toString(),
                Constants.MIN_SEATS.toString(), Constants.MAX_SEATS.toString(),
                mMinButton, mAddButton
            )
        }
    }

    /**
     * Compares strings, not numbers: a button greys only when the text equals the limit text
     * exactly, for example "$10" against the currency plus MIN_AMOUNT.
     */
    private fun setButtonBackground(
        mCurrentValue: String,
        mMinValue: String,
        mMaxValue: String,
        mMinButton: ImageView,
        mAddButton: ImageView
    ) {
        mAddButton.setColorFilter(
            ContextCompat.getColor(
                this@FindRide3Activity,
                if (mCurrentValue == mMaxValue) R.color.grey else R.color.colorPrimary
            )
            , PorterDuff.Mode.SRC_IN
        )
        mMinButton.setColorFilter(
            ContextCompat.getColor(
                this@FindRide3Activity,
                if (mCurrentValue == mMinValue) R.color.grey else R.color.colorPrimary
            )
            , PorterDuff.Mode.SRC_IN
        )
    }
}
