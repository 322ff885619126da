/*
 * Stores subtitle files in a subtitles folder under the app's external files directory. A download
 * fetches a zip into zipCache through LoadTask, unzips it into zipCacheTemp, copies one matching
 * file into subtitles, then deletes both working folders. Parsing reads the whole file, picks a
 * charset and hands the bytes to the decoder chosen by extension.
 */
package com.callevex.data.subtitles

import android.content.Context

import com.callevex.component.opensub4j.response.SubtitleInfo
import com.callevex.data.subtitles.text.Subtitle
import com.callevex.util.ExtFileFilter
import com.callevex.util.LoadTask
import com.callevex.util.SCharsetDetector
import com.callevex.util.ZipUtils
import com.callevex.util.copyFile
import com.callevex.util.deleteDir
import com.callevex.util.readStream

import java.io.File

class SubtitleManager {

    interface DownloadListener {
        fun onSuccess(filePath: String)
        fun onError()
    }

    /**
     * Removes the folder that downloads write into; the next download recreates it.
     */
    fun deleteAllSubtitles(context: Context) {
        val directory = File(context.getExternalFilesDir(null), "subtitles")
        deleteDir(directory)
    }

    fun downloadSubtitle(context: Context, subtitle: SubtitleInfo, listener: DownloadListener?) {
        val downloadLink = subtitle.zipDownloadLink
        val externalFilesDir = context.getExternalFilesDir(null)
        val subtitlesDir = File(externalFilesDir, "subtitles")
        val cacheDir = File(externalFilesDir, "zipCache")
        val tempDir = File(externalFilesDir, "zipCacheTemp")

        if (!tempDir.exists()) tempDir.mkdirs()
        if (!subtitlesDir.exists()) subtitlesDir.mkdirs()
        if (!cacheDir.exists()) cacheDir.mkdirs()

        val subtitleFile = File(subtitlesDir, subtitle.fileName)
        val zipFile = File(cacheDir, subtitle.fileName)
        // Rejects a file name whose canonical path leaves its folder, such as ../x.srt, before
        // anything is fetched.
        if (!isInsideDir(subtitlesDir, subtitleFile) || !isInsideDir(cacheDir, zipFile)) {
            listener?.onError()
            return
        }
        val task = LoadTask(downloadLink, zipFile.absolutePath, object : LoadTask.LoadListener {
            override fun onError(_errorText: String) {
                listener?.onError()
            }

            // Any failure here is caught and reported through onError, including when no extracted
            // file matches the format and files!![0] throws.
            override fun onFinish() {
                try {
                    ZipUtils.unzip(zipFile.absolutePath, tempDir.absolutePath)

                    val files = tempDir.listFiles(ExtFileFilter(subtitle.format.toLowerCase()))
                    copyFile(subtitleFile, files!![0])
                    deleteDir(tempDir)
                    deleteDir(cacheDir)

                    listener?.onSuccess(subtitleFile.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onError()
                }
            }
        })
        task.start()

    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        // The trailing separator stops a sibling such as subtitles2/x from matching subtitles, and
        // the folder itself never counts as inside.
        val basePath = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    fun getDownloadedSubtitles(context: Context): List<String> {
        // A missing folder makes listFiles return null and gives an empty list; every entry is
        // listed whatever its extension.
        return (File(context.getExternalFilesDir(null), "subtitles").listFiles() ?: emptyArray()).map { it.absolutePath }
    }

    @Throws(Exception::class)
    fun parse(filePath: String): Subtitle {
        val file = File(filePath)
        val bufferData = readStream(file.inputStream())
        var charsetName = SCharsetDetector.detectCharsetName(bufferData)
        // The detector names short windows-1251 texts MacCyrillic: decode them as cp1251
        if (charsetName == "MACCYRILLIC") {
            charsetName = "cp1251"
        }
        // Falls back to UTF-8 when the detector names no charset.
        val encoding = charsetName ?: "UTF-8"

        // Throws for an unsupported extension, but only after the whole file has been read.
        val decoder = SubtitleFormatFactory.createDecoder(filePath)
        return decoder.decode(bufferData, bufferData.size, true, encoding)
    }

}
