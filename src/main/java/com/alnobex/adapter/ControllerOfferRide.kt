/*
 * Binds one row of the offered-rides list, which is either the paging footer or a ride card.
 * ControllerOfferRide reads the ride list, page details, context, listener and history flag from
 * the ListItemAdapter it is given, and writes into the views of the given OfferRideViewHolder. The
 * footer sits at the position equal to the list size, one past the last ride. Its previous and
 * next buttons pass a page URL to the listener's onMoreData, and tapping a card opens
 * RideDetailsActivity.
 */
package com.alnobex.adapter

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.RideDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.utility.Constants
import java.text.ParseException

class ControllerOfferRide(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.OfferRideViewHolder) {

    fun show() {
        // A position equal to the list size is the extra row after the last ride; for example,
        // with 10 rides it is position 10.
        if (mAdapter.mOfferRideList.size == viewHolder.adapterPosition) {
            // The paging footer is hidden only on a first page holding fewer than 10 rides
            if ((mAdapter.mPageDetails != null && mAdapter.mPageDetails?.current_page != "1") || mAdapter.mOfferRideList.size >= 10) {
                // For example, page "2" with 3 rides shows the footer, and page "1" with 10 rides
                // also does. Null page details with 9 rides hides it.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE

                // The label is set only when total and current_page are both present. Otherwise
                // the recycled view keeps its earlier text.
                if (mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null) {
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format("Page %s of %s", mAdapter.mPageDetails?.current_page, mAdapter.mPageDetails?.last_page)
                }
                // The literal string "null" is treated the same as a missing URL, so the button is
                // disabled.
                if (mAdapter.mPageDetails?.next_page_url != null && mAdapter.mPageDetails?.next_page_url != "null") {
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                    // The URL is read from mPageDetails when the button is clicked, not when the
                    // row is bound.
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener({ mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url!!) })
                } else {
                    // Any earlier click listener stays attached, but a disabled view does not
                    // deliver clicks.
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
                }

                if (mAdapter.mPageDetails?.prev_page_url != null && mAdapter.mPageDetails?.prev_page_url != "null") {
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener({ mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url!!) })

                } else {
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
                }
            } else {
                // Hiding both layouts leaves the footer row blank.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
            }
        } else {
            // Both visibilities are set again because a recycled holder may have been showing the
            // footer.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
            var mRideModel = mAdapter.mOfferRideList[viewHolder.adapterPosition]
            // Only the first ride_data entry's start date is shown. If parsing fails, the trace is
            // printed and both texts keep their earlier values.
            if (mRideModel.ride_data.size>0){
                try {
                    val date = Constants.APIDateTimeFormatY.parse(mRideModel.ride_data[0].start_date)
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferRideDate).text = Constants.showDateFormat.format(date)
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferCarTime).text = Constants.showTimeFormat.format(date)
                    println(date)
                } catch (err: ParseException) {
                    err.printStackTrace()
                }

            }
            if (mRideModel.seats!=null)
                // For example, seats 3 is shown as "3 Seats". Null seats leaves the earlier text.
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mOfferRideSeats).text = String.format("%s Seats",mRideModel.seats.toString())

            if (mRideModel.source_city != null && mRideModel.destination_city != null) {
                // The first letter of each city is upper-cased, so "pune" is shown as "Pune".
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferRideLocation).text = String.format("%s - %s", mRideModel.source_city.toString().capitalize(), mRideModel.destination_city.toString().capitalize())
            }

            viewHolder.itemView.findViewById<LinearLayout>(R.id.mUpLay).setOnClickListener({
                // The click sends the ride_id and the adapter's isHistory flag that were captured
                // at bind time. CLEAR_TOP reuses an existing RideDetailsActivity in the task
                // instead of stacking another one.
                mAdapter.context.startActivity(Intent(mAdapter.context, RideDetailsActivity::class.java).putExtra(Constants.NOTIFI_ID,mRideModel.ride_id).putExtra(Constants.NOTIFI_HISTORY,mAdapter.isHistory).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            })
        }
    }
}
