/*
 * Follows a car owner from a booking list to a borrower's profile and through each action there:
 * dialing, starting a chat, reporting and cancelling the booking. The booking is written straight
 * into the server store under its lock. The car is serialised with the store's carJson, so the
 * screen receives bookings in the form the app parses. After cancellation the booking's status
 * must change and the borrower's balance must show the 100 that was paid.
 */
package com.alnobex.profile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.BOOKED
import backend.CANCELLED
import backend.CarBooking
import backend.CarOffer
import backend.DAY
import com.alnobex.R
import com.alnobex.activities.ListUsersActivity
import com.alnobex.activities.ProfileActivity
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.models.OfferCarModel
import com.alnobex.support.TestBackend
import com.alnobex.support.click
import com.alnobex.support.logInToTabs
import com.alnobex.support.nextActivity
import com.alnobex.support.onServer
import com.alnobex.support.seedMember
import com.alnobex.support.text
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class MemberProfileTest {
    @Before
    fun setUp() = useBackend()

    @Test
    fun theOwnerReportsDialsChatsWithAndCancelsABorrower() {
        val owner = seedMember()
        val borrower = seedMember()
        val store = TestBackend.server.store
        // A paid booking of the owner's car, three days ahead, as the server holds it.
        val (booking, carJson) = synchronized(store) {
            val car = CarOffer(store.nextId(), owner.onServer().id, store.now()).also {
                it.fields.putAll(mapOf("name" to "Polo", "rent_per_day" to "100", "city" to "Durban", "pickup_location" to "Durban"))
                store.cars[it.id] = it
            }
            // The booking starts three DAY units after the store's clock and lasts one more, so it
            // is still ahead when cancelled.
            val start = store.now() + 3 * DAY
            val b = CarBooking(store.nextId(), car.id, borrower.onServer().id, store.now(), start, start + DAY).also {
                // Status BOOKED, a total of 100 and a payment id make it a paid booking; that
                // total is what the borrower's balance must reach after cancellation.
                it.status = BOOKED; it.total = 100.0; it.paymentId = "test"; it.startText = "in three days"; it.endText = "in four days"
                store.carBookings[it.id] = it
            }
            b to store.carJson(car, owner.onServer(), TestBackend.baseUrl.removeSuffix("api/")).toString()
        }
        logInToTabs(owner)
        // The car screen hands its bookings to the list of users, as CarDetailsActivity does.
        val offer = Gson().fromJson(carJson, OfferCarModel::class.java)
        val list = Robolectric.buildActivity(ListUsersActivity::class.java, Intent(MyApplication.mAppInstance, ListUsersActivity::class.java)
            .putExtra(Constants.NOTIFI_BOOK_CAR_LIST, offer.booking as Serializable)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        // measure(0, 0) followed by a 1080 by 1920 layout makes the RecyclerView create its first
        // row so it can be clicked.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val profile = nextActivity(ProfileActivity::class.java)
        assertEquals("Member ${borrower.onServer().lastName}", profile.text(R.id.mUsername))

        profile.click(R.id.mLayPhone)
        val dial = shadowOf(MyApplication.mAppInstance).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent must carry the borrower's phone as tel:+ followed by code and number
        // with no separator.
        assertEquals("tel:+${borrower.phoneCode}${borrower.phone}", dial.dataString)

        profile.click(R.id.mChat)
        val chat = shadowOf(MyApplication.mAppInstance).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(borrower.onServer().fireId, chat.getStringExtra(Constants.NOTIFI_FIREUSER_ID))

        profile.click(R.id.mReport)
        val reportDialog = ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.mCommentReport)!!.setText("Left the car dirty")
            findViewById<View>(R.id.mReport)!!.performClick()
        }
        // the server's answer shows in its own dialog once it reaches the screen
        waitFor { synchronized(store) { store.reports.any { it.targetId == borrower.onServer().id.toString() } } && ShadowDialog.getLatestDialog() !== reportDialog }

        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.mCancelBooking)!!.visibility)
        profile.click(R.id.mCancelBooking)
        // mOk in the confirmation dialog starts the cancellation; idling the looper runs posted
        // work, and waitFor then polls the same booking object until the server marks it
        // CANCELLED.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mOk)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { booking.status == CANCELLED }
        assertEquals(100.0, borrower.onServer().balance, 0.001)
    }
}
