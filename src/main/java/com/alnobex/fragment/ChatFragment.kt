/*
 * Shows the user's recent chats in a searchable list and starts new private or group chats. Each
 * call to getChatList empties both adapter lists, stops the previous FireHelper, and starts a new
 * one whose listener fills those lists one recent chat at a time. The search field narrows the
 * list through the adapter, and the floating buttons open a user picker for a result.
 * onActivityResult sends that result to ChatActivity or CreateGroupActivity, depending on the
 * request code. onResume starts loading, and onDestroyView stops it.
 */
package com.alnobex.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.chat.CreateGroupActivity
import com.alnobex.activities.chat.UsersActivity
import com.alnobex.adapter.ListChatUserAdapter
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import java.io.Serializable
import java.util.Locale

class ChatFragment : Fragment() {
    /**
     * Created in onCreateView, so every listener and callback that uses it needs the view to be
     * created first.
     */
    private lateinit var adapter: ListChatUserAdapter
    lateinit var fragmentView: View
    /**
     * Kept so that the next refresh, or view destruction, can call stopRecentChats on the running
     * helper before it is replaced. It is null until the first getChatList.
     */
    private var mFireHelper: FireHelper? = null
    /**
     * Holds the last count passed to getRecentCount, which may itself be null.
     */
    private var mTotalRoomCount: Int? = null
    /**
     * These two codes let onActivityResult tell apart the results of the two user-picker launches.
     */
    private var REQUEST_CODE_PRIVATE_CHAT = 1001
    private var REQUEST_CODE_GROUP_CHAT = 1002

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_chat, container, false)
        // activity!! throws if the fragment is not attached to an activity when the view is
        // created.
        adapter = ListChatUserAdapter(activity!!)
        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            LinearLayoutManager(activity)
        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
        // The divider uses the layout manager's orientation. LinearLayoutManager(context) defaults
        // to vertical, so the dividers are horizontal lines between rows.
        val mDividerDecorator = DividerItemDecoration(
            fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).context,
            (fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager).orientation
        )
        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView)
            .addItemDecoration(mDividerDecorator)
        onClick()
        return fragmentView
    }

    private fun onClick() {
        // Pull-to-refresh reloads the whole list. The spinner is turned off later, inside the
        // listener callbacks.
        fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).setOnRefreshListener {
            getChatList()
        }
        fragmentView.findViewById<ImageView>(R.id.mSearch).setOnClickListener {
            // Clearing the text fires onTextChanged, which resets the filter to the empty string
            // and swaps the icon back to search.
            fragmentView.findViewById<EditText>(R.id.mSearchText).setText("")
        }

        fragmentView.findViewById<EditText>(R.id.mSearchText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Reads the field itself rather than s and lowercases it with the default
                    // locale before filtering.
                    val text = fragmentView.findViewById<EditText>(R.id.mSearchText).text.toString()
                        .lowercase(Locale.getDefault())
                    adapter.filterData(text)
                    fragmentView.findViewById<ImageView>(R.id.mSearch)
                        .setImageDrawable(
                            when {
                                // Any text shows the cancel icon. For example, typing "a" shows
                                // cancel, and deleting it back to "" shows search again.
                                text.isNotEmpty() -> activity?.getDrawable(
                                    R.drawable.ic_cancel
                                )
                                else -> activity?.getDrawable(R.drawable.ic_search)
                            }
                        )
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        fragmentView.findViewById<FloatingActionButton>(R.id.mUserSingle).setOnClickListener {
            // Both buttons close the menu with animation first. They differ only in the title, the
            // NOTIFI_CREATE_GROUP flag and the request code.
            fragmentView.findViewById<FloatingActionMenu>(R.id.mFloationMenu).close(true)
            startActivityForResult(
                Intent(activity, UsersActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.select_user))
                    .putExtra(Constants.NOTIFI_CREATE_GROUP, false)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_CODE_PRIVATE_CHAT
            )
        }
        fragmentView.findViewById<FloatingActionButton>(R.id.mUserMultiple).setOnClickListener {
            fragmentView.findViewById<FloatingActionMenu>(R.id.mFloationMenu).close(true)
            startActivityForResult(
                Intent(activity, UsersActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.create_group))
                    .putExtra(Constants.NOTIFI_CREATE_GROUP, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_CODE_GROUP_CHAT
            )
        }
    }


    private fun getChatList() {
        // Both lists are emptied before subscribing again, so entries from the previous load do
        // not remain. No notify happens here, so the screen changes on the next callback.
        adapter.mList.clear()
        adapter.mFilterList.clear()
        // The old helper is stopped so that two listeners never add into the same lists.
        mFireHelper?.stopRecentChats()
        mFireHelper = FireHelper(activity!!, object : FireListener() {
            override fun getRecentCount(mCount: Int?) {
                super.getRecentCount(mCount)
                mTotalRoomCount = mCount
                // Only a count of zero shows the empty-state text. Any other count leaves
                // visibility to getRecentChat, which reveals the list when the first chat arrives.
                if (mCount == 0) {
                    fragmentView.findViewById<TextView>(R.id.mNoChat).visibility = View.VISIBLE
                    fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).visibility =
                        View.GONE
                    if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing) {
                        fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                            false
                    }
                }
            }

            override fun getRecentChat(mRecentChat: FireRecentChat?) {
                super.getRecentChat(mRecentChat)
                if (mRecentChat != null) {
                    // The match uses FireRecentChat equality. An unknown chat is added to both
                    // lists, and a known chat replaces its old entry in place.
                    if (adapter.mList.indexOf(mRecentChat) == -1) {
                        fragmentView.findViewById<TextView>(R.id.mNoChat).visibility = View.GONE
                        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).visibility =
                            View.VISIBLE
                        adapter.mList.add(mRecentChat)
                        adapter.mFilterList.add(mRecentChat)
                    } else {
                        adapter.mList[adapter.mList.indexOf(mRecentChat)] = mRecentChat
                        // The chat may be hidden by the current search, giving -1. In that case
                        // only mList is updated.
                        val mFilterIndex = adapter.mFilterList.indexOf(mRecentChat)
                        if (mFilterIndex != -1) {
                            adapter.mFilterList[mFilterIndex] = mRecentChat
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // The list is sorted again after every insert or replace, so an updated chat
                    // can change its position.
                    adapter.sortData()
                    if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing) {
                        fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                            false
                    }
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
            }
        })
        // Loading starts only after mFireHelper holds the new listener, so that the next stop
        // reaches this helper.
        mFireHelper?.getRecentChats()


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_PRIVATE_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    val mData = data.getParcelableExtra<FireUser>(Constants.NOTIFI_USER_LIST)
                    // Only the picked user's id is passed to ChatActivity. The !! throws if the
                    // extra cannot be read as a FireUser.
                    activity?.startActivity(
                        Intent(activity, ChatActivity::class.java).putExtra(
                            Constants.NOTIFI_FIREUSER_ID,
                            mData!!.id
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    )
                }
            } else if (requestCode == REQUEST_CODE_GROUP_CHAT) {
                if (data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                    // The list is forwarded unchanged. The Serializable cast holds because
                    // getParcelableArrayListExtra returns an ArrayList.
                    val mData = data.getParcelableArrayListExtra<Parcelable>(Constants.NOTIFI_USER_LIST)
                    activity?.startActivity(
                        Intent(
                            activity,
                            CreateGroupActivity::class.java
                        ).putExtra(Constants.NOTIFI_USER_LIST, mData as Serializable?).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, including on return from a chat screen, so the
        // list reflects the latest chats.
        getChatList()
    }

    override fun onDestroyView() {
        // Stops the helper before the view is torn down, so its callbacks stop updating this view.
        mFireHelper?.stopRecentChats()
        super.onDestroyView()
    }


}
