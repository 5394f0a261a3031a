/*
 * Checks the car details form opened from the fourth tab of the main screen. Saving without a
 * photo is refused with a toast and nothing reaches the server. After a photo is picked and
 * cropped, the car is stored with one media item, and reopening the form must load the saved
 * fields back. setUp grants storage and camera permissions first, so the upload flow is not held
 * up by a permission prompt.
 */
package com.alnobex.profile

import android.Manifest
import android.os.Looper
import com.alnobex.R
import com.alnobex.activities.profile.AddCarDetailsActivity
import com.alnobex.support.click
import com.alnobex.support.latestToast
import com.alnobex.support.logInToTabs
import com.alnobex.support.onServer
import com.alnobex.support.open
import com.alnobex.support.pickAndCrop
import com.alnobex.support.picture
import com.alnobex.support.seedMember
import com.alnobex.support.text
import com.alnobex.support.type
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.MyApplication
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class CarDetailsTest {
    @Before
    fun setUp() {
        useBackend()
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @Test
    fun carDetailsNeedAPhotoAndAreSavedAndReadBack() {
        val member = seedMember()
        val tabs = logInToTabs(member)
        // getTabAt(3) is the fourth tab; idling the main looper lets that tab's content attach
        // before the car details button is looked up.
        tabs.findViewById<TabLayout>(R.id.mTabLayout)!!.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val car = open(tabs, R.id.mCarDetails, AddCarDetailsActivity::class.java)
        car.type(R.id.mName, "Polo Vivo")
        car.type(R.id.mType, "Hatchback")
        car.type(R.id.mCompany, "Volkswagen")
        car.type(R.id.mModelYear, "2019")
        car.type(R.id.mColor, "White")
        car.type(R.id.mRegistrationNumber, "ND123456")
        car.click(R.id.mSave)
        assertEquals("Please add a photo of your car", latestToast())
        assertNull(member.onServer().car)

        car.click(R.id.mUpload)
        // pickAndCrop completes the pick and crop flow that the upload click started, so the next
        // save has a photo.
        pickAndCrop(car, picture("car"))
        car.click(R.id.mSave)
        waitFor { car.isFinishing }
        // The server keeps the car as JSON, read here by key, and the photo in a separate media
        // list.
        assertEquals("Polo Vivo", member.onServer().car!!.get("name").asString)
        assertEquals(1, member.onServer().carMedia.size)
        val again = open(tabs, R.id.mCarDetails, AddCarDetailsActivity::class.java)
        // Waiting for the registration number marks the reopened form as loaded before the model
        // year is compared.
        waitFor { again.text(R.id.mRegistrationNumber) == "ND123456" }
        assertEquals("2019", again.text(R.id.mModelYear))
    }
}
