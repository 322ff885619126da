/*
 * Persists a gallery folder through ActiveAndroid in table GalleryDir, with its title, path, an
 * ignored flag and a video count starting at 1.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "GalleryDir")
open class GalleryDir : Model() {
    @Column(name = "title")
    var title: String? = null

    @Column(name = "folder_file_path")
    var folderFilePath: String? = null

    @Column(name = "ignored")
    var ignored = false

    @Column(name = "vCount")
    var videoCount = 1
}
