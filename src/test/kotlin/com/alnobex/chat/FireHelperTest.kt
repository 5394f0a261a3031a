/*
 * Calls FireHelper directly, without screens, and gets results through FireListener overrides that
 * copy them into local variables the test then waits on. One test reads back the user stored for a
 * new chat member. The other creates a room with a first message, listens to that room while a
 * second message is sent, then reads the recent chats as the other member. logInAs is called
 * before each member's calls, so the room is made as Ada and the recent chats are read as Ben.
 */
package com.alnobex.chat

import com.alnobex.models.FireMessage
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FireHelperTest {
    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    private val app get() = MyApplication.mAppInstance

    @Test
    fun userWrittenAtSignUpIsReadBack() {
        val a = chatMember("Ada")
        var user: FireUser? = null
        FireHelper(app, object : FireListener() {
            // The callback fires asynchronously, which is why the result is awaited instead of
            // read right after the call.
            override fun getUser(mFireUser: FireUser?) { user = mFireUser }
        }).getUser(a.fireId)
        waitFor { user != null }
        assertEquals(a.fireId, user!!.id)
        assertEquals("Ada", user!!.first_name)
        assertEquals(a.member.phone, user!!.phone)
    }

    @Test
    fun messagesReachTheRoomAndTheRecentChats() {
        val a = chatMember("Ada")
        val b = chatMember("Ben")
        logInAs(a)
        // the first message makes the room and both users' recent chats
        var recent: FireRecentChat? = null
        val first = FireMessage().apply { message = "hello"; type = Constants.MESSAGE_TYPE_TEXT }
        FireHelper(app, object : FireListener() {
            override fun getRecentChat(mRecentChat: FireRecentChat?) { recent = mRecentChat }
        }).createNewChatNode(b.fireId, first)
        waitFor { recent != null }
        // The recent chat reported by createNewChatNode carries the new room's id, which the later
        // calls use.
        val roomId = recent!!.chat_id!!

        val received = ArrayList<String?>()
        FireHelper(app, object : FireListener() {
            override fun getRoomMessage(mMessage: FireMessage) { received.add(mMessage.message) }
        }).getRoomMessage(FireRecentChat().apply { chat_id = roomId }, false)
        // No listener is needed here. The room listener above collects "hello" and "second" in
        // that order.
        FireHelper(app, null).sendMessage(roomId, FireMessage().apply { message = "second"; type = Constants.MESSAGE_TYPE_TEXT }, false)
        waitFor { received == listOf("hello", "second") }

        // the friend's recent chats show the room with its last message, unread count and sender
        logInAs(b)
        val chats = HashMap<String, FireRecentChat>()
        FireHelper(app, object : FireListener() {
            // Chats are keyed by id, which for Ben's list is the other member's fire id, so Ada's
            // room is looked up by a.fireId.
            override fun getRecentChat(mRecentChat: FireRecentChat?) { mRecentChat?.let { chats[it.id!!] = it } }
        }).getRecentChats()
        waitFor { chats[a.fireId]?.mFireMessage?.message == "second" }
        assertEquals(roomId, chats[a.fireId]!!.chat_id)
        // mCount is 2 because Ben has read neither message.
        assertEquals(2, chats[a.fireId]!!.mCount)
        assertEquals("Ada", chats[a.fireId]!!.mUser!!.first_name)
    }
}
