/*
 * Walks directory trees depth-first, finds video files by extension in each folder and keeps the
 * VideoManager's stored gallery folders in step with the disk. scanObservable sets the shared
 * ignoreNoMedia flag and returns an Observable that does its work on subscribe. It calls scan for
 * each root, then deletes stored folders from getGalleryFolders(1) whose path no longer exists,
 * and completes. For every folder holding at least one match, scan hands its items to
 * refreshGalleryItems and emits a GalleryDir; for folders with none, it deletes their record.
 */
package com.callevex.data

import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import io.reactivex.Emitter
import io.reactivex.Observable
import java.io.File

class VideoScanner {

    val patterns = arrayOf(".mp4", ".3gp", ".avi", ".mkv", ".wmv", ".m4a",
            ".vob", ".ts", ".divx", ".webm", ".mov")

    /**
     * Shared buffer reused for every directory. It is cleared before each folder's files are
     * collected, so refreshGalleryItems gets only the current folder's items before the recursion
     * refills it.
     */
    val galleryItems = ArrayList<GalleryVideoItem>()
    val videoManager = VideoManager()

    var ignoreNoMedia = false

    fun scan(dir: File, emitter: Emitter<GalleryDir>) {
        if (dir.absolutePath.contains("Android/data")) {
            return
        }
        if (dir.absolutePath.contains(".nomedia")) {
            return
        }
        var files: Array<File>? = dir.listFiles()
        // When the flag is true, a folder with a .nomedia entry is handled as empty: its record is
        // deleted and its subfolders are never visited.
        if (ignoreNoMedia && files != null) {
            var foundNoMedia = false
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (file.name.equals(".nomedia", ignoreCase = true)) {
                    foundNoMedia = true
                    break
                }
            }
            if (foundNoMedia) {
                files = emptyArray()
            }
        }
        if (files!=null&&files.isNotEmpty()) {
            galleryItems.clear()
            var folder = dir.absolutePath
            var videoCount = 0
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (file.isDirectory) continue
                for (pattern in patterns) {
                    if (file.name.toLowerCase().endsWith(pattern)) {
                        // Example: a folder with two .mp4 files and one .txt file ends with
                        // videoCount 2 and is emitted.
                        videoCount++
                        folder = File(file.parent).absolutePath
                        val item = GalleryVideoItem()
                        item.folder = File(file.parent).name
                        item.folderPath = File(file.parent).absolutePath
                        item.uri = file.absolutePath
                        galleryItems.add(item)
                    }
                }
            }

            val galleryDir = GalleryDir()
            galleryDir.title = File(folder).name
            galleryDir.folderFilePath = folder
            galleryDir.videoCount = videoCount
            if (videoCount > 0) {
                videoManager.refreshGalleryItems(galleryDir, galleryItems)
                emitter.onNext(galleryDir)
            } else {
                videoManager.deleteGalleryFolder(galleryDir)
            }
            // Subfolders are visited only after the parent has been emitted, so a parent always
            // comes before its children in the stream.
            for (i in files.indices.reversed()) {
                if (files[i].isDirectory) {
                    scan(files[i], emitter)
                }
            }
        } else {
            // Reached for an empty folder, or when listFiles returns null, for example for an
            // unreadable path.
            val galleryDir = GalleryDir()
            galleryDir.folderFilePath = dir.absolutePath
            videoManager.deleteGalleryFolder(galleryDir)
        }
    }

    fun scanObservable(ignoreNoMedia: Boolean, vararg dirs: File): Observable<GalleryDir> {
        this.ignoreNoMedia = ignoreNoMedia
        return Observable.create { emitter ->
            for (file in dirs) {
                scan(file, emitter)
            }
            val galleryDirs = videoManager.getGalleryFolders(1)
            for (galleryDir in galleryDirs) {
                if (!File(galleryDir.folderFilePath).exists()) {
                    videoManager.deleteGalleryFolder(galleryDir)

                }
            }
            emitter.onComplete()
        }
    }
}
