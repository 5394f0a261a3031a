/*
 * Drives the chat list screen for two chat members. The first test starts a chat from the phone's
 * contacts. It then checks that the other member's list shows the room with name, last message and
 * unread count, and that a search filters it and it still updates while hidden. The second test
 * checks the labels of the three tabs and the page behind the LifeStyle tab. setUp resets both the
 * backend and the chat state, so each test starts with no chats.
 */
package com.alnobex.chat

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.chat.UsersActivity
import com.alnobex.support.*
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    @Test
    fun newChatFromContactsShowsInTheFriendsRecentChats() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        // Ben's number is built as "+code phone" from his member record so the contacts screen can
        // match him. The "Someone" entry is expected to match no member, so one row is awaited.
        TestContacts.add("Ben", "+${ben.member.phoneCode} ${ben.member.phone}")
        TestContacts.add("Someone", "+1 555 0100")

        val list = openChatList(ada)
        // The mNoChat view being visible confirms that Ada starts with an empty list.
        waitFor { list.findViewById<View>(R.id.mNoChat)?.visibility == View.VISIBLE }

        // the contacts the server knows, from the contacts read after READ_CONTACTS
        list.click(R.id.mUserSingle)
        val users = list.childForResult(UsersActivity::class.java)
        val people = users.v<RecyclerView>(R.id.mRecyclerView)
        waitFor { people.count() == 1 }
        assertEquals(ben.name, people.row(0).text(R.id.mUsername))
        users.click(R.id.mInvite)
        // Invite starts a share intent instead of opening a chat.
        assertEquals(Intent.ACTION_SEND, shadowOf(users).nextStartedActivity.action)
        people.row(0).performClick()
        // UsersActivity's result is handed back to the list, which then opens the chat with Ben.
        list.takeResult(users)

        val chat = nextActivity(ChatActivity::class.java)
        chat.send("Hello Ben")
        waitFor { chat.rows.count() == 1 }

        // the friend's list: name, last message, unread count; search by name
        val bens = openChatList(ben)
        val chats = bens.v<RecyclerView>(R.id.mRecyclerView)
        waitFor { chats.count() == 1 }
        val row = chats.row(0)
        assertEquals(ada.name, row.text(R.id.mUsername))
        assertEquals("Hello Ben", row.text(R.id.mMessage))
        // The count reads "1" because Ben has not opened the one message Ada sent.
        assertEquals("1", row.text(R.id.mCount))
        bens.v<EditText>(R.id.mSearchText).setText("zed")
        // "zed" matches neither name, and the count is read with no wait, so the filter is
        // expected to apply at once.
        assertEquals(0, chats.count())
        // a new message in the chat the search hides updates it there, shown once the search matches
        chat.send("Still there?")
        waitFor { chat.rows.count() == 2 }
        // The uppercase "ADA" still matches "Ada", so the search ignores case.
        bens.v<EditText>(R.id.mSearchText).setText("ADA")
        assertEquals(1, chats.count())
        assertEquals("Still there?", chats.row(0).text(R.id.mMessage))
        // row is the view captured before filtering. Clicking it must open the chat with Ada's
        // fire id passed under NOTIFI_FIREUSER_ID.
        row.performClick()
        assertEquals(ada.fireId, nextActivity(ChatActivity::class.java).intent.getStringExtra(com.alnobex.utility.Constants.NOTIFI_FIREUSER_ID))
    }

    @Test
    fun lifeStyleTabShowsItsNotice() {
        val list = openChatList(chatMember("Ada"))
        val tabs = list.v<com.google.android.material.tabs.TabLayout>(R.id.mTabLayout)
        assertEquals(listOf("Chat", "Calls", "LifeStyle"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // the chosen tab's label reads on the bar
        assertNotEquals(list.getColor(R.color.colorPrimary), tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        tabs.getTabAt(2)!!.select()
        val pager = list.v<androidx.viewpager.widget.ViewPager>(R.id.mViewPager)
        waitFor { pager.currentItem == 2 }
        // The third page is expected to be a LifeStyleFragment whose root view is a TextView with
        // the notice.
        val page = (pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(2)
        assertEquals(com.alnobex.fragment.LifeStyleFragment::class.java, page.javaClass)
        assertEquals("LifeStyle is coming soon", (page.requireView() as TextView).text.toString())
    }
}
