/*
 * Persists one gallery video through ActiveAndroid in table GalleryVideos: file name, folder name
 * and path, URI string, duration and thumbnail string, all nullable.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "GalleryVideos")
open class GalleryVideoItem : Model() {
    @Column(name = "fileName")
    var file_name: String? = null

    @Column(name = "folder")
    var folder: String? = null

    @Column(name = "folderPath")
    var folderPath: String? = null

    @Column(name = "video_uri")
    var uri: String? = null

    @Column(name = "duration")
    var duration: Int? = null

    @Column(name = "imgThumb")
    var imgThumb : String? = null
}
