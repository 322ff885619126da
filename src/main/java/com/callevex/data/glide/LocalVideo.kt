/*
 * Wraps a local file path as the model Glide loads thumbnails for.
 */
package com.callevex.data.glide

data class LocalVideo(var path:String = "")
