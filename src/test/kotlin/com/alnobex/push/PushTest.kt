/*
 * Checks what push messages do once a member is logged in: a chat push, a booking push and a
 * wallet push. It also checks that logging in stores the device token on the server and in
 * Firebase. deliverPush posts the message, and tapNotification replays the newest notification's
 * intent through SplashActivity. started drains every activity start recorded since its last call,
 * so each test reads only the screens its own step opened.
 */
package com.alnobex.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.CarDetailsActivity
import com.alnobex.activities.SplashActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.profile.WalletActivity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.support.advanceClock
import com.alnobex.support.deliverPush
import com.alnobex.support.logInOnScreen
import com.alnobex.support.nextActivity
import com.alnobex.support.record
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.fragment.ActivitiesFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = MyApplication.mAppInstance

    @Before
    fun setUp() = useBackend()

    /** The activities the app started since the last look, oldest first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /**
     * Starts made by logging in are cleared so the tests see only what the push and its
     * notification cause.
     */
    private fun loggedIn() = seedMember().also { logInOnScreen(it); shadowOf(app).clearNextStartedActivities() }

    /** Taps the newest notification in the tray: its SplashActivity intent is started and the splash routes on. */
    private fun tapNotification(): SplashActivity {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The content intent's saved Intent is what a tap would start, and it must target
        // SplashActivity.
        val tapped = shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tapped.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tapped).setup().get()
        // Moving the clock by SPLASH_TIME_OUT lets the splash's delayed routing run before the
        // caller reads the started screens.
        advanceClock(Constants.SPLASH_TIME_OUT.toLong())
        return splash
    }

    @Test
    fun chatMessagePushOpensTheChatFromItsNotification() {
        loggedIn()
        deliverPush(mapOf("type" to Constants.NOTIFI_MESSAGE, "room_id" to "room1", "sender_id" to "friend1", "receiver_id" to "me"),
            "Member", "Hello there")
        tapNotification()
        val screens = started()
        // A chat push routes the splash to the tabs and then to the chat list, in that order.
        assertEquals(listOf(TabBarActivity::class.java.name, ChatListActivity::class.java.name), screens.map { it.component!!.className })
        // Building the chat list with its own intent makes it pass straight on to ChatActivity,
        // carrying the sender_id from the push as NOTIFI_FIREUSER_ID.
        Robolectric.buildActivity(ChatListActivity::class.java, screens[1]).setup()
        val chat = started().first()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("friend1", chat.getStringExtra(Constants.NOTIFI_FIREUSER_ID))
    }

    @Test
    fun bookingPushOpensTheTrips() {
        loggedIn()
        deliverPush(mapOf("type" to Constants.NOTIFI_BOOK_CAR, "data" to "42"), "Booking", "Your car was booked")
        tapNotification()
        val screens = started()
        // A booking push starts only the tabs; once built, they show ActivitiesFragment, which
        // then opens the car details with the push's data value as NOTIFI_ID.
        val tabs = Robolectric.buildActivity(TabBarActivity::class.java, screens.single()).setup().get()
        assertTrue(tabs.supportFragmentManager.findFragmentById(R.id.mContainer) is ActivitiesFragment)
        val details = started().single()
        assertEquals(CarDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("42", details.getStringExtra(Constants.NOTIFI_ID))
    }

    @Test
    fun walletPushReloadsTheOpenWallet() {
        val me = loggedIn()
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val money = wallet.findViewById<TextView>(R.id.mWalletMoney)!!
        // The first balance must be on screen before the server record changes, so the later wait
        // can only pass through a reload caused by the wallet push.
        waitFor { money.text.isNotEmpty() }
        me.record().balance = 75.5
        deliverPush(mapOf("type" to Constants.NOTIFI_WALLET), "Wallet", "You received money")
        waitFor { money.text.toString().contains("75.5") }
    }

    @Test
    fun logInSendsTheDeviceTokenToTheServerAndTheFirebaseRecord() {
        val me = seedMember()
        logInOnScreen(me)
        nextActivity(TabBarActivity::class.java)
        // The same token must reach both the member's server record and the fcm_token node under
        // the member's Firebase user.
        val token = FirebaseMessaging.getInstance().token.result
        waitFor { me.record().pushToken == token }
        var stored: Any? = null
        FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(me.record().fireId).child("fcm_token")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { stored = snapshot.value }
                // A cancelled read leaves stored null, so the wait below does not pass.
                override fun onCancelled(error: DatabaseError) {}
            })
        waitFor { stored != null }
        assertEquals(token, stored)
        assertTrue(app.prefManager.getLogin())
    }
}
