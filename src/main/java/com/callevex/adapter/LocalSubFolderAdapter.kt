/*
 * Lists subtitle folders, each showing its name and subtitle count. Tapping a row opens a
 * SubtitleScanPopupView anchored to that row, filled with the subtitles a new SubtitleManager
 * returns for the folder. A file picked in the popup is passed on to the listener given to
 * setListener. That listener is lateinit, so setListener must be called before any pick, or the
 * callback throws.
 */
package com.callevex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mad.video.R
import com.callevex.KiwiApp
import com.callevex.data.SubtitleManager
import com.callevex.data.entity.SubtitleFolder
import com.callevex.ui.view.SubtitleScanPopupView

class LocalSubFolderAdapter(context: Context?) :
    RecyclerView.Adapter<SubtitleItemHolder>() {
    interface ItemSelectedListener {
        fun onSelect(file: String)
    }

    private val layoutInflater: LayoutInflater
    private var folders: ArrayList<SubtitleFolder>
    private lateinit var subtitleSelectListener: ItemSelectedListener
    /**
     * Merges by folderPath. A path already present only has its subtitleCount updated, and every
     * matching entry is changed. Unlike a replacement, nothing here is filtered out.
     */
    fun addFolder(subtitleFolder: SubtitleFolder) {
        var contains = false
        for (g in folders) {
            if (g.folderPath == subtitleFolder.folderPath) {
                g.subtitleCount = subtitleFolder.subtitleCount
                contains = true
            }
        }
        if (!contains) {
            folders.add(subtitleFolder)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    /**
     * Returns the adapter's own backing list rather than a copy, so a caller's changes show up in
     * the rows without a notify call.
     */
    fun getListFolders(): List<SubtitleFolder> {
        return folders
    }

    /**
     * Copies every given folder in as is, with no filtering.
     */
    fun setFolders(subtitleFolders: List<SubtitleFolder>) {
        folders.clear()
        folders.addAll(subtitleFolders)
        notifyDataSetChanged()
    }

    fun setListener(listener: ItemSelectedListener) {
        subtitleSelectListener = listener
    }

    override fun onBindViewHolder(holder: SubtitleItemHolder, position: Int) {
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new popup and a new subtitle lookup are made on each tap, so the popup shows
                // the subtitles at tap time. Its width comes from a dimension resource.
                val popupView: SubtitleScanPopupView =
                    SubtitleScanPopupView(KiwiApp.appContext,
                        KiwiApp.appContext.getResources()
                            .getDimensionPixelOffset(R.dimen.m3u_list_play_popup_width))
                popupView.show(holder.itemView,
                    SubtitleManager().getSubtitles(folders[position]),
                    object : SubtitleScanPopupView.ItemSelectionListener {
                        override fun onSelect(file: String) {
                            subtitleSelectListener.onSelect(file)
                        }
                    })
            }
        })
        holder.update(folders[position])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SubtitleItemHolder {
        val view: View = layoutInflater.inflate(R.layout.item_subtitle_folder_list, null)
        return SubtitleItemHolder(view)
    }

    init {
        layoutInflater = LayoutInflater.from(context)
        folders = ArrayList()
    }
}
