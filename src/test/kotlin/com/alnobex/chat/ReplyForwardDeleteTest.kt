/*
 * Exercises message actions in a one-to-one chat: reply, copy, forward, delete for everyone and
 * delete for me. Results are checked on the sender's side, on the friend's side, and for a third
 * member reached only through the contacts list. Row indexes shift as messages are added and
 * removed, so each step waits for the expected count before reading rows.
 */
package com.alnobex.chat

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.chat.ForwardActivity
import com.alnobex.support.*
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReplyForwardDeleteTest {
    private val app get() = MyApplication.mAppInstance

    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    @Test
    fun replyCopyForwardAndDelete() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val cid = chatMember("Cid")
        // Cid is put in Ada's contacts and has no chat with her, so the forward screen lists him
        // under contacts, not recent chats.
        TestContacts.add(cid.name, "+${cid.member.phoneCode}${cid.member.phone}")
        val chat = chatWith(ada, ben)
        chat.send("Original")
        waitFor { chat.rows.count() == 1 }

        chat.rows.row(0).choose("Reply")
        assertEquals("Original", chat.label(R.id.mRText))
        chat.send("My reply")
        waitFor { chat.rows.count() == 2 }
        // Sending the reply hides the reply bar, and the new row quotes the original in mRMessage.
        assertEquals(View.GONE, chat.v<View>(R.id.mReplyLay).visibility)
        assertEquals("Original", chat.rows.row(1).text(R.id.mRMessage))

        chat.rows.row(0).choose("Copy")
        assertEquals("Original", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast())

        // forwarded to the open chat and to a contact with no chat yet
        chat.rows.row(0).choose("Forward")
        val forward = chat.childForResult(ForwardActivity::class.java)
        val recent = forward.v<RecyclerView>(R.id.mRecyclerView)
        val contacts = forward.v<RecyclerView>(R.id.mContactList)
        // Recent chats hold only Ben, and contacts hold only Cid.
        waitFor { recent.count() == 1 && contacts.count() == 1 }
        assertEquals(cid.name, contacts.row(0).text(R.id.mUsername))
        recent.row(0).performClick()
        contacts.row(0).performClick()
        forward.click(R.id.mFloatingButton)
        chat.takeResult(forward)
        // Forwarding to the open chat adds the copy as row 2 on Ada's side.
        waitFor { chat.rows.count() == 3 }
        assertEquals("Original", chat.rows.row(2).text(R.id.mMessageR))

        // the reply deleted for everyone, the first text for Ada only
        chat.rows.row(1).choose("Delete")
        pick("Delete For Everyone")
        // A message deleted for everyone stays as a placeholder row, so the count stays at 3.
        // Delete for me then removes row 0 and brings it down to 2.
        waitFor { chat.rows.row(1).v<View>(R.id.mDeleteForEveryOne).visibility == View.VISIBLE }
        chat.rows.row(0).choose("Delete")
        pick("Delete For Me")
        waitFor { chat.rows.count() == 2 }

        // Ben sees the first text, the deleted reply's placeholder and the forward
        val bens = openChat(ben, ada.name)
        waitFor { bens.rows.count() == 3 }
        assertEquals("Original", bens.rows.row(0).text(R.id.mMessageL))
        assertEquals(View.VISIBLE, bens.rows.row(1).v<View>(R.id.mDeleteForEveryOne).visibility)
        assertEquals("Original", bens.rows.row(2).text(R.id.mMessageL))

        // Ben deletes the forward for himself; Ada forwards it to him again, and he sees the new one
        bens.rows.row(2).choose("Delete For Me")
        waitFor { bens.rows.count() == 2 }
        val adas = openChat(ada, ben.name)
        waitFor { adas.rows.count() == 2 }
        adas.rows.row(1).choose("Forward")
        val again = adas.childForResult(ForwardActivity::class.java)
        // The recent list now holds two chats, Ben's and the one the first forward created with
        // Cid.
        waitFor { again.v<RecyclerView>(R.id.mRecyclerView).count() == 2 }
        again.v<RecyclerView>(R.id.mRecyclerView).rowNamed(ben.name).performClick()
        again.click(R.id.mFloatingButton)
        adas.takeResult(again)
        waitFor { adas.rows.count() == 3 }
        // Ben is back to three rows: the deleted reply's placeholder, the earlier forward and the
        // new one.
        openChat(ben, ada.name).let { waitFor { it.rows.count() == 3 } }

        // and Cid has a new chat with the forward
        val cids = openChat(cid, ada.name)
        waitFor { cids.rows.count() == 1 }
        assertEquals("Original", cids.rows.row(0).text(R.id.mMessageL))
    }
}
