/*
 * Walks the four car offer screens (model and rent, year and registration, places and driver,
 * photos) against the test backend, then checks the stored car. A second test edits an existing
 * car and checks which photos survive. Each photo goes through an upload slot's dialog, the
 * gallery result and the image cropper, with every result handed back by the test. Location,
 * storage and camera permissions are granted up front so no screen stops for a prompt.
 */
package com.alnobex.cars

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.*
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.activities.offerCar.*
import com.alnobex.support.*
import com.alnobex.utility.*
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarCityGeocoder::class])
class CarOfferTest {
    @Before
    fun setUp() {
        useBackend()
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /**
     * Finds the member's backend user by email; first() fails the test if there is no such user.
     */
    private fun userOf(m: Member) = TestBackend.server.store.users.values.first { it.email == m.email }

    /** Taps an upload slot, chooses the gallery, hands over [file] and lets the cropper answer. */
    private fun OfferCar4Activity.pickPhoto(slot: Int, file: File) {
        click(slot)
        tapDialog(R.id.gallery_btn)
        answerStarted(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val (request, crop) = launchedForResult(CropImageActivity::class.java)
        receiveFrom(request, crop)
    }

    @Test
    fun offerACarWithFourPhotosThroughTheCardCheck() {
        val m = seedMember()
        val tabs = signInAs(m)
        tabs.click(R.id.mOfferCar)
        val s1 = nextActivity(OfferCar1Activity::class.java)
        s1.findViewById<EditText>(R.id.mManufactureModel)!!.setText("Corolla")
        s1.findViewById<EditText>(R.id.mRentPerDay)!!.setText("45")
        s1.click(R.id.next_btn)
        // Pressing Next with the manufacturer empty keeps the user on step 1 and puts
        // fill_manufacturer as that field's error.
        assertEquals(s1.getString(R.string.fill_manufacturer), s1.findViewById<EditText>(R.id.mManufacture)!!.error)
        s1.findViewById<EditText>(R.id.mManufacture)!!.setText("Toyota")
        s1.findViewById<Spinner>(R.id.mFuelType)!!.setSelection(1)
        s1.findViewById<Spinner>(R.id.mBodyType)!!.setSelection(3)
        // Gear box position 2 is stored as "Automatic", as the end of the test asserts.
        s1.findViewById<Spinner>(R.id.mGearBoxType)!!.setSelection(2)
        s1.click(R.id.next_btn)

        val s2 = nextActivity(OfferCar2Activity::class.java)
        s2.findViewById<Spinner>(R.id.mYear)!!.setSelection(20)
        s2.findViewById<EditText>(R.id.mKilometer)!!.setText("12000")
        s2.findViewById<EditText>(R.id.mRegNo)!!.setText("CA 4521")
        s2.click(R.id.next_btn)

        val s3 = nextActivity(OfferCar3Activity::class.java)
        s3.pickPlace(R.id.mPickUp, "Pretoria Station", -25.75, 28.19)
        // Choosing the pick-up place fills the city from the geocoder shadow, and the test waits
        // for "Pretoria" before setting the return place.
        waitFor { s3.findViewById<TextView>(R.id.mCity)!!.text.toString() == "Pretoria" }
        s3.pickPlace(R.id.mReturn, "Pretoria Airport", -25.65, 28.22)
        // Choosing with-driver is stored as is_driver "1".
        s3.click(R.id.mCheckboxWithDriver)
        s3.click(R.id.next_btn)

        val s4 = nextActivity(OfferCar4Activity::class.java)
        s4.pickPhoto(R.id.mUpload1, TripsApi.photo("front"))
        s4.pickPhoto(R.id.mUpload2, TripsApi.photo("back"))
        s4.pickPhoto(R.id.mUpload3, TripsApi.photo("side"))
        s4.click(R.id.submit_btn)
        // Three photos are not enough: submitting shows fill_images, and the fourth photo is added
        // afterwards.
        assertEquals(s4.getString(R.string.fill_images), ShadowToast.getTextOfLatestToast())
        s4.pickPhoto(R.id.mUpload4, TripsApi.photo("inside"))
        s4.findViewById<EditText>(R.id.mOtherDetials)!!.setText("Clean and serviced")
        // The Yes choice is stored as confirmation "1".
        s4.click(R.id.radioYes)
        s4.click(R.id.submit_btn)
        // The first submit asks the member to authorise a card. Only after payOnPage is the car
        // saved and the user's authPayment set to "1".
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.mMessageLogout)?.text?.contains("authorise") == true }
        tapDialog()
        payOnPage(s4)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.mMessage)?.text == "Car offered successfully" }
        tapDialog()
        awaitActivity(TabBarActivity::class.java)

        // Takes the last car in the store owned by this member, the one just offered.
        val car = TestBackend.server.store.cars.values.last { it.ownerId == userOf(m).id }
        assertEquals("Corolla", car.fields["name"])
        assertEquals("Pretoria", car.fields["city"])
        assertEquals("Automatic", car.fields["gear_type"])
        assertEquals("1", car.fields["is_driver"])
        assertEquals("1", car.fields["confirmation"])
        assertEquals(4, car.images.size)
        assertEquals("1", userOf(m).authPayment)
    }

    @Test
    fun editACarFromItsDetailsKeepsOldPhotosAndAddsNewOnes() {
        val m = seedMember()
        val id = TripsApi.offerCarAs(TripsApi.apiToken(m), "Polo", "Durban", -29.85, 31.02, images = 4)
        // Keeps the ids of the four original images so the test can tell later which ones survived
        // the edit.
        val oldIds = TestBackend.server.store.cars[id.toInt()]!!.images.map { it.id }
        val tabs = signInAs(m)
        // Tab 2 lists the member's offered cars, and tapping the first row's top layout opens its
        // details.
        tabs.openTab(2)
        waitFor { tabs.findViewById<android.view.ViewGroup>(R.id.mOfferCar)!!.childCount > 0 }
        tabs.findViewById<android.view.ViewGroup>(R.id.mOfferCar)!!.getChildAt(0).findViewById<android.view.View>(R.id.mTopLay)!!.performClick()
        val details = nextActivity(CarDetailsActivity::class.java)
        waitFor { details.findViewById<TextView>(R.id.mCarName)!!.text.contains("Polo") }

        details.click(R.id.mEdit)
        // Each step is launched for a result, so every request and screen pair is kept. Their
        // results are handed back in reverse order after the submit.
        val (r1, s1) = details.launchedForResult(OfferCar1Activity::class.java)
        s1.findViewById<EditText>(R.id.mManufactureModel)!!.setText("Polo Vivo")
        s1.findViewById<EditText>(R.id.mRentPerDay)!!.setText("60")
        s1.click(R.id.next_btn)
        val (r2, s2) = s1.launchedForResult(OfferCar2Activity::class.java)
        s2.click(R.id.next_btn)
        val (r3, s3) = s2.launchedForResult(OfferCar3Activity::class.java)
        s3.click(R.id.next_btn)
        val (r4, s4) = s3.launchedForResult(OfferCar4Activity::class.java)
        // mCancel2 removes the second photo and a new one fills slot 2. Of the old ids, those at
        // 0, 2 and 3 must stay in order, and the total stays 4.
        s4.click(R.id.mCancel2)
        s4.pickPhoto(R.id.mUpload2, TripsApi.photo("new-back", 0xffaa3300.toInt()))
        s4.click(R.id.submit_btn)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.mMessage)?.text == "Edit Successfully" }
        tapDialog()
        s3.receiveFrom(r4, s4)
        s2.receiveFrom(r3, s3)
        s1.receiveFrom(r2, s2)
        // Once details receives step 1's result, it finishes.
        details.receiveFrom(r1, s1)
        assertTrue(details.isFinishing)

        val car = TestBackend.server.store.cars[id.toInt()]!!
        assertEquals("Polo Vivo", car.fields["name"])
        // rent is a number in the store, so the "60" typed in step 1 is read as 60.0, and the
        // details screen shows it with two decimals.
        assertEquals(60.0, car.rent, 0.0)
        assertEquals(4, car.images.size)
        assertEquals(listOf(oldIds[0], oldIds[2], oldIds[3]), car.images.map { it.id }.filter { it in oldIds })
        // Reopening the car from the tab must show the edited name and rent.
        tabs.findViewById<android.view.ViewGroup>(R.id.mOfferCar)!!.getChildAt(0).findViewById<android.view.View>(R.id.mTopLay)!!.performClick()
        val again = nextActivity(CarDetailsActivity::class.java)
        waitFor { again.findViewById<TextView>(R.id.mCarName)!!.text.contains("Polo Vivo") }
        assertTrue(again.findViewById<TextView>(R.id.mRentPerDay)!!.text.endsWith("60.00"))
    }
}
