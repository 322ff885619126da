/*
 * Plain holder pairing a folder path with its subtitle count, starting at 1.
 */
package com.callevex.data.entity

open class SubtitleFolder {
    var folderPath = ""
    var subtitleCount = 1
}
