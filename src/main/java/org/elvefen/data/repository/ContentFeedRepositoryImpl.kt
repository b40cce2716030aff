package org.elvefen.data.repository

import org.signal.core.util.logging.Log

/**
 * Tag for log lines from this file, taken from ContentFeedRepositoryImpl.
 */
private val TAG: String = Log.tag(ContentFeedRepositoryImpl::class.java)
