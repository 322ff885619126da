/*
 * RecyclerView adapter for gallery video rows, each showing a name, a duration label and a Glide
 * thumbnail. A duration already stored on the item is shown directly. A missing duration is read
 * on a background thread through VideoDurationLoader and posted back to the main thread. Each such
 * subscription is kept in a shared CompositeDisposable that the owner can clear. Clicks on a row's
 * container go to videoItemsListener with the item and the row view, and isGridMode picks the row
 * layout when holders are created.
 */
package com.callevex.adapter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mad.video.R
import com.callevex.KiwiApp
import com.callevex.data.entity.GalleryVideoItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import tv.danmaku.ijk.Ijkcontroller.Util

class GalleryVideoAdapter(context: Context?) : RecyclerView.Adapter<GalleryVideoAdapter.GalleryVideoItemHolder>() {

    interface IVideoItemListener {
        fun onPlayVideo(item: GalleryVideoItem, anchor: View)
    }

    private val disposables = CompositeDisposable()
    /**
     * Disposes every pending duration load at once, so no later result is written into a row; the
     * container stays usable for new loads.
     */
    fun clearDisposables() = disposables.clear()

    var videoItemsListener: IVideoItemListener? = null

    override fun getItemCount(): Int = videos.size

    private val layoutInflater: LayoutInflater

    private var videos = ArrayList<GalleryVideoItem>()

    /**
     * Read only in onCreateViewHolder, so a change affects newly created holders while existing
     * rows keep the layout they were inflated with.
     */
    var isGridMode = true

    /**
     * override(250, 141) decodes to 250×141 px, and frame(19000 * 1000) asks Glide's video decoder
     * for the frame at 19,000,000 microseconds, which is 19 s into the file; failures show
     * ic_movie_stub_round.
     */
    val options = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(250, 141)
            .error(R.drawable.ic_movie_stub_round)
            .transforms(CenterCrop(), RoundedCorners(10))
            .priority(Priority.HIGH)
            .frame(19000 * 1000)

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    fun setItems(videos: List<GalleryVideoItem>) {
        // The cast requires callers to pass an ArrayList, and a read-only List such as listOf()
        // throws ClassCastException here; the list is kept by reference, not copied.
        this.videos = videos as ArrayList<GalleryVideoItem>
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: GalleryVideoItemHolder, position: Int) {
        // The click handler reads videos[position] when the click happens, using the position
        // captured at bind time, and does nothing while no listener is set.
        holder.itemView.findViewById<View>(R.id.main_item_container).setOnClickListener {
            videoItemsListener?.let {
                val video = videos[position]
                it.onPlayVideo(video, holder.itemView)
            }
        }

        holder.update(videos[position])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GalleryVideoItemHolder {
        val holder: GalleryVideoItemHolder
        if (isGridMode) {
            holder = GalleryVideoItemHolder(layoutInflater.inflate(R.layout.item_gallery_video_grid, null))
        } else {
            holder = GalleryVideoItemHolder(layoutInflater.inflate(R.layout.item_gallery_video, null))
        }
        return holder
    }

    inner class GalleryVideoItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Subscription of this row's current duration load, kept so the next update call can drop
         * it.
         */
        private var durationLoad: Disposable? = null

        fun update(galleryItem: GalleryVideoItem) {
            // A rebound row drops the previous item's pending duration load.
            durationLoad?.let { disposables.remove(it) }
            val tvName = itemView.findViewById<TextView>(R.id.name)
            // Falls back to the last path segment of uri when file_name is null or empty.
            if (TextUtils.isEmpty(galleryItem.file_name))
                tvName.text = File(galleryItem.uri).name
            else
                tvName.text = galleryItem.file_name

            val meta = galleryItem.duration
            // Elvis binds tighter than the comparison, so a null duration counts as 0: for
            // example, null or 0 takes the async branch, while 125000 is formatted directly.
            if (meta ?: 0 > 0) {
                itemView.findViewById<TextView>(R.id.duration).text = Util.formatTime(meta ?: 0)
                itemView.findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
            } else {
                // Metadata is read on the io scheduler and delivered on the main thread where the
                // views are touched; errors such as an unreadable file are swallowed, leaving the
                // label invisible.
                disposables.add(Observable.create(VideoDurationLoader(galleryItem))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onError = ErrorIgnorer::onError,
                                onNext = { meta ->
                                    if (meta > 0) {
                                        itemView.findViewById<TextView>(R.id.duration).text = Util.formatTime(meta)
                                        itemView.findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
                                    } else {
                                        itemView.findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
                                    }
                                }
                        ).also { durationLoad = it })
                // Hidden at once so a recycled row does not show the previous item's duration
                // while the load runs.
                itemView.findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
            }
            // Loads with the application context, so the request is not tied to an Activity
            // lifecycle; uri is treated as a local file path.
            Glide.with(KiwiApp.appContext)
                    .load(Uri.fromFile(File(galleryItem.uri)))
                    .apply(options)
                    .into(itemView.findViewById<ImageView>(R.id.thumb))
        }
    }

    data class VideoMetadata(var duration: Int,
                             var thumb: Bitmap)
}
