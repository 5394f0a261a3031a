package com.alnobex.support

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.utility.MyApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Logs [member] in on the log-in screen and returns the tabs the app opens. */
fun accountLogIn(member: Member): TabBarActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etUserName)!!.setText(member.email)
    login.findViewById<EditText>(R.id.etPassword)!!.setText(member.password)
    login.click(R.id.bt_login)
    waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
    return nextActivity(TabBarActivity::class.java)
}

/** The dialog shown last, still open. */
fun openDialog(): Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: throw AssertionError("no dialog is showing")

fun Dialog.click(id: Int) {
    findViewById<View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for a toast with [text]. */
fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }


/** The text of the message dialog (CustomDialog.show(message)) showing last, if any. */
fun shownMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.findViewById<android.widget.TextView>(R.id.mMessage)?.text?.toString()
