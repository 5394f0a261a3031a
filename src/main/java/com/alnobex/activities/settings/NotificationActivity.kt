/*
 * Shows a screen with a back button and a share button that sends a plain-text message to
 * whichever app the user picks. It also turns a payment result delivered to this activity into a
 * booking-outcome dialog screen. The payment branch runs only when the result arrives under the
 * payment request code, and other request codes get only the base-class handling.
 */
package com.alnobex.activities.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants

class NotificationActivity : BaseActivity() {

    val userPresenter: UserPresenter = UserPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.share_title)
        // The back icon calls onBackPressed, so it acts the same as the system back key.
        findViewById<ImageView>(R.id.mBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<ButtonViewRobotoMedium>(R.id.mShareNow).setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey check out my app Alnobex at: https://play.google.com/store/apps/details?id=com.alnobex"
            )
            // Setting the MIME type lets the system match only apps that accept plain text for
            // ACTION_SEND.
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }
    }


    private fun onClick() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both outcomes open the same dialog activity with the booked-car type, and only the
        // booked flag and title differ. Any result code other than RESULT_OK takes the failure
        // branch, including RESULT_CANCELED when the user backs out.
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The success title joins the two strings with a newline, so the dialog shows the
                // payment message on one line and the confirmation below it.
                startActivity(
                        Intent(this, BookCarDialogActivity::class.java)
                                .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                                .putExtra(Constants.NOTIFI_BOOK, true)
                                .putExtra(Constants.NOTIFI_TITLE, String.format("%s\n%s", getString(R.string.payment_successfully), getString(R.string.car_book_confirm)))
                )
            } else {
                startActivity(
                        Intent(this, BookCarDialogActivity::class.java)
                                .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                                .putExtra(Constants.NOTIFI_BOOK, false)
                                .putExtra(Constants.NOTIFI_TITLE, String.format("%s", getString(R.string.payment_failed)))
                )
            }
        }
    }

}
