/*
 * Runs a four-digit wallet passcode screen that either creates a new passcode (enter, then
 * confirm) or checks an existing one with the server. The pin title TextView's text acts as the
 * mode. Digit taps wired in onClick go to setPin, which appends to mFillPin or mConfirmPin
 * depending on that text, and setPinDot redraws the four dots from whichever buffer is active. On
 * the fourth digit setPin either moves from the new step to the confirm step, or hands the code to
 * walletNewPin or walletVerifyPin, which send it through UserPresenter and react to its callbacks.
 * The intent extra read in onCreate decides whether the screen starts in new-passcode mode.
 */
package com.alnobex.activities.profile

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.views.IUserView

class WalletCheckPinActivity : BaseActivity() {

    /**
     * Read from the intent extra in onCreate. False, which is also the default when the extra is
     * absent, puts the screen into new-passcode mode.
     */
    private var isAlreadySet = false
    /**
     * Digits of the first entry: the passcode to verify in enter mode, or the new passcode before
     * confirmation.
     */
    private var mFillPin: String = ""
    /**
     * Digits typed on the confirmation step; compared with mFillPin once four have been entered.
     */
    private var mConfirmPin: String = ""
    /**
     * The four dot views in left-to-right order, indexed 0 to 3 by setPinDot.
     */
    private val mPinList = ArrayList<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_check_pin)
        isAlreadySet = intent.getBooleanExtra(Constants.NOTIFI_NEW_PIN, false)

        // In new-passcode mode the forgot link is hidden and the title becomes new_passcode, which
        // setPin checks to take the enter-then-confirm path. Otherwise the title keeps whatever
        // text the layout gives it.
        if (!isAlreadySet) {
            val showDialog = CustomDialog(this)
            showDialog.show(getString(R.string.set_passcode))
            findViewById<RelativeLayout>(R.id.mForgotPasscode).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.mPinTitle).text = getString(R.string.new_passcode)

        }

        // Order matters: setPinDot fills dots from index 0 upward, so mPin1 must be added first.
        mPinList.add(findViewById<ImageView>(R.id.mPin1))
        mPinList.add(findViewById<ImageView>(R.id.mPin2))
        mPinList.add(findViewById<ImageView>(R.id.mPin3))
        mPinList.add(findViewById<ImageView>(R.id.mPin4))
        // Listeners are wired only after mPinList is filled, since the first tap already calls
        // setPinDot.
        onClick()
    }

    /**
     * Binds each digit button to setPin with its own value, and backspace, back and
     * forgot-passcode to their actions; it also sets the toolbar title.
     */
    private fun onClick() {
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.wallet)
        findViewById<ButtonViewRobotoBold>(R.id.mButton0).setOnClickListener { setPin(0) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton1).setOnClickListener { setPin(1) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton2).setOnClickListener { setPin(2) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton3).setOnClickListener { setPin(3) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton4).setOnClickListener { setPin(4) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton5).setOnClickListener { setPin(5) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton6).setOnClickListener { setPin(6) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton7).setOnClickListener { setPin(7) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton8).setOnClickListener { setPin(8) }
        findViewById<ButtonViewRobotoBold>(R.id.mButton9).setOnClickListener { setPin(9) }
        findViewById<ImageView>(R.id.mBackSpace).setOnClickListener { removePin() }
        findViewById<ImageView>(R.id.mBack).setOnClickListener { onBackPressed() }
        findViewById<RelativeLayout>(R.id.mForgotPasscode).setOnClickListener {
            startActivity(Intent(this, WalletForgetPasscodeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

    }

    /**
     * Function is used to Enter pin
     * */
    private fun setPin(mValue: Int) {
        // The buffer is read before the digit is appended, and Kotlin strings are immutable, so
        // mCurrentPIN keeps the old length; a length of 3 therefore means this tap is the fourth
        // digit. For example, with mFillPin "123" and a tap on 4, mCurrentPIN is "123", mFillPin
        // becomes "1234" and the length-3 branch runs.
        val mCurrentPIN: String = if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
            mConfirmPin

        } else {
            mFillPin

        }

        if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
            mConfirmPin += mValue.toString()
        } else {
            mFillPin += mValue.toString()

        }
        if (mCurrentPIN.length == 3) {
            if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.new_passcode)) {
                // Switching the title first makes setPinDot read the still-empty mConfirmPin, so
                // all four dots go blank for the confirmation entry.
                findViewById<TextView>(R.id.mPinTitle).text = getString(R.string.confirm_passcode)
                setPinDot()
            } else if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
                // A mismatch clears only the confirmation, keeping mFillPin and the confirm title
                // so the user retypes just the confirmation.
                if (mFillPin == mConfirmPin) {
                    walletNewPin(mFillPin)
                } else {
                    mConfirmPin = ""
                    toast(getString(R.string.confirm_passcode_dont_match))
                }
                setPinDot()
            } else if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.enter_passcode)) {
                // Dots are drawn full before the request so all four stay shown while the check
                // runs.
                setPinDot()
                walletVerifyPin(mFillPin)
            }
        } else {
            setPinDot()
        }
    }

    /**
     *  remove pin value
     * */
    private fun removePin() {
        // Same active-buffer choice as setPin; on an empty buffer nothing is removed but the dots
        // are still redrawn.
        val mCurrentPIN: String = if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
            mConfirmPin

        } else {
            mFillPin

        }
        if (mCurrentPIN.isNotEmpty()) {

            if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
                mConfirmPin = mConfirmPin.substring(0, mConfirmPin.length -1)
            } else {
                mFillPin = mFillPin.substring(0, mFillPin.length -1)
            }
        }
        setPinDot()

    }

    /**
     * Function is used to change pin view
     * */
    private fun setPinDot() {
        // Picks the buffer by the same title test as setPin, so it must run after any title change
        // to show the new step.
        val mPINCount: String = if (findViewById<TextView>(R.id.mPinTitle).text == getString(R.string.confirm_passcode)) {
            mConfirmPin

        } else {
            mFillPin

        }

        // Fills dot i when the buffer has more than i digits: with "12", dots 0 and 1 are filled
        // and 2 and 3 are blank. Buffers longer than four leave all four filled.
        for (i in 0..3) {

            if (mPINCount.length > i) {
                mPinList[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pin_fill))
            } else {

                mPinList[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pin_blank))
            }

        }
    }

    /**
     * Sends the confirmed passcode through UserPresenter; loading-bar, token-expiry and error
     * callbacks go on to the activity's own handlers.
     */
    private fun walletNewPin(mPin: String) {
        val userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                // Only the confirmation is cleared on failure, so the user stays on the confirm
                // step with the first entry kept.
                mConfirmPin = ""
                setPinDot()
                super@WalletCheckPinActivity.onError(reason)
            }

            override fun enableLoadingBar(enable: Boolean) {
                super@WalletCheckPinActivity.enableLoadingBar(enable)
            }

            override fun onTokenExpired() {
                super@WalletCheckPinActivity.onTokenExpired()
            }

            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                toast(getString(R.string.set_passcode_successfully))
                startActivity(Intent(this@WalletCheckPinActivity, WalletActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                // Finishing removes this screen, so going back from the wallet screen does not
                // return to the passcode entry.
                finish()
            }
        })
        userPresenter.walletNewPin(mPin)
    }

    private fun walletVerifyPin(mPin: String) {
        // The keypad, backspace and forgot link stay disabled until a callback re-enables them, so
        // no digits are added while the check is in flight; the back button stays active.
        disableButton()
        val mAnimationSlideUp = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
        findViewById<LinearLayout>(R.id.mPinLay).startAnimation(mAnimationSlideUp)
        val userPresenter = UserPresenter(this)
        userPresenter.setView(object : IUserView() {
            // Left empty, so the shared loading bar is not shown for this request; the fade on the
            // dot row runs instead.
            override fun enableLoadingBar(enable: Boolean) {
            }

            override fun onError(reason: String) {
                // A failed request clears the entered passcode so the next four taps start a fresh
                // attempt.
                enableButton()
                mFillPin = ""
                setPinDot()
                super@WalletCheckPinActivity.onError(reason)
            }

            override fun onTokenExpired() {
                super@WalletCheckPinActivity.onTokenExpired()
            }

            override fun onSuccess(model: Any) {
                super.onSuccess(model)
                enableButton()
                findViewById<LinearLayout>(R.id.mPinLay).clearAnimation()
                // A Boolean result tells match (true) or mismatch (false); any other model type
                // only re-enables the keypad and stops the fade.
                if (model is Boolean) {
                    if (model) {
                        startActivity(Intent(this@WalletCheckPinActivity, WalletActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        finish()
                    } else {
                        // The wrong-pin label stays visible until onResume hides it.
                        findViewById<TextView>(R.id.mWrongPin).visibility = View.VISIBLE
                        val v = (getSystemService(VIBRATOR_SERVICE) as Vibrator)
                        // VibrationEffect exists from API 26 (O); older devices use the
                        // duration-only vibrate, both for 300 ms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            v.vibrate(300)
                        }

                        mFillPin = ""
                        // Rotates the dot row to 20 degrees, back, to -20 and back over 300 ms, a
                        // shake that matches the vibration length.
                        val anim = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.mPinLay), "rotation", 0.0f, 20.0f, 0.0f, -20.0f, 0.0f)
                        anim.duration = 300
                        anim.start()
                        setPinDot()
                    }
                }

            }

        })
        userPresenter.walletVerifyPin(mPin)
    }

    /**
     * Disables the ten digit buttons, backspace and the forgot link; mBack is left out so the user
     * can still leave.
     */
    private fun disableButton() {
        findViewById<ButtonViewRobotoBold>(R.id.mButton0).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton1).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton2).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton3).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton4).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton5).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton6).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton7).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton8).isEnabled = false
        findViewById<ButtonViewRobotoBold>(R.id.mButton9).isEnabled = false
        findViewById<ImageView>(R.id.mBackSpace).isEnabled = false
        findViewById<RelativeLayout>(R.id.mForgotPasscode).isEnabled = false
    }

    /**
     * Reverses disableButton for the same twelve views.
     */
    private fun enableButton() {
        findViewById<ButtonViewRobotoBold>(R.id.mButton0).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton1).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton2).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton3).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton4).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton5).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton6).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton7).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton8).isEnabled = true
        findViewById<ButtonViewRobotoBold>(R.id.mButton9).isEnabled = true
        findViewById<ImageView>(R.id.mBackSpace).isEnabled = true
        findViewById<RelativeLayout>(R.id.mForgotPasscode).isEnabled = true
    }

    override fun onResume() {
        super.onResume()
        // Clears any wrong-pin message left from an earlier failed attempt whenever the screen
        // comes back to the front.
        findViewById<TextView>(R.id.mWrongPin).visibility = View.GONE
    }

    override fun onBackPressed() {
        // Hides the keyboard before the default back handling closes the screen.
        hideKeyboard(this)
        super.onBackPressed()
    }
}
