/*
 * Lets Glide turn a LocalVideo path into a Bitmap thumbnail, and holds readThumbnail, the frame
 * reader this loader and the Uri loader share. Glide builds the loader through Factory, each load
 * is keyed by the LocalVideo value, and the inner fetcher reads the frame synchronously in
 * loadData. Cancel and cleanup do nothing, since the retriever is opened and released within that
 * one call.
 */
package com.callevex.data.glide

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

class VideoThumbModelLoader: ModelLoader<LocalVideo, Bitmap> {

    override fun buildLoadData(
        model: LocalVideo,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap> {
        // LocalVideo is a data class, so two instances with the same path share one cache key.
        return ModelLoader.LoadData(ObjectKey(model), ThumbExtractor(model))
    }

    /**
     * Accepts every LocalVideo, whatever the file type.
     */
    override fun handles(model: LocalVideo): Boolean = true

    inner class ThumbExtractor(private val model: LocalVideo):
        DataFetcher<Bitmap> {


        override fun cleanup() {

        }

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun cancel() {

        }

        override fun getDataSource(): DataSource = DataSource.LOCAL


        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            callback.onDataReady(readThumbnail(model.path))
        }
    }

     class Factory : ModelLoaderFactory<LocalVideo, Bitmap> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<LocalVideo, Bitmap> = VideoThumbModelLoader()

        override fun teardown() {
            // nothing to do
        }
    }
}

/**
 * The frame nearest 19 s of the local video file at path. The path is passed straight to the
 * retriever as a file system path, and the retriever is released also when reading fails.
 */
internal fun readThumbnail(path: String?): Bitmap? {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        // The time is in microseconds; OPTION_CLOSEST_SYNC picks a sync frame, so the image may
        // come from slightly before or after 19 s.
        return retriever.getFrameAtTime(
            19000000,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        )
    } finally {
        retriever.release()
    }
}
