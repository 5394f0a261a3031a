/*
 * Builds the four tab fragments once and swaps the selected one into mContainer; the tab picked
 * first comes from the "open" extra. The presenter's view hands loading, errors and token expiry
 * to BaseActivity and ends the session on a successful logout or account deletion. Logout and
 * deletion run only after the user confirms in a dialog. onCreate also sends the push token on,
 * and picker results are passed on to the profile tab.
 */
package com.alnobex.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alnobex.R
import com.alnobex.activities.settings.NotificationActivity
import com.alnobex.activities.settings.ProfileActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.fragment.ActivitiesFragment
import com.alnobex.fragment.HomeFragment
import com.alnobex.fragment.ProfileFragment
import com.alnobex.fragment.ShareFragment
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_tab_bar.*

/**
 * The home screen after log-in: Home, Notifications, Activities and Profile as tabs. The Int extra
 * "open" picks the tab (2 = Activities); a notification's NOTIFI_TYPE / NOTIFI_ID go on to the
 * Activities tab.
 */
class TabBarActivity : BaseActivity() {
    private val userPresenter = UserPresenter(this)
    private lateinit var tabs: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_bar)
        // The super@TabBarActivity calls reach the activity's own handlers; a plain call inside
        // this object would call the object's override again.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                super@TabBarActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                super@TabBarActivity.onError(reason)
            }

            override fun onTokenExpired() {
                super@TabBarActivity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                // Either success gets the same teardown as a refused token: prefs cleared, task
                // cleared and the log-in screen opened.
                if (message == Constants.LOGOUT || message == "delete_account") {
                    super@TabBarActivity.onTokenExpired()
                }
            }
        })
        val activities = ActivitiesFragment()
        // All the intent's extras, "open" included, become the fragment's arguments, but only when
        // a notification type is present.
        if (intent.hasExtra(Constants.NOTIFI_TYPE)) activities.arguments = intent.extras
        tabs = listOf(HomeFragment(), ShareFragment(), activities, ProfileFragment())
        // Tabs are added unselected, so no tab is selected before the listener exists; the select
        // call below then fires onTabSelected for the first tab shown.
        for (title in resources.getStringArray(R.array.tab_titles)) mTabLayout.addTab(mTabLayout.newTab().setText(title), false)
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The same fragment instance from tabs is put back on each selection; it is never
                // rebuilt.
                supportFragmentManager.beginTransaction().replace(R.id.mContainer, tabs[tab.position]).commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Out-of-range values are clamped: an "open" of 7 selects tab 3, -1 selects tab 0, and no
        // extra means 0.
        mTabLayout.getTabAt(intent.getIntExtra("open", 0).coerceIn(0, tabs.size - 1))!!.select()

        mSettings.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)) }
        mShareApp.setOnClickListener { startActivity(Intent(this, NotificationActivity::class.java)) }
        mLogout.setOnClickListener {
            CustomDialog(this, object : CustomDialog.DialogListener() {
                // Runs only if the user presses OK in the confirm dialog.
                override fun okClick() = userPresenter.logout()
            }).show(getString(R.string.logout), getString(R.string.logout_message))
        }
        mDeleteAccount.setOnClickListener {
            CustomDialog(this, object : CustomDialog.DialogListener() {
                override fun okClick() = userPresenter.deleteAccount()
            }).show(getString(R.string.delete_account), getString(R.string.delete_account_message))
        }
        getFCMToken()
    }

    // The push token goes to the server and to the user's Firebase record.
    fun getFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // Only a successful task with a non-null result is sent; a failure is dropped without
            // notice.
            if (it.isSuccessful && it.result != null) {
                userPresenter.updateFirebaseToken(it.result!!)
                FireHelper(this, null).sendFCMToken(it.result!!)
            }
        }
    }

    // ProfileFragment starts its picker and cropper from this activity, so their results land here.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // tabs[3] has to stay the ProfileFragment, or the cast below throws; while it is not
        // attached, the result is not passed on.
        super.onActivityResult(requestCode, resultCode, data)
        (tabs[3] as ProfileFragment).takeIf { it.isAdded }?.onActivityResult(requestCode, resultCode, data)
    }
}
