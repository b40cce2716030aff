/*
 * Contract for downloading post videos and photos, with progress reported through DownloadState
 * callbacks, and for preparing local media: turning a video into a VideoForPost and resizing
 * images into files.
 */
package org.elvefen.posts.repository

import android.content.Context

import java.io.File

import org.elvefen.domain.model.Media

interface VideoRepository {

    /**
     * Progress comes back through callbackInProgress, possibly many times, rather than as a return
     * value.
     */
    fun downloadVideo(
        context: Context,
        name: String,
        playListUrl: String,
        parts: Long,
        callbackInProgress: (DownloadState) -> Unit
    )

    fun downloadPhotos(
        context: Context,
        medias: List<Media>,
        parts: Long,
        callbackInProgress: (DownloadState) -> Unit
    )

    fun prepare(media: org.thoughtcrime.securesms.mediasend.Media, splitInSize: Int): VideoForPost

    fun prepareImage(inputPath: String, imageWidth: Int, imageWidthWidth: Int): File

    fun prepareImage(
        media: org.thoughtcrime.securesms.mediasend.Media,
        imageWidth: Int,
        imageWidthWidth: Int
    ): File
}
