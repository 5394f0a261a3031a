/*
 * Marks the application-level Glide module, which Glide's annotation processor picks up.
 */
package com.alnobex.utility

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideApp : AppGlideModule() {
}
