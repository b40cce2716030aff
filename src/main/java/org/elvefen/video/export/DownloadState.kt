package org.elvefen.video.export

/**
 * Progress of a media download sent to its callback: [state] -1 failed (with [error]), 1 running,
 * 2 done; [percent] 0 to 100.
 */
data class DownloadState(val id: Long, val state: Int, val percent: Int, val error: String?)
