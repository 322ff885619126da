/*
 * Shows gallery folders in a RecyclerView as grid or list rows, picked by isGridMode when each
 * holder is created and again when it is bound. Folders come in through setFolders, which replaces
 * the list, or addFolder, which merges by title. Both skip folders marked ignored and then redraw
 * every row. A tap on a row passes the folder at that position to folderClickListener, if one is
 * set.
 */
package com.callevex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mad.video.R
import com.callevex.KiwiApp
import com.callevex.data.entity.GalleryDir

class LibraryFolderAdapter(context: Context?) : RecyclerView.Adapter<LibraryFolderAdapter.GalleryItemHolder>() {
    interface IFolderItemListener {
        fun onFolderClicked(folder: GalleryDir)
    }

    var folderClickListener: IFolderItemListener? = null
    private val layoutInflater: LayoutInflater
    private var folders: ArrayList<GalleryDir>
    var isGridMode: Boolean
    /**
     * Matches on title. On a match, the existing entry's videoCount is overwritten instead of
     * adding a new entry, so an existing "Camera" with 3 plus an incoming "Camera" with 5 leaves
     * one "Camera" with 5. The loop does not stop early, so every entry with that title is
     * updated.
     */
    fun addFolder(galleryFolder: GalleryDir) {
        if (galleryFolder.ignored) {
            return
        }
        var contains = false
        for (g in folders) {
            if (g.title == galleryFolder.title) {
                g.videoCount = galleryFolder.videoCount
                contains = true
            }
        }
        if (!contains) {
            folders.add(galleryFolder)
        }
        // Redraws every row, even when only a count changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    /**
     * A full replacement: an empty input leaves the adapter empty, and ignored folders are
     * dropped.
     */
    fun setFolders(galleryFolders: List<GalleryDir>) {
        folders.clear()
        for (folder in galleryFolders) {
            if (!folder.ignored) {
                folders.add(folder)
            }
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: GalleryItemHolder, position: Int) {
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener is read when the click happens, so one set after binding still
                // receives clicks.
                if (folderClickListener != null) {
                    folderClickListener!!.onFolderClicked(folders[position])
                }
            }
        })
        holder.update(folders[position])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GalleryItemHolder {
        val view: View
        // The layout is fixed when the holder is created, so this uses the mode in effect at that
        // moment.
        if (isGridMode) {
            view = layoutInflater.inflate(R.layout.item_gallery_folder_grid, null)
        } else {
            view = layoutInflater.inflate(R.layout.item_gallery_folder_list, null)
        }
        return GalleryItemHolder(view)
    }

    inner class GalleryItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun update(galleryFolder: GalleryDir) {
            val titleTv = itemView.findViewById<TextView>(R.id.title)
            titleTv.text = galleryFolder.title
            // List rows format the count into a string resource; only counts above 1 use the
            // plural one, so 0 and 1 both use the singular text. Grid rows show the bare number.
            if (!isGridMode) {
                var text = KiwiApp.appContext.getString(R.string.folder_video_title)
                if (galleryFolder.videoCount > 1) {
                    text = KiwiApp.appContext.getString(R.string.folder_videos_title)
                }
                val countTv = itemView.findViewById<TextView>(R.id.count)
                text = String.format(text, galleryFolder.videoCount)
                countTv.text = text
            } else {
                val countTv = itemView.findViewById<TextView>(R.id.count)
                countTv.text = galleryFolder.videoCount.toString()
            }
        }
    }

    /**
     * New adapters start empty and in grid mode.
     */
    init {
        layoutInflater = LayoutInflater.from(context)
        folders = ArrayList()
        isGridMode = true
    }
}
