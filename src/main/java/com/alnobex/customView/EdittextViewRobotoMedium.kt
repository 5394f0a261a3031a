package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

import com.alnobex.utility.MyApplication

/**
 * EditText that draws its text with the app's Roboto Medium typeface.
 */
class EdittextViewRobotoMedium : AppCompatEditText {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
