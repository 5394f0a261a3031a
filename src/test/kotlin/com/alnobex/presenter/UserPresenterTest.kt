/*
 * Exercises presenter calls end to end: each test logs a seeded member in, runs one presenter
 * method inside present, and waits for the named view callback, checking its first argument. The
 * callback data is then compared with what the test backend's store recorded, so each test checks
 * both the client result and the server state. setUp must point the app at the backend before
 * anything else runs. Several tests log a second member in midway, so later calls act as that
 * member.
 */
package com.alnobex.presenter

import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.fragment.CallLogFragment
import com.alnobex.models.CallLogModel
import com.alnobex.models.FireUser
import com.alnobex.models.ImageModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.UserModel
import com.alnobex.support.Member
import com.alnobex.support.TestBackend
import com.alnobex.support.logInThroughPresenter
import com.alnobex.support.present
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.support.watchApi
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Each presenter family driven through ApiService against the backend stand-in, checked at the IUserView callback. */
@RunWith(RobolectricTestRunner::class)
class UserPresenterTest {
    /**
     * Both are getters, not stored values, so they are read again on every access instead of being
     * captured when the test object is built, and they reflect what setUp prepared.
     */
    private val app get() = MyApplication.mAppInstance
    private val store get() = TestBackend.server.store

    @Before
    fun setUp() = useBackend()

