/*
 * Takes the comment typed in the report dialog and sends it as a report against the current ride.
 * Each report creates a new UserPresenter with its own view, which passes token expiry, loading
 * state and errors on to the activity. On success it shows the returned message in a dialog, and
 * dismissing that dialog closes the activity.
 */
package com.alnobex.activities

import com.alnobex.customView.CustomDialog
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView

internal class RideDetailsReportListener(private val activity: RideDetailsActivity) : CustomDialog.DialogListener() {
    override fun onReport(mCommnet: String) {
        super.onReport(mCommnet)
        // This is a separate instance from activity.userPresenter, so these report callbacks stay
        // apart from the screen's main view.
        val userPresenter = UserPresenter(activity.mContext)
        userPresenter.setView(object : IUserView() {
            override fun onTokenExpired() {
                activity.onTokenExpired()
            }

            override fun enableLoadingBar(enable: Boolean) {
                activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                activity.onError(reason)
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                CustomDialog(activity.mContext, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        activity.finish()
                    }
                }).show(message)
            }
        })
        userPresenter.reportRide(activity.model.ride_id.toString(), mCommnet)
    }
}
