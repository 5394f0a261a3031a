/*
 * Lets the user pick one or more chats to forward to and hands them back to the calling screen as
 * a result. Recent chats are loaded first through FireHelper.getRecentChats. Once the recent list
 * is complete, contacts come from UserPresenter.getChatUserList, and any contact that already has
 * a recent room is skipped using mRecentChatRoomIds. Both adapters report picks to one shared
 * counter, mSelectedRoom, which shows the send button while it is above zero. The search field
 * filters both lists with the same lowercased text.
 */
package com.alnobex.activities.chat

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ForwardAdapter
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_forward.*

class ForwardActivity : BaseActivity() {
    private lateinit var adapter: ForwardAdapter
    private lateinit var mContactAdapter: ForwardAdapter
    // Room total from getRecentCount. It stays null until that callback runs, so the size check in
    // getRecentChat cannot match before then.
    private var mTotalRoomCount: Int? = null
    private var REQUEST_CODE_PRIVATE_CHAT = 1001
    private var REQUEST_CODE_GROUP_CHAT = 1002
    // Number of entries picked across both lists. Each select adds one and each unselect takes one
    // away.
    var mSelectedRoom = 0
    // Lets the server contact request in getUserFromServer go out only once, because it can be
    // reached from both getRecentCount and getRecentChat.
    var mFirstTimeFlag = false
    // Ids of rooms already shown as recent chats. Contacts whose id is in this set are left out of
    // the contact list.
    private var mRecentChatRoomIds = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward)
        adapter = ForwardAdapter(this, object : ForwardAdapter.RoomSelectListener {
            override fun onRoomUnSelect(mFireRecentChat: FireRecentChat) {
                // Both lists move the same counter. For example, picking one recent chat and one
                // contact gives 2, and unpicking one leaves 1, so the button stays visible.
                mSelectedRoom--
                if (mSelectedRoom > 0)
                    mFloatingButton.visibility = View.VISIBLE
                else
                    mFloatingButton.visibility = View.GONE
            }

            override fun onRoomSelect(mFireRecentChat: FireRecentChat) {
                mSelectedRoom++
                if (mSelectedRoom > 0)
                    mFloatingButton.visibility = View.VISIBLE
                else
                    mFloatingButton.visibility = View.GONE
            }

        })
        // Gets the same listener as the recent adapter, so picks in the contact list count toward
        // the same total.
        mContactAdapter = ForwardAdapter(this, object : ForwardAdapter.RoomSelectListener {
            override fun onRoomUnSelect(mFireRecentChat: FireRecentChat) {
                mSelectedRoom--
                if (mSelectedRoom > 0)
                    mFloatingButton.visibility = View.VISIBLE
                else
                    mFloatingButton.visibility = View.GONE
            }

            override fun onRoomSelect(mFireRecentChat: FireRecentChat) {
                mSelectedRoom++
                if (mSelectedRoom > 0)
                    mFloatingButton.visibility = View.VISIBLE
                else
                    mFloatingButton.visibility = View.GONE
            }

        })
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        mContactList.layoutManager = LinearLayoutManager(this)
        mContactList.adapter = mContactAdapter
        // One divider, vertical because it takes the orientation of mRecyclerView's layout
        // manager, is added to both lists.
        val dividerItemDecoration =
            DividerItemDecoration(mRecyclerView.context, (mRecyclerView.layoutManager as LinearLayoutManager).orientation)
        mRecyclerView.addItemDecoration(dividerItemDecoration)
        mContactList.addItemDecoration(dividerItemDecoration)
        // Loading starts inside onClick, after both adapters and layout managers are attached.
        onClick()
    }

    private fun getChatList() {
        enableLoadingBar(true)
        // Both lists are emptied before the listener is registered, so a reload does not add the
        // same entries twice.
        adapter.mList.clear()
        adapter.mFilterList.clear()
        FireHelper(this, object : FireListener() {
            // Each call delivers one room. A room already in the list, found by FireRecentChat
            // equality, is replaced in place in both lists; otherwise it is appended.
            override fun getRecentChat(mRecentChat: FireRecentChat?) {
                super.getRecentChat(mRecentChat)
                if (mRecentChat != null) {
                    mRecentChatLay.visibility = View.VISIBLE
                    // The id is recorded before any contact list is built, so contacts with an
                    // existing room can be filtered out later.
                    mRecentChatRoomIds.add(mRecentChat.id.toString())
                    if (adapter.mList.indexOf(mRecentChat) == -1) {
                        mNoChat.visibility = View.GONE
                        mRecyclerView.visibility = View.VISIBLE
                        adapter.mList.add(mRecentChat)
                        adapter.mFilterList.add(mRecentChat)
                    } else {
                        adapter.mList.set(adapter.mList.indexOf(mRecentChat), mRecentChat)
                        val mFilterIndex = adapter.mFilterList.indexOf(mRecentChat)
                        if (mFilterIndex != -1) {
                            adapter.mFilterList[mFilterIndex] = mRecentChat
                        }
                        adapter.notifyDataSetChanged()
                    }

                    Log.e("ForwardActivity", "${mTotalRoomCount.toString()}         ${adapter.mFilterList.size}")
                    // Loading ends when the filter list reaches the reported count. With a count
                    // of 3, the third new room makes the size 3, so the bar is hidden and contacts
                    // are requested. Later updates to an existing room keep the size at 3 and
                    // reach this branch again, and mFirstTimeFlag stops a second request.
                    if (mTotalRoomCount == adapter.mFilterList.size) {
                        Log.e("ForwardActivity", "YES COUNT MATCH")
                        enableLoadingBar(false)
                        getUserFromServer()
                    }
                    // Sorting after every arrival keeps the list in adapter.sortData's order while
                    // rooms keep coming in.
                    adapter.sortData()
                    adapter.notifyDataSetChanged()

                }
            }

            override fun getRecentCount(mCount: Int?) {
                super.getRecentCount(mCount)
                // With zero rooms, the size check in getRecentChat can never match. So the empty
                // view is shown and contacts are requested here instead.
                mTotalRoomCount = mCount
                if (mCount == 0){
                    mNoChat.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.GONE
                    enableLoadingBar(false)
                    getUserFromServer()
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                // A failure is only shown as a toast, and the loading bar is left as it is.
                toast(mMessage)
            }

        }).getRecentChats()
    }

    // Sets the title, starts the recent chat load and attaches the view listeners.
    private fun onClick() {
        mTitle.text = resources.getString(R.string.forward)
        getChatList()
        mBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        mSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clearing the field fires onTextChanged, which resets both filters and brings
                // back the search icon.
                mSearchText.setText("")
            }

        })
        mSearchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field itself rather than s, lowercases it and applies the same text to
                // both adapters. While any text is present the icon turns into a cancel icon.
                val mLoadText = mSearchText.text.toString().toLowerCase()
                adapter.filterData(mLoadText)
                mContactAdapter.filterData(mLoadText)
                mSearch.setImageDrawable(if (mLoadText.isNotEmpty()) getDrawable(R.drawable.ic_cancel) else getDrawable(R.drawable.ic_search))
            }

        })
        mFloatingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val selectedList: ArrayList<FireRecentChat> = ArrayList()
                // mSelectedList is a map, and its values are the picked entries. Recent chats go
                // in first, then contacts, and the combined list is returned with RESULT_OK before
                // the activity finishes.
                selectedList.addAll(adapter.mSelectedList.values)
                selectedList.addAll(mContactAdapter.mSelectedList.values)
                val mIntent = Intent().putParcelableArrayListExtra(Constants.NOTIFI_MODEL, selectedList)
                setResult(RESULT_OK, mIntent)
                finish()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A single FireUser opens ChatActivity with that user's id, and a list of users opens
        // CreateGroupActivity with the list. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance
        // of the target back by closing the activities above it.
        if (resultCode == RESULT_OK && data != null)
            if (requestCode == REQUEST_CODE_PRIVATE_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    val mFireUser = data.getParcelableExtra<FireUser>(Constants.NOTIFI_USER_LIST)
                    startActivity(
                        Intent(this@ForwardActivity, ChatActivity::class.java)
                            .putExtra(Constants.NOTIFI_FIREUSER_ID, mFireUser.id)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                }
            } else if (requestCode == REQUEST_CODE_GROUP_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    val mFireUser = data.getParcelableArrayListExtra<FireUser>(Constants.NOTIFI_USER_LIST)
                    startActivity(
                        Intent(this@ForwardActivity, CreateGroupActivity::class.java)
                            .putExtra(Constants.NOTIFI_USER_LIST, mFireUser)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                }
            }
    }

    // Builds contact entries from each user FireHelper reports. A user is kept only if their phone
    // number is in the saved phone contacts, they are not the signed-in user, and they have no
    // recent room.
    private fun getAllUser() {
        mContactAdapter.mList.clear()
        mContactAdapter.mFilterList.clear()
        FireHelper(this@ForwardActivity, object : FireListener() {
            override fun getAllUser(mFireUser: FireUser?, mCount: Int) {
                super.getAllUser(mFireUser, mCount)
                val mPhone = MyApplication.mAppInstance.prefManager.phoneContact
                // When no phone contacts are saved, every user callback returns without adding
                // anything.
                if (mPhone == null) return
                if (mFireUser != null && mFireUser.id != MyApplication.mAppInstance.firebaseUserId && mPhone.contains(
                        mFireUser.phone
                    ) && !mRecentChatRoomIds.contains(mFireUser.id)
                ) {
                    mContactLay.visibility = View.VISIBLE
                    val mFireRecentChat = FireRecentChat()
                    mFireRecentChat.mUser = mFireUser
                    // isNewChat marks an entry that has no room yet.
                    mFireRecentChat.isNewChat = true
                    mContactAdapter.mList.add(mFireRecentChat)
                    mContactAdapter.mFilterList.add(mFireRecentChat)
                    mContactAdapter.notifyDataSetChanged()
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                toast(mMessage)
            }

        }).getAllUser()

    }


    // Asks the server for users that match the saved phone contacts. Those without a recent room
    // are appended to the contact list.
    fun getUserFromServer() {
        val mPhone = MyApplication.mAppInstance.prefManager.phoneContact
        Log.e("USER_COUNT", "${mPhone?.size.toString()}    HMM")
        val mUserPresenter = UserPresenter(this)
        mUserPresenter.setView(object : IUserView() {
            // Left empty so the presenter's loading state does not change this activity's loading
            // bar.
            override fun enableLoadingBar(enable: Boolean) {
            }

            override fun onUserList(mUserList: ArrayList<FireUser>) {
                super.onUserList(mUserList)
                for (mFireUser in mUserList) {
                    // The id is overwritten with firebase_token, and that value is what gets
                    // checked against the recent room ids.
                    mFireUser.id = mFireUser.firebase_token
                    // The contact section appears for any non-empty result, even if every user in
                    // it already has a room.
                    mContactLay.visibility = View.VISIBLE
                    if (!mRecentChatRoomIds.contains(mFireUser.id)) {
                        val mFireRecentChat = FireRecentChat()
                        mFireRecentChat.mUser = mFireUser

                        mFireRecentChat.isNewChat = true
                        mContactAdapter.mList.add(mFireRecentChat)
                        mContactAdapter.mFilterList.add(mFireRecentChat)
                        mContactAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onError(e: String) {
                // Errors and token expiry are passed on to the activity's own handlers from
                // BaseActivity.
                super@ForwardActivity.onError(e)
            }

            override fun onTokenExpired() {
                super@ForwardActivity.onTokenExpired()
            }

        })
        // The contact list is requested from the server only once
        if (mPhone != null)
            // Without saved phone contacts, no request is made and the flag stays false, so a
            // later call can still send it.
            if (!mFirstTimeFlag) {
                    mFirstTimeFlag = true
                    mUserPresenter.getChatUserList(mPhone)
            }
    }
}
