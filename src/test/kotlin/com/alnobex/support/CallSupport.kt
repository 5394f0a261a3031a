package com.alnobex.support

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.models.FireUser
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.MyFirebaseMessagingService
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The backend's record of a seeded member. */
fun Member.record(): backend.User = TestBackend.server.store.users.values.first { it.email == email }

/** The member's access token from the backend's log-in, as the member's own device holds it. */
fun Member.apiToken(): String = OkHttpClient().newCall(Request.Builder().url(TestBackend.baseUrl + "login")
    .post(FormBody.Builder().add("email", email).add("password", password).build()).build()).execute().use {
    JSONObject(it.body()!!.string()).getJSONObject("response").getString("accessToken")
}

/** Users/<id> as sign-up leaves it, with the push token the member's device sent after log-in. */
fun Member.writeFireUser(pushToken: String? = null): FireUser {
    val u = record()
    val country = TestBackend.server.store.country(u)
    val f = FireUser().apply {
        id = u.fireId; server_id = u.id.toString(); first_name = u.firstName; last_name = u.lastName
        email = u.email; phone_code = u.phoneCode; phone = u.phone; device = Constants.DEVICE_ANDROID
        country_name = country.name; country_iso = country.iso; fcm_token = pushToken
    }
    FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(u.fireId).setValue(f)
    return f
}

/** Logs in on the log-in screen and waits until the app has stored the session and opened the tabs. */
fun logInOnScreen(m: Member) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etUserName)!!.setText(m.email)
    login.findViewById<EditText>(R.id.etPassword)!!.setText(m.password)
    login.click(R.id.bt_login)
    waitFor { MyApplication.mAppInstance.prefManager.getLogin() && shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
}

/** Hands a push to the app's messaging service the way the platform does. */
fun deliverPush(data: Map<String, String>, title: String? = null, body: String? = null) {
    val bundle = Bundle()
    data.forEach { (k, v) -> bundle.putString(k, v) }
    title?.let { bundle.putString("gcm.notification.title", it) }
    body?.let { bundle.putString("gcm.notification.body", it) }
    Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The pushes the backend handed over for [token]. */
fun pushesFor(token: String) = TestBackend.server.store.pushes.filter { it.first == token }.map { it.second }

/** Clicks the view whose content description is [description]. */
fun Activity.clickDescribed(description: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The other side of a call, in this process: its own signalling client and RTC engine (no media). */
class Peer(userId: String) {
    private val rtm = RtmClient.createInstance(MyApplication.mAppInstance, "", object : RtmClientListener {
        override fun onConnectionStateChanged(state: Int, reason: Int) {}
        override fun onMessageReceived(message: RtmMessage, peerId: String) {}
        override fun onTokenExpired() {}
    })
    private val rtc = RtcEngine.create(MyApplication.mAppInstance, "", object : IRtcEngineEventHandler() {})
    private var channel: RtmChannel? = null
    var members = 0
    val messages = ArrayList<String>()

    init {
        rtm.login(null, userId, null)
    }

    /** Joins the call's signalling channel, as the ringing or calling device does. */
    fun joinSignal(room: String) {
        channel = rtm.createChannel(room, object : RtmChannelListener {
            override fun onMemberCountUpdated(count: Int) { members = count }
            override fun onAttributesUpdated(attributes: MutableList<RtmChannelAttribute>) {}
            override fun onMessageReceived(message: RtmMessage, from: RtmChannelMember) { messages.add(message.text) }
            override fun onMemberJoined(member: RtmChannelMember) {}
            override fun onMemberLeft(member: RtmChannelMember) {}
        })
        channel!!.join(object : ResultCallback<Void> {
            override fun onSuccess(v: Void?) {}
            override fun onFailure(e: ErrorInfo) = throw AssertionError(e.toString())
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun leaveSignal() {
        channel!!.leave(null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Joins the call's media channel, as answering does. */
    fun joinMedia(room: String) {
        rtc.joinChannel(null, room, "", 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun leaveMedia() {
        rtc.leaveChannel()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
