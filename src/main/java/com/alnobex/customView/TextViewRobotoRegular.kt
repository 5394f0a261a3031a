package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.alnobex.utility.MyApplication

/**
 * TextView that draws its text with the app's Roboto Regular typeface.
 */
class TextViewRobotoRegular(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = MyApplication.mAppInstance.fontRobotoRegular
    }
}
