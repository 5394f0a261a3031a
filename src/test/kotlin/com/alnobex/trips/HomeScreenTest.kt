/*
 * Signs a seeded member in and checks the Home tab. The greeting depends on the hour of day and
 * the member's name. The background video plays and repeats. Each shortcut tile starts its own
 * screen.
 */
package com.alnobex.trips

import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.findCar.BorrowCar1Activity
import com.alnobex.activities.findRide.FindRide1Activity
import com.alnobex.activities.offerCar.OfferCar1Activity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.activities.profile.WalletCheckPinActivity
import com.alnobex.support.*
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Before
    fun setUp() = useBackend()

    @Test
    fun greetsByTimeAndNameLoopsTheVideoAndOpensEachJob() {
        val tabs = signInAs(seedMember())
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Before 12 the greeting is morning, from 12 to 16 afternoon, and from 17 evening; at
        // 14:00, for example, the afternoon string is expected.
        val greeting = tabs.getString(if (hour < 12) R.string.good_morning else if (hour < 17) R.string.good_afternoon else R.string.good_evening)
        assertEquals("$greeting\nMember", tabs.findViewById<TextView>(R.id.mWelcomeText)!!.text.toString())

        val player = tabs.findViewById<SimpleExoPlayerView>(R.id.mVideoView)!!.player
        // Moves the clock on two seconds so the player has advanced past position 0.
        advanceClock(2000)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue(player.playWhenReady && player.currentPosition > 0)

        tabs.click(R.id.mOfferCar)
        nextActivity(OfferCar1Activity::class.java)
        tabs.click(R.id.mBorrowCar)
        nextActivity(BorrowCar1Activity::class.java)
        tabs.click(R.id.mFindRide)
        nextActivity(FindRide1Activity::class.java)
        tabs.click(R.id.mRecentChat)
        nextActivity(ChatListActivity::class.java)
        tabs.click(R.id.mWallet)
        // The wallet tile goes to the PIN pad, which is awaited rather than taken as the next
        // started activity.
        awaitActivity(WalletCheckPinActivity::class.java)
    }
}
