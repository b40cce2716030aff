/*
 * A prepared video: name, playlist and placeholder paths, plus the tss map.
 */
package org.elvefen.posts.repository

data class VideoForPost(
    val name: String,
    val playListPath: String,
    val placeholderPath: String,
    val tss: Map<String, String>
)
