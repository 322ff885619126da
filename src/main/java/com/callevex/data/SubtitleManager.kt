/*
 * Finds subtitle files by extension. It can list the matches in one folder, or walk a directory
 * tree and emit each folder that holds any. scanObservable wraps the recursive walk in an RxJava
 * Observable. It emits folders as they are found and completes once all given roots are walked.
 */
package com.callevex.data

import com.callevex.data.entity.SubtitleFolder

import io.reactivex.Emitter
import io.reactivex.Observable

import java.io.File

class SubtitleManager {

    /**
     * Matched against the lowercased file name, so .SRT and .srt both count.
     */
    val patterns = arrayOf(
        ".srt",
        ".vtt",
        ".ass",
        ".ssa",
        ".sub"
    )

    /**
     * Get subtitles from folder
     */
    fun getSubtitles(folder: SubtitleFolder): List<String> {
        val files = File(folder.folderPath).listFiles()
        val result: MutableList<String> = mutableListOf()
        if (files != null && files.isNotEmpty()) {
            // Walks the listing from last to first, so results come in reverse listFiles order.
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (!file.isDirectory) {
                    val fileName = file.name.toLowerCase()
                    for (pattern in patterns) {
                        if (fileName.endsWith(pattern)) {
                            result.add(file.absolutePath)
                        }
                    }
                }
            }
        }
        return result
    }

    fun scan(dir: File, emitter: Emitter<SubtitleFolder>) {
        try {
            // Any path containing Android/data is skipped along with everything beneath it,
            // because recursion stops here.
            if (dir.absolutePath.contains("Android/data")) {
                return
            }
        } catch (e: Throwable) {
            // failures here are ignored and scanning goes on
        }
        val files = dir.listFiles()
        if (files != null && files.isNotEmpty()) {
            val folderPath = dir.absolutePath
            var subtitlesCount = 0
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (!file.isDirectory) {
                    val fileName = file.name.toLowerCase()
                    for (pattern in patterns) {
                        if (fileName.endsWith(pattern)) {
                            subtitlesCount++
                        }
                    }
                }
            }
            val subtitleDir = SubtitleFolder()
            subtitleDir.folderPath = folderPath
            subtitleDir.subtitleCount = subtitlesCount
            // Folders with no subtitle files are not emitted but are still descended into below.
            if (subtitlesCount > 0) {
                emitter.onNext(subtitleDir)
            }
            for (i in files.indices.reversed()) {
                val file = files[i]
                if (file.isDirectory) {
                    scan(file, emitter)
                }
            }
        }
    }

    fun scanObservable(vararg dirs: File): Observable<SubtitleFolder> {
        // The whole scan runs synchronously on the subscribing thread. onComplete sits outside the
        // loop and is called once after every root.
        return Observable.create { subscriber ->
            for(dir in dirs)
            scan(dir, subscriber)
            subscriber.onComplete()
        }
    }


}
