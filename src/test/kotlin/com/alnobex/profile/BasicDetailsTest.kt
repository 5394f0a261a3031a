/*
 * Drives the basic details screen, reached from the profile hub after a real log-in, and checks
 * each save against the member's record on the server. openDetails waits for the email field to
 * fill, so typing starts only after the form's loaded values are in place. The first test covers
 * name validation, stored capitalisation and the copy of the name to the chat user record in
 * Firebase. The second covers a phone change, which must pass through the verification screen
 * before the server's phone changes.
 */
package com.alnobex.profile

import android.app.Activity
import com.alnobex.R
import com.alnobex.activities.profile.BasicDetailsActivity
import com.alnobex.activities.signUp.SignUp3Activity
import com.alnobex.support.error
import com.alnobex.support.latestToast
import com.alnobex.support.logInToTabs
import com.alnobex.support.onServer
import com.alnobex.support.open
import com.alnobex.support.openHub
import com.alnobex.support.seedMember
import com.alnobex.support.text
import com.alnobex.support.type
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.support.click
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasicDetailsTest {
    @Before
    fun setUp() = useBackend()

    private fun openDetails(member: com.alnobex.support.Member): BasicDetailsActivity {
        val details = open(openHub(logInToTabs(member)), R.id.mBasicDetails, BasicDetailsActivity::class.java)
        waitFor { details.text(R.id.etEmail) == member.email }
        return details
    }

    @Test
    fun namesAreSavedAndAnEmptyNameIsRefused() {
        val member = seedMember()
        val details = openDetails(member)
        // A name of only spaces counts as empty: the field shows an error and the server keeps the
        // seeded first name.
        details.type(R.id.etFirstName, "  ")
        details.click(R.id.mSave)
        assertNotNull(details.error(R.id.etFirstName))
        assertEquals("Member", member.onServer().firstName)

        // The name is typed in lower case and is expected on the server capitalised.
        details.type(R.id.etFirstName, "zola")
        details.type(R.id.etBio, "Drives on weekends")
        details.click(R.id.mSave)
        waitFor { details.isFinishing }
        assertEquals("Zola", member.onServer().firstName)
        assertEquals("Drives on weekends", member.onServer().bio)
        assertEquals("Profile updated successfully", latestToast())
        // the chat's user record takes the new name
        var chatName: Any? = null
        // Listens on the first-name node of the chat user under the logged-in Firebase user id and
        // waits until it reads the new name; onCancelled does nothing, so a failed read just
        // leaves chatName unset.
        FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(MyApplication.mAppInstance.firebaseUserId)
            .child(Constants.FIRST_NAME).addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { chatName = snapshot.value }
                override fun onCancelled(error: DatabaseError) {}
            })
        waitFor { chatName == "Zola" }
    }

    @Test
    fun aChangedPhoneIsVerifiedBeforeItIsSaved() {
        val member = seedMember()
        val details = openDetails(member)
        // Builds a new number from 72 and the last seven digits of the seeded phone.
        val newPhone = "72" + member.phone.takeLast(7)
        details.type(R.id.etMobileNo, newPhone)
        // Editing the phone turns the save button into a verify button; clicking it must start
        // SignUp3Activity for a result with request code 100 and leave the server phone as it was.
        assertEquals(details.getString(R.string.verify), details.text(R.id.mSave))
        details.click(R.id.mSave)
        waitFor { shadowOf(details).peekNextStartedActivityForResult()?.intent?.component?.className == SignUp3Activity::class.java.name }
        val started = shadowOf(details).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertEquals(member.phone, member.onServer().phone)

        val verify = Robolectric.buildActivity(SignUp3Activity::class.java, started.intent).setup().get()
        waitFor { verify.text(R.id.btSend) == verify.getString(R.string.sign_up) }
        // The code entered is the one PhoneAuthProvider.getLastSentCode returns; with it, the
        // verify screen must finish with RESULT_OK.
        verify.type(R.id.etCode, PhoneAuthProvider.getLastSentCode())
        verify.click(R.id.btSend)
        waitFor { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        // Robolectric does not pass results between activities on its own, so the result is handed
        // back to the details screen by hand; only after that are the saved phone and the closing
        // screen expected.
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { member.onServer().phone == newPhone }
        waitFor { details.isFinishing }
    }
}
