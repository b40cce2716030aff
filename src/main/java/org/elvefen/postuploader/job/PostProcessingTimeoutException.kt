package org.elvefen.postuploader.job

/**
 * Post processing timeout exception
 */
class PostProcessingTimeoutException(message: String) : Exception(message)
