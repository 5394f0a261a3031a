/*
 * Drives group chats through the screens with three or four chat members. The first test creates a
 * group, exchanges text, a picture and a reply, then clears the chat for one member. The second
 * edits the group's name, description and icon, adds and removes members, makes and dismisses an
 * admin, then has the creator exit and delete the group. Both read the group's alert rows, which
 * the app adds as system messages in the chat.
 */
package com.alnobex.chat

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.chat.GroupDetailsActivity
import com.alnobex.activities.chat.UsersActivity
import com.alnobex.support.*
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    private val app get() = MyApplication.mAppInstance

    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    @Test
    fun textImageAndReplyInAGroupThenClear() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val cid = chatMember("Cid")
        val chat = createGroup(ada, listOf(ben, cid), "Trip")
        // The only row after creation is the create-group alert, whose text ends with the
        // group_alert_create_group string.
        waitFor { chat.rows.count() == 1 }
        assertEquals("Trip", chat.label(R.id.mProfileName))
        assertTrue(chat.rows.row(0).text(R.id.mMessage).endsWith(app.getString(R.string.group_alert_create_group)))
        chat.send("Hello group")
        waitFor { chat.rows.count() == 2 }

        // Ben answers with a picture and a reply
        val bens = openChat(ben, "Trip")
        waitFor { bens.rows.count() == 2 }
        assertEquals("Hello group", bens.rows.row(1).text(R.id.mMessageL))
        assertEquals(ada.name, bens.rows.row(1).text(R.id.mUsername))
        TestMedia.add(photoFile(File(app.getExternalFilesDir(null), "group.jpg")))
        bens.sendFromGallery(1)
        // Ben replies to Ada's text in row 1. Four rows are then expected: the alert, Ada's text,
        // Ben's picture and his reply. The picture's progress view is gone once its upload ends.
        bens.rows.row(1).choose("Reply")
        bens.send("Hi Ada")
        waitFor { bens.rows.count() == 4 && bens.rows.row(2).v<View>(R.id.mProgress).visibility == View.GONE }

        // Ada sees both, with Ben's name
        val adas = openChat(ada, "Trip")
        waitFor { adas.rows.count() == 4 }
        assertEquals(ben.name, adas.rows.row(2).text(R.id.mUsername))
        assertEquals(View.VISIBLE, adas.rows.row(2).v<View>(R.id.mImage).visibility)
        assertEquals("Hi Ada", adas.rows.row(3).text(R.id.mMessage))
        // mRMessage is the quoted text of the message being replied to.
        assertEquals("Hello group", adas.rows.row(3).text(R.id.mRMessage))

        // clearing the group chat from the list hides the messages for Ada only
        openChatList(ada).v<RecyclerView>(R.id.mRecyclerView).rowNamed("Trip").choose("Clear Chat")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.clear_chat_successfully) }
        // After clearing, Ada's copy of the chat shrinks to one row while Ben still has five, so
        // the clear affects only her view.
        openChat(ada, "Trip").let { waitFor { it.rows.count() == 1 } }
        openChat(ben, "Trip").let { waitFor { it.rows.count() == 5 } }
    }

    @Test
    fun groupDetailsEditMembersExitAndDelete() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val cid = chatMember("Cid")
        val dan = chatMember("Dan")
        // Dan is put in Ada's contacts so that he shows up on the add-members screen.
        addContact(dan)
        val chat = createGroup(ada, listOf(ben, cid), "Team")
        waitFor { chat.rows.count() == 1 }
        chat.click(R.id.mProfileLay)
        val details = chat.childForResult(GroupDetailsActivity::class.java)
        val members = details.v<RecyclerView>(R.id.mMemberView)
        waitFor { members.count() == 3 }
        // The participants label is the member count followed by the participants string, here
        // "3".
        assertEquals("3 " + app.getString(R.string.participants), details.label(R.id.mParticipants))

        // name, description and icon
        details.v<EditText>(R.id.mGroupName).setText("Team Two")
        details.click(R.id.mEditName)
        waitFor { chat.label(R.id.mProfileName) == "Team Two" }
        details.v<EditText>(R.id.mGroupDescription).setText("Weekend plans")
        details.click(R.id.mEditDescription)
        details.click(R.id.mGroupImgChange)
        // The icon change offers a dialog, and the camera button there starts the photo capture.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.camera_btn)!!.performClick()
        details.takePhoto()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.group_icon) + " " + app.getString(R.string.updated) }

        // Dan added; Ben made admin and dismissed; Cid removed
        details.click(R.id.mAddUser)
        val users = details.childForResult(UsersActivity::class.java)
        // Ben, already a member, is listed as added and can't be picked
        users.v<RecyclerView>(R.id.mRecyclerView).rowNamed(ben.name).let {
            assertEquals(View.VISIBLE, it.v<View>(R.id.mAlreadyAdded).visibility)
            // Clicking Ben's row must not select him, so only Dan is added and the member count
            // goes from 3 to 4.
            it.performClick()
        }
        users.v<RecyclerView>(R.id.mRecyclerView).rowNamed(dan.name).performClick()
        users.click(R.id.mFloatingButton)
        details.takeResult(users)
        waitFor { members.count() == 4 }
        fun member(who: ChatMember) = members.rowNamed(who.name)
        member(ben).performClick(); pick("Make Group Admin")
        waitFor { member(ben).v<View>(R.id.mAdmin).visibility == View.VISIBLE }
        member(ben).performClick(); pick("Dismiss as Admin")
        waitFor { member(ben).v<View>(R.id.mAdmin).visibility == View.GONE }
        // The remove entry carries the member's name, so it reads "Remove Cid".
        member(cid).performClick(); pick("Remove Cid")
        waitFor { members.count() == 3 }

        // Ada leaves: the earliest member still in the group takes over as admin
        details.click(R.id.mExitGroup)
        okDialog()
        waitFor { details.isFinishing }
        // Taking the details result back into the chat is expected to close the chat as well,
        // since Ada is no longer a member.
        chat.takeResult(details)
        assertTrue(chat.isFinishing)

        // Ben sees the group's alerts
        val bens = openChat(ben, "Team Two")
        // Seven alerts are expected. Each alert string only has to appear in some row, in any
        // order, and the row texts go into the failure message.
        waitFor { bens.rows.count() == 7 }
        val alerts = (0 until 7).map { bens.rows.row(it).text(R.id.mMessage) }
        listOf(R.string.group_alert_create_group, R.string.group_alert_change_group_name, R.string.group_alert_change_group_description,
            R.string.group_alert_change_group_icon, R.string.group_alert_member_added, R.string.group_alert_remove_member,
            R.string.group_alert_member_left).forEach { id -> assertTrue(alerts.toString(), alerts.any { app.getString(id) in it }) }
        bens.click(R.id.mProfileLay)
        // mAddUser turning visible on Ben's details is how the test sees that he now has admin
        // rights.
        bens.childForResult(GroupDetailsActivity::class.java).let { waitFor { it.v<View>(R.id.mAddUser).visibility == View.VISIBLE } }

        // Ada, no longer a member, deletes the group from her list
        val adas = openChat(ada, "Team Two")
        // Ada can still open the group but gets the can't-send notice instead of the input.
        waitFor { adas.v<View>(R.id.mCantSendMessage).visibility == View.VISIBLE }
        adas.click(R.id.mProfileLay)
        val left = adas.childForResult(GroupDetailsActivity::class.java)
        waitFor { left.v<View>(R.id.mDeleteGroup).visibility == View.VISIBLE }
        left.click(R.id.mDeleteGroup)
        waitFor { left.isFinishing }
        val list = openChatList(ada)
        // Deleting the group leaves Ada's list empty again.
        waitFor { list.findViewById<View>(R.id.mNoChat)?.visibility == View.VISIBLE }
    }
}
