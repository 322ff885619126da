/*
 * Lets Glide load a Bitmap thumbnail for a Uri whose string ends in .mkv. Factory builds the
 * loader, the loader accepts matching Uris and keys each load by the Uri itself, and its fetcher
 * passes the Uri's path to readThumbnail, delivering the frame synchronously inside loadData.
 */
package com.callevex.data.glide

import android.graphics.Bitmap
import android.net.Uri

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

class UriVideoThumbModelLoader: ModelLoader<Uri, Bitmap> {

    override fun buildLoadData(
        model: Uri,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap> {
        return ModelLoader.LoadData(ObjectKey(model), ThumbExtractor(model))
    }

    override fun handles(model: Uri): Boolean {
        // The match is case-sensitive, so a Uri ending in .MKV is not handled.
        if (model.toString().endsWith(".mkv"))
            return true
        return false
    }
    inner class ThumbExtractor(private val model: Uri):
        DataFetcher<Bitmap> {


        override fun cleanup() {

        }

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun cancel() {

        }

        override fun getDataSource(): DataSource = DataSource.LOCAL


        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // Only the path part of the Uri reaches the retriever, which reads it as a file path;
            // the delivered Bitmap may be null.
            callback.onDataReady(readThumbnail(model.path))
        }
    }

    class Factory : ModelLoaderFactory<Uri, Bitmap> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<Uri, Bitmap> = UriVideoThumbModelLoader()

        override fun teardown() {
            // nothing to do
        }
    }
}
