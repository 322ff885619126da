/*
 * Reads a video's duration from its file metadata and emits it as one value, then completes.
 * GalleryVideoAdapter wraps it in Observable.create for rows that lack a stored duration.
 */
package com.callevex.adapter

import android.media.MediaMetadataRetriever
import com.callevex.data.entity.GalleryVideoItem
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class VideoDurationLoader(
        val item: GalleryVideoItem
) : ObservableOnSubscribe<Int> {

    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        val retriever = MediaMetadataRetriever()
        // release runs in finally, so the retriever is freed even when setDataSource, a missing
        // duration or parsing throws; the exception then goes to the subscriber's onError.
        val duration = try {
            retriever.setDataSource(item.uri)
            // The duration comes back as text in milliseconds, for example "125000", which parses
            // to 125000.
            val time: String = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            Integer.parseInt(time)
        } finally {
            retriever.release()
        }

        emitter.onNext(duration)
        emitter.onComplete()
    }
}
