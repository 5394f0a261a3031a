/*
 * Binds one row of the search-ride list, which is either a pagination footer or a ride card
 * depending on whether the holder's adapter position equals the ride list size. For the footer it
 * reads the adapter's page details to set the page label and enable Previous and Next, which pass
 * a page URL to the adapter's listener. For a card it fills the avatar, route, price, duration,
 * driver name, seat count and badge icons from the OfferRideModel at that position. Tapping a card
 * opens that ride's details screen.
 */
package com.alnobex.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.RideDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.OfferRideModel
import com.alnobex.utility.Constants
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar
import java.util.Date

/**
 * Holds the adapter, which supplies the ride list, page details, context, number format and
 * listener, and the holder whose itemView is filled.
 */
class ControllerSearchRide(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.SearchRideViewHolder) {

    fun show() {
        // The row after the last ride is the pagination footer; it is hidden when a short first page fits on screen
        if (mAdapter.mSearchRideList.size == viewHolder.adapterPosition && (mAdapter.mPageDetails == null || mAdapter.mPageDetails?.current_page == "1")
                && mAdapter.mSearchRideList.size < 10) {
            // Example: 7 rides on page "1" make position 7 the footer, and both layouts are
            // hidden. With 12 rides, or on page "2", the next branch shows the paging controls
            // instead.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
            return
        } else if (mAdapter.mSearchRideList.size == viewHolder.adapterPosition) {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
            if (mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null)
                // The label is built from current_page and last_page, for example "Page 2 of 5".
                // If total or current_page is null, the label keeps its earlier text.
                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format("Page %s of %s", mAdapter.mPageDetails?.current_page, mAdapter.mPageDetails?.last_page)
            // The literal string "null" counts as a missing URL, so a URL serialized as text
            // disables the button just as a real null does.
            if (mAdapter.mPageDetails?.next_page_url != null && mAdapter.mPageDetails?.next_page_url != "null") {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The URL is read from the adapter at click time, not at bind time. It
                        // therefore follows whatever page details the adapter holds when the
                        // button is pressed.
                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url ?: throw NullPointerException())
                    }
                })
            } else {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }

            if (mAdapter.mPageDetails?.prev_page_url != null && mAdapter.mPageDetails?.prev_page_url != "null") {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url ?: throw NullPointerException())
                    }
                })
            } else {
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }
            // This return keeps the footer from indexing mSearchRideList at position == size,
            // which would be out of range.
            return
        }
        // The footer and the card layouts live in the same item view, so a card row must show
        // mDataLay and hide the loader.
        viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.VISIBLE
        viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
        val mSearchListModel: OfferRideModel = mAdapter.mSearchRideList[viewHolder.adapterPosition]
        if (mSearchListModel.owner?.profile_pic != null) {
            // Glide center-crops the picture to a 100-pixel override size and falls back to the
            // dummy drawable on error.
            Glide.with(mAdapter.context)
                    .load(mSearchListModel.owner?.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
        } else {
            // Clearing first cancels any pending Glide request for this view, so an earlier load
            // cannot replace the dummy image afterwards.
            Glide.with(mAdapter.context).clear(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon).setImageResource(R.drawable.dummy)
        }

        if (mSearchListModel.source_city != null && mSearchListModel.destination_city != null)
            viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mLocation).text = String.format("%s - %s", mSearchListModel.source_city, mSearchListModel.destination_city)

        if (mSearchListModel.rent_per_seat != null && mSearchListModel.currencyModel?.symbol != null)
            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRentPerDay).text = String.format("%s%s", mSearchListModel.currencyModel?.symbol, mAdapter.decimalFormat.format(mSearchListModel.rent_per_seat?.toDouble()))

        // Only "1" shows the icon and any other non-null value hides it. A null leaves visibility
        // unchanged, and the weekly and confirmation flags below follow the same rule.
        if (mSearchListModel.women_only != null)
            if (mSearchListModel.women_only == "1")
                viewHolder.itemView.findViewById<ImageView>(R.id.mWomanOnly).visibility = View.VISIBLE
            else
                viewHolder.itemView.findViewById<ImageView>(R.id.mWomanOnly).visibility = View.GONE

        if (mSearchListModel.travel_hours != null) {
            val cal = Calendar.getInstance()
            // travel_hours is taken as seconds and added to the current time. For example, 3600
            // gives an instant one hour ahead, which TimeAgo.getTravelTime turns into text. Text
            // that is not an integer makes toLong throw.
            val date1 = Date(cal.timeInMillis + mSearchListModel.travel_hours.toString().toLong() * 1000)
            viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mTime).text = TimeAgo.getTravelTime(date1.time)
        }
        if (mSearchListModel.owner?.first_name != null && mSearchListModel.owner?.last_name != null)
            // Only the first name is capitalized; the last name is shown as stored.
            viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text = String.format("%s %s", mSearchListModel.owner?.first_name.toString().capitalize(), mSearchListModel.owner?.last_name.toString())

        if (mSearchListModel.seats != null)
            viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mSeats).text = String.format("%s Seats", mSearchListModel.seats.toString())


        if (mSearchListModel.weekly != null)
            if (mSearchListModel.weekly == "1")
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mWeekly).visibility = View.VISIBLE
            else
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mWeekly).visibility = View.GONE

        if (mSearchListModel.confirmation != null)
            if (mSearchListModel.confirmation == "1")
                viewHolder.itemView.findViewById<ImageView>(R.id.mInstantBook).visibility = View.VISIBLE
            else
                viewHolder.itemView.findViewById<ImageView>(R.id.mInstantBook).visibility = View.GONE

        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener captures this row's model, so the tap sends its ride_id under
                // Constants.NOTIFI_ID. FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                // RideDetailsActivity in the task.
                mAdapter.context.startActivity(Intent(mAdapter.context, RideDetailsActivity::class.java).putExtra(Constants.NOTIFI_ID, mSearchListModel.ride_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        })
    }
}
