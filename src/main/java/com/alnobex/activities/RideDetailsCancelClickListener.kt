/*
 * Asks for confirmation and then removes the ride when the cancel control is tapped. The dialog
 * uses the delete wording for the ride's owner and the cancel wording for anyone else, but
 * pressing OK calls deleteOfferRide in both cases.
 */
package com.alnobex.activities

import android.view.View
import com.alnobex.R
import com.alnobex.customView.CustomDialog

internal class RideDetailsCancelClickListener(private val activity: RideDetailsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val customDialog = CustomDialog(activity.mContext, object : CustomDialog.DialogListener() {
            override fun okClick() {
                super.okClick()
                activity.deleteOfferRide()
            }
        })
        customDialog.show("Afri Ride", if (activity.mIsOwner) activity.getString(R.string.delete_this_ride) else activity.getString(R.string.cancel_this_ride))
    }
}
