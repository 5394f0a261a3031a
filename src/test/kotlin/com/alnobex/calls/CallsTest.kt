/*
 * Runs the app's voice and video calling end to end against the test backend. A caller opens a
 * one-to-one chat and starts a call, and the backend's push to the callee's device token is read
 * back as a CallModel. A Peer carrying the other side's id then joins and leaves the signalling
 * and media channels. The assertions check the call screens' views, the call log entry in the
 * backend store (its type, start and end times) and how the ringing screen answers, declines and
 * reports busy. Constants.callingRoomID is shared by the whole process, so setUp clears it before
 * each test.
 */
package com.alnobex.calls

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alnobex.R
import com.alnobex.activities.IncomingCallActivity
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.activities.videoCall.openlive.ui.LiveRoomActivity
import com.alnobex.activities.voiceCall.ui.VoiceActivity
import com.alnobex.adapter.ListCallLogAdapter
import com.alnobex.fragment.CallLogFragment
import com.alnobex.models.CallModel
import com.alnobex.support.Member
import com.alnobex.support.Peer
import com.alnobex.support.TestBackend
import com.alnobex.support.advanceClock
import com.alnobex.support.awaitStarted
import com.alnobex.support.apiToken
import com.alnobex.support.click
import com.alnobex.support.clickDescribed
import com.alnobex.support.deliverPush
import com.alnobex.support.logInOnScreen
import com.alnobex.support.nextActivity
import com.alnobex.support.pushesFor
import com.alnobex.support.record
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.support.writeFireUser
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.gson.Gson
import com.jwang123.flagkit.FlagKit
import io.agora.rtc.video.VideoCanvas
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Both are getters, so each use reads the application instance and the backend store as they
     * are at that moment rather than values captured when the test class was built.
     */
    private val app get() = MyApplication.mAppInstance
    private val store get() = TestBackend.server.store

    @Before
    fun setUp() {
        useBackend()
        // A call left on by an earlier test of this process (the app's call state is process-wide).
        Constants.callingRoomID = null
        // The host cannot decode the ringback file; this is what a device reads from it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /**
     * Derived from the phone number, so each member's device token stays distinct as long as their
     * phones are. pushedCall and IncomingCall later use it to find the pushes sent to that member.
     */
    private fun token(m: Member) = "device-" + m.phone

    /** The caller logged in and in the one-to-one chat with the callee, both as sign-up and log-in left them. */
    private fun openChat(caller: Member, callee: Member): ChatActivity {
        // Both members are written with their device tokens before log-in. The callee's record
        // supplies the id that the chat intent carries.
        caller.writeFireUser(token(caller))
        val friend = callee.writeFireUser(token(callee))
        logInOnScreen(caller)
        // Drops the activities started by the log-in flow, so the next started activity the test
        // reads is the call screen.
        shadowOf(app).clearNextStartedActivities()
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(Constants.NOTIFI_FIREUSER_ID, friend.id)).setup().get()
        // The header shows the friend's first name only once the chat has loaded that friend, so
        // the call buttons are not tapped on an empty chat.
        waitFor { chat.findViewById<TextView>(R.id.mProfileName)!!.text.startsWith(friend.first_name!!) }
        return chat
    }

    /** The call the backend pushed to the callee's device. */
    private fun pushedCall(callee: Member): CallModel {
        // single() fails the test if the backend pushed more than one message to the callee. This
        // is also why each test, and each pass of the loop below, seeds a fresh callee.
        waitFor { pushesFor(token(callee)).isNotEmpty() }
        val push = pushesFor(token(callee)).single()
        assertEquals(Constants.NOTIFI_CALL, push["type"])
        // The call travels as a JSON string under the data key and is decoded with Gson into the
        // same CallModel type that IncomingCall posts.
        return Gson().fromJson(push["data"], CallModel::class.java)
    }

    /**
     * Compares drawables by their constant state, which tells whether the view shows the given
     * resource without comparing pixels. It is used for the speaker and mute icons.
     */
    private fun ImageView.shows(res: Int) = drawable.constantState == context.getDrawable(res)!!.constantState

    @Test
    fun voiceCallFromChatRingsCountsTimeAndIsLogged() {
        val caller = seedMember()
        val callee = seedMember()
        openChat(caller, callee).click(R.id.mCallVoice)
        val voice = nextActivity(VoiceActivity::class.java)
        val call = pushedCall(callee)
        assertEquals("voice", call.callType)
        assertEquals(callee.record().firstName, voice.findViewById<TextView>(R.id.mUserName)!!.text.toString())
        // The log entry appears in the store asynchronously, so the test waits for it; single()
        // then requires exactly one entry for this room.
        waitFor { store.calls.values.any { it.room == call.roomId } }
        val log = store.calls.values.single { it.room == call.roomId }
        // The log stores its type as a string: "1" for this voice call, while the video test
        // expects "2".
        assertEquals(listOf(caller.record().id, callee.record().id, "1"), listOf(log.senderId, log.receiverId, log.type))

        // The callee's phone rings (joins the signalling channel): the caller hears the ringback.
        val peer = Peer(callee.record().id.toString())
        peer.joinSignal(call.roomId!!)
        // The ringback player is a private field read by reflection. setUp's media info provider
        // is what lets the player load on the host, so isPlaying shows whether the screen started
        // it.
        val ringback = VoiceActivity::class.java.getDeclaredField("mOutGoingRingtone").apply { isAccessible = true }
        assertTrue((ringback.get(voice) as MediaPlayer).isPlaying)

        // The callee answers: the call is started on the server and its time counts.
        peer.joinMedia(call.roomId!!)
        waitFor { log.startAt != null }
        waitFor { voice.findViewById<TextView>(R.id.mCalling)!!.text.toString() == "00:01" }

        val speaker = voice.findViewById<ImageView>(R.id.switch_speaker_id)!!
        voice.click(R.id.switch_speaker_id)
        // The icon and the engine's speakerphone flag are checked together, so a change that
        // updates only one of them fails.
        assertTrue(speaker.shows(R.drawable.speaker_on) && voice.rtcEngine()!!.isSpeakerphoneEnabled)
        voice.clickDescribed("Mute")
        // The lookup by content description is repeated after the click because the description
        // stays "Mute" while the icon switches to unmute. single() also requires exactly one such
        // view.
        val found = ArrayList<View>().also { voice.window.decorView.findViewsWithText(it, "Mute", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertTrue((found.single() as ImageView).shows(R.drawable.unmute))

        voice.clickDescribed("End")
        // Ending the call from the button must both write the log's end time and finish the
        // activity.
        waitFor { log.endAt != null }
        assertTrue(voice.isFinishing)
    }

    @Test
    fun videoCallFromChatShowsTheOtherSideAndIsLoggedAsVideo() {
        val caller = seedMember()
        val callee = seedMember()
        openChat(caller, callee).click(R.id.mCallVideo)
        val video = nextActivity(LiveRoomActivity::class.java)
        val call = pushedCall(callee)
        assertEquals("video", call.callType)
        waitFor { store.calls.values.any { it.room == call.roomId } }
        val log = store.calls.values.single { it.room == call.roomId }
        // "2" marks a video call in the log, against "1" for voice.
        assertEquals("2", log.type)

        val peer = Peer(callee.record().id.toString())
        peer.joinSignal(call.roomId!!)
        peer.joinMedia(call.roomId!!)
        waitFor { log.startAt != null }
        // each side's video goes to the engine in a view of its area
        val engine = video.rtcEngine()!!
        // A local helper that reads a private field of the engine by reflection. localCanvas holds
        // the local VideoCanvas, and remoteCanvases is a map whose one value must be the callee's
        // canvas.
        fun canvas(name: String) = engine.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(engine)
        val local = canvas("localCanvas") as VideoCanvas
        val remote = (canvas("remoteCanvases") as Map<*, *>).values.single() as VideoCanvas
        // Each canvas view must sit directly in its frame, the local one in mLocalVideo and the
        // remote one in mRemoteVideo, and the remote frame must be visible.
        assertEquals(video.findViewById<View>(R.id.mLocalVideo), local.view.parent)
        assertEquals(video.findViewById<View>(R.id.mRemoteVideo), remote.view.parent)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.mRemoteVideo)!!.visibility)
        // One second on the clock after the answer makes the timer read 00:01.
        advanceClock(1000)
        assertEquals("00:01", video.findViewById<TextView>(R.id.mCalling)!!.text.toString())

        video.clickDescribed("End")
        waitFor { log.endAt != null }
        assertTrue(video.isFinishing)
    }

    @Test
    fun aCallTheCalleeHangsUpIsEndedInTheLogWhenTheScreenCloses() {
        // Runs the same steps once for each call type, pairing each chat button with the screen it
        // opens. Every pass seeds new members, so pushedCall's single() sees only that pass's
        // push.
        for ((button, screen) in listOf(R.id.mCallVoice to VoiceActivity::class.java, R.id.mCallVideo to LiveRoomActivity::class.java)) {
            val callee = seedMember()
            openChat(seedMember(), callee).click(button)
            // The started intent is built into a controller here instead of read with
            // nextActivity, so the test can later drive the screen through pause, stop and
            // destroy.
            val calling = Robolectric.buildActivity(screen, awaitStarted(screen)).setup()
            val call = pushedCall(callee)
            waitFor { store.calls.values.any { it.room == call.roomId } }
            val log = store.calls.values.single { it.room == call.roomId }
            // the screen has the log entry's id before the callee answers
            val logId = screen.getDeclaredField("mCallLogId").apply { isAccessible = true }
            // mCallLogId is read by reflection, and the test waits until it is non-empty. The
            // screen therefore holds the log entry's id before the peer answers.
            waitFor { !(logId.get(calling.get()) as String?).isNullOrEmpty() }
            val peer = Peer(callee.record().id.toString())
            peer.joinSignal(call.roomId!!)
            peer.joinMedia(call.roomId!!)
            waitFor { log.startAt != null }
            // the callee hangs up: the signalling channel empties before the media side says so
            peer.leaveSignal()
            assertTrue(calling.get().isFinishing)
            calling.pause().stop().destroy()
            // The end time is checked after the lifecycle has reached destroy, so this covers a
            // call closed by the callee rather than by the End button.
            waitFor { log.endAt != null }
        }
    }

    /** The callee logged in; the caller's device posts calling-to as ChatActivity.makeCall does and waits in the signalling channel. */
    private inner class IncomingCall(val caller: Member, val callee: Member, type: String = "voice") {
        /**
         * nanoTime gives each instance its own room, so two calls in one test, as in the busy and
         * decline tests, never share a channel.
         */
        val room = "room" + System.nanoTime()
        val peer = Peer(caller.record().id.toString())

        init {
            val model = CallModel().apply {
                friendId = callee.record().fireId; callerName = caller.record().firstName; callerImage = ""
                countryISO = store.country(caller.record()).iso; roomId = room; status = "1"; callType = type
                users.add(token(callee))
            }
            // The request runs synchronously and its response is closed without being read; the
            // test only relies on the push it leaves behind.
            OkHttpClient().newCall(Request.Builder().url(TestBackend.baseUrl + "calling-to").header("Authorization", caller.apiToken())
                .post(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(model))).build()).execute().close()
            peer.joinSignal(room)
        }

        /**
         * Delivers the newest push for the callee, so a second IncomingCall to the same callee
         * delivers its own call and not the earlier one.
         */
        fun push() = deliverPush(pushesFor(token(callee)).last())

        fun ring(): IncomingCallActivity {
            push()
            return nextActivity(IncomingCallActivity::class.java)
        }
    }

    /**
     * Seeds a member, writes its device token, logs it in on screen and clears the activities
     * started so far. Later checks then see only activities started by the call.
     */
    private fun loggedInMember(): Member = seedMember().also { it.writeFireUser(token(it)); logInOnScreen(it); shadowOf(app).clearNextStartedActivities() }

    @Test
    fun incomingCallShowsTheCallerAnswerOpensTheVoiceCallAndALaterCallIsBusy() {
        val callee = loggedInMember()
        // The caller is seeded with "27", and the ringing screen is then expected to show the flag
        // that FlagKit draws for "ZA".
        val caller = seedMember("27")
        val call = IncomingCall(caller, callee)
        val ringing = call.ring()
        assertEquals(caller.record().firstName, ringing.findViewById<TextView>(R.id.mUsername)!!.text.toString())
        val flag = ringing.findViewById<ImageView>(R.id.mFlagIcon)!!.drawable as GradientDrawable
        // The flags are compared by the fill colour of their GradientDrawable, since the two
        // drawables are separate instances.
        assertEquals((FlagKit.drawableWithFlag(app, "ZA") as GradientDrawable).color!!.defaultColor, flag.color!!.defaultColor)

        ringing.click(R.id.mReceiveCall)
        assertTrue(ringing.isFinishing)
        val voice = nextActivity(VoiceActivity::class.java)
        assertEquals(caller.record().firstName, voice.findViewById<TextView>(R.id.mUserName)!!.text.toString())
        // Answering records this call's room as the current call for the whole process, which is
        // what makes the later call busy.
        assertEquals(call.room, Constants.callingRoomID)

        // A second call while this one is on, past the ringing screen's 60 s, is answered busy, without ringing.
        advanceClock(61_000)
        val other = IncomingCall(seedMember(), callee)
        other.push()
        // No activity starts for the second call; instead the second caller's Peer receives the
        // user_busy string as its only message.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(listOf(app.getString(R.string.user_busy)), other.peer.messages)
    }

    @Test
    fun declineOrTheCallerHangingUpClosesTheIncomingCall() {
        val callee = loggedInMember()
        val caller = seedMember()
        val declined = IncomingCall(caller, callee)
        val first = declined.ring()
        // members counts the participants in the signalling channel. It is 2 while the caller and
        // the ringing callee are in it, and 1 once the decline leaves only the caller.
        assertEquals(2, declined.peer.members)
        first.click(R.id.mEndCall)
        assertTrue(first.isFinishing)
        assertEquals(1, declined.peer.members)

        val given = IncomingCall(caller, callee)
        val second = given.ring()
        // When the caller leaves, the ringing screen shows "Call Disconnected" and finishes only
        // after 2 s of clock time.
        given.peer.leaveSignal()
        assertEquals("Call Disconnected", second.findViewById<TextView>(R.id.mCalling)!!.text.toString())
        advanceClock(2000)
        assertTrue(second.isFinishing)
    }

    @Test
    fun callLogPagesAndRefreshes() {
        val me = loggedInMember()
        val other = seedMember()
        val token = other.apiToken()
        // Posts a log entry straight to init-call as the other member, with the logged-in member
        // as receiver. The type argument becomes the entry's call_type.
        fun logCall(type: String) = OkHttpClient().newCall(Request.Builder().url(TestBackend.baseUrl + "init-call").header("Authorization", token)
            .post(FormBody.Builder().add("sender_id", other.record().fireId).add("receiver_id", me.record().fireId)
                .add("room_id", "r").add("call_id", "r").add("call_type", type).build()).build()).execute().close()
        // Eleven entries are one more than the first page of 10, so reaching the end of the list
        // has to load the eleventh.
        repeat(11) { logCall("1") }

        val list = Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
        // The call log is the ViewPager's second page, at index 1.
        list.findViewById<ViewPager>(R.id.mViewPager)!!.currentItem = 1
        val fragment = list.supportFragmentManager.fragments.filterIsInstance<CallLogFragment>().single()
        val rows = fragment.fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = rows.adapter as ListCallLogAdapter
        waitFor { adapter.itemCount == 10 }
        // Scrolling to the last row of the first page makes the list load the next page, bringing
        // the count to 11.
        rows.scrollToPosition(9)
        waitFor { adapter.itemCount == 11 }

        // The newest entry has type "2", so after the refresh it can be told apart at the top.
        logCall("2")
        rows.scrollToPosition(0)
        val refresh = fragment.fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh must go back to a first page of 10 rows with the newest entry, the type "2"
        // call, at position 0.
        waitFor { adapter.itemCount == 10 && adapter.mFilterList[0].call_type == "2" }
        // The row's view holder may not exist until the list lays out, so the test waits for it
        // before reading the name.
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows the other member's first and last names joined by one space.
        assertEquals("${other.record().firstName} ${other.record().lastName}", first.findViewById<TextView>(R.id.mUserName)!!.text.toString())
    }
}
