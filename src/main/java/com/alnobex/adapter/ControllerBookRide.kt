/*
 * Binds one row of the ride-booking list, where the position one past the last ride is a
 * pagination footer rather than a ride. ControllerBookRide reads the adapter's shared state
 * (mBookRideList, mPageDetails, context, listener, isHistory) and writes only to the holder's
 * views and to the bound ride model. For the footer, show() either hides everything or shows the
 * page label with Previous and Next buttons that hand a page URL to the listener. For a ride row,
 * it fills date, time, route, status badge, owner photo and name, then wires a tap that opens the
 * ride details screen.
 */
package com.alnobex.adapter

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.RideDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.BookRideModel
import com.alnobex.utility.Constants
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException

/**
 * Holds no state of its own, so show() can be called again on the same holder after the adapter's
 * list or page details change.
 */
class ControllerBookRide(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.BookRideViewHolder) {

    /**
     * Toggles mLoader and mDataLay in both branches, because a recycled holder may have been used
     * for the other row kind.
     */
    fun show() {
        // The position after the last ride is the pagination footer
        if (mAdapter.mBookRideList.size == viewHolder.adapterPosition) {
            // The footer is hidden when the first page, or an unknown page, holds fewer than 10
            // rides. For example, 7 rides on page "1" hides both layouts, while 12 rides on page
            // "1" goes on to show the footer.
            if (mAdapter.mPageDetails == null || mAdapter.mPageDetails?.current_page == "1") {
                if (mAdapter.mBookRideList.size < 10) {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
                    return
                }
            }

            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE

            // The label needs both total and current_page, but it prints current_page and
            // last_page, for example "Page 2 of 5". Without those values the label keeps its
            // earlier text.
            if (mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null) {
                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format("Page %s of %s",
                        mAdapter.mPageDetails?.current_page,
                        mAdapter.mPageDetails?.last_page)
            }

            // A URL that arrives as the text "null" is treated the same as a missing one, and Next
            // is greyed out and disabled.
            if (mAdapter.mPageDetails?.next_page_url != null && mAdapter.mPageDetails?.next_page_url != "null") {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener {
                    // The lambda reads mPageDetails when it is clicked, not when it is bound, so
                    // it sends the URL of whatever page details the adapter holds at that moment.
                    mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url!!)
                }
            } else {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }

            // Previous follows the same rules as Next: it is enabled only for a real prev_page_url
            // and is grey otherwise.
            if (mAdapter.mPageDetails?.prev_page_url != null && mAdapter.mPageDetails?.prev_page_url != "null") {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener {
                    mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url!!)
                }
            } else {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }
        } else {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE

            // Here adapterPosition is below the list size, so it indexes a ride and not the
            // footer.
            val bookRideModel: BookRideModel = mAdapter.mBookRideList[viewHolder.adapterPosition]

            if (bookRideModel.start_date != null) {
                try {
                    // The text is parsed with APIDateTimeFormatY and shown again with the separate
                    // date and time display formats. If parsing throws ParseException, the
                    // exception is printed and the two views keep whatever text the recycled
                    // holder had.
                    val date = Constants.APIDateTimeFormatY.parse(bookRideModel.start_date.toString())

                    date?.let {
                        viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookDate).text = Constants.showDateFormat.format(date)
                        viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookRideTime).text = Constants.showTimeFormat.format(date)
                    }
                    println(date)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }

            // The route is shown as "Source - Destination" with each city capitalized. It is set
            // only when both cities are present.
            if (bookRideModel.source_city != null && bookRideModel.destination_city != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookLocationCity).text = String.format("%s - %s",
                        bookRideModel.source_city.toString().capitalize(),
                        bookRideModel.destination_city.toString().capitalize())
            }

            // The status is matched against seven Constants values, and each sets its own string
            // and a yellow, green or red badge. A status that matches none of them leaves the
            // badge as it was.
            if (bookRideModel.status != null) {
                val status = bookRideModel.status
                if (status == Constants.BOOKED_CAR_STATUS_PENDING) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_pending)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_yellow)
                } else if (status == Constants.BOOKED_CAR_STATUS_APPROVED) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_approved)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                } else if (status == Constants.BOOKED_CAR_STATUS_REJECT) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_reject)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                } else if (status == Constants.BOOKED_CAR_STATUS_CANCEL) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_cancel)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                } else if (status == Constants.BOOKED_CAR_STATUS_BOOKED) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_booked)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                } else if (status == Constants.BOOKED_CAR_STATUS_COMPLETED) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_completed)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                } else if (status == Constants.BOOKED_CAR_STATUS_RUNNING) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).text = mAdapter.context.getString(R.string.status_running)
                    viewHolder.itemView.findViewById<TextView>(R.id.mBookRideStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                }
            }

            // The photo is requested only when the owner and its profile_pic are both present.
            if (bookRideModel.owner?.profile_pic != null) {
                // override(100) asks Glide for a 100 px target size, and a failed load shows
                // R.drawable.dummy. With no profile_pic, the icon is reset to R.drawable.dummy.
                val options = RequestOptions().centerCrop().error(R.drawable.dummy).override(100)
                Glide.with(mAdapter.context).load(bookRideModel.owner?.profile_pic).apply(options).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mBookRideProfileIcon))
            } else {
                // Clearing first cancels any load still pending for this recycled view, so an
                // earlier owner's photo cannot replace the placeholder after it is set.
                Glide.with(mAdapter.context).clear(viewHolder.itemView.findViewById<CircleImageView>(R.id.mBookRideProfileIcon))
                viewHolder.itemView.findViewById<CircleImageView>(R.id.mBookRideProfileIcon).setImageResource(R.drawable.dummy)
            }

            // The full name is set only when both first and last name exist. Otherwise the view
            // keeps its previous text.
            if (bookRideModel.owner?.first_name != null && bookRideModel.owner?.last_name != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookRideUsername).text = String.format("%s %s",
                        bookRideModel.owner?.first_name,
                        bookRideModel.owner?.last_name)
            }

            // This writes to the shared model object in mBookRideList, so the flag stays set after
            // the row scrolls away.
            bookRideModel.isBooked = true

            // A tap opens RideDetailsActivity with the ride id, NOTIFI_BOOK set to true, and the
            // adapter's isHistory flag. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of
            // that activity in the task by clearing the activities above it.
            viewHolder.itemView.setOnClickListener {
                mAdapter.context.startActivity(Intent(mAdapter.context, RideDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, bookRideModel.id)
                        .putExtra(Constants.NOTIFI_BOOK, true)
                        .putExtra(Constants.NOTIFI_HISTORY, mAdapter.isHistory)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }

        }
    }
}
