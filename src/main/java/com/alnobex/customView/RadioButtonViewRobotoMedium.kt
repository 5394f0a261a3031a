package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import com.alnobex.utility.MyApplication

/**
 * RadioButton that draws its text with the app's Roboto Medium typeface.
 */
class RadioButtonViewRobotoMedium(context: Context, attrs: AttributeSet? = null) : AppCompatRadioButton(context, attrs) {
    init {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
