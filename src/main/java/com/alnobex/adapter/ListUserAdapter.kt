/*
 * Lists borrowers, each with a name, photo and star rating, taken from either a car-booking list
 * or a ride-booking list. The item count comes from the car list whenever it is non-null. Tapping
 * a row opens ProfileActivity with that row's booking model as an extra, under a key that depends
 * on which list it came from.
 */
package com.alnobex.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.activities.ProfileActivity
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.utility.Constants
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.item_list_user.view.*

import java.util.ArrayList

class ListUserAdapter(private val context: Context,
                      var mBookCarList: ArrayList<BookCarModel>?,
                      var mBookRideList: ArrayList<BookRideModel>?) :
    RecyclerView.Adapter<ListUserAdapter.ViewHolder>() {

    /**
     * At least one list must be non-null, because with both null the !! throws.
     */
    override fun getItemCount(): Int {
        return if (mBookCarList != null) {
            mBookCarList!!.size
        } else {
            mBookRideList!!.size
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_list_user, null))
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {

        // No divider above the first row
        if (i == 0) {
            holder.itemView.mDivider.visibility = View.GONE
        } else {
            holder.itemView.mDivider.visibility = View.VISIBLE
        }

        // The two blocks are independent, so whichever list is non-null supplies the row.
        if(mBookCarList != null) {
            val mModel = mBookCarList!![i]

            holder.itemView.mRiderName.text = String.format("%s %s", mModel.borrower?.first_name, mModel.borrower?.last_name)
            // Loads the profile picture center-cropped and sized to 100 pixels, and shows the
            // dummy drawable if the load fails.
            Glide.with(context).load(mModel.borrower?.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100)).into(holder.itemView.mRiderImage)
            // Reset first because row views are recycled, so a failed parse does not keep the
            // previous row's rating.
            holder.itemView.mRiderRating.rating = 0f
            try {
                // A null borrower or rating becomes the text "null", which fails to parse. The
                // exception is ignored and the rating stays at zero.
                holder.itemView.mRiderRating.rating = mModel.borrower?.rating.toString().toFloat()
            } catch (e: java.lang.Exception) {}

            holder.itemView.setOnClickListener {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ProfileActivity in the task and
                // closes the activities above it.
                context.startActivity(Intent(context, ProfileActivity::class.java).putExtra(Constants.NOTIFI_BOOK_CAR_MODEL, mModel).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }

        if(mBookRideList != null) {
            val mModel = mBookRideList!![i]

            holder.itemView.mRiderName.text = String.format("%s %s", mModel.borrower?.first_name, mModel.borrower?.last_name)
            Glide.with(context).load(mModel.borrower?.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100)).into(holder.itemView.mRiderImage)
            holder.itemView.mRiderRating.rating = 0f
            // Runs only when a rating is present, and a failed conversion is ignored, so the
            // rating stays at zero.
            mModel.borrower?.rating?.let { rating ->
                try {
                    holder.itemView.mRiderRating.rating = rating.toFloat()
                } catch (e: java.lang.Exception) {}
            }

            holder.itemView.setOnClickListener {
                // Passes the ride model under the ride key, so ProfileActivity can tell which kind
                // of booking it got.
                context.startActivity(Intent(context, ProfileActivity::class.java).putExtra(Constants.NOTIFI_BOOK_RIDE_MODEL, mModel).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }
    }

    /**
     * Holds no fields, and binds reach the row's views through synthetic lookups on itemView.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
