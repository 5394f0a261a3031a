/*
 * Picks the first screen once per launch: either after the delay posted on the main-looper
 * handler, or at once when a new intent arrives. onCreate also starts the presenter's update
 * check. route reads the saved login, builds the list of screens to start, and finishes the
 * splash. The pending post is dropped both on a new intent and on destroy.
 */
package com.alnobex.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alnobex.R
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView

/**
 * The launcher: after SPLASH_TIME_OUT it opens the tabs for a logged-in user, else the log-in
 * screen. A notification's extras are handed on to the screen that reads them.
 */
class SplashActivity : BaseActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val userPresenter = UserPresenter(this)
        // These three callbacks are left empty here, so the update check shows no loading bar or
        // error toast and does not log the user out from this screen.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {}
            override fun onError(reason: String) {}
            override fun onTokenExpired() {}
        })
        userPresenter.checkAppUpdate()
        handler.postDelayed({ route(intent) }, Constants.SPLASH_TIME_OUT.toLong())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Drops the delayed route still waiting from onCreate, so the new intent is routed once
        // instead of twice.
        handler.removeCallbacksAndMessages(null)
        route(intent)
    }

    private fun route(intent: Intent) {
        if (!MyApplication.mAppInstance.prefManager.getLogin()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        val tabs = Intent(this, TabBarActivity::class.java)
        // startActivities starts the list in order, so the chat list lands on top of the tabs and
        // Back from it returns there.
        val screens = arrayListOf(tabs)
        when (intent.getStringExtra("type")) {
            Constants.NOTIFI_BOOK_CAR -> {
                tabs.putExtra("open", 2)
                    .putExtra(Constants.NOTIFI_TYPE, Constants.NOTIFI_BOOK_CAR)
                    .putExtra(Constants.NOTIFI_ID, intent.getStringExtra("data"))
            }
            Constants.NOTIFI_MESSAGE -> {
                val chat = Intent(this, ChatListActivity::class.java)
                // Only the keys that are present are copied; a missing key stays absent from the
                // chat intent.
                for (key in arrayOf("room_id", "sender_id", "receiver_id")) {
                    if (intent.hasExtra(key)) chat.putExtra(key, intent.getStringExtra(key))
                }
                screens.add(chat)
            }
        }
        startActivities(screens.toTypedArray())
        finish()
    }

    override fun onDestroy() {
        // Drops the delayed route if the splash closes before the timeout, so a destroyed screen
        // starts nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
