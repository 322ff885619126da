/*
 * Debug logging helpers whose output is gated by a constant false flag, so every log overload
 * currently returns without writing anything. Throwables are rendered as full stack-trace text
 * before logging.
 */
package com.callevex.util

import android.util.Log
import java.io.CharArrayWriter
import java.io.PrintWriter

class MadLogger {

    companion object {
        private var tag = "com.kiwi.video.player"
        private var unknownErrorMessage = "Unknown error"
        private val debugEnabled = false

        /**
         * Prints the trace into an in-memory CharArrayWriter, falling back to unknownErrorMessage
         * if that fails.
         */
        private fun stackTraceToString(e: Throwable): String {
            return try {
                val result = CharArrayWriter()
                val printWriter = PrintWriter(result)
                e.printStackTrace(printWriter)
                printWriter.close()
                result.toString()
            } catch (ex: Exception) {
                unknownErrorMessage
            }
        }

        /**
         * The caller's tag replaces the default companion tag.
         */
        fun log(tag: String, message: String) {
            if (debugEnabled) {
                Log.d(tag, message)
            }
        }

        fun log(message: String) {
            if (debugEnabled) {
                Log.d(tag, message)
            }
        }

        fun log(throwable: Throwable) {
            if (debugEnabled) {
                Log.d(tag, stackTraceToString(throwable))
            }
        }
    }
}
