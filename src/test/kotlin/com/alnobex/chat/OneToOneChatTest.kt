/*
 * Covers one-to-one chats between two chat members: presence, typing, read ticks and clearing, a
 * closed chat that must stop updating, and blocking, unblocking and reporting. Both members'
 * screens are open at once, so one side's actions are checked on the other side's views through
 * the status helper. The clock is advanced by Constants.TYPING_TIMER_LENGTH to end typing states
 * without waiting in real time.
 */
package com.alnobex.chat

import android.view.View
import android.widget.TextView
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.chat.UserDetailsActivity
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OneToOneChatTest {
    private val app get() = MyApplication.mAppInstance

    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    /**
     * This gives the text of mOnline only while it is visible, and an empty string when it is
     * hidden.
     */
    private fun status(chat: android.app.Activity) = chat.v<TextView>(R.id.mOnline).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun textTypingSeenAndLastSeen() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val adas = chatWith(ada, ben)
        adas.send("Hi Ben")
        waitFor { adas.rows.count() == 1 }
        assertEquals("Hi Ben", adas.rows.row(0).text(R.id.mMessageR))

        // Ben comes online, opens the chat, sees the text and types
        val bens = openChat(ben, ada.name)
        waitFor { status(adas) == app.getString(R.string.online) }
        waitFor { bens.rows.count() == 1 }
        assertEquals("Hi Ben", bens.rows.row(0).text(R.id.mMessageL))
        bens.v<EditText>(R.id.mMsgFiled).setText("Hel")
        // Typing even part of a word shows the sender's first name followed by the is_typing
        // string on Ada's side.
        waitFor { status(adas) == "Ben " + app.getString(R.string.is_typing) }
        advanceClock(Constants.TYPING_TIMER_LENGTH.toLong())
        waitFor { status(adas) == app.getString(R.string.online) }
        bens.send("Hello Ada")
        waitFor { bens.rows.count() == 2 }
        // The typing timer is run out again so that a typing state from the send does not linger
        // when Ben goes to the background.
        advanceClock(Constants.TYPING_TIMER_LENGTH.toLong())
        // Ben's app goes to the background
        app.onAppBackgrounded()
        waitFor { status(adas).startsWith(app.getString(R.string.last_seen)) }

        // back on Ada's phone: the reply, and her text shows as seen
        val again = openChat(ada, ben.name)
        waitFor { again.rows.count() == 2 }
        assertEquals("Hello Ada", again.rows.row(1).text(R.id.mMessageL))
        val tick = again.rows.row(0).v<ImageView>(R.id.mTick)
        // The blue double tick on Ada's own message means Ben has seen it.
        assertEquals(R.drawable.ic_double_tick_blue, shadowOf(tick.drawable).createdFromResId)

        // Ada clears the chat from her list's long-press: gone for her only
        openChatList(ada).v<RecyclerView>(R.id.mRecyclerView).rowNamed(ben.name).choose("Clear Chat")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.clear_chat_successfully) }
        // After the clear, Ada's chat shows one row while Ben's shows three, so his history is
        // untouched.
        openChat(ada, ben.name).let { waitFor { it.rows.count() == 1 } }
        openChat(ben, ada.name).let { waitFor { it.rows.count() == 3 } }
    }

    @Test
    fun aClosedChatNoLongerFollowsItsRoom() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        chatWith(ada, ben).let { it.send("Hi Ben"); waitFor { it.rows.count() == 1 } }
        openChatList(ada).v<RecyclerView>(R.id.mRecyclerView).rowNamed(ben.name).performClick()
        // The ChatActivity is built from the intent the list started, so the test owns its
        // controller and can drive it through destroy.
        val closed = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor { closed.get().rows.count() == 1 }
        // Once destroyed, the activity must keep its one row. The count is read without waiting,
        // after Ben's message has shown on his side.
        closed.pause().stop().destroy()

        val bens = openChat(ben, ada.name)
        bens.send("Hello Ada")
        waitFor { bens.rows.count() == 2 }
        assertEquals(1, closed.get().rows.count())
    }

    @Test
    fun blockedChatCantSendUntilUnblockedAndReport() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val adas = chatWith(ada, ben)
        adas.send("Hi Ben")
        waitFor { adas.rows.count() == 1 }
        adas.click(R.id.mProfileLay)
        val details = nextActivity(UserDetailsActivity::class.java)
        // The block label depends on the loaded block state, so it is awaited before clicking.
        waitFor { details.label(R.id.mBlock) == app.getString(R.string.block_this_member) }
        assertEquals(ben.name, details.label(R.id.mUsername))
        details.click(R.id.mBlock)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.block_successfully) }
        // The blocker loses the message input and sees the selfblock notice, while the blocked
        // member sees the userblock notice.
        waitFor { adas.v<View>(R.id.mMessageLay).visibility == View.GONE }
        assertEquals(app.getString(R.string.selfblock_no_longer_participant), adas.label(R.id.mCantSendMessage))

        // the blocked friend can't write either
        val bens = openChat(ben, ada.name)
        waitFor { bens.v<View>(R.id.mCantSendMessage).visibility == View.VISIBLE }
        assertEquals(View.GONE, bens.v<View>(R.id.mMessageLay).visibility)
        assertEquals(app.getString(R.string.userblock_no_longer_participant), bens.label(R.id.mCantSendMessage))

        // Ada unblocks and reports
        val details2 = openChat(ada, ben.name).also { it.click(R.id.mProfileLay) }.let { nextActivity(UserDetailsActivity::class.java) }
        waitFor { details2.label(R.id.mBlock) == app.getString(R.string.unblock_this_member) }
        details2.click(R.id.mBlock)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unblock_successfully) }
        waitFor { bens.v<View>(R.id.mMessageLay).visibility == View.VISIBLE }
        details2.click(R.id.mReport)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.v<EditText>(R.id.mCommentReport).setText("Spam")
        dialog.v<View>(R.id.mReport).performClick()
        // The report must reach the backend with Ben's server id as target and the typed comment.
        waitFor { TestBackend.server.store.reports.any { it.targetId == ben.serverId && it.comment == "Spam" } }
    }
}
