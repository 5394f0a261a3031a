/*
 * Walks through the driving licence screen. It starts in the no-licence state, takes an expiry
 * date from a date picker and refuses to save until both images are chosen. Then it saves two
 * images with the expiry. The server record must come back marked verified, and a reopened screen
 * shows the saved images with the upload buttons hidden.
 */
package com.alnobex.profile

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.alnobex.R
import com.alnobex.activities.profile.DrivingLicenceActivity
import com.alnobex.support.click
import com.alnobex.support.latestToast
import com.alnobex.support.logInToTabs
import com.alnobex.support.onServer
import com.alnobex.support.open
import com.alnobex.support.openHub
import com.alnobex.support.pickAndCrop
import com.alnobex.support.picture
import com.alnobex.support.seedMember
import com.alnobex.support.text
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class DrivingLicenceTest {
    @Before
    fun setUp() {
        useBackend()
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @Test
    fun aLicenceNeedsTwoImagesAndIsSavedWithItsExpiry() {
        val member = seedMember()
        val hub = openHub(logInToTabs(member))
        val licence = open(hub, R.id.mDrivingLicense, DrivingLicenceActivity::class.java)
        // Waiting for the no-licence status text means the screen's first load has finished before
        // anything is clicked.
        waitFor { licence.text(R.id.mVerifyDrivingText) == licence.getString(R.string.driving_status_null) }

        licence.click(R.id.mDate)
        // The date is set two years ahead so the expiry lies in the future.
        val next = Calendar.getInstance().apply { add(Calendar.YEAR, 2) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are zero-based, and updateDate takes them that way, so the values
            // pass straight through.
            updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling the main looper runs the dialog's date callback before the field is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The expected text is day-month-year without zero padding, with the month made one-based:
        // day 5 and Calendar month index 2 give 5-3 followed by the year.
        val expiry = "${next.get(Calendar.DAY_OF_MONTH)}-${next.get(Calendar.MONTH) + 1}-${next.get(Calendar.YEAR)}"
        assertEquals(expiry, licence.text(R.id.mExpire))
        licence.click(R.id.mSave)
        // A date without images is not enough to save: the fill_image toast must appear.
        assertEquals(licence.getString(R.string.fill_image), latestToast())

        // The back is picked first, then the front.
        licence.click(R.id.mUpload2)
        pickAndCrop(licence, picture("back"))
        licence.click(R.id.mUpload1)
        pickAndCrop(licence, picture("front"))
        licence.click(R.id.mSave)
        waitFor { licence.isFinishing }
        // Two licence images and the same expiry text are stored, and licenceVerified must read
        // "1" right after the save.
        assertEquals(2, member.onServer().licence.size)
        assertEquals(expiry, member.onServer().licenceExpiry)
        assertEquals("1", member.onServer().licenceVerified)

        // reopened, it shows the two saved images in place of the upload buttons
        val saved = open(hub, R.id.mDrivingLicense, DrivingLicenceActivity::class.java)
        waitFor { saved.text(R.id.mExpire) == expiry }
        listOf(R.id.mImage1, R.id.mImage2).forEach { assertEquals(View.VISIBLE, saved.findViewById<View>(it)!!.visibility) }
        listOf(R.id.mUpload1, R.id.mUpload2).forEach { assertEquals(View.GONE, saved.findViewById<View>(it)!!.visibility) }
    }
}