    /**
     * Writes a fixed eight-byte payload to a file in the app cache and returns its file Uri as a
     * string, giving uploads a real local file; calling it again with the same name overwrites
     * that file.
     */
    private fun photo(name: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70)) }).toString()

    /**
     * Finds the id the server gave a seeded member by matching on email; first throws
     * NoSuchElementException if no stored user has that email, and if several match, the first in
     * the map's iteration order wins.
     */
    private fun serverId(m: Member) = store.users.values.first { it.email == m.email }.id.toString()

    @Test
    fun accountLogInThenNewProfilePictureIsSavedOnce() {
        val member = seedMember()
        val me = logInThroughPresenter(member)
        assertEquals(member.email, me.email)
        val view = present { updateProfileImage(UserModel().apply { profile_pic = photo("face.jpg") }) }
        assertEquals("Profile updated successfully", view.await("onSuccess")[0])
        // The stored path is read back through the id the log-in returned; the next assertion then
        // requires exactly one onUserModel callback carrying that same path, so an extra or stale
        // update event fails the list comparison.
        val saved = store.users[me.id!!.toInt()]!!.profilePic
        assertTrue(saved.endsWith("face.jpg"))
        assertEquals(listOf(saved), view.events.filter { it.first == "onUserModel" }.map { (it.second[0] as UserModel).profile_pic })
    }

    @Test
    fun ridesOfferedRideIsListedAndReportedAsARide() {
        logInThroughPresenter(seedMember())
        val ride = OfferRideModel().apply {
            source_location = "Cape Town"; source_city = "Cape Town"; destination_location = "Stellenbosch"; destination_city = "Stellenbosch"
            seats = "3"; rent_per_seat = "50"; weekly = "0"; ride_type = "1"; confirmation = "1"; women_only = "0"
            // The start is now plus 86 400 000 ms, one day, so the ride lies in the future; the US
            // locale keeps digits and separators the same whatever the host locale is.
            start_date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() + 86_400_000))
        }
        assertEquals("Ride offered successfully", present { offerRideBooking(ride) }.await("onSuccess")[0])
        @Suppress("UNCHECKED_CAST")
        val listed = present { listOfferRide() }.await("onOfferRideList")[0] as List<OfferRideModel>
        assertEquals(listOf("Stellenbosch"), listed.map { it.destination_location })

        // A second member logs in so the report is filed by someone other than the one who offered
        // the ride; the newest report in the store must then have kind ride and the listed ride's
        // id.
        logInThroughPresenter(seedMember())
        present { reportRide(listed[0].ride_id!!, "The driver never came") }.await("onSuccess")
        assertEquals(listOf("ride", listed[0].ride_id), store.reports.last().let { listOf(it.kind, it.targetId) })
    }

    @Test
    fun carsOfferedCarWithPhotoIsListed() {
        logInThroughPresenter(seedMember())
        val car = OfferCarModel().apply {
            body_type = "Sedan"; gear_type = "Manual"; name = "Polo Vivo"; rentPerDay = 350.0; manufacturer = "VW"; manufacturerYear = "2019"
            registrationNumber = "CA 123-456"; pickupAddress = "Cape Town"; pickupLatitude = "-33.92"; pickupLongitude = "18.42"
            returnAddress = "Cape Town"; returnLatitude = "-33.92"; returnLongitude = "18.42"; kilometerReading = "42000"; city = "Cape Town"
            otherDetails = "Air conditioning"; type = "1"; confirmation = "1"; is_driver = "1"
            images.add(ImageModel().apply { full_url = photo("car.jpg") })
        }
        // app is passed as the context for the upload; the listing must then return the single car
        // with its daily rent and exactly one image, the one added above.
        assertEquals("Car offered successfully", present { offerYourCar(app, car) }.await("onSuccess")[0])
        @Suppress("UNCHECKED_CAST")
        val listed = present { listOfferCar() }.await("onOfferCarList")[0] as List<OfferCarModel>
        assertEquals(listOf("Polo Vivo"), listed.map { it.name })
        assertEquals(350.0, listed[0].rentPerDay)
        assertEquals(1, listed[0].images.size)
    }

    @Test
    fun walletPinIsSetOnceThenChecked() {
        logInThroughPresenter(seedMember())
        // Order matters: the first check runs before any PIN exists, a wrong PIN must give false
        // rather than an error, and the later walletNewPin call fails only because this one
        // succeeded.
        assertEquals(false, present { walletHasPin() }.await("onSuccess")[0])
        assertEquals(true, present { walletNewPin("4321") }.await("onSuccess")[0])
        assertEquals(true, present { walletHasPin() }.await("onSuccess")[0])
        assertEquals(false, present { walletVerifyPin("1111") }.await("onSuccess")[0])
        assertEquals(true, present { walletVerifyPin("4321") }.await("onSuccess")[0])
        // A `status: false` reply reaches onError with the server's message.
        assertEquals("A PIN is already set", present { walletNewPin("5555") }.await("onError")[0])
    }

    @Test
    fun aTokenTheServerNoLongerKnowsEndsTheSession() {
        logInThroughPresenter(seedMember())
        // Overwriting the saved access token after a good log-in leaves a token the server never
        // issued, so the next authorised call must end in onTokenExpired instead of onSuccess or
        // onError.
        app.prefManager.setAccessToken("expired-token")
        present { walletHasPin() }.await("onTokenExpired")
    }

    @Test
    fun chatUsersFoundByPhoneAndTheirCallLogged() {
        val friend = seedMember()
        val me = logInThroughPresenter(seedMember())
        @Suppress("UNCHECKED_CAST")
        val users = present { getChatUserList(setOf("+${friend.phoneCode}${friend.phone}", "+1555000111")) }.await("onUserList")[0] as List<FireUser>
        assertEquals(listOf(serverId(friend)), users.map { it.server_id })
        // Call type "2" is sent here and must come back on the single log entry, paired with the
        // friend as receiver.
        present { initCall(me.id!!, users[0].server_id!!, "room-1", "call-1", "2") }.await("onSuccess")
        @Suppress("UNCHECKED_CAST")
        val logs = present { getCallLog() }.await("onCallLogList")[0] as List<CallLogModel>
        assertEquals(listOf(serverId(friend) to "2"), logs.map { it.receiver!!.id to it.call_type })
    }

    @Test
    fun callLogScreenStopsAskingAfterTheLastPage() {
        val friend = serverId(seedMember())
        val me = logInThroughPresenter(seedMember())
        // Eleven calls are logged so that the list needs a second page, given the first page of
        // ten rows that showLastRow(10) expects.
        repeat(11) { present { initCall(me.id!!, friend, "room-$it", "call-$it", "1") }.await("onSuccess") }
        // Requests to getMore are recorded only from here on, so the calls logged above are not
        // counted.
        val pagesAsked = watchApi("getMore")
        val fragment = CallLogFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        // Waits until the adapter holds the given number of rows, then scrolls to the last one and
        // forces a measure and layout at 480 by 800 so the RecyclerView binds that row and any
        // scroll-driven paging can run.
        fun showLastRow(rows: Int) {
            waitFor { list.adapter!!.itemCount == rows }
            list.scrollToPosition(rows - 1)
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
        }
        // Reaching row 10 should fetch page 2 and reaching row 11 should fetch nothing more; the
        // trivial waitFor lets pending work settle before the count is checked, so exactly one
        // getMore request, for page 2, passes.
        showLastRow(10)
        showLastRow(11)
        waitFor { true }
        assertEquals(1, pagesAsked.size)
        assertTrue(pagesAsked[0].toString().endsWith("call-logs?page=2"))
    }
}
