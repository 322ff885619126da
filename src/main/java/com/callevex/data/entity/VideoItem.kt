/*
 * Persists per-video playback state through ActiveAndroid in table VideoItems: the URI, progress,
 * chosen subtitle path and index, audio track and an external id, all nullable.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "VideoItems")
open class VideoItem : Model() {
    @Column(name = "uri")
    var uri: String? = null

    @Column(name = "progress")
    var progress: Int? = null

    @Column(name = "subtitle_path")
    var subtitlePath: String? = null

    @Column(name = "subtitle_index")
    var subtitle_index : Int? = null

    @Column(name = "audio_track")
    var audioTrack : Int? = null

    @Column(name = "external_id")
    var external_id : String? = null
}
