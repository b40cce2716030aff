/*
 * Holds a post's settings; by default comments and downloads are allowed and nothing is flagged as
 * AI-made or adult.
 */
package org.elvefen.postuploader.viewmodel

data class PostSettingsState(
    val visibleStatus: Int = 1,
    val aiGenerated: Boolean = false,
    val adultContent: Boolean = false,
    val commentAvailable: Boolean = true,
    val allowDownload: Boolean = true
)
