/*
 * Binds one row of the car search results held by ListItemAdapter, as either a pagination footer
 * or a car card. show() compares the holder's adapterPosition with the size of mSearchCarList: the
 * position equal to the size becomes the footer, and any lower position indexes the car to
 * display. The footer reads the adapter's mPageDetails to label the page and to enable previous
 * and next buttons that pass a page URL to listener.onMoreData. Car rows fill their text fields,
 * load the first image with Glide, and open a details screen when tapped.
 */
package com.alnobex.adapter

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.CarDetailsActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Holds the adapter, for its shared list, page details, context, formatter and listener, and the
 * holder whose views get filled; show() must run after the holder has a position.
 */
class ControllerSearchCar(var mAdapter: ListItemAdapter, var viewHolder: ListItemAdapter.SearchCarViewHolder) {

    fun show() {
        // The row after the last car is the pagination footer
        if (mAdapter.mSearchCarList.size == viewHolder.adapterPosition) {
            val vView = viewHolder.itemView
            // The footer is hidden entirely when there is only one short page, for example page
            // "1" with 7 cars, since there is nothing to page through.
            if ((mAdapter.mPageDetails == null || mAdapter.mPageDetails?.current_page == "1") && mAdapter.mSearchCarList.size < 10) {
                vView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE
                vView.findViewById<RelativeLayout>(R.id.mDataLay).visibility = View.GONE
                return
            } else
                vView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.VISIBLE
            // Reached only when the footer is kept: the loader container stays visible and the car
            // layout stays hidden.
            vView.findViewById<RelativeLayout>(R.id.mDataLay).visibility = View.GONE
            if (mAdapter.mPageDetails?.total != null && mAdapter.mPageDetails?.current_page != null)
                vView.findViewById<TextViewRobotoLight>(R.id.mPage).text = String.format("Page %s of %s", mAdapter.mPageDetails?.current_page, mAdapter.mPageDetails?.last_page)

            // The URL counts as missing both when it is null and when it is the literal text
            // "null", and either case disables the button.
            if (mAdapter.mPageDetails?.next_page_url != null && mAdapter.mPageDetails?.next_page_url != "null") {
                vView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = true
                vView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                // The lambda reads mPageDetails when the button is clicked, not when the row is
                // bound, so it sends the adapter's page details as they are at click time.
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setOnClickListener { mAdapter.listener.onMoreData(mAdapter.mPageDetails?.next_page_url!!) }
            } else {
                vView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mNext).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }

            // Same null or "null" check as the next button, applied to the previous page URL.
            if (mAdapter.mPageDetails?.prev_page_url != null && mAdapter.mPageDetails?.prev_page_url != "null") {
                vView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = true
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.theme_color_main))
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setOnClickListener { mAdapter.listener.onMoreData(mAdapter.mPageDetails?.prev_page_url!!) }
            } else {
                vView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).isEnabled = false
                viewHolder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPrevious).setTextColor(ContextCompat.getColor(mAdapter.context, R.color.grey_dark))
            }
        } else {
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mDataLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.mLoader).visibility = View.GONE

            // For car rows the position is below the list size, so it indexes the list directly.
            val mRequest = mAdapter.mSearchCarList[viewHolder.adapterPosition]
            // With no images, or a first image without full_url, no load starts and the image view
            // and progress bar are left unchanged.
            if (mRequest.images.isNotEmpty() && mRequest.images[0].full_url != null) {
                Glide.with(mAdapter.context)
                        .load(mRequest.images[0].full_url)
                        .listener(object : RequestListener<Drawable> {
                            // Hides the spinner and returns false, so Glide still shows the ic_car
                            // error drawable on the target.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                viewHolder.itemView.findViewById<ProgressBar>(R.id.mCarImageProgress).visibility = View.GONE
                                return false
                            }

                            // Returning false lets Glide put the loaded drawable into the image
                            // view itself after the spinner is hidden.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                viewHolder.itemView.findViewById<ProgressBar>(R.id.mCarImageProgress).visibility = View.GONE
                                return false
                            }
                        })
                        .apply(RequestOptions().centerCrop().error(R.drawable.ic_car).override(100))
                        .into(viewHolder.itemView.findViewById<ImageView>(R.id.mCarImage))
            }

            if (mRequest.manufacturer != null && mRequest.name != null)
                // Needs both values; for example "Toyota" and "Corolla" become "TOYOTA COROLLA".
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCarName).text = String.format("%s %s", mRequest.manufacturer.toString().toUpperCase(), mRequest.name.toString().toUpperCase())

            if (mRequest.rentPerDay != null && mRequest.currency?.symbol != null)
                // The currency symbol comes first with no space, followed by the rent formatted
                // with the adapter's shared decimalFormat.
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mRentPerDay).text = String.format("%s%s", mRequest.currency?.symbol,
                        mAdapter.decimalFormat.format(mRequest.rentPerDay!!))

            // Only the first letter is upper-cased; a null city clears the text to an empty
            // string.
            if (mRequest.city != null)
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mLocation).text = mRequest.city.toString().capitalize()
            else
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mLocation).text = ""

            if (mRequest.pickupAddress != null)
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mPickUpAddress).text = mRequest.pickupAddress.toString().capitalize()

            if (mRequest.body_type != null)
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mSeat).text = mRequest.body_type.toString().capitalize()

            // A null confirmation leaves the badge as it is; "1" shows it and any other value
            // hides it.
            if (mRequest.confirmation != null) {
                if (mRequest.confirmation == "1") {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mInstantBook).visibility = View.VISIBLE
                } else
                    viewHolder.itemView.findViewById<ImageView>(R.id.mInstantBook).visibility = View.GONE
            }

            if (mRequest.type != null)
                // Maps the type code to a fuel label; an unknown code gives an empty label.
                viewHolder.itemView.findViewById<TextViewRobotoMedium>(R.id.mFuel).text = when (mRequest.type) {
                    "1" -> "Petrol"
                    "2" -> "Diesel"
                    "3" -> "Electric"
                    else -> ""
                }

            // The listener keeps the car bound here and sends its id and a title to
            // CarDetailsActivity; CLEAR_TOP removes activities above an existing instance of that
            // screen in the task.
            viewHolder.itemView.setOnClickListener {
                mAdapter.context.startActivity(Intent(mAdapter.context, CarDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_TITLE, mAdapter.context.getString(R.string.borrow_car_details))
                        .putExtra(Constants.NOTIFI_ID, mRequest.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }
    }
}
