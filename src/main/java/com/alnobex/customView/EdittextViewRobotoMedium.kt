package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.alnobex.utility.MyApplication

/**
 * EditText that draws its text with the app's Roboto Medium typeface.
 */
class EdittextViewRobotoMedium(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    init {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
