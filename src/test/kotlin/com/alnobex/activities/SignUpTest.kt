/*
 * Robolectric test that walks through the three sign-up screens against the test backend. It
 * checks each screen's validation errors, including the resend timer on the code step. It then
 * verifies that the account exists on the server and under the user's Firebase id with the chosen
 * email and country.
 */
package com.alnobex.activities

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.signUp.SignUp1Activity
import com.alnobex.activities.signUp.SignUp2Activity
import com.alnobex.activities.signUp.SignUp3Activity
import com.alnobex.support.TestBackend
import com.alnobex.support.advanceClock
import com.alnobex.support.click
import com.alnobex.support.nextActivity
import com.alnobex.support.openDialog
import com.alnobex.support.shownMessage
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.support.waitForToast
import com.alnobex.utility.MyApplication
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @Before
    fun setUp() = useBackend()

    /**
     * Sets the text of a field on the first sign-up screen.
     */
    private fun SignUp1Activity.text(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)
    /**
     * The clock is advanced before and after selecting, so the spinner's pending callbacks run.
     * first throws if no item matches.
     */
    private fun Spinner.pick(item: String) {
        advanceClock(100)
        setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == item }, false)
        advanceClock(100)
    }

    @Test
    fun signUpInThreeStepsCreatesTheAccountAndLogsIn() {
        // Gives a seven-digit number that makes the email and phone unique per run. For example,
        // nanoTime 123456789012345 / 1000 % 10,000,000 gives 6789012. padStart keeps smaller
        // values at seven digits.
        val n = (System.nanoTime() / 1000 % 10_000_000).toString().padStart(7, '0')
        val email = "new$n@example.com"
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().click(R.id.txt_signup)

        // Step 1: details, with the name and gender checks.
        val one = nextActivity(SignUp1Activity::class.java)
        // A first name containing '@' must fail the name check before the gender is checked.
        one.text(R.id.etFirstName, "Th@ndi"); one.text(R.id.etLastName, "Nkosi"); one.text(R.id.etEmail, email)
        one.click(R.id.btNext)
        assertEquals(one.getString(R.string.only_text_and_digit_allowed), one.findViewById<EditText>(R.id.etFirstName)!!.error.toString())
        one.text(R.id.etFirstName, "Thandi")
        one.click(R.id.btNext)
        waitForToast(one.getString(R.string.fill_gender))
        one.findViewById<Spinner>(R.id.spinGender)!!.pick("Female")
        one.findViewById<Spinner>(R.id.spinAge)!!.pick("30")
        one.click(R.id.btNext)
        waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }

        // Step 2: country from the server's list, phone and password rules.
        val two = nextActivity(SignUp2Activity::class.java)
        val country = two.findViewById<Spinner>(R.id.spinCountry)!!
        // The country list comes from the server, so the test waits until more than one entry has
        // loaded.
        waitFor { country.adapter != null && country.adapter.count > 1 }
        country.pick("South Africa")
        // Choosing the country fills in its dialing code.
        assertEquals("+27", two.findViewById<TextView>(R.id.phoneCode)!!.text.toString())
        // A phone number that is too short is refused with fill_phone.
        two.findViewById<EditText>(R.id.etPhone)!!.setText("07x")
        two.click(R.id.btSignUp)
        assertEquals(two.getString(R.string.fill_phone), two.findViewById<EditText>(R.id.etPhone)!!.error.toString())
        two.findViewById<EditText>(R.id.etPhone)!!.setText("072$n")
        // A password of letters only is refused with fill_password_warning; "abc12345" is
        // accepted.
        two.findViewById<EditText>(R.id.etPassword)!!.setText("abcdefgh")
        two.click(R.id.btSignUp)
        assertEquals(two.getString(R.string.fill_password_warning), two.findViewById<EditText>(R.id.etPassword)!!.error.toString())
        two.findViewById<EditText>(R.id.etPassword)!!.setText("abc12345")
        two.findViewById<EditText>(R.id.etConPassword)!!.setText("abc12345")
        two.click(R.id.btSignUp)
        waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }

        // Step 3: the code sent through the Auth stand-in; a wrong one is refused.
        val three = nextActivity(SignUp3Activity::class.java)
        val send = three.findViewById<TextView>(R.id.btSend)!!
        // The send button shows the sign_up label once the code has been sent.
        waitFor { send.text.toString() == three.getString(R.string.sign_up) }
        // After 30 s the code can be sent again; the terms link stays shown.
        val first = PhoneAuthProvider.getLastSentCode()
        // 31 s carries the clock past the 30 s resend limit.
        advanceClock(31_000)
        val timer = three.findViewById<TextView>(R.id.etTimer)!!
        assertEquals(three.getString(R.string.resend_code), timer.text.toString())
        assertTrue(timer.isShown && three.findViewById<android.view.View>(R.id.mTermAndCondition)!!.isShown)
        three.click(R.id.etTimer)
        // Tapping the timer must send a new code that differs from the first one.
        waitFor { PhoneAuthProvider.getLastSentCode() != first }
        val code = PhoneAuthProvider.getLastSentCode()
        // Whichever of the two codes is chosen, it always differs from the code that was sent.
        three.findViewById<EditText>(R.id.etCode)!!.setText(if (code == "000000") "111111" else "000000")
        three.click(R.id.btSend)
        waitFor { shownMessage() == "Verification code don't match" }
        // The mismatch dialog is closed before the right code is entered.
        openDialog().dismiss()
        three.findViewById<EditText>(R.id.etCode)!!.setText(code)
        three.click(R.id.btSend)
        waitFor { shownMessage() == "Registered successfully" }
        openDialog().click(R.id.btnOk)
        waitFor { MyApplication.mAppInstance.prefManager.getLogin() && shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
        nextActivity(TabBarActivity::class.java)

        // On the server, and in the Firebase stand-in under the server's Firebase id.
        val user = TestBackend.server.store.users.values.first { it.email == email }
        // The server stores the dialing code without '+' and the phone without its leading 0.
        assertEquals("27" to "72$n", user.phoneCode to user.phone)
        var record: DataSnapshot? = null
        // Reads the user's record under Users once; the callback fills in record, which the test
        // then waits for.
        FirebaseDatabase.getInstance().reference.child("Users").child(user.fireId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { record = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        waitFor { record != null }
        assertEquals(email, record!!.child("email").value)
        // The ISO code is taken from the country chosen in step 2.
        assertEquals("ZA", record!!.child("country_iso").value)
        assertTrue(record!!.child("uid").value != null)
    }
}
