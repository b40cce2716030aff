/*
 * Progress snapshot sent to download callbacks: id, state code, percent and error.
 */
package org.elvefen.posts.repository

data class DownloadState(val id: Long, val state: Int, val percent: Int, private val error: String?)
