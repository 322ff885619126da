/*
 * File helpers that create files and folders on demand, handle the ".temp" sibling-name
 * convention, reverse the leading block of a file in place, and test whether an archive parses as
 * an APK.
 */
package com.callevex.util

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object Files {
    @Throws(IOException::class)
    fun reverse(file: File, reverseBlock: Int = 16384) {
        // Reads up to reverseBlock bytes from offset 0, reverses them, and writes them back over
        // the same range, leaving the rest untouched. On an empty file read returns -1, which
        // maxOf turns into 0, so nothing is written.
        val accessFile = RandomAccessFile(file, "rw")
        val buffer = ByteArray(reverseBlock)
        accessFile.seek(0)
        val length = maxOf(accessFile.read(buffer), 0)
        buffer.reverse(0, length)
        accessFile.seek(0)
        accessFile.write(buffer, 0, length)
        accessFile.close()
    }

    @Throws(IOException::class)
    fun createFileIfNotExist(path: String): File {
        val file = File(path)
        if (!file.exists()) { file.createNewFile() }
        return file
    }

    fun createFolderIfNotExist(file: File): File {
        if (!file.exists()) { file.mkdirs() }
        return file
    }

    fun createTempFileName(filePath: String): String = "$filePath.temp"

    /**
     * Returns true when the package manager parses the archive and false when it returns null or
     * throws. A null context raises NullPointerException, which yields true.
     */
    fun isApkValid(context: Context?, file: File): Boolean = try { context!!.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_ACTIVITIES) != null} catch (e: NullPointerException) { true }
        catch (t: Throwable) { false }

    fun renameTempFile(filePath: String): String {
        val from = File(filePath)
        // Strips a trailing "any character plus temp" suffix, so a.apk.temp becomes a.apk. It
        // returns the target path whatever renameTo reports.
        val to = File(filePath.replace(Regex(".temp$"), ""))
        from.renameTo(to)
        return to.absolutePath
    }

    /**
     * The operation writes the ".temp" sibling, and that file is then renamed onto the original
     * path.
     */
    fun withTemp(original: File, fileOperation: (File) -> Unit) {
        val temp = File(original.absolutePath + ".temp")
        fileOperation(temp)
        temp.renameTo(original)
    }
}
