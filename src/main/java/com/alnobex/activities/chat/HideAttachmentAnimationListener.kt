/*
 * Completes hiding the attachment panel once its slide-down animation ends. It sets the add
 * button's tag to false, shows the add button again and sets the panel to gone.
 */
package com.alnobex.activities.chat

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.alnobex.R

internal class HideAttachmentAnimationListener(private val runnable: HideAttachmentLayoutRunnable) :
    Animation.AnimationListener {
    /**
     * Start and repeat events need no handling; only the end of the animation changes the views.
     */
    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationEnd(animation: Animation?) {
        runnable.activity.findViewById<ImageView>(R.id.mAdd).tag = false
        runnable.activity.findViewById<ImageView>(R.id.mAdd).visibility = View.VISIBLE
        runnable.activity.findViewById<RelativeLayout>(R.id.mAttachmentLayout).visibility =
            View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}
