/*
 * Binds one row of a booked-car list held by ListItemAdapter, choosing between a paging footer and
 * a booking card by comparing the holder's adapter position with the list size. For the footer it
 * reads the adapter's page details to show a page label and to enable Previous and Next buttons
 * that hand a page URL to the adapter's listener. For a card it fills dates, names, city, a status
 * badge and the owner's avatar from the OfferCarModel at that position, and makes a tap open
 * CarDetailsActivity. The adapter's list, page details, context, listener and history flag are
 * read afresh on every call to show.
 */
package com.alnobex.adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.CarDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Both properties are var, so reassigning either changes what the next call to show binds and
 * where its click handlers send events.
 */
class ControllerBookCar(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.BookCarViewHolder) {

    fun show(){
        // Logs the current page and the list size at error level on every bind, footer or not.
        Log.e("ControllerBookCar",mAdapter.mPageDetails?.current_page+"     "+mAdapter.mBookCarList.size)
        // The position right after the last item is the paging footer
        if (mAdapter.mBookCarList.size == viewHolder.adapterPosition) {
            // && binds tighter than ||, so the footer shows when page details exist and the
            // current page is not "1", or when the list holds at least 10 items. Example: page "1"
            // with 8 items hides it, page "1" with 10 items shows it, and page "2" with 3 items
            // shows it.
            if(mAdapter.mPageDetails != null && !mAdapter.mPageDetails?.current_page.equals("1") || mAdapter.mBookCarList.size >= 10){
                // In the footer, mLoader holds the paging controls and mDataLay holds the booking
                // card, so only the controls are visible.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE

                // The label is written only when total and current_page are non-null, although it
                // displays last_page; otherwise the text from an earlier bind stays. Example:
                // current_page "2" and last_page "5" give "Page 2 of 5".
                if(mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null){

                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format("Page %s of %s",mAdapter.mPageDetails?.current_page,mAdapter.mPageDetails?.last_page)
                }
                // Both a real null and the literal string "null" count as having no next page.
                if(mAdapter.mPageDetails?.next_page_url != null && !mAdapter.mPageDetails?.next_page_url.equals("null")){

                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                    // The handler reads next_page_url when tapped, not when bound, so it sends
                    // whatever the adapter's page details hold at that moment.
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener {
                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url!!)
                    }
                }else{
                    // A listener attached in an earlier bind stays on the button, but a disabled
                    // view does not deliver taps to it.
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context,R.color.grey_dark))
                }
                // Same rules as Next: a null or "null" previous URL disables the button and greys
                // it out.
                if(mAdapter.mPageDetails?.prev_page_url != null && !mAdapter.mPageDetails?.prev_page_url.equals("null")){

                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context,R.color.theme_color_main))
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener {
                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url!!)
                    }
                }else{
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context,R.color.grey_dark))
                }
            }else{
                // A first page with fewer than 10 items keeps the footer row but hides both
                // layouts, so it shows nothing.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
            }

        }else{
            // Holders are recycled between footer and card positions, so both visibilities are set
            // again on every bind.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE

            // The position here differs from the list size, which the footer check above has
            // already handled.
            val bookCarModel: OfferCarModel = mAdapter.mBookCarList[viewHolder.adapterPosition]

            // A null start_at, end_at or city clears its view; other null fields leave the view's
            // current text unchanged.
            if (bookCarModel.start_at != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mFromDate).text = bookCarModel.start_at
            } else {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mFromDate).text = ""
            }

            if (bookCarModel.end_at != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mToDate).text = bookCarModel.end_at
            } else {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mToDate).text = ""
            }

            // capitalize upper-cases only the first character, so "john doe" becomes "John doe".
            if (bookCarModel.ownerName != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mUsername).text = bookCarModel.ownerName.toString().capitalize()
            }

            if (bookCarModel.city != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookLocation).text = bookCarModel.city.toString().capitalize()
            } else {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookLocation).text = ""
            }

            if (bookCarModel.name != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mBookCarName).text = bookCarModel.name.toString().capitalize()
            }

            // A status matching none of the seven constants leaves the badge text and background
            // from the previous bind. Pending is yellow, reject and cancel are red, and the other
            // four are green.
            if (bookCarModel.status != null) {
                when(bookCarModel.status){
                    Constants.BOOKED_CAR_STATUS_PENDING -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_pending)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_yellow)
                    }
                    Constants.BOOKED_CAR_STATUS_APPROVED -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_approved)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                    }
                    Constants.BOOKED_CAR_STATUS_REJECT -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_reject)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                    }
                    Constants.BOOKED_CAR_STATUS_CANCEL -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_cancel)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                    }
                    Constants.BOOKED_CAR_STATUS_BOOKED -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_booked)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                    }
                    Constants.BOOKED_CAR_STATUS_COMPLETED -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_completed)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                    }
                    Constants.BOOKED_CAR_STATUS_RUNNING -> {
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).text = mAdapter.context.getString(R.string.status_running)
                        viewHolder.itemView.findViewById<TextView>(R.id.mStatus).setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                    }
                }
            }

            // Glide crops the avatar to the centre, downsizes it to 100 pixels and shows the dummy
            // drawable if loading fails.
            if (bookCarModel.ownerProfile != null) {
                Glide.with(mAdapter.context)
                    .load(bookCarModel.ownerProfile)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            } else {
                // Clearing first cancels any load still pending for this recycled view, so a late
                // image from another row cannot replace the placeholder.
                Glide.with(mAdapter.context).clear(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
                viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon).setImageResource(R.drawable.dummy)
            }

            // Every bound card marks its model as booked, which changes the shared list item
            // itself.
            bookCarModel.isBooked = true

            // The handler captures this bind's model and is replaced on the next bind. The intent
            // passes the id as a string, a booking flag set to true and the adapter's history
            // flag, and FLAG_ACTIVITY_CLEAR_TOP reuses a CarDetailsActivity already in the task by
            // removing the activities above it.
            viewHolder.itemView.setOnClickListener {
                mAdapter.context.startActivity(
                    Intent(mAdapter.context, CarDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, bookCarModel.id.toString())
                        .putExtra(Constants.NOTIFI_BOOK, true)
                        .putExtra(Constants.NOTIFI_HISTORY, mAdapter.isHistory)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
    }
}
