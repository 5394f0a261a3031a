/*
 * Shows another member's profile and lets the signed-in user block, unblock, report, dial or view
 * the photo of that member. getUserDetails fetches two users through FireHelper.getUser: the
 * viewed member, whose id comes from the intent extra, and the signed-in user. Each callback
 * stores its user and calls setData, so the screen is redrawn as each fetch returns. setData fills
 * the views from mFireUser and sets the block button's label from mSelfUser's block map. The block
 * click handler then reads that label back to choose between blocking and unblocking.
 */
package com.alnobex.activities.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.FireUser
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.stfalcon.imageviewer.StfalconImageViewer
import de.hdodenhof.circleimageview.CircleImageView

class UserDetailsActivity : BaseActivity() {

    lateinit var userPresenter: UserPresenter
    /**
     * The member being viewed. It stays null until its fetch returns, so every click handler
     * reaches it through ?. and does nothing, or shows a toast, before then.
     */
    var mFireUser: FireUser? = null
    /**
     * The signed-in user. It is read only to look up the viewed member in its block map.
     */
    var mSelfUser: FireUser? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        // The spinner starts before any fetch, and is turned off when the viewed member's fetch
        // returns or when no member id is given.
        findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = true
        userPresenter = UserPresenter(this)
        // A report that UserPresenter accepts ends in onSuccess, which shows the message in a
        // dialog and closes this screen when the dialog is dismissed.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@UserDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@UserDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@UserDetailsActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                CustomDialog(this@UserDetailsActivity, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        this@UserDetailsActivity.finish()
                    }
                }).show(message)
            }
        })
        getUserDetails()
        onClick()
    }

    private fun onClick() {

        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.profile)
        findViewById<ImageView>(R.id.mBack).setOnClickListener { onBackPressed() }

        findViewById<SwipeRefreshLayout>(R.id.mRefresh).setOnRefreshListener { getUserDetails() }

        findViewById<CircleImageView>(R.id.mProfileIcon).setOnClickListener {
            // A null member and a missing photo both take this branch, because
            // mFireUser?.profile_pic is null when mFireUser is null.
            if (mFireUser?.profile_pic.isNullOrEmpty()) {
                toast(getString(R.string.no_profile_photo))
                return@setOnClickListener
            }
            // The viewer is given a one-item list, and its loader ignores the item it receives and
            // loads profile_pic again.
            StfalconImageViewer.Builder<String>(
                this,
                listOf(mFireUser?.profile_pic.toString())
            ) { view, _ ->
                Glide.with(this)
                    .load(mFireUser?.profile_pic.toString())
                    .into(view)
            }.show()
        }

        findViewById<ButtonViewRobotoMedium>(R.id.mBlock).setOnClickListener {
            // The button's current text is the only block state this handler uses. Any text other
            // than the block string takes the unblock branch.
            if (findViewById<ButtonViewRobotoMedium>(R.id.mBlock).text == getString(R.string.block_this_member)) {
                mFireUser?.id?.let {
                    FireHelper(this, object : FireListener() {
                        // The result only produces a toast. The label changes only when setData
                        // runs again, for example after a pull-to-refresh fetches mSelfUser again.
                        override fun onSuccess(value: Boolean) {
                            super.onSuccess(value)
                            if (value) {
                                toast(getString(R.string.block_successfully))
                            } else {
                                toast(getString(R.string.something_went_wrong))
                            }
                        }
                    }).blockUser(it)
                }
            } else {
                mFireUser?.id?.let {
                    FireHelper(this, object : FireListener() {
                        override fun onSuccess(value: Boolean) {
                            super.onSuccess(value)
                            if (value) {
                                toast(getString(R.string.unblock_successfully))
                            } else {
                                toast(getString(R.string.something_went_wrong))
                            }
                        }
                    }).unblockUser(it)

                }
            }
        }

        findViewById<RelativeLayout>(R.id.mLayPhone).setOnClickListener {
            mFireUser?.let {
                // Dialling needs both parts, which are joined with no separator. For example, code
                // "+44" and phone "7700" give "tel:+447700".
                if (it.phone_code == null || it.phone == null) {
                    return@let
                }
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + it.phone_code + it.phone)
                startActivity(intent)
            }
        }
    }

    private fun getUserDetails() {
        // Without this extra no member is fetched, so mFireUser stays null and setData can only
        // update the block label.
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            FireHelper(this, object : FireListener() {
                override fun getUser(mFireUser: FireUser?) {
                    super.getUser(mFireUser)
                    findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = false
                    if (mFireUser != null) {
                        this@UserDetailsActivity.mFireUser = mFireUser
                        setData()
                    }
                }
            }).getUser(intent.getStringExtra(Constants.NOTIFI_ID)!!)
        } else {
            findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing = false
        }


        // The signed-in user is fetched on every call, including each refresh, whether or not a
        // member id was given.
        FireHelper(this, object : FireListener() {
            override fun getUser(mFireUser: FireUser?) {
                super.getUser(mFireUser)
                if (mFireUser != null) {
                    this@UserDetailsActivity.mSelfUser = mFireUser
                    setData()
                }
            }
        }).getUser(MyApplication.mAppInstance.firebaseUserId)
    }

    private fun setData() {
        // Nothing in this block clears a view. If a refreshed member comes back with a null field,
        // the text from the previous load stays on screen.
        mFireUser?.let {

            // Contact details are only shown when the member's phone is among the saved contacts
            MyApplication.mAppInstance.prefManager.phoneContact?.let { listPhone ->
                if (it.phone in listPhone) {
                    findViewById<RelativeLayout>(R.id.mLayEmail).apply { visibility = View.VISIBLE }
                    findViewById<RelativeLayout>(R.id.mLayPhone).apply { visibility = View.VISIBLE }
                }
            }

            if (it.gender != null) {
                findViewById<TextViewRobotoMedium>(R.id.mGender).text = it.gender!!
            }

            // The name is written only when both first and last name are present. With either one
            // missing, the layout's text is left unchanged.
            if (it.first_name != null && mFireUser?.last_name != null) {
                findViewById<TextViewRobotoBold>(R.id.mUsername).text = String.format(
                    "%s %s", it.first_name, it.last_name
                )
            }

            if (it.bio != null) {
                findViewById<TextViewRobotoMedium>(R.id.mBio).text = it.bio!!
            } else {
                // A missing bio hides the whole bio section instead of leaving an empty field.
                findViewById<LinearLayout>(R.id.mLayBio).apply {
                    visibility = View.GONE
                }
            }

            if (it.email != null) {
                findViewById<TextViewRobotoMedium>(R.id.mEmail).text = it.email!!
            }

            if (it.phone != null) {
                findViewById<TextViewRobotoMedium>(R.id.mPhone).text = "${it.phone}"
            }


            if (it.profile_pic != null) {
                Glide.with(applicationContext)
                    .load(it.profile_pic)
                    .into(findViewById<CircleImageView>(R.id.mProfileIcon))
            }

            // The report button appears only for members that have a server_id. Each call to
            // setData sets a new click listener, replacing the one before it.
            if (it.server_id != null) {
                findViewById<ButtonViewRobotoMedium>(R.id.mReport).apply {
                    visibility = View.VISIBLE
                }
                findViewById<ButtonViewRobotoMedium>(R.id.mReport).setOnClickListener {
                    CustomDialog(this@UserDetailsActivity, object : CustomDialog.DialogListener() {
                        override fun onReport(mCommnet: String) {
                            super.onReport(mCommnet)
                            // The report is sent under server_id converted to text, together with
                            // the comment the user typed into the dialog.
                            userPresenter.reportUser(mFireUser?.server_id.toString(), mCommnet)

                        }
                    }).showReportDialog("Sample App", getString(R.string.report_member))
                }
            }


        }

        // The label is set only after the signed-in user has loaded. If the viewed member has not
        // loaded yet, the lookup key is the string "null", and the button shows the block label.
        if (mSelfUser != null) {
            if (mSelfUser!!.block.containsKey(mFireUser?.id.toString())) {
                findViewById<ButtonViewRobotoMedium>(R.id.mBlock).text =
                    getString(R.string.unblock_this_member).toString()
            } else {
                findViewById<ButtonViewRobotoMedium>(R.id.mBlock).text =
                    getString(R.string.block_this_member).toString()
            }
        }
    }


}
