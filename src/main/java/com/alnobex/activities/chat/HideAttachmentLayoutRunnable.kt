/*
 * Slides the chat screen's attachment panel down by its own height over 100 ms and marks it gone.
 * HideAttachmentAnimationListener then restores the add button when the animation ends.
 */
package com.alnobex.activities.chat

import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import com.alnobex.R

internal class HideAttachmentLayoutRunnable(internal val activity: ChatActivity) : Runnable {
    override fun run() {
        // The height is read when the runnable runs, so a 300 px panel moves from a y offset of 0
        // to 300.
        val animate = TranslateAnimation(
            0f, 0f, 0f, activity.findViewById<RelativeLayout>(R.id.mAttachmentLayout).height
                .toFloat()
        )
        animate.duration = 100
        activity.findViewById<RelativeLayout>(R.id.mAttachmentLayout).startAnimation(animate)
        activity.findViewById<RelativeLayout>(R.id.mAttachmentLayout).visibility = View.GONE
        animate.setAnimationListener(
            HideAttachmentAnimationListener(
                this
            )
        )
    }
}
