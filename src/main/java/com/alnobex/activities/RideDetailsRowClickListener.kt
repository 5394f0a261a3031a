/*
 * Opens the profile screen for one booking row: a tap turns on the activity's loading bar, then
 * starts ProfileActivity with that row's BookRideModel and FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.alnobex.activities

import android.content.Intent
import android.view.View
import com.alnobex.models.BookRideModel
import com.alnobex.utility.Constants

internal class RideDetailsRowClickListener(private val bookRideModel: BookRideModel, private val activity: RideDetailsActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.enableLoadingBar(true)
        activity.startActivity(Intent(activity.mContext, ProfileActivity::class.java)
                .putExtra(Constants.NOTIFI_BOOK_RIDE_MODEL, bookRideModel)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
}
