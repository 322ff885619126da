/*
 * Fills one subtitle folder row. The title is the last path segment of folderPath, so
 * "/sdcard/Subs" shows "Subs", and the count is shown as a bare number.
 */
package com.callevex.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mad.video.R
import com.callevex.data.entity.SubtitleFolder
import java.io.File

class SubtitleItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun update(subtitleFolder: SubtitleFolder) {
        val titleTv: TextView = itemView.findViewById(R.id.title)
        titleTv.setText(File(subtitleFolder.folderPath).name)
        val countTv: TextView = itemView.findViewById(R.id.count)
        countTv.setText(subtitleFolder.subtitleCount.toString())
    }
}
