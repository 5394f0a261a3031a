/*
 * Builds a new chat group from users passed in the intent, with a name, a description and a square
 * cropped image, then has FireHelper create it and opens ChatActivity. Choosing an image goes from
 * a permission request through PickImageHelper, the crop screen and onActivityResult to
 * UserPresenter's upload, whose callback writes the URL into the shared mFireGroup. validation
 * must run before createGroup, because it is the step that copies the form fields and members into
 * mFireGroup.
 */
package com.alnobex.activities.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListGroupUserAdapter
import com.alnobex.models.FireGroup
import com.alnobex.models.FireGroupMember
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.stfalcon.imageviewer.StfalconImageViewer
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.android.synthetic.main.activity_create_group.*

import java.io.File

class CreateGroupActivity : BaseActivity() {
    private var mGroupMember = arrayListOf<FireGroupMember>()
    private var pickImageHelper: PickImageHelper? = null
    val mFireGroup = FireGroup()
    private val userPresenter = UserPresenter(this)
    private lateinit var mAdapter: ListGroupUserAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        // Without this extra, mAdapter is never set up, and the group gets only the current user
        // as its member.
        if (intent.hasExtra(Constants.NOTIFI_USER_LIST)) {
            mGroupMember = intent.getParcelableArrayListExtra(Constants.NOTIFI_USER_LIST)!!
            if (mGroupMember.size <= 0) {
                onBackPressed()
            }
            // The listener is an empty subclass, so this screen handles no member callbacks.
            mAdapter = ListGroupUserAdapter(this, object : ListGroupUserAdapter.GroupMemberListener() {})
            mRecyclerView.layoutManager = LinearLayoutManager(this)
            mRecyclerView.adapter = mAdapter
            mAdapter.mList.addAll(mGroupMember)
            mAdapter.notifyDataSetChanged()
        }
        userPresenter.setView(object : IUserView() {
            override fun onTokenExpired() {
                this@CreateGroupActivity.onTokenExpired()
            }

            override fun enableLoadingBar(enable: Boolean) {
                this@CreateGroupActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@CreateGroupActivity.onError(reason)
            }

            // group_image is set only once the upload reports a URL. Until then, showImage does
            // nothing.
            override fun onUploadUrl(url: String, fileName: String?) {
                super.onUploadUrl(url, fileName)
                mFireGroup.group_image = url

            }

        })
        onClick()
    }

    fun onClick() {
        mTitle.text = getString(R.string.create_group)
        mFloatingButton.setOnClickListener {
            if (validation()) {
                createGroup()
            }
        }
        mBack.setOnClickListener { onBackPressed() }
        // The viewer gets a one-item list, so position 0 is the only valid start.
        mProfileIcon.setOnClickListener { showImage(0) }
        mGroupImgChange.setOnClickListener {
            // openForPicker runs only from the granted callback, so the picker never opens without
            // read access.
            askPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) {
                openForPicker()
            }
        }
    }

    internal fun openForPicker() {
        // A new helper is made for each pick. ImagePickListener sets it back to null once a path
        // or failure arrives.
        pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
        pickImageHelper?.pickImage(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker's own result is forwarded first. The crop result below is handled here
        // because the crop is started against this activity.
        pickImageHelper?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val filePath = CropImage.getActivityResult(data).uri
            // The local crop is shown right away, before the upload finishes.
            Glide.with(this).load(filePath.toString()).into(mProfileIcon)
            userPresenter.uploadImage(filePath.toString(), false)
        }
    }

    private fun showImage(position: Int) {
        if (mFireGroup.group_image != null) {
            val images = ArrayList<String>()
            images.add(mFireGroup.group_image!!)
            StfalconImageViewer.Builder<String>(this, images) { view, image ->
                Glide.with(this)
                        .load(image)
                        .into(view)
            }.withStartPosition(position)
                    .show()
        }
    }

    private fun validation(): Boolean {
        // The checks run in order and stop at the first empty field, so only one error shows at a
        // time.
        if (TextUtils.isEmpty(mGroupName.text.toString().trim())) {
            mGroupName.error = getString(R.string.fill_group_name)
            return false
        }
        if (TextUtils.isEmpty(mGroupDescription.text.toString().trim())) {
            mGroupDescription.error = getString(R.string.fill_group_description)
            return false
        }
        mFireGroup.group_name = mGroupName.text.toString().trim()
        mFireGroup.group_description = mGroupDescription.text.toString().trim()
        val member = FireGroupMember()
        member.status = 1
        member.user_id = (MyApplication.mAppInstance.firebaseUserId)
        member.group_admin = true
        // Members are keyed by user id string, so running this again replaces entries instead of
        // adding copies. A passed member with the current user's id overwrites this admin entry,
        // because the loop runs afterwards.
        mFireGroup.members[member.user_id.toString()] = member
        for (m in mGroupMember) {
            mFireGroup.members[m.user_id.toString()] = m
        }
        return true
    }

    private fun createGroup() {
        enableLoadingBar(true)
        FireHelper(this, object : FireListener() {
            // This parameter shadows the field, so the id comes from the group that FireHelper
            // returns.
            override fun getFireGroup(mFireGroup: FireGroup) {
                super.getFireGroup(mFireGroup)
                toast("Group Created")
                enableLoadingBar(false)
                // Because of CLEAR_TOP and finish, going back from the chat does not return to
                // this form.
                startActivity(Intent(this@CreateGroupActivity, ChatActivity::class.java)
                        .putExtra(Constants.NOTIFI_FIREGROUP_ID, mFireGroup.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }

            // On failure, the form stays open with its data, so the user can tap the button again.
            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }
        }).createGroup(mFireGroup)
    }

    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {
        override fun onImagePicked(imagePath: String?) {
            // Clearing the helper stops onActivityResult from forwarding later results to it.
            pickImageHelper = null
            if (imagePath != null) {
                // The 1:1 ratio makes the crop square. The crop result comes back with
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(Uri.fromFile(File(imagePath.toString()))).setAspectRatio(1, 1).start(this@CreateGroupActivity)
            } else {
                toast("Try Again")
            }
        }
    }
}
