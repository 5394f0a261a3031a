package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import com.alnobex.utility.MyApplication

/**
 * CheckBox that draws its text with the app's Roboto Medium typeface.
 */
class CheckboxViewRobotoMedium(context: Context, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs) {
    init {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
