/*
 * Shows a tabbed chat home screen with chat, calls and lifestyle pages in a ViewPager. On first
 * creation it turns notification extras into a ChatActivity launch: a group chat when the room id
 * contains "group_", otherwise a private chat by sender id. It then asks for contact permission
 * and loads the contact list through FireHelper from the permission callback. onActivityResult
 * routes a picked user to ChatActivity, or a list of picked users to CreateGroupActivity.
 */
package com.alnobex.activities.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.chat.CreateGroupActivity
import com.alnobex.adapter.ListChatUserAdapter
import com.alnobex.fragment.CallLogFragment
import com.alnobex.fragment.ChatFragment
import com.alnobex.fragment.LifeStyleFragment
import com.alnobex.models.FireUser
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.github.florent37.runtimepermission.kotlin.askPermission
import kotlinx.android.synthetic.main.activity_all_chats.*

class ChatListActivity : BaseActivity() {

    private var adapter: ListChatUserAdapter? = null
    private var mTotalRoomCount: Int? = null
    // These codes tell apart the private-chat and group-chat results that onActivityResult
    // handles.
    private var REQUEST_CODE_PRIVATE_CHAT = 1001
    private var REQUEST_CODE_GROUP_CHAT = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_chats)

        // The adapter starts empty and is filled below. Its fragment and title lists must stay the
        // same length and in the same order, because getPageTitle indexes titles by fragment
        // position.
        mViewPager.adapter = TabAdapter(
            supportFragmentManager
        )
        mTabLayout.setupWithViewPager(mViewPager)
        mViewPager.offscreenPageLimit = 0

        //---------NOTIFICATION SECTION-------------
        val intent = intent
        // The null check limits notification routing to first creation, so a recreated activity,
        // for example after rotation, does not open the chat again.
        if (savedInstanceState == null && intent.hasExtra("value")) {
            val bundle = intent.getBundleExtra("value")
            startActivity(
                Intent(this, ChatActivity::class.java).putExtra(
                    Constants.NOTIFI_FIREUSER_ID,
                    bundle.getString("sender")
                )
            )
        }
        // contains matches "group_" anywhere in the id: "group_42" opens a group chat, while "abc"
        // opens a private chat only if a sender_id extra is present; otherwise nothing is
        // launched.
        if (savedInstanceState == null && intent.hasExtra("room_id")) {
            val room_id = intent.getStringExtra("room_id")
            if (room_id.toString().contains("group_")) {
                startActivity(
                    Intent(this, ChatActivity::class.java)
                        .putExtra(Constants.NOTIFI_FIREGROUP_ID, room_id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            } else if (intent.hasExtra("sender_id")) {
                val sender_id = intent.getStringExtra("sender_id")
                startActivity(
                    Intent(this, ChatActivity::class.java)
                        .putExtra(Constants.NOTIFI_FIREUSER_ID, sender_id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }

        adapter = ListChatUserAdapter(this)
        val cf = ChatFragment()
        val cl = CallLogFragment()
        val sl = LifeStyleFragment()
        ((mViewPager.adapter as TabAdapter)).mFragmentList.add(cf)
        ((mViewPager.adapter as TabAdapter)).mFragmentList.add(cl)
        ((mViewPager.adapter as TabAdapter)).mFragmentList.add(sl)
        ((mViewPager.adapter as TabAdapter)).mFragmentTitle.add("Chat")
        ((mViewPager.adapter as TabAdapter)).mFragmentTitle.add("Calls")
        ((mViewPager.adapter as TabAdapter)).mFragmentTitle.add("LifeStyle")
        ((mViewPager.adapter as TabAdapter)).notifyDataSetChanged()

        mTitle.text = resources.getString(R.string.mbira_chat)
        mBack.setOnClickListener {
            onBackPressed()
        }

        // Contacts are loaded only inside the permission callback, not right after the request.
        askPermission(
            android.Manifest.permission.READ_CONTACTS
        ) {
            FireHelper(this, null).getContactList()
        }
    }



    /**
     * Hide Keyboard
     */
    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, including after ChatActivity or CreateGroupActivity
        // close.
        hideKeyboard(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, and results with no data, are ignored for both request codes.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_PRIVATE_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    // For a private chat, NOTIFI_USER_LIST holds a single FireUser, and only its
                    // id is passed on.
                    val userList =
                        data.getParcelableExtra<FireUser>(Constants.NOTIFI_USER_LIST)

                    startActivity(
                        Intent(
                            this,
                            ChatActivity::class.java
                        ).putExtra(Constants.NOTIFI_FIREUSER_ID,userList!!.id)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                }
            } else if (requestCode == REQUEST_CODE_GROUP_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    // For a group, the same key holds a list of users, which is passed on
                    // unchanged to CreateGroupActivity.
                    val userList =
                        data.getParcelableArrayListExtra<Parcelable>(Constants.NOTIFI_USER_LIST)

                    val i = Intent(this, CreateGroupActivity::class.java)
                        .putExtra(Constants.NOTIFI_USER_LIST, userList)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)
                }
            }
        }
    }

    private fun onClick() {



    }

    // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab's fragment reaches the
    // resumed state; the others stay at most started.
    @SuppressLint("WrongConstant")
    class TabAdapter(fm: FragmentManager) : FragmentPagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        var mFragmentTitle = ArrayList<String>()
        var mFragmentList = ArrayList<Fragment>()

        /**
         * position runs from 0 to getCount() - 1, and the fragment returned is the one already
         * added to the list, not a new instance.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitle[position]
        }
    }

}
