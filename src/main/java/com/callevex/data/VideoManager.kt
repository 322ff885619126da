/*
 * Keeps per-video playback metadata and the gallery's folder and file listings in the
 * ActiveAndroid database. VideoItem rows are found by uri or by external id, and GalleryDir and
 * GalleryVideoItem rows mirror scanned folders. Multi-row rewrites run inside one transaction, and
 * the clear methods drop whole tables.
 */
package com.callevex.data

import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.activeandroid.query.Update
import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.data.entity.VideoItem
import com.callevex.util.deleteDir

import java.io.File

class VideoManager {

    /**
     * Get video item database entity
     * if not exists, create
     */
    fun getOrCreateVideo(uri: Uri, externalId: String?): VideoItem {
        // The lookup tries uri first. It falls back to externalId only when the uri has no row, so
        // an item reopened through a different uri can still match.
        var videoItem = getVideoItem(uri)
        if(videoItem == null && externalId != null){
            videoItem = getVideoItem(externalId)
        }
        if (videoItem == null) {
            videoItem = VideoItem()
            videoItem.uri = uri.toString()
            videoItem.progress = -1
            videoItem.audioTrack = -1
            videoItem.subtitlePath = ""
            videoItem.external_id = externalId
            // The new row is saved right away, so the next lookup by this uri returns it instead
            // of creating another.
            videoItem.save()
        }
        return videoItem;
    }

    /**
     * Save video
     */
    fun saveVideoItem(videoItem: VideoItem) {
        videoItem.save()
    }

    fun getVideoItem(uri: Uri): VideoItem? {
        // sqlEscapeString quotes the value so it is compared as one SQL string literal.
        // executeSingle gives null when nothing matches.
        return Select().from(VideoItem::class.java)
            .where("uri=" + DatabaseUtils.sqlEscapeString(uri.toString()))
            .executeSingle<VideoItem>()
    }

    fun getVideoItem(externalID: String?): VideoItem? {
        return Select().from(VideoItem::class.java)
            .where("external_id=" + DatabaseUtils.sqlEscapeString(externalID.toString()))
            .executeSingle<VideoItem>()
    }

    fun getGalleryFolders(sortType: Int): List<GalleryDir> {
        // A sortType of 1 sorts by title, ignoring case. Any other value returns rows in database
        // order.
        if (sortType == 1) {
            return Select().from(GalleryDir::class.java).orderBy("title COLLATE NOCASE ASC").execute();
        }

        return Select().from(GalleryDir::class.java).execute();
    }

    fun getGalleryItems(sortType: Int, folder: GalleryDir): List<GalleryVideoItem> {

        if (sortType == 1) {
            return Select().from(GalleryVideoItem::class.java)
                .where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath))
                .orderBy("fileName COLLATE NOCASE ASC").execute()
        }
        return Select().from(GalleryVideoItem::class.java)
            .where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute()
    }

    fun updateIgnoredFolders(folders: List<GalleryDir>) {
        ActiveAndroid.beginTransaction()
        for (item in folders) {
            val value = if (item.ignored) 1 else 0
            // Only the ignored flag is written, as 1 or 0, for each folder matched by path. All
            // updates commit together.
            Update(GalleryDir::class.java).set("ignored=" + value)
                .where("folder_file_path=" + DatabaseUtils.sqlEscapeString(item.folderFilePath)).execute()
        }
        ActiveAndroid.setTransactionSuccessful()
        ActiveAndroid.endTransaction()
    }


    fun refreshGalleryItems(folder: GalleryDir, galleryItems: List<GalleryVideoItem>) {
        ActiveAndroid.beginTransaction()
        // The old row is read before it is deleted, so its ignored flag carries over and a refresh
        // does not un-ignore the folder.
        val oldDir = Select().from(GalleryDir::class.java)
            .where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).executeSingle<GalleryDir>()
        Delete().from(GalleryDir::class.java)
            .where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<Model>()
        if (oldDir != null) {
            folder.ignored = oldDir.ignored
        }
        folder.save()
        // The folder's items are replaced, not merged. Each new item takes its file_name from the
        // last segment of its uri.
        Delete().from(GalleryVideoItem::class.java)
            .where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<Model>()
        for (item in galleryItems) {
            item.file_name = File(item.uri).name
            item.save()
        }
        ActiveAndroid.setTransactionSuccessful()
        ActiveAndroid.endTransaction()
    }

    fun deleteGalleryFolder(folder: GalleryDir) {
        Delete()
            .from(GalleryDir::class.java)
            .where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<Model>()
    }

    /**
     * Clear media cache
     */
    fun clearMediaCache(context: Context) {
        // Dropping every VideoItem row loses all saved progress and subtitle choices.
        Delete().from(VideoItem::class.java).execute<Model>()
        val dir = context.getExternalFilesDir(null)
        val subtitlesDir = File(dir, "subtitles")
        val cacheDir = File(dir, "zipCache")
        val cacheTempDir = File(dir, "zipCacheTemp")
        deleteDir(subtitlesDir)
        deleteDir(cacheDir)
        deleteDir(cacheTempDir)
    }

    /**
     * Delete video metadata such as progress, subtitles, etc,.
     */
    fun clearOldVideoMeta() {
        val allItems = Select().from(VideoItem::class.java).execute<VideoItem>()
        // Each table is emptied only when it holds more than 1000 rows. With 1001 VideoItem rows
        // all are deleted, while 1000 are kept.
        if (allItems.size > 1000) {
            Delete().from(VideoItem::class.java).execute<Model>()
        }
        val allGalleryItems = Select().from(GalleryVideoItem::class.java).execute<GalleryVideoItem>()
        if (allGalleryItems.size > 1000) {
            Delete().from(GalleryVideoItem::class.java).execute<Model>()
        }
    }


}
