/*
 * Covers two profile forms opened from the hub, identification and bank details, with the same
 * pattern. A first save with one bad field must mark that field with an error and leave the server
 * value empty. A corrected save must close the screen and store the value. A freshly opened screen
 * must then load the stored values back.
 */
package com.alnobex.profile

import com.alnobex.R
import com.alnobex.activities.profile.AddBankDetailsActivity
import com.alnobex.activities.profile.IdentificationActivity
import com.alnobex.support.click
import com.alnobex.support.error
import com.alnobex.support.logInToTabs
import com.alnobex.support.onServer
import com.alnobex.support.open
import com.alnobex.support.openHub
import com.alnobex.support.seedMember
import com.alnobex.support.text
import com.alnobex.support.type
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityAndBankTest {
    @Before
    fun setUp() = useBackend()

    @Test
    fun identityNumbersAreCheckedSavedAndReadBack() {
        val member = seedMember()
        val hub = openHub(logInToTabs(member))
        val identity = open(hub, R.id.mIdentification, IdentificationActivity::class.java)
        // The country field filling in shows that the form has finished loading.
        waitFor { identity.text(R.id.mCountry) == "South Africa" }
        // An eleven-character value with a hyphen must get an error, while the thirteen-digit
        // value below is accepted.
        identity.type(R.id.mIdNumber, "8001-015009")
        identity.click(R.id.mSave)
        assertNotNull(identity.error(R.id.mIdNumber))
        assertNull(member.onServer().idNumber)

        identity.type(R.id.mIdNumber, "8001015009087")
        identity.type(R.id.mPassportNumber, "A1234567")
        identity.click(R.id.mSave)
        waitFor { identity.isFinishing }
        assertEquals("8001015009087", member.onServer().idNumber)
        val again = open(hub, R.id.mIdentification, IdentificationActivity::class.java)
        waitFor { again.text(R.id.mPassportNumber) == "A1234567" }
    }

    @Test
    fun bankDetailsAreCheckedSavedAndReadBack() {
        val member = seedMember()
        val hub = openHub(logInToTabs(member))
        val bank = open(hub, R.id.mBankDeatils, AddBankDetailsActivity::class.java)
        bank.type(R.id.mAccountNumber, "62001234567")
        // The holder name "Member 2" must get an error, while "Member Holder" below passes, so the
        // other fields are kept and only the holder changes.
        bank.type(R.id.mAccountHolder, "Member 2")
        bank.type(R.id.mBankName, "First Bank")
        bank.type(R.id.mBranchNumber, "250655")
        bank.type(R.id.mSwiftCode, "FIRNZAJJ")
        bank.click(R.id.mSave)
        assertNotNull(bank.error(R.id.mAccountHolder))
        assertNull(member.onServer().bank)

        bank.type(R.id.mAccountHolder, "Member Holder")
        bank.click(R.id.mSave)
        waitFor { bank.isFinishing }
        // The server keeps the bank record as JSON, with the holder under user_name.
        assertEquals("Member Holder", member.onServer().bank!!.get("user_name").asString)
        val again = open(hub, R.id.mBankDeatils, AddBankDetailsActivity::class.java)
        waitFor { again.text(R.id.mAccountNumber) == "62001234567" }
        assertEquals("FIRNZAJJ", again.text(R.id.mSwiftCode))
    }
}
