/*
 * Shows a dialog-style screen with a title or message from the launching intent and a single OK
 * action. The type, booked flag, title and message extras fill the fields and the text. A title
 * containing "failed" turns the main layout red. OK either just finishes, or, when the booked flag
 * is set, clears the task and reopens the tab bar screen. The back key goes through the same OK
 * handler, so both exits act alike.
 */
package com.alnobex.activities.findCar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.utility.Constants

class BookCarDialogActivity : BaseActivity() {

    private lateinit var mContext: Context
    var mText: String? = null
    var isBooked: Boolean = false
    var mType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_car_dailog)

        mContext = this

        if (intent.hasExtra(Constants.NOTIFI_TYPE)) {
            mType = intent.getStringExtra(Constants.NOTIFI_TYPE)
        }

        if (intent.hasExtra(Constants.NOTIFI_BOOK)) {
            isBooked = intent.getBooleanExtra(Constants.NOTIFI_BOOK, false)
        }

        if (intent.hasExtra(Constants.NOTIFI_TITLE)) {
            mText = intent.getStringExtra(Constants.NOTIFI_TITLE)

            val mTitle: TextViewRobotoBold = findViewById(R.id.mTitle)
            mTitle.text = mText

            // The match is case-sensitive, so a title such as "Failed" keeps the default
            // background.
            if (mText.toString().contains("failed")) {
                val mMainLayout: RelativeLayout = findViewById(R.id.mMainLayout)
                mMainLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red))

            }
        }


        // A non-empty message replaces the title in the same view, so the message is what the user
        // sees when both are sent.
        if (intent.hasExtra(Constants.NOTIFI_MESSAGE)) {
            var mMsg: String? = intent.getStringExtra(Constants.NOTIFI_MESSAGE)
            if (!mMsg.isNullOrEmpty()) {
                val mTitle: TextViewRobotoBold = findViewById(R.id.mTitle)
                mTitle.text = mMsg
            }
        }

        val okButton: ButtonViewRobotoBold = findViewById(R.id.mOk)
        okButton.setOnClickListener {

            if (isBooked) {
                finishAffinity()
                val intent = Intent(mContext, TabBarActivity::class.java).putExtra("open", 2)
                // NEW_TASK combined with CLEAR_TASK starts TabBarActivity as the only activity of
                // a fresh task, with "open" set to 2.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        val okButton: ButtonViewRobotoBold = findViewById(R.id.mOk)
        okButton.callOnClick()
    }
}
