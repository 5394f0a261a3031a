package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.alnobex.utility.MyApplication

/**
 * Button that draws its text with the app's Roboto Medium typeface.
 */
class ButtonViewRobotoMedium(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    init {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
