/*
 * Handles taps on the ride-details action button and picks an action from the button's current
 * label: book, cancel or rate. For booking, it reads the checked rows of the weekly date adapter
 * into matching lists of start dates and seat flags. It then shows a confirmation dialog with the
 * formatted dates and the price per seat, and on OK passes the ride id and both lists to the
 * activity's user presenter. Cancelling asks for confirmation before calling cancelBookedRide.
 * Rating opens RateUserActivity with the booking id, the owner id and the booked-ride type.
 */
package com.alnobex.activities

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.adapter.BookDateAdapter
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication

internal class RideDetailsBookRideClickListener(private val activity: RideDetailsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val mBtn: ButtonViewRobotoMedium = activity.findViewById(R.id.mBookRide)
        // The label is compared with string resources, so whatever code sets the button text
        // decides which branch runs; a label that matches none of the three does nothing.
        if (mBtn.text == activity.getString(R.string.book_ride)) {

            val dateList = ArrayList<String>()
            val availList = ArrayList<String>()

            val mRecyclerViewWeekly: RecyclerView = activity.findViewById(R.id.mRecyclerViewWeekly)
            val bookDateAdapter = mRecyclerViewWeekly.adapter as BookDateAdapter

            // Rows are read in adapter order, and each checked row adds one entry to both lists at
            // the same index, so the two lists stay the same length and aligned for bookRide.
            for (weeklyModel in bookDateAdapter.list) {
                if (weeklyModel.isCheck) {
                    dateList.add(weeklyModel.start_date.toString())
                    availList.add(weeklyModel.isSeats.toString())
                }
            }
            // The lists grow together, so this passes only when at least one row is checked.
            if (dateList.size > 0 && availList.size > 0) {
                var date = ""
                for (dat in dateList) {
                    // Each API date string is parsed with APIDateTimeFormatY and shown again
                    // through the activity's sdtfShow using its millisecond time, one date per
                    // line.
                    date += activity.sdtfShow.format(Constants.APIDateTimeFormatY.parse(dat).time) + "\n"
                }
                val customDialog = CustomDialog(activity.mContext, object : CustomDialog.DialogListener(){
                    override fun okClick() {
                        super.okClick()
                        // Women-only rides can only be booked by female users
                        if (activity.model.women_only == "1" && MyApplication.mAppInstance.getPrefManager().gender != "f") {
                            val customDialog = CustomDialog(activity.mContext)
                            customDialog.show(activity.getString(R.string.woman_only_this_ride))
                            return
                        }
                        // This runs only after the gender check above has passed; a blocked user
                        // gets the message and no request is sent.
                        activity.enableLoadingBar(true)
                        activity.userPresenter.bookRide(activity.model.ride_id.toString(), availList, dateList)
                    }
                })
                // The text joins book_this_ride, the date lines and the seat price; if the
                // currency model is null, String.format prints "null" where the symbol would go.
                customDialog.show("Afri Ride",
                        String.format("%s\n\n$date\nAmount to be paid - %s%s/seat", activity.getString(R.string.book_this_ride),
                                activity.model.currencyModel?.symbol, activity.model.rent_per_seat))
            } else {
                activity.toast("Select a date for Book Ride")
            }
        } else if (mBtn.text == activity.getString(R.string.cancel_ride)) {
            val cusDialog = CustomDialog(activity.mContext, object : CustomDialog.DialogListener() {
                override fun okClick() {
                    super.okClick()
                    activity.cancelBookedRide()
                }
            })
            cusDialog.show("Afri Ride", activity.getString(R.string.cancel_this_ride))
        } else if (mBtn.text == activity.getString(R.string.rate_user)) {
            // The booking id and owner id are both nullable here, and a missing one is passed as a
            // null extra.
            activity.startActivity(Intent(activity.mContext, RateUserActivity::class.java)
                    .putExtra(Constants.NOTIFI_ID, activity.bookmodel?.id)
                    .putExtra(Constants.NOTIFI_USERID, activity.model.owner?.id)
                    .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_RIDE_TYPE))
        }
    }
}
