/*
 * Covers the wallet screens on Robolectric against the test backend: setting, entering and
 * resetting the PIN, and the balance and transaction list with paging and refresh. It also covers
 * top-ups through the payment page, transfers by phone, and withdrawal once bank details are
 * saved. Helpers change the backend store directly, under a lock on the store, to seed PINs and
 * credits. Results are then checked against the stored user. Before any wallet test, openWallet
 * gets through log-in, the Home tab and the PIN pad, in that order.
 */
package com.alnobex.wallet

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.profile.AddBankDetailsActivity
import com.alnobex.activities.profile.WalletActivity
import com.alnobex.activities.profile.WalletCheckPinActivity
import com.alnobex.activities.profile.WalletForgetPasscodeActivity
import com.alnobex.activities.profile.WalletTransferActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.adapter.ListTransactionAdapter
import com.alnobex.support.Member
import com.alnobex.support.TestBackend
import com.alnobex.support.accountLogIn
import com.alnobex.support.click
import com.alnobex.support.nextActivity
import com.alnobex.support.openDialog
import com.alnobex.support.seedMember
import com.alnobex.support.shownMessage
import com.alnobex.support.useBackend
import com.alnobex.support.waitFor
import com.alnobex.support.waitForToast
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Before
    fun setUp() = useBackend()

    private val store get() = TestBackend.server.store
    /**
     * The store is locked around every read because the backend server works on the same store
     * object.
     */
    private fun Member.user() = synchronized(store) { store.users.values.first { it.email == email } }
    /**
     * Each repeat records a separate top-up transaction, so credit(10.0, 12) adds twelve rows and
     * 120 to the balance.
     */
    private fun Member.credit(amount: Double, times: Int = 1) = synchronized(store) { repeat(times) { store.addTxn(user(), amount, true, "Top-up") } }
    /**
     * Waits until the application has recorded an activity start, so the nextActivity call that
     * follows has an intent to take.
     */
    private fun started() = waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }

    /** The wallet entry on the Home tab leads to the PIN pad. */
    private fun pinPadFromHome(tabs: TabBarActivity): WalletCheckPinActivity {
        waitFor { tabs.findViewById<View>(R.id.mWallet) != null }
        tabs.click(R.id.mWallet)
        started()
        return nextActivity(WalletCheckPinActivity::class.java)
    }

    private fun WalletCheckPinActivity.type(pin: String) {
        val keys = intArrayOf(R.id.mButton0, R.id.mButton1, R.id.mButton2, R.id.mButton3, R.id.mButton4,
            R.id.mButton5, R.id.mButton6, R.id.mButton7, R.id.mButton8, R.id.mButton9)
        // Subtracting '0' turns each digit character into its index in keys, so "1357" presses
        // buttons 1, 3, 5 and 7.
        pin.forEach { click(keys[it - '0']) }
    }

    /** From the app's log-in through the Home tab and a PIN already set on the server, to the wallet. */
    private fun openWallet(m: Member): WalletActivity {
        // With a PIN already stored on the server, the pad asks for it to be entered instead of
        // set.
        synchronized(store) { m.user().pin = "1357" }
        pinPadFromHome(accountLogIn(m)).type("1357")
        started()
        return nextActivity(WalletActivity::class.java)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun setThePinThenEnterIt() {
        val m = seedMember()
        val tabs = accountLogIn(m)
        val pad = pinPadFromHome(tabs)
        // The pad first shows a dialog, which must be dismissed before the keys respond.
        openDialog().dismiss()
        pad.type("1357")
        // After the first four digits, the pad asks for the same code again.
        assertEquals(pad.getString(R.string.confirm_passcode), pad.text(R.id.mPinTitle))
        pad.type("2468")
        waitForToast(pad.getString(R.string.confirm_passcode_dont_match))
        // A mismatched confirmation saves nothing on the server.
        assertNull(m.user().pin)
        pad.type("1357")
        waitForToast(pad.getString(R.string.set_passcode_successfully))
        nextActivity(WalletActivity::class.java)
        assertEquals("1357", m.user().pin)

        val enter = pinPadFromHome(tabs)
        assertEquals(enter.getString(R.string.enter_passcode), enter.text(R.id.mPinTitle))
        enter.type("9999")
        // A wrong PIN shows the error view and leaves the pad open.
        waitFor { enter.findViewById<View>(R.id.mWrongPin)!!.visibility == View.VISIBLE }
        enter.type("1357")
        started()
        nextActivity(WalletActivity::class.java)
    }

    @Test
    fun forgetThePin() {
        val m = seedMember()
        synchronized(store) { m.user().pin = "1357" }
        pinPadFromHome(accountLogIn(m)).click(R.id.mForgotPasscode)
        val forget = nextActivity(WalletForgetPasscodeActivity::class.java)
        forget.type(R.id.mPassword, "not-my-password"); forget.type(R.id.mNewPassword, "2468"); forget.type(R.id.mConPassword, "2468")
        forget.click(R.id.mSumbit)
        // The current account password is checked first, so a wrong one blocks the PIN change.
        waitFor { shownMessage() == "The password is wrong" }
        forget.type(R.id.mPassword, m.password)
        forget.click(R.id.mSumbit)
        waitForToast("PIN changed")
        assertEquals("2468", m.user().pin)
    }

    @Test
    fun balanceHistoryPagingAndRefresh() {
        val m = seedMember()
        m.credit(10.0, 12)
        val wallet = openWallet(m)
        val rows = (wallet.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter as ListTransactionAdapter).list
        val list = wallet.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        // Gives the list a fixed 1080 by 20000 pixel size on each poll, so all the rows fit in one
        // layout pass.
        fun layOut() = list.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20000) }
        waitFor { layOut(); rows.size == 12 }
        // Twelve credits of 10 give R120.00.
        waitFor { wallet.text(R.id.mWalletMoney) == "R120.00" }

        m.credit(5.0)
        // The swipe listener is read by reflection and called directly, as a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(wallet.findViewById(R.id.mRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // One more credit of 5 gives 13 rows and R125.00.
        waitFor { layOut(); rows.size == 13 && wallet.text(R.id.mWalletMoney) == "R125.00" }
    }

    /**
     * Redirects are not followed, so the Location header of the payment page's link can be read
     * and handed to the WebView client.
     */
    private val browser = OkHttpClient.Builder().followRedirects(false).build()

    /** Follows the payment page's link with [id] as the WebView would, handing the redirect to the page's client. */
    private fun payOnPage(wallet: WalletActivity, link: String): Pair<Int, Intent?> {
        var found: ShadowActivity.IntentForResult? = null
        // Keeps the first WebViewActivity start found across polls, because a later poll may
        // return null or another activity.
        waitFor { found = shadowOf(wallet).nextStartedActivityForResult?.takeIf { it.intent.component?.className == WebViewActivity::class.java.name } ?: found; found != null }
        val request = found!!
        val page = Robolectric.buildActivity(WebViewActivity::class.java, request.intent).setup().get()
        val html = browser.newCall(Request.Builder().url(request.intent.getStringExtra(Constants.NOTIFI_URL)!!).build()).execute().body()!!.string()
        // Pulls the href of the anchor whose id is link ("pay" or "cancel") out of the page HTML.
        val href = Regex("id=\"$link\" href=\"([^\"]+)\"").find(html)!!.groupValues[1]
        val target = browser.newCall(Request.Builder().url(href).build()).execute().use { it.header("Location")!! }
        val web = page.findViewById<WebView>(R.id.mWebView)!!
        web.webViewClient.onPageStarted(web, "about:blank", null)
        // An unrelated URL such as about:blank must not close the payment page.
        assertFalse(page.isFinishing)
        // Loading the redirect target is what makes the page set its result and finish.
        web.webViewClient.onPageStarted(web, target, null)
        val result = shadowOf(page).resultCode to shadowOf(page).resultIntent
        // The result is delivered back to the wallet as an activity result, as the framework
        // would.
        shadowOf(wallet).receiveResult(request.intent, result.first, result.second)
        return result
    }

    @Test
    fun addMoneyThroughThePaymentPage() {
        val m = seedMember()
        val wallet = openWallet(m)
        wallet.click(R.id.mAddMoney)
        openDialog().findViewById<View>(R.id.mAddMoney)!!.performClick()
        waitForToast(wallet.getString(R.string.fill_amount))
        // An amount of 0 is rejected with its own message, distinct from an empty field.
        openDialog().findViewById<EditText>(R.id.mAmountAddMoney)!!.setText("0")
        openDialog().findViewById<View>(R.id.mAddMoney)!!.performClick()
        waitForToast(wallet.getString(R.string.fill_correct_amount))
        openDialog().findViewById<EditText>(R.id.mAmountAddMoney)!!.setText("50")
        openDialog().findViewById<View>(R.id.mAddMoney)!!.performClick()
        assertEquals(Activity.RESULT_OK, payOnPage(wallet, "pay").first)
        waitFor { shownMessage() == wallet.getString(R.string.add_money_successfully) }
        assertEquals(50.0, m.user().balance, 0.0)

        openDialog().dismiss()
        wallet.click(R.id.mAddMoney)
        openDialog().findViewById<EditText>(R.id.mAmountAddMoney)!!.setText("20")
        openDialog().findViewById<View>(R.id.mAddMoney)!!.performClick()
        // Following the cancel link gives RESULT_CANCELED and leaves the balance at 50.
        assertEquals(Activity.RESULT_CANCELED, payOnPage(wallet, "cancel").first)
        waitFor { shownMessage() == "Payment cancelled" }
        assertEquals(50.0, m.user().balance, 0.0)
    }

    @Test
    fun transferToAnotherMemberByPhone() {
        val (m, other) = seedMember() to seedMember()
        m.credit(100.0)
        openWallet(m).click(R.id.mAfriSend)
        val send = nextActivity(WalletTransferActivity::class.java)
        // A number with no registered user is refused before any amount is asked for.
        send.type(R.id.mPhoneNumber, "799999999")
        send.click(R.id.mNext)
        waitFor { shownMessage() == "No user is registered with this number" }
        openDialog().dismiss()
        send.type(R.id.mPhoneNumber, other.phone)
        send.click(R.id.mNext)
        // Once the recipient is found, the button turns into Proceed and the payee's name is
        // shown.
        waitFor { send.text(R.id.mNext) == send.getString(R.string.proceed) }
        assertEquals("${send.getString(R.string.paying_to)} Member ${other.user().lastName}", send.text(R.id.mPayingTo))
        send.type(R.id.mAmount, "30")
        send.click(R.id.mNext)
        waitFor { shownMessage()?.startsWith("30.00 sent to") == true }
        // 100 minus 30 sent leaves 70, and the recipient goes from 0 to 30.
        assertEquals(70.0 to 30.0, m.user().balance to other.user().balance)
    }

    @Test
    fun withdrawNeedsBankDetailsFirst() {
        val m = seedMember()
        m.credit(40.0)
        val wallet = openWallet(m)
        waitFor { wallet.text(R.id.mWalletMoney) == "R40.00" }
        wallet.click(R.id.mWithdrawal)
        // A withdrawal before any bank details are saved is refused, and the dialog leads to the
        // bank details form.
        openDialog().findViewById<View>(R.id.mOk)!!.performClick()
        waitFor { shownMessage() == "Please add your bank details first" }
        openDialog().findViewById<View>(R.id.btnOk)!!.performClick()
        val bank = nextActivity(AddBankDetailsActivity::class.java)
        bank.type(R.id.mAccountNumber, "123456789"); bank.type(R.id.mAccountHolder, "Member Holder")
        bank.type(R.id.mBankName, "First Bank"); bank.type(R.id.mBranchNumber, "250655")
        bank.click(R.id.mSave)
        waitFor { bank.isFinishing }

        wallet.click(R.id.mWithdrawal)
        openDialog().findViewById<View>(R.id.mOk)!!.performClick()
        waitFor { shownMessage() == "Withdrawal of 40.00 requested" }
        // The whole 40 balance is requested, so the wallet drops to 0.
        assertEquals(0.0, m.user().balance, 0.0)
    }
}
