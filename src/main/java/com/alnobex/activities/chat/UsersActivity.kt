/*
 * Shows the app users who match the phone contacts saved in preferences, and returns either one
 * picked user or a list of new group members to the calling activity. onCreate reads the intent
 * extras, builds the adapter with a selection callback, asks for the contacts permission and
 * starts a server load. getUserFromServer sends the saved contacts to UserPresenter and refills
 * both adapter lists from the reply. The selection callback and the floating button share
 * mGroupMembers, and both loaders mark users found in mRemoveMembers as already added.
 */
package com.alnobex.activities.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListFireUserAdapter
import com.alnobex.models.FireGroupMember
import com.alnobex.models.FireUser
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.github.florent37.runtimepermission.kotlin.askPermission

import kotlinx.android.synthetic.main.activity_users.*

class UsersActivity : BaseActivity() {

    // Firebase id of the signed-in user, read from preferences when the activity is constructed;
    // getAllUser uses it to leave the user's own entry out of the list.
    var mOwnUserId: String? = null

    private val TAG = UsersActivity::class.java.name

    // When true, taps toggle users into mGroupMembers; when false, the first tap returns that user
    // and closes the screen.
    private var isCreateGroup = false

    private lateinit var mAdapter: ListFireUserAdapter

    // Selected group members keyed by FireUser.id as a string; its size decides whether the
    // floating button shows, and its values become the result list.
    private var mGroupMembers: HashMap<String, FireGroupMember> = HashMap()

    // Firebase ids passed in NOTIFI_REMOVE_USER; matching users are flagged isAlreadyAdded when
    // the list loads.
    private var mRemoveMembers: HashSet<String> = HashSet()

    init {
        // Runs during construction, before onCreate, so the id is read once per activity instance.
        mOwnUserId = MyApplication.mAppInstance.prefManager.firebaseUserId

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users)

        if (intent.hasExtra(Constants.NOTIFI_TITLE))
            mTitle.text = intent.getStringExtra(Constants.NOTIFI_TITLE)

        if (intent.hasExtra(Constants.NOTIFI_CREATE_GROUP))
            this.isCreateGroup = intent.getBooleanExtra(Constants.NOTIFI_CREATE_GROUP, false)

        // While an existing member list is supplied, swipe-to-refresh is turned off, so that
        // refresh path cannot clear the selection.
        if (intent.hasExtra(Constants.NOTIFI_REMOVE_USER)) {
            mRefresh.isEnabled = false
            var removeUserList: java.util.ArrayList<String>? = intent.getStringArrayListExtra(Constants.NOTIFI_REMOVE_USER)
            removeUserList?.forEach {
                mRemoveMembers.add(it)
            }
        }

        mFloatingButton.hide(true)

        mAdapter = ListFireUserAdapter(this, object : ListFireUserAdapter.UserSelectListener {
            override fun onUserSelect(mFireUser: FireUser) {
                if (isCreateGroup) {

                    var member: FireGroupMember = FireGroupMember()
                    member.mFireUser = mFireUser
                    // The map key is the user's id, but the member's user_id is the Firebase
                    // token.
                    member.user_id = mFireUser.firebase_token
                    member.group_admin = false
                    member.status = 1

                    // A selected user is put in the map and a deselected one is removed, so
                    // selecting and then deselecting the same user leaves the map as it was.
                    if (mFireUser.isSelected) {
                        mGroupMembers[mFireUser.id.toString()] = member
                    } else {
                        mGroupMembers.remove(mFireUser.id.toString())
                    }
                } else {
                    // The id is overwritten with firebase_token, so the caller receives the
                    // Firebase id in the id field.
                    mFireUser.id = mFireUser.firebase_token;
                    var data: Intent = Intent().putExtra(Constants.NOTIFI_USER_LIST, mFireUser).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                // Example: select two users and then deselect one, and the size is 1, so the
                // button stays visible; deselect both and it hides. In single-pick mode the map
                // stays empty, so the button stays hidden.
                if (mGroupMembers.size > 0)
                    mFloatingButton.show(true)
                else
                    mFloatingButton.hide(true)

                Log.e(TAG, mGroupMembers.size.toString())
            }
        })

        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mAdapter


        // If the permission is granted, FireHelper reads the contacts and, on success, reloads the
        // list on the UI thread with the fresh contacts; if it is declined, the screen closes
        // after a toast.
        askPermission(Manifest.permission.READ_CONTACTS)
        {
            FireHelper(this, object : FireListener() {
                override fun onSuccess(value: Boolean) {
                    super.onSuccess(value)
                    runOnUiThread { getUserFromServer() }
                }

            }).getContactList()


        }.onDeclined { e ->
            toast(getString(R.string.please_accept_our_permission))
            finish()

        }
        // This also loads at once with whatever contacts are already saved, so the list can appear
        // before the contact read finishes.
        getUserFromServer()
        onClick()
    }


