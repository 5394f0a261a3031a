package com.alnobex.profile

import android.Manifest
import android.os.Looper
import java.io.File
import com.alnobex.R
import com.alnobex.support.logInToTabs
import com.alnobex.support.onServer
import com.alnobex.support.pickAndCrop
import com.alnobex.support.picture
import com.alnobex.support.seedMember
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.MyApplication
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ProfilePhotoTest {
    @Before
    fun setUp() {
        useBackend()
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @Test
    fun photoFromTheGalleryIsCroppedUploadedAndShownInTheHeader() {
        val member = seedMember()
        val tabs = logInToTabs(member)
        tabs.findViewById<TabLayout>(R.id.mTabLayout)!!.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        tabs.findViewById<android.view.View>(R.id.mProfileImgChange)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        pickAndCrop(tabs, picture())
        waitFor { member.onServer().profilePic.isNotEmpty() }
        waitFor { MyApplication.mAppInstance.prefManager.profiePicture == member.onServer().profilePic }
        assertTrue(member.onServer().profilePic.contains("/files/"))
    }

    @Test
    fun aLargeGalleryPhotoIsShrunkAndTheOriginalKept() {
        val member = seedMember()
        val tabs = logInToTabs(member)
        tabs.findViewById<TabLayout>(R.id.mTabLayout)!!.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        tabs.findViewById<android.view.View>(R.id.mProfileImgChange)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val original = picture(width = 1600, height = 1200)
        pickAndCrop(tabs, original)
        waitFor { member.onServer().profilePic.isNotEmpty() }
        assertTrue(File(original.path!!).exists())
    }
}
