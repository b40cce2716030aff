package org.elvefen.download.events

import org.elvefen.download.models.ContentDownloadProgress

/**
 * Sticky EventBus event with the latest progress of the content download job; screens that show a
 * download subscribe to it.
 */
data class ContentDownloadProgressEvent(val progress: ContentDownloadProgress)
