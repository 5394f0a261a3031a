/*
 * Shows a support or contact screen: onCreate picks the target address and title from the
 * launching intent, then onClick fills in the contact labels and wires the buttons. The phone rows
 * open the dialer with that number filled in. The report button emails the typed details, first
 * through a mailto SENDTO intent and then, if no app handles that, through a SEND chooser. The
 * mail subject comes from the displayed title.
 */
package com.alnobex.activities.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.utility.Constants
import kotlinx.android.synthetic.main.activity_support.*

class SupportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        // Only the extra's presence picks the branch. With it, the screen uses the contact email
        // and relabels the button; without it, the support email and title.
        if (intent.hasExtra(Constants.NOTIFI_TITLE)) {
            mTitle.text = intent.getStringExtra(Constants.NOTIFI_TITLE)
            mReport.text = "Send Mail"
            mEMAILID = Constants.CONTACT_EMAIL
        } else {
            mEMAILID = Constants.SUPPORT_EMAIL
            mTitle.text = getString(R.string.support)
        }
        // Must run after mEMAILID is assigned, because onClick reads it at once and an unset
        // lateinit property throws.
        onClick()
    }

    private lateinit var mEMAILID: String
    /*
         * On Click
         * */
    private fun onClick() {
        mEmailId.text = String.format("%s - %s", getString(R.string.email), mEMAILID)
        mLandlineNo.text = String.format(
            "%s - %s",
            getString(R.string.land_line_number),
            Constants.LAND_LINE_PHONE
        )
        mMobileNo.text =
            String.format("%s - %s", getString(R.string.contact_care_number), Constants.SUPPORT_PHONE)
        mChatMobileNo.text =
            String.format(
                "%s - %s",
                getString(R.string.mbira_contact_number),
                Constants.SUPPORT_CHAT_PHONE
            )
        mBack.setOnClickListener {
            onBackPressed()
        }
        mMobileNo.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${Constants.SUPPORT_PHONE}")
            startActivity(intent)
        }
        mChatMobileNo.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${Constants.SUPPORT_CHAT_PHONE}")
            startActivity(intent)
        }
        mReport.setOnClickListener {
            // Empty details only show a toast. Whitespace-only text counts as non-empty.
            if (!TextUtils.isEmpty(mDetials.text.toString())) {
                val i = Intent(Intent.ACTION_SENDTO)
                i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    if (mTitle.text.toString() == getString(R.string.contact_us)) {
                        "Contact Us"
                    } else {
                        "Report Problem"
                    }
                )
                i.putExtra(Intent.EXTRA_TEXT, mDetials.text.toString())
                // With the address in a mailto URI, SENDTO matches only mail handlers.
                i.data = Uri.parse("mailto:$mEMAILID")
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(i)
                } catch (error: ActivityNotFoundException) {
                    val emailIntent = Intent(Intent.ACTION_SEND)

                    emailIntent.type = "text/plain"

                    val to = arrayOf(mEMAILID)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
                    emailIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        if (mTitle.text.toString() == getString(R.string.contact_us)) {
                            "Contact Us"
                        } else {
                            "Report Problem"
                        }
                    )
                    emailIntent.putExtra(Intent.EXTRA_TEXT, mDetials.text.toString())
                    // This replaces the earlier text/plain type, so the chooser lists apps that
                    // accept message/rfc822.
                    emailIntent.type = "message/rfc822"
                    startActivity(Intent.createChooser(emailIntent, "Send mail"))
                }

            } else {
                toast(getString(R.string.fill_text))
            }
        }
    }
}
