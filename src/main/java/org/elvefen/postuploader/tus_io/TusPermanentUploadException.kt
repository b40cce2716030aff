/*
 * Wraps an IOException as its cause, prefixing the cause's message with a permanent-failure label.
 */
package org.elvefen.postuploader.tus_io

import java.io.IOException

class TusPermanentUploadException(cause: IOException) :
    IOException("Permanent TUS upload failure: ${cause.message}", cause)
