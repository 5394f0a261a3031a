/*
 * Binds one row of a ListItemAdapter's offer-car list to its view holder, picking a car row or a
 * trailing pager row by position. When the holder's position equals the list size, the row is the
 * slot after the last car. There it shows the loader layout as a page bar, whose Next and Previous
 * buttons pass a page URL to the adapter listener's onMoreData. Otherwise it fills the car fields
 * from the model at that position and opens CarDetailsActivity on tap. The adapter's list, page
 * details, context, listener and isHistory flag are all read from the adapter each time show runs.
 */
package com.alnobex.adapter

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.CarDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants

class ControllerOfferCar(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.OfferCarViewHolder) {
    /**
     * The holder must have a valid adapterPosition no greater than the list size, because any
     * smaller position is used directly as a list index.
     */
    fun show() {

        // The adapter's item count must exceed the list by one for this branch to be reached; for
        // example, with 12 cars, position 12 is the pager row.
        if (mAdapter.mOfferCarList.size == viewHolder.adapterPosition) {
            // Hide the pager row only on the first page when fewer than 10 items were loaded
            if ((mAdapter.mPageDetails == null || mAdapter.mPageDetails?.current_page == "1") && mAdapter.mOfferCarList.size < 10) {
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
            } else {
                // The loader layout serves as the pager bar here, and mDataLay stays hidden
                // because no car sits at this position.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.GONE
                // The label is set only when total and current_page are present; for example,
                // current_page "2" and last_page "5" give "Page 2 of 5", and otherwise the view
                // keeps its earlier text.
                if (mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null) {
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format(
                        "Page %s of %s",
                        mAdapter.mPageDetails?.current_page,
                        mAdapter.mPageDetails?.last_page
                    )
                }
                // The literal text "null" counts as no URL, and Kotlin's equals on a nullable
                // String returns false rather than throwing on null.
                if (mAdapter.mPageDetails?.next_page_url != null && !mAdapter.mPageDetails?.next_page_url.equals("null")) {

                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener {
                        // The URL is read again at click time, so the request uses the adapter's
                        // page details as they are then.
                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url!!)
                    }

                } else {
                    // A disabled button keeps any earlier click listener but does not fire it, and
                    // the grey colour marks it inactive.
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext)
                        .setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
                }



                // Mirrors the Next button, using prev_page_url with the same "null" text rule.
                if (mAdapter.mPageDetails?.prev_page_url != null && !mAdapter.mPageDetails?.prev_page_url.equals("null")) {
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious)
                        .setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))

                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener {

                        mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url!!)
                    }
                } else {
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                    viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious)
                        .setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
                }

            }
        } else {
            // A recycled holder may have been a pager row, so both layouts' visibility is reset on
            // every car bind.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mDataLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
            val mOfferCarModel = mAdapter.mOfferCarList[viewHolder.adapterPosition]
            // A null time or city clears its view; other null fields leave whatever text the view already holds.
            if (mOfferCarModel.time != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDate).text = mOfferCarModel.time
            } else {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDate).text = ""
            }
            if (mOfferCarModel.city != null) {
                // capitalize upper-cases only the first character, so "london" becomes "London".
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mLocation).text = mOfferCarModel.city.toString().capitalize()
            } else {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mLocation).text = ""
            }
            if (mOfferCarModel.name != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mCarName).text = mOfferCarModel.name.toString().capitalize()
            }

            if (mOfferCarModel.body_type != null) {
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mSeats).text = String.format("%s", mOfferCarModel.body_type)
            }
            // The listener captures this row's model, so a tap opens the car bound here.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mTopLay).setOnClickListener {


                // The car id and the adapter's isHistory flag go as extras, and CLEAR_TOP closes
                // any activities above an existing CarDetailsActivity in the task.
                mAdapter.context.startActivity(
                    Intent(mAdapter.context, CarDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, mOfferCarModel.id)
                        .putExtra(Constants.NOTIFI_HISTORY, mAdapter.isHistory)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
    }
}
