/*
 * Shows and edits one chat group, loaded from the NOTIFI_ID extra through FireHelper into
 * mFireGroup. That load fills the name, description, icon, creator line and member list, and it
 * also decides admin controls and left-group mode. onClick wires every listener and creates
 * mAdapter, which the group callback clears and refills, so onCreate must have run onClick before
 * that callback arrives. Edit buttons carry a Boolean tag, set by the text watchers, that chooses
 * between saving and focusing. A new icon goes through a permission request, PickImageHelper,
 * CropImage, onActivityResult, a UserPresenter upload and finally setGroupDetails.
 */
package com.alnobex.activities.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListGroupUserAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.FireGroup
import com.alnobex.models.FireGroupMember
import com.alnobex.models.FireUser
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_group_details.*

import org.greenrobot.eventbus.EventBus

class GroupDetailsActivity : BaseActivity() {
    /**
     * True when the current user's member record has status 0; setUI reads it to switch between
     * the editable view and the delete-only view.
     */
    var isGroupLeft = false
    /**
     * Created in onClick. Its mList holds only members whose user profile lookup has returned.
     */
    lateinit var mAdapter: ListGroupUserAdapter
    lateinit var mContext: Context
    /**
     * Assigned only in the getGroup callback; every click handler and text watcher reads it, so
     * none of them may run before the first load.
     */
    lateinit var mFireGroup: FireGroup
    /**
     * Non-null only from openForPicker until onImagePicked; onActivityResult forwards results to
     * it only while it is set.
     */
    private var pickImageHelper: PickImageHelper? = null
    /**
     * Numbers the active members as their records are walked; reset to 1 on every load.
     */
    var mParticipantCount = 1
    /**
     * Request code that pairs the UsersActivity launch with its result in onActivityResult.
     */
    private var REQUEST_CODE_GROUP_CHAT = 1002
    /**
     * Formats the creation time as day without leading zero, abbreviated month and four-digit
     * year, in the device locale.
     */
    val simpledateformat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())


    /**
     * mContext is set before getGroupDetails because every FireHelper built there takes it;
     * onClick then creates the adapter and listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_details)
        mContext = this
        getGroupDetails()
        onClick()
    }

    /**
     * Loads the group only when the NOTIFI_ID extra is present, otherwise the screen stays empty.
     * It is also the pull-to-refresh handler, so each run rebuilds the whole view from fresh data.
     */
    private fun getGroupDetails() {
        if (intent.hasExtra(Constants.NOTIFI_ID)) {
            FireHelper(mContext, object : FireListener() {
                override fun getGroup(mFireGroup: FireGroup?) {
                    super.getGroup(mFireGroup)
                    // Clearing first lets a refresh rebuild the list; members reappear one by one
                    // as their user lookups return.
                    mAdapter.mList.clear()

                    // Stops the pull-to-refresh spinner once data has arrived.
                    if (mRefresh.isRefreshing) {
                        mRefresh.isRefreshing = false
                    }
                    if (mFireGroup != null) {
                        this@GroupDetailsActivity.mFireGroup = mFireGroup
                        // A group without an image gets the placeholder drawable. Both paths
                        // centre-crop to 200 px and fall back to the placeholder on error.
                        if (mFireGroup.group_image != null) {
                            Glide.with(this@GroupDetailsActivity.mContext).load(mFireGroup.group_image)
                                .apply(RequestOptions().centerCrop().error(R.drawable.dummy_group).override(200)).into(mProfileIcon)
                        } else {
                            Glide.with(this@GroupDetailsActivity.mContext).load(R.drawable.dummy_group)
                                .apply(RequestOptions().centerCrop().error(R.drawable.dummy_group).override(200)).into(mProfileIcon)
                        }

                        val group_name = mFireGroup.group_name
                        if (group_name != null) {
                            mGroupName.setText(group_name)
                        }

                        val group_description = mFireGroup.group_description
                        if (group_description != null) {
                            mGroupDescription.setText(group_description)
                        }
                        // Restarting at 1 keeps a refresh from continuing the previous count.
                        mParticipantCount = 1
                        for (member in mFireGroup.members.values) {
                            // The current user's own record decides whether the add button shows,
                            // whether the adapter offers admin actions, and whether the screen is
                            // in left mode.
                            if (member.user_id == MyApplication.mAppInstance.firebaseUserId) {
                                if (member.group_admin) {
                                    mAddUser.visibility = View.VISIBLE
                                    mAdapter.isIamGroupAdmin = true
                                } else {
                                    mAddUser.visibility = View.GONE
                                    mAdapter.isIamGroupAdmin = false
                                }
                                // Status 0 is treated as having left; a null status counts as
                                // still in the group.
                                isGroupLeft = member.status != null && (member.status == 0)
                                setUI()
                            }

                            // Only members not marked 0 are counted and listed. The count is
                            // printed before it is incremented: with three active members the
                            // label reads 1, 2, then 3, and the counter ends at 4.
                            if (member.status == null || (member.status != 0)) {
                                mParticipants.text = String.format("%s %s", mParticipantCount++, getString(R.string.participants))
                                val user_id = member.user_id
                                if (user_id != null) {
                                    // One profile lookup per active member. Each member is added
                                    // to the list when its own callback fires, so the list order
                                    // follows the order in which callbacks fire.
                                    FireHelper(mContext, object : FireListener() {
                                        override fun getUser(user: FireUser?) {
                                            super.getUser(user)


                                            if (user != null) {

                                                Log.e("GroupDetailsActivity", "" + user.first_name)
                                                member.mFireUser = user
                                                // Replaces an existing entry instead of adding a
                                                // duplicate if the same member is delivered again.
                                                if (mAdapter.mList.indexOf(member) == -1) {
                                                    mAdapter.mList.add(member)
                                                } else {
                                                    mAdapter.mList[mAdapter.mList.indexOf(member)] = member
                                                }
                                                mAdapter.notifyDataSetChanged()
                                                // If the current user created the group, the line
                                                // says "You" on any member's lookup. Otherwise it is
                                                // set only by the lookup of the creator. create_at
                                                // must be non-null here, or the !! throws.
                                                if (mFireGroup.creator_id == MyApplication.mAppInstance.firebaseUserId) {
                                                    mCreateBy.text = String.format("%s %s, %s", getString(R.string.created_by), "You", simpledateformat.format(Date().apply { time = mFireGroup.create_at!! }))
                                                } else if (mFireGroup.creator_id == user.id) {
                                                    mCreateBy.text = String.format("%s %s, %s", getString(R.string.created_by), user.first_name, simpledateformat.format(Date().apply { time = mFireGroup.create_at!! }))
                                                }
                                            }
                                        }

                                        override fun onCancelled(mMessage: String) {
                                            super.onCancelled(mMessage)
                                            toast(getString(R.string.something_went_wrong))
                                        }
                                    }).getUserSingle(user_id)
                                }
                            }
                        }
                    }
                }
            }).getGroup(intent.getStringExtra(Constants.NOTIFI_ID))
        }
    }

    /**
     * Left mode locks the name and description, hides the edit, image and exit controls, and shows
     * only delete. The other branch reverses each of those settings.
     */
    fun setUI() {
        if (isGroupLeft) {
            mGroupName.isEnabled = false
            mGroupName.isClickable = false
            mGroupDescription.isEnabled = false
            mGroupDescription.isClickable = false
            mGroupImgChange.visibility = View.GONE
            mEditName.visibility = View.GONE
            mEditDescription.visibility = View.GONE
            mExitGroup.visibility = View.GONE

            mDeleteGroup.visibility = View.VISIBLE

        } else {
            mGroupName.isEnabled = true
            mGroupName.isClickable = true
            mGroupDescription.isEnabled = true
            mGroupDescription.isClickable = true
            mGroupImgChange.visibility = View.VISIBLE
            mEditName.visibility = View.VISIBLE
            mEditDescription.visibility = View.VISIBLE
            mExitGroup.visibility = View.VISIBLE

            mDeleteGroup.visibility = View.GONE
        }
    }

    /**
     * Builds the adapter and every listener. The edit tags start as false because the click
     * handlers cast them with as Boolean, and a null tag would make that cast throw.
     */
    private fun onClick() {
        mTitle.text = getString(R.string.group_detail)

        mEditName.tag = false
        mEditDescription.tag = false

        // Adapter actions on a member: remove, promote to admin, open a private chat, or open the
        // member's profile.
        mAdapter = ListGroupUserAdapter(this@GroupDetailsActivity, object : ListGroupUserAdapter.GroupMemberListener() {
            override fun onDelete(mFireGroupMember: FireGroupMember) {
                super.onDelete(mFireGroupMember)
                // The loading bar stays on until FireHelper reports success or cancellation.
                enableLoadingBar(true)

                FireHelper(mContext, object : FireListener() {
                    override fun onSuccess(mMessage: String) {
                        super.onSuccess(mMessage)
                        enableLoadingBar(false)
                        toast(getString(R.string.group_member_delete_successfully))
                    }

                    override fun onCancelled(mMessage: String) {
                        super.onCancelled(mMessage)
                        enableLoadingBar(false)
                        toast(mMessage)
                    }

                }).groupRemoveMember(mFireGroup.id.toString(), mFireGroupMember)
            }

            override fun onMakeAdmin(mFireGroupMember: FireGroupMember) {
                super.onMakeAdmin(mFireGroupMember)
                enableLoadingBar(true)

                FireHelper(mContext, object : FireListener() {
                    override fun onSuccess(mMessage: String) {
                        super.onSuccess(mMessage)
                        enableLoadingBar(false)
                    }

                    override fun onCancelled(mMessage: String) {
                        super.onCancelled(mMessage)
                        enableLoadingBar(false)
                        toast(mMessage)
                    }

                }).groupMakeAdmin(mFireGroup.id.toString(), mFireGroupMember)
            }

            override fun onMessage(mFireGroupMember: FireGroupMember) {
                super.onMessage(mFireGroupMember)
                // Opens the one-to-one chat with this member's user id, clearing any activities
                // above an existing ChatActivity.
                startActivity(Intent(mContext, ChatActivity::class.java).putExtra(Constants.NOTIFI_FIREUSER_ID, mFireGroupMember.user_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }

            override fun onView(mFireGroupMember: FireGroupMember) {
                super.onView(mFireGroupMember)
                // Opens the member's profile, passing the user id under NOTIFI_ID, the same key
                // this screen reads.
                startActivity(Intent(mContext, UserDetailsActivity::class.java).putExtra(Constants.NOTIFI_ID, mFireGroupMember.user_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }

        })

        mMemberView.layoutManager = LinearLayoutManager(this)
        mMemberView.adapter = mAdapter

        mBack.setOnClickListener { onBackPressed() }


        // Pull-to-refresh reloads the whole group, including every member lookup.
        mRefresh.setOnRefreshListener {
            getGroupDetails()
        }

        mGroupImgChange.setOnClickListener {
            // The image picker opens only after the storage read permission is granted.
            askPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE) { openForPicker() }
        }

        // A true tag means the text differs from the saved name, so a click saves it; otherwise
        // the click only focuses the field to start editing.
        mEditName.setOnClickListener {
            if (mEditName.tag as Boolean) {
                hideKeyboard(this)
                // A blank or whitespace-only name is rejected with a toast, and nothing is sent.
                if (mGroupName.text.toString().trim().isEmpty()) {
                    toast(String.format("%s %s", getString(R.string.fill), getString(R.string.group_name)))
                    return@setOnClickListener
                }
                // Saves the trimmed name under the FIRE_GROUP_NAME key; on success the tick icon
                // reverts to the edit icon and the field loses focus.
                FireHelper(this@GroupDetailsActivity, object : FireListener() {
                    override fun onSuccess(mMessage: String) {
                        super.onSuccess(mMessage)
                        toast(String.format("%s %s", getString(R.string.group_name), getString(R.string.updated)))
                        mEditName.setImageDrawable(getDrawable(R.drawable.ic_edit))
                        mGroupName.clearFocus()
                    }


                    override fun onCancelled(mMessage: String) {
                        super.onCancelled(mMessage)
                        toast(getString(R.string.something_went_wrong))
                    }
                }).setGroupDetails(mFireGroup.id.toString(), Constants.FIRE_GROUP_NAME, mGroupName.text.toString().trim())
            } else {
                mGroupName.requestFocus()
            }
        }

        // Same save-or-focus flow as the name button, applied to the description and the
        // FIRE_GROUP_DESCRIPTION key.
        mEditDescription.setOnClickListener {
            if (mEditDescription.tag as Boolean) {
                hideKeyboard(this)
                if (mGroupDescription.text.toString().trim().isEmpty()) {
                    toast(String.format("%s %s", getString(R.string.fill), getString(R.string.group_description)))
                    return@setOnClickListener
                }
                FireHelper(this@GroupDetailsActivity, object : FireListener() {
                    override fun onSuccess(mMessage: String) {
                        super.onSuccess(mMessage)
                        toast(String.format("%s %s", getString(R.string.group_description), getString(R.string.updated)))
                        mEditDescription.setImageDrawable(getDrawable(R.drawable.ic_edit))
                        mGroupDescription.clearFocus()
                    }

                    override fun onCancelled(mMessage: String) {
                        super.onCancelled(mMessage)
                        toast(getString(R.string.something_went_wrong))
                    }
                }).setGroupDetails(mFireGroup.id.toString(), Constants.FIRE_GROUP_DESCRIPTION, mGroupDescription.text.toString().trim())
            } else {
                mGroupDescription.requestFocus()
            }
        }

        // Compares the trimmed text with the stored name. For a group named "Team", typing "Team
        // A" shows the tick and sets the tag true, and deleting back to "Team" restores the edit
        // icon and false. Blank text leaves both untouched.
        mGroupName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (mGroupName.text.toString().trim().isNotEmpty()) {
                    if (mGroupName.text.toString().trim() != mFireGroup.group_name) {
                        mEditName.setImageDrawable(getDrawable(R.drawable.ic_tick_black))
                        mEditName.tag = true
                    } else {
                        mEditName.setImageDrawable(getDrawable(R.drawable.ic_edit))
                        mEditName.tag = false
                    }
                }
            }
        })

        // Same comparison as the name watcher, made against the stored description.
        mGroupDescription.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (mGroupDescription.text.toString().trim().isNotEmpty()) {
                    if (mGroupDescription.text.toString().trim() != mFireGroup.group_description) {
                        mEditDescription.setImageDrawable(getDrawable(R.drawable.ic_tick_black))
                        mEditDescription.tag = true
                    } else {
                        mEditDescription.setImageDrawable(getDrawable(R.drawable.ic_edit))
                        mEditDescription.tag = false
                    }
                }
            }
        })

        // After confirmation, scans every member to decide whether leaving must first hand admin
        // rights to someone else.
        mExitGroup.setOnClickListener {
            CustomDialog(mContext, object : CustomDialog.DialogListener() {
                override fun okClick() {
                    super.okClick()
                    enableLoadingBar(true)
                    var groupHasAdmin = false
                    var mMemberForAdmin: FireGroupMember? = null
                    var mMemberSelf: FireGroupMember? = null
                    // If no other admin remains, the earliest-joined other active member is made admin before leaving
                    mFireGroup.members.values.forEachIndexed { index, mMember ->
                        if (mMember.user_id != MyApplication.mAppInstance.firebaseUserId && mMember.status != 0) {
                            if (mMemberForAdmin == null) {
                                mMemberForAdmin = mMember
                            }
                            if (mMember.group_admin) {
                                groupHasAdmin = true
                            }
                            // Keeps the candidate with the smallest join_time. With join times 30,
                            // 10 and 20 the candidate becomes the member at 10. Every candidate
                            // needs a non-null join_time, or the !! throws.
                            if (mMemberForAdmin!!.join_time!! > mMember.join_time!!) {
                                mMemberForAdmin = mMember
                            }
                        } else if (mMember.user_id == MyApplication.mAppInstance.firebaseUserId) {
                            mMemberSelf = mMember
                        }
                        // The decision waits for the last entry so the whole map has been scanned.
                        // If no record for the current user was found, no leave request is sent,
                        // and an empty map sends nothing.
                        if (index == mFireGroup.members.size - 1) {
                            mMemberSelf?.let {
                                // If another admin exists, the user leaves directly. Otherwise the
                                // candidate is promoted first and the leave is sent only after the
                                // promotion succeeds. With no candidate at all, the user simply
                                // leaves.
                                if (groupHasAdmin) {
                                    leftFromGroup(it)
                                } else if (mMemberForAdmin != null) {


                                    FireHelper(mContext, object : FireListener() {
                                        override fun onSuccess(mMessage: String) {
                                            super.onSuccess(mMessage)
                                            leftFromGroup(it)
                                        }

                                        override fun onCancelled(mMessage: String) {
                                            super.onCancelled(mMessage)
                                            enableLoadingBar(false)
                                            toast(mMessage)
                                        }

                                    }).groupMakeAdmin(mFireGroup.id.toString(), mMemberForAdmin!!)
                                } else {
                                    leftFromGroup(it)
                                }
                            }
                        }
                    }
                }
            }).show("Afri Ride", getString(R.string.exit_group_confirmation))
        }
        // Collects the ids of members whose status is exactly 1 and passes them to UsersActivity
        // as users to leave out. It launches on the last index, so the list is complete by then.
        mAddUser.setOnClickListener {
            val mList = ArrayList<String>()
            mFireGroup.members.values.forEachIndexed { index, mMember ->
                if (mMember.status == 1) {
                    mList.add(mMember.user_id.toString())
                }
                if (index == mFireGroup.members.size - 1) {
                    startActivityForResult(Intent(this, UsersActivity::class.java).putExtra(Constants.NOTIFI_TITLE, getString(R.string.add_participants)).putExtra(Constants.NOTIFI_REMOVE_USER, mList).putExtra(Constants.NOTIFI_CREATE_GROUP, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_CODE_GROUP_CHAT)
                }
            }
        }
        // Delete is shown only in left mode. It removes the group from recent chats and, on true,
        // returns RESULT_OK and closes.
        mDeleteGroup.setOnClickListener {
            enableLoadingBar(true)
            FireHelper(mContext, object : FireListener() {
                // This uses the Boolean onSuccess overload; a false value reaches the error toast.
                override fun onSuccess(value: Boolean) {
                    super.onSuccess(value)
                    enableLoadingBar(false)
                    if (value) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        toast(getString(R.string.something_went_wrong))
                    }
                }
            }).deleteGroupFormRecentChat(mFireGroup.id.toString())
        }
    }

    /**
     * The picked file is delivered to ImagePickListener, and any activity result in the meantime
     * is routed through onActivityResult while the helper is held.
     */
    fun openForPicker() {
        pickImageHelper = PickImageHelper(mContext, null, true, 800, 800, ImagePickListener())
        pickImageHelper?.pickImage(true)
    }

    /**
     * On success, posts NOTIFI_GROUP_LEFT on the default EventBus so subscribers can react, then
     * returns RESULT_OK and closes. On failure it only hides the bar and shows the message.
     */
    fun leftFromGroup(mMemberSelf: FireGroupMember) {
        FireHelper(mContext, object : FireListener() {
            override fun onSuccess(mMessage: String) {
                super.onSuccess(mMessage)
                enableLoadingBar(false)
                EventBus.getDefault().post(Constants.NOTIFI_GROUP_LEFT)
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }

        }).groupLeft(mFireGroup.id.toString(), mMemberSelf)
    }

    /**
     * Clears the helper so later results are no longer forwarded to it, then starts a square 1:1
     * crop whose result comes back through onActivityResult.
     */
    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {
        override fun onImagePicked(imagePath: String?) {
            pickImageHelper = null

            if (imagePath != null) {
                CropImage.activity(Uri.fromFile(File(imagePath.toString()))).setAspectRatio(1, 1).start(this@GroupDetailsActivity)
            } else {
                toast("Try Again")
            }
        }
    }

    /**
     * Forwards the result to the picker first while one is active. After that it handles a
     * successful crop, or the UsersActivity selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (pickImageHelper != null) {
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped local image is shown at once, before the upload has finished.
                val mUrl = CropImage.getActivityResult(data).uri.toString()
                Glide.with(this).load(mUrl).into(mProfileIcon)
                updateGroupIcon(mUrl)
            } else if (requestCode == REQUEST_CODE_GROUP_CHAT && data != null && data.hasExtra(Constants.NOTIFI_USER_LIST)) {
                data.getParcelableArrayListExtra<FireGroupMember>(Constants.NOTIFI_USER_LIST)?.let {
                    for (mFireGroupMember in it) {
                        // Each selected member is added by its own FireHelper call with a null
                        // listener, so success or failure is not reported here.
                        FireHelper(mContext, null).groupAddMember(mFireGroup.id.toString(), mFireGroupMember)
                    }
                }
            }
        }
    }

    /**
     * Uploads the local file through UserPresenter, then stores the returned URL under
     * FIRE_GROUP_IMAGE. mProgress is shown for either enable value and hidden only by the error,
     * success and cancel callbacks.
     */
    private fun updateGroupIcon(mUrl: String) {
        UserPresenter(this).apply {
            setView(object : IUserView() {
                override fun enableLoadingBar(enable: Boolean) {
                    mProgress.visibility = View.VISIBLE
                }

                override fun onError(reason: String) {
                    mProgress.visibility = View.GONE
                    this@GroupDetailsActivity.onError(reason)
                }

                override fun onTokenExpired() {
                    this@GroupDetailsActivity.onTokenExpired()
                }

                // Receives the uploaded file's URL, which becomes the group's image field.
                override fun onUploadUrl(url: String, fileName: String?) {
                    super.onUploadUrl(url, fileName)
                    FireHelper(mContext, object : FireListener() {
                        override fun onSuccess(mMessage: String) {
                            super.onSuccess(mMessage)

                            mProgress.visibility = View.GONE

                            toast(String.format("%s %s", getString(R.string.group_icon), getString(R.string.updated)))
                        }

                        override fun onCancelled(mMessage: String) {
                            super.onCancelled(mMessage)
                            mProgress.visibility = View.GONE
                            toast(getString(R.string.fail_to_update))
                        }

                    }).setGroupDetails(mFireGroup.id.toString(), Constants.FIRE_GROUP_IMAGE, url)
                }
            })
        }.uploadImage(mUrl, false)
    }

}
