/*
 * Shows the wallet balance and a paged list of transactions, and starts withdrawals, top-ups and
 * transfers to other screens. One UserPresenter, made with the activity, serves the screen, and
 * its view callbacks fill the adapter, rewrite the balance from preferences and stop the refresh
 * spinner. Each full reload (onResume, pull to refresh, a successful withdrawal and the wallet
 * EventBus event) clears the adapter list before asking for history and profile. Paging runs
 * through the adapter's mNextPage, which onNextUrl stores and onMoreData sends back. Top-ups use a
 * second presenter that opens a payment page whose outcome arrives in onActivityResult.
 */
package com.alnobex.activities.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.ListTransactionAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.TransactionModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView

import kotlinx.android.synthetic.main.activity_wallet.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : BaseActivity() {
    /**
     * Shared by every list, profile and withdrawal request; its view is only attached in onCreate,
     * so requests belong after that point.
     */
    private val userPresenter = UserPresenter(this)
    private val pref = MyApplication.mAppInstance.prefManager
    /**
     * Read once when the activity object is built, so a currency change in preferences shows only
     * on a new instance of this screen.
     */
    private val mCurrentUserCurrency = pref.currencySymbol
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = ListTransactionAdapter(this, object : ListTransactionAdapter.Listener {
            override fun onViewDetails(id: String) {

            }

            override fun onMoreData() {
                // Sends back the page value that onNextUrl last stored on the adapter, so the next
                // batch continues where the previous one ended.
                userPresenter.getMoreData(mRecyclerView.adapter.let { it as ListTransactionAdapter }.mNextPage.toString(), TransactionModel())
            }

        })
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                mRefresh.isRefreshing = false
                this@WalletActivity.enableLoadingBar(false)
                CustomDialog(this@WalletActivity).show(reason)

            }

            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                // The balance text comes from preferences, not from mUser; with symbol "$" and no
                // stored balance it reads "$0", and with neither it reads "0".
                if (mCurrentUserCurrency != null && pref.walletBalance != null)
                    mWalletMoney.text = String.format("%s%s", mCurrentUserCurrency, decimalFormat.format(pref.walletBalance?.toDouble()))
                else
                    mWalletMoney.text = String.format("%s0", mCurrentUserCurrency ?: "")
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                this@WalletActivity.enableLoadingBar(false)
                CustomDialog(this@WalletActivity).show(message)
                // Cleared first because onTransactionList appends, so a reload without this would
                // show every transaction twice.
                mRecyclerView.adapter.let { it as ListTransactionAdapter }.list.clear()
                mRefresh.isRefreshing = true
                userPresenter.getWalletHistory()
                userPresenter.getProfile()
            }

            override fun onNextUrl(url: String) {
                super.onNextUrl(url)
                this@WalletActivity.enableLoadingBar(false)
                mRecyclerView.adapter.let { it as ListTransactionAdapter }.mNextPage = url
            }

            override fun onTransactionList(list: ArrayList<TransactionModel>) {
                super.onTransactionList(list)
                // The empty-state view follows the accumulated list, not only this batch.
                if (list.size == 0 && mRecyclerView.adapter.let { it as ListTransactionAdapter }.list.size == 0)
                    mNoTransaction.visibility = View.VISIBLE
                else
                    mNoTransaction.visibility = View.GONE
                // Batches are appended, so the adapter holds all pages loaded since the last
                // clear.
                mRecyclerView.adapter.let { it as ListTransactionAdapter }.list.addAll(list)
                mRecyclerView.adapter.let { it as ListTransactionAdapter }.notifyDataSetChanged()
                // The spinner turned on by a reload stops once the first batch arrives.
                if (mRefresh.isRefreshing)
                    mRefresh.isRefreshing = false

            }

            // Left empty, so this presenter's own loading signals are ignored; the callbacks above
            // switch the activity's bar off themselves.
            override fun enableLoadingBar(enable: Boolean) {
            }

            override fun onError(message: String, reasonCode: String) {
                super.onError(message, reasonCode)
                mRefresh.isRefreshing = false
                this@WalletActivity.enableLoadingBar(false)
                CustomDialog(this@WalletActivity,
                        object : CustomDialog.DialogListener() {
                            override fun okClick() {
                                super.okClick()
                                // Reason code "1" sends the user to the bank details screen after
                                // OK; any other code just closes the dialog.
                                if (reasonCode == "1") {
                                    startActivity(Intent(this@WalletActivity, AddBankDetailsActivity::class.java))
                                }
                            }
                        }).show(message)
            }

            override fun onTokenExpired() {
                this@WalletActivity.onTokenExpired()
            }
        })
        onClick()
    }

    private fun onClick() {
        mTitle.text = getString(R.string.wallet)
        // Same balance text rule as in onUserModel, applied once at start from whatever is already
        // stored.
        if (mCurrentUserCurrency != null && pref.walletBalance != null)
            mWalletMoney.text = String.format("%s%s", mCurrentUserCurrency, decimalFormat.format(pref.walletBalance?.toDouble()))
        else
            mWalletMoney.text = String.format("%s0", mCurrentUserCurrency ?: "")
        mRefresh.setOnRefreshListener {
            // Clearing here keeps the fresh history from being added after the rows already shown.
            mRecyclerView.adapter.let { it as ListTransactionAdapter }.list.clear()
            userPresenter.getProfile()
            userPresenter.getWalletHistory()
        }
        mWithdrawal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // A null balance becomes the text "null", which fails to parse and lands in
                    // the catch below; "0" or a negative amount takes the insufficient money
                    // branch.
                    if (pref.walletBalance.toString().toDouble() > 0) {
                        CustomDialog(this@WalletActivity,
                                object : CustomDialog.DialogListener() {
                                    override fun okClick() {
                                        super.okClick()
                                        // The bar is turned off again by onSuccess or onError of
                                        // the screen's presenter.
                                        enableLoadingBar(true)
                                        userPresenter.withdrawalMoney()
                                    }
                                }).show(getString(R.string.alnobex_withdrawal), getString(R.string.alnobex_withdrawal_text))

                    } else {
                        onError(getString(R.string.no_sufficient_money))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    onError(getString(R.string.something_went_wrong))
                }


            }
        })
        mBack.setOnClickListener {
            onBackPressed()
        }
        mAddMoney.setOnClickListener {
            // The dialog hands back the typed amount as text, passed on to addMoney without checks
            // here.
            CustomDialog(this, object : CustomDialog.DialogListener() {
                override fun onAddMoney(mAmount: String) {
                    super.onAddMoney(mAmount)
                    hideKeyboard(this@WalletActivity)
                    addMoney(mAmount)
                }
            }).showAddMoneyDailog()
        }
        mAfriSend.setOnClickListener {
            startActivity(Intent(this, WalletTransferActivity::class.java))
        }
    }

    fun addMoney(mAmount: String) {
        // A separate presenter keeps the payment callbacks apart from the list callbacks set on
        // userPresenter in onCreate.
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@WalletActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                CustomDialog(this@WalletActivity).show(reason)
            }

            override fun onTokenExpired() {
                this@WalletActivity.onTokenExpired()
            }

            override fun onPaymentUrl(message: String, proceed: String) {
                super.onPaymentUrl(message, proceed)
                hideKeyboard(this@WalletActivity)
                // The request code lets onActivityResult tell this payment result apart from
                // others.
                startActivityForResult(Intent(this@WalletActivity, WebViewActivity::class.java)
                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.payment))
                        .putExtra(Constants.NOTIFI_TYPE, Constants.ADD_MONEY_TYPE)
                        .putExtra(Constants.NOTIFI_URL, message), Constants.REQUEST_CODE_PAYMENT)
            }
        })
        presenter.addMoney(mAmount)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK shows success; RESULT_CANCELED shows the message extra if it is not blank,
        // else a generic failure; any other code shows nothing.
        if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                CustomDialog(this@WalletActivity).show(getString(R.string.add_money_successfully))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                var message = ""
                if (data != null && data.hasExtra(Constants.MESSAGE)) {
                    message = data.getStringExtra(Constants.MESSAGE)
                }
                if (message.isNotBlank()) {
                    CustomDialog(this@WalletActivity).show(message)
                } else
                    CustomDialog(this@WalletActivity).show(
                            getString(R.string.payment_failed)
                    )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The spinner stays on until a transaction batch or an error arrives.
        mRefresh.isRefreshing = true
        mRecyclerView.adapter.let { it as ListTransactionAdapter }.list.clear()
        userPresenter.getWalletHistory()
        userPresenter.getProfile()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so wallet events sent while the screen is
        // stopped are not delivered, though onResume reloads on return anyway.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        if (event == Constants.NOTIFI_WALLET) {
            // Reuses the reload in onResume: clear the list, then fetch history and profile again.
            onResume()
        }
    }
}