    private fun onClick() {
        // The spinner starts here and is stopped by the presenter callbacks in getUserFromServer.
        mRefresh.isRefreshing = true
        mBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        mRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refreshing drops every group selection and hides the button before the list is
                // fetched again.
                mGroupMembers.clear()
                mFloatingButton.hide(true)
                getUserFromServer()

            }
        })

        mFloatingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // The map's values are copied into an ArrayList so they can go into the result
                // intent as one extra.
                var list: ArrayList<FireGroupMember> = ArrayList<FireGroupMember>()
                list.addAll(mGroupMembers.values)
                var data: Intent = Intent().putExtra(Constants.NOTIFI_USER_LIST, list);
                setResult(RESULT_OK, data)
                finish()
            }

        })

        mSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clearing the text fires onTextChanged, which resets the filter and the icon.
                mSearchText.setText("")
            }
        })

        mSearchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter receives the query in lower case.
                val searchText = mSearchText.text.toString().toLowerCase()
                mAdapter.filterData(searchText)

                // A non-empty query shows the cancel icon, so the same button then acts as clear.
                mSearch.setImageDrawable(if (searchText.length > 0) getDrawable(R.drawable.ic_cancel) else getDrawable(R.drawable.ic_search))


            }
        })

        mInvite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val mIntent = Intent()
                mIntent.setAction(Intent.ACTION_SEND)
                mIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app Alnobex at: https://play.google.com/store/apps/details?id=com.alnobex")
                mIntent.setType("text/plain")
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(mIntent)
            }
        })
    }


    /**
     * get all user list from firebase on the base of contact list
     */
    private fun getAllUser() {
        // Both lists are emptied first; FireHelper then calls back once per user, together with a
        // count.
        mAdapter.mList.clear()
        mAdapter.mFilterList.clear()
        FireHelper(this, object : FireListener() {
            override fun getAllUser(mFireUser: FireUser?, mCount: Int) {
                super.getAllUser(mFireUser, mCount)
                // The first callback stops the refresh spinner.
                if (mRefresh.isRefreshing)
                    mRefresh.isRefreshing = false

                var phoneContact: Set<String>? = MyApplication.mAppInstance.prefManager.phoneContact
                if (phoneContact != null && mFireUser != null) {

                    // A null deleted flag counts as not deleted.
                    if (mFireUser.deleted ?: false) {
                        return
                    }

                    if (mRemoveMembers.contains(mFireUser.id)) {
                        mFireUser.isAlreadyAdded = true
                    }

                    // A user is added when any saved contact string contains the user's phone as a
                    // substring; the indexOf check stops a user who matches several contacts from
                    // being added twice.
                    for (user in phoneContact) {
                        if (mFireUser.id.equals(mOwnUserId))
                            continue
                        if (user.contains(mFireUser.phone.toString()) && mAdapter.mList.indexOf(mFireUser) == -1) {
                            mAdapter.mList.add(mFireUser)
                            mAdapter.mFilterList.add(mFireUser)
                            mAdapter.notifyDataSetChanged()

                        }
                    }

                    if (!isCreateGroup)
                        mInvite.visibility = View.VISIBLE

                    // A count of 1 in group mode shows the no-users message.
                    if (isCreateGroup && mCount == 1) {
                        mNoUser.visibility = View.VISIBLE
                    }
                }


            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                toast(mMessage)
            }


        }).getAllUser()

    }


    /**
     * get user list from server base on contact list
     */
    fun getUserFromServer() {
        // Stored contacts gate the request: when none are saved, no server call is made until
        // the contact list has been read.
        val phoneList = MyApplication.mAppInstance.prefManager.phoneContact
        Log.e("USER_COUNT", phoneList?.size.toString() + "    HMM")

        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            // Only the spinner is handled here: it is stopped whatever the enable value is.
            override fun enableLoadingBar(enable: Boolean) {
                if (mRefresh.isRefreshing)
                    mRefresh.isRefreshing = false
            }

            override fun onError(reason: String) {
                if (mRefresh.isRefreshing)
                    mRefresh.isRefreshing = false

                // Errors and token expiry go on to the BaseActivity handlers after the spinner
                // stops.
                super@UsersActivity.onError(reason)
            }

            override fun onTokenExpired() {
                if (mRefresh.isRefreshing)
                    mRefresh.isRefreshing = false
                super@UsersActivity.onTokenExpired()
            }

            override fun onUserList(list: ArrayList<FireUser>) {
                super.onUserList(list)
                // The lists are replaced rather than appended to, so the early load and the load
                // after the contact read do not duplicate entries.
                mAdapter.mList.clear()
                mAdapter.mFilterList.clear()

                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }
                // Current members (their Firebase ids came in NOTIFI_REMOVE_USER) can't be picked again.
                list.forEach { it.isAlreadyAdded = mRemoveMembers.contains(it.firebase_token) }
                mAdapter.mList.addAll(list)
                mAdapter.mFilterList.addAll(list)
                mAdapter.notifyDataSetChanged()
                if (!isCreateGroup)
                    mInvite.visibility = View.VISIBLE

                // In group mode an empty reply shows the no-users message, while in single-pick
                // mode the invite button is shown instead.
                if (isCreateGroup && list.size == 0) {
                    mNoUser.visibility = View.VISIBLE
                }


            }


        })

        if (phoneList != null) {
            presenter.getChatUserList(phoneList)
        }
    }
}
