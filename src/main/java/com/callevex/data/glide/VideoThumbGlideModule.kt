package com.callevex.data.glide

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule

/**
 * Registers the video thumbnail loaders ahead of Glide's own. Declared in the manifest as
 * GlideModule meta-data, which Glide reads when the app has no generated AppGlideModule.
 */
@Suppress("DEPRECATION")
class VideoThumbGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(LocalVideo::class.java, Bitmap::class.java, VideoThumbModelLoader.Factory())
        registry.prepend(Uri::class.java, Bitmap::class.java, UriVideoThumbModelLoader.Factory())
    }
}
