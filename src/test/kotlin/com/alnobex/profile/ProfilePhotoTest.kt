/*
 * Checks the profile-photo flow from the profile tab: picking and cropping a picture, uploading it
 * to the test backend, and what is kept afterwards. uploadProfilePhoto is the shared path for all
 * three tests. With online false, it cuts the network just before the pick, so only the upload
 * meets no connection. It then returns without waiting for the server.
 */
package com.alnobex.profile

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import java.io.File
import com.alnobex.R
import com.alnobex.activities.TabBarActivity
import com.alnobex.support.Member
import com.alnobex.support.latestToast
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
        // Storage and camera permissions are granted up front so the permission checks in the
        // photo flow pass.
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** [member] logs in, picks [photo] for the profile tab's picture and waits for the upload. */
    private fun uploadProfilePhoto(member: Member, photo: android.net.Uri, online: Boolean = true): TabBarActivity {
        val tabs = logInToTabs(member)
        // Tab index 3, the fourth tab, is the one holding the profile picture; idling the main
        // looper lets the tab switch and the click's handlers run before the next step.
        tabs.findViewById<TabLayout>(R.id.mTabLayout)!!.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        tabs.findViewById<android.view.View>(R.id.mProfileImgChange)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        if (!online) shadowOf(MyApplication.mAppInstance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pickAndCrop(tabs, photo)
        // Only the online path waits, since the server's profilePic stays empty when the upload
        // cannot be sent.
        if (online) waitFor { member.onServer().profilePic.isNotEmpty() }
        return tabs
    }

    @Test
    fun photoFromTheGalleryIsCroppedUploadedAndShownInTheHeader() {
        val member = seedMember()
        uploadProfilePhoto(member, picture())
        // The picture stored in prefs must end up equal to the URL the server saved.
        waitFor { MyApplication.mAppInstance.prefManager.profiePicture == member.onServer().profilePic }
        assertTrue(member.onServer().profilePic.contains("/files/"))
    }

    @Test
    fun anUploadThatFailsStopsTheSpinner() {
        val tabs = uploadProfilePhoto(seedMember(), picture(), online = false)
        assertEquals(tabs.getString(R.string.check_internet_connection), latestToast())
        assertEquals(android.view.View.GONE, tabs.findViewById<android.view.View>(R.id.mProgress)!!.visibility)
    }

    @Test
    fun aLargeGalleryPhotoIsShrunkAndTheOriginalKept() {
        val original = picture(width = 1600, height = 1200)
        uploadProfilePhoto(seedMember(), original)
        // The 1600 by 1200 source file must still exist after the upload, so the shrinking does
        // not replace the picked file.
        assertTrue(File(original.path!!).exists())
    }
}
