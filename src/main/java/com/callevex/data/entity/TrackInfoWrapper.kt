/*
 * Pairs a player track's info with its index and whether it is selected.
 */
package com.callevex.data.entity

import tv.danmaku.ijk.media.player.misc.ITrackInfo

data class TrackInfoWrapper(var mediaTrack: ITrackInfo, var index: Int, var selected: Boolean)
