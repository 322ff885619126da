/*
 * Maps a file path's extension, compared case-insensitively, to a new decoder instance; ass and
 * ssa share one decoder type, and the same extension list is exposed to callers.
 */
package com.callevex.data.subtitles

import com.callevex.data.subtitles.text.SimpleSubtitleDecoder
import com.callevex.data.subtitles.text.ssa.SsaDecoder
import com.callevex.data.subtitles.text.sub.SubDecoder
import com.callevex.data.subtitles.text.subrip.SubripDecoder
import com.callevex.data.subtitles.text.webvtt.WebvttDecoder

import java.io.File

class SubtitleFormatFactory {

    companion object {
        private val supportedExtensions = arrayOf("srt", "vtt", "ass", "ssa", "sub")

        /**
         * Throws a bare Exception when the path has no extension or one outside the five handled,
         * so parse passes that failure to its caller.
         */
        @Throws(Exception::class)
        fun createDecoder(filePath: String): SimpleSubtitleDecoder {
            val extension = File(filePath).extension

            return when (extension.toLowerCase()) {
                "srt" -> SubripDecoder()
                "vtt" -> WebvttDecoder()
                "ass" -> SsaDecoder()
                "ssa" -> SsaDecoder()
                "sub" -> SubDecoder()
                else -> throw Exception()
            }
        }

        /**
         * Returns the backing array itself, so writing into it changes the shared list.
         */
        val supportedSubtitles: Array<String>
            get() = supportedExtensions

    }

}
