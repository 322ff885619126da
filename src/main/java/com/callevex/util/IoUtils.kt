/*
 * Standalone I/O helpers: file copy, recursive delete, deriving a name or direct URL from a Uri,
 * reading asset text, and draining a stream into bytes. Most of them swallow failures and return a
 * fallback instead, such as "----", an empty string or partial bytes.
 */
package com.callevex.util

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * The destination comes first. FileOutputStream truncates any existing content, and the copy runs
 * in 1 KB chunks until read returns 0 or -1.
 */
@Throws(IOException::class)
fun copyFile(outFile: File, inFile: File) {
    if (!outFile.exists()) {
        outFile.createNewFile()
    }
    val inStream = FileInputStream(inFile)
    val outStream = FileOutputStream(outFile)
    val buffer = ByteArray(1024)
    var read = 0
    while (inStream.read(buffer).also { read = it } > 0) {
        outStream.write(buffer, 0, read)
    }
    outStream.flush()
    outStream.close()
    inStream.close()
}

/**
 * Depth-first, so a directory is already emptied before its own delete. Any failure, including
 * null from listFiles, ends the walk silently.
 */
fun deleteDir(fileOrDirectory: File) {
    try {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()!!) {
                deleteDir(child)
            }
        }
        fileOrDirectory.delete()
    } catch (e: Throwable) {
        // Deletion is best effort
    }
}


fun extractFileName(uri: Uri): String {
    try {
        // Fails when the uri has no last path segment
        uri.lastPathSegment!!.length
        return uri.lastPathSegment!!
    } catch (t: Throwable) {
        t.printStackTrace()
        // The fallback treats the whole uri string as a path and takes its last name component.
        try {
            val file = File(uri.toString())
            if (TextUtils.isEmpty(file.name)) {
                throw Exception()
            }
            return file.name
        } catch (e: Throwable) {
            e.printStackTrace()
            return "----"
        }

    }
}

/**
 * Returns "" when the resolved real path is an existing file or the scheme starts with "content";
 * otherwise it returns the uri string. A uri without a scheme throws from the !!.
 */
fun getDirectUrl(context: Context, uri: Uri): String {
    val realPath: String = try { RealPathUtil.getRealPath(context, uri) } catch (t: Throwable) { "" }
    return if (File(realPath).exists()) "" else { if (!uri.scheme!!.startsWith("content")) uri.toString() else "" }
}

/**
 * Sizes the buffer from available() and makes a single read. If opening fails, bytes stays null,
 * the !! throws, and "" is returned.
 */
fun getStringFromAssets(context: Context, path: String): String {
    var bytes: ByteArray? = null
    try {
        val inputStream = context.assets.open(path)
        bytes = ByteArray(inputStream.available())
        inputStream.read(bytes)
        inputStream.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    try {
        return String(bytes!!, Charsets.UTF_8)
    } catch (e: Exception) {
        return ""
    }
}

/**
 * True for file or content schemes in any letter case, or when the uri string names an existing
 * file.
 */
fun isLocalUri(uri: Uri?) = uri?.scheme?.toLowerCase() == "file" || uri?.scheme?.toLowerCase() == "content" || File(uri.toString()).exists()

/**
 * Drains the stream in 16 KB chunks and leaves closing to the caller.
 */
fun readStream(stream: InputStream): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    var read = 0
    val buffer= ByteArray(16384)
    try
    {
        while ((stream.read(buffer)).apply { read = this } > 0) {
            byteArrayOutputStream.write(buffer, 0, read)
        }
        byteArrayOutputStream.flush()
    } catch (ex: Exception) {
        // Returns whatever was read before the failure
    }

    return byteArrayOutputStream.toByteArray()
}
