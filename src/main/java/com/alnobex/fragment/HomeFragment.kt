/*
 * Shows the home screen: a greeting that depends on the time of day, buttons that lead to the
 * ride, car, chat and wallet screens, and a bundled video that loops in the background. The media
 * source is built once in onCreateView, while the player is created in onStart and released in
 * onStop. playbackPosition carries the video position across that stop and start cycle. The
 * offer-ride and wallet buttons first ask UserPresenter for data and pick the next screen in its
 * callback, and a posted profile-update string event reruns the greeting setup through EventBus.
 */
package com.alnobex.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.alnobex.R
import com.alnobex.activities.findCar.BorrowCar1Activity
import com.alnobex.activities.findRide.FindRide1Activity
import com.alnobex.activities.offerCar.OfferCar1Activity
import com.alnobex.activities.offerRide.OfferRide1Activity
import com.alnobex.activities.profile.AddCarDetailsActivity
import com.alnobex.activities.profile.WalletCheckPinActivity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.models.CarModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.RawResourceDataSource

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    lateinit var fragmentView: View
    /**
     * Assigned only in initializeExoplayer, so releaseExoplayer in onStop depends on onStart
     * having run first; reading it earlier throws an uninitialized-property error.
     */
    lateinit var simpleExoplayer: SimpleExoPlayer
    /**
     * Stays null until prepareExoplayer runs; initializeExoplayer skips prepare while it is null,
     * so the player then has no media.
     */
    var videoSource: ProgressiveMediaSource? = null
    /**
     * Written just before the player is released and passed to seekTo on the next player, so the
     * video resumes where it stopped rather than restarting.
     */
    private var playbackPosition: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_home, container, false)
        // fragmentView is assigned before these calls because onClick looks up views in it, and
        // the media source has to exist before onStart builds the player.
        prepareExoplayer()
        onClick()
        return fragmentView
    }

    private fun onClick() {

        // Runs only when the fragment is attached to an activity; if activity is null the greeting
        // is skipped, but the click listeners below are still set.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                //set Welcome Text
                val userName = MyApplication.mAppInstance.prefManager.firstName
                val cal = Calendar.getInstance()
                val value = cal.get(Calendar.HOUR_OF_DAY)
                // Hours come from the 24-hour clock: 9 gives morning, 14 gives afternoon, and 17
                // through 23 fall to evening.
                when (value) {
                    in 0..11 -> {
                        fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).text =
                                String.format("%s\n%s", getString(R.string.good_morning), userName)
                    }
                    in 12..16 -> {
                        fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).text =
                                String.format("%s\n%s", getString(R.string.good_afternoon), userName)
                    }
                    else -> {
                        fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).text =
                                String.format("%s\n%s", getString(R.string.good_evening), userName)
                    }

                }


                //Set text size according to length
                userName?.let {
                    // The first matching branch wins, so a length of 12 gets 22F and 13 to 20 get
                    // 18F, while "Alexander" (9 characters) gets 23F. Names longer than 20
                    // characters, or a null name, leave the size unchanged.
                    when (it.count()) {
                        0, 1, 2, 3, 4, 5 -> {
                            fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).textSize = 24F
                        }
                        6, 7, 8, 9 -> {
                            fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).textSize = 23F
                        }
                        10, 11, 12 -> {
                            fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).textSize = 22F
                        }

                        in 12..20 -> {
                            fragmentView.findViewById<TextViewRobotoBold>(R.id.mWelcomeText).textSize = 18F
                        }
                    }
                }
            }
        })


        //Offer a ride
        fragmentView.findViewById<ButtonViewRobotoBold>(R.id.mOfferRide).setOnClickListener {
            // Whether the offer-ride flow or the add-car prompt opens depends on the presenter's
            // asynchronous car lookup.
            checkCarDetails()
        }

        //Find a ride
        fragmentView.findViewById<ButtonViewRobotoBold>(R.id.mFindRide).setOnClickListener {
            startActivity(Intent(activity, FindRide1Activity::class.java))
        }

        // Offer a car
        fragmentView.findViewById<ButtonViewRobotoBold>(R.id.mOfferCar).setOnClickListener {
            startActivity(Intent(activity, OfferCar1Activity::class.java).putExtra("isEdit", false))
        }

        //Borrow a car
        fragmentView.findViewById<ButtonViewRobotoBold>(R.id.mBorrowCar).setOnClickListener {
            startActivity(Intent(activity, BorrowCar1Activity::class.java))
        }

        // Recent chat
        fragmentView.findViewById<RelativeLayout>(R.id.mRecentChat).setOnClickListener {
            startActivity(Intent(activity, ChatListActivity::class.java))
        }

        // Wallet
        fragmentView.findViewById<RelativeLayout>(R.id.mWallet).setOnClickListener {
            // Only the "ZA" country code reaches the wallet PIN check; every other code just shows
            // a toast.
            if (MyApplication.mAppInstance.prefManager.countryISO == "ZA")
                walletHasPin()
            else
                toast("coming soon")
        }

        // Entertainment
        fragmentView.findViewById<RelativeLayout>(R.id.mEntertainment).setOnClickListener {
            toast("Entertainment coming soon")
        }
    }

    private fun checkCarDetails() {
        // A new presenter is created for each tap, and its view forwards errors, loading state and
        // token expiry to the fragment's own handlers.
        val userPresenter = UserPresenter(activity!!)
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                this@HomeFragment.onError(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                this@HomeFragment.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                this@HomeFragment.onTokenExpired()
            }

            override fun onCarModel(mCarModel: CarModel?) {
                super.onCarModel(mCarModel)
                // With no car on record, a dialog asks the user to add one and its OK button opens
                // AddCarDetailsActivity; with a car, the offer-ride flow starts directly.
                if (mCarModel == null) {
                    CustomDialog(
                            activity!!,
                            object : CustomDialog.DialogListener() {
                                override fun okClick() {
                                    super.okClick()
                                    startActivity(Intent(activity!!, AddCarDetailsActivity::class.java))
                                }
                            }).show(getString(R.string.add_car))

                } else {
                    startActivity(Intent(activity, OfferRide1Activity::class.java))
                }
            }

        })
        userPresenter.getCarDetails()
    }

    private fun walletHasPin() {
        val userPresenter = UserPresenter(activity!!)
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                this@HomeFragment.onError(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                this@HomeFragment.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                this@HomeFragment.onTokenExpired()
            }

            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                // Only a Boolean result opens the PIN screen, and that value is passed on as the
                // NOTIFI_NEW_PIN extra; results of any other type are ignored.
                if (model is Boolean) {
                    startActivity(
                            Intent(activity, WalletCheckPinActivity::class.java)
                                    .putExtra(Constants.NOTIFI_NEW_PIN, model)
                    )
                }
            }
        })
        userPresenter.walletHasPin()
    }

    //Eventbus
    override fun onStart() {
        super.onStart()
        initializeExoplayer()
        // onStart runs each time the fragment becomes visible, but unregistering happens only in
        // onDestroy, so this check stops a second registration.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onDestroy()

    }

    // Called when a String event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: String) {
        // Only the profile-update event is handled. Calling onClick again refreshes the greeting
        // with the new name and reattaches the same click listeners.
        when (messageEvent) {
            Constants.NOTIFI_PROFILE_UPDATE ->
                //set Welcome Text
                onClick()
        }
    }
    //Eventbus


    override fun onStop() {
        // The position is saved and the player released on every stop; onStart later creates a
        // fresh player.
        releaseExoplayer()
        super.onStop()
    }

    private fun initializeExoplayer() {
        // Each call builds a new player because the previous one was released in onStop.
        simpleExoplayer = ExoPlayerFactory.newSimpleInstance(context!!, DefaultTrackSelector())

        if (videoSource != null)
            simpleExoplayer.prepare(videoSource!!)

        fragmentView.findViewById<SimpleExoPlayerView>(R.id.mVideoView).player = simpleExoplayer
        // Sets playback to 0.9 times normal speed, and REPEAT_MODE_ONE below loops the single clip
        // endlessly.
        val simpleExoPlayer = PlaybackParameters(0.9f)
        simpleExoplayer.playbackParameters = simpleExoPlayer
        simpleExoplayer.repeatMode = Player.REPEAT_MODE_ONE

        simpleExoplayer.seekTo(playbackPosition)
        simpleExoplayer.playWhenReady = true
    }

    private fun prepareExoplayer() {
        val dataSource: RawResourceDataSource = RawResourceDataSource(context)
        // The source is opened here only to read its uri, then closed. Opening it sets
        // dataSource.uri, which is kept below to build the media source.
        dataSource.open(DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.video)))
        val uri = dataSource.uri
        dataSource.close()

        // Factory that always hands out the same raw resource source
        val factory = object : DataSource.Factory {
            // Every request gets this same instance rather than a new source.
            override fun createDataSource(): RawResourceDataSource {
                return dataSource
            }
        }

        // Built from the uri read while the source was open, so the player fetches the raw video
        // through the shared data source from the factory.
        videoSource = ProgressiveMediaSource.Factory(factory).createMediaSource(uri)
    }

    private fun releaseExoplayer() {
        // Read before release, since the position would not be usable from the player after it has
        // been released.
        playbackPosition = simpleExoplayer.currentPosition
        simpleExoplayer.release()
    }
}
