/*
 * Serves random-access reads of a file to Android media APIs that accept a MediaDataSource,
 * keeping one read-only RandomAccessFile open until close is called.
 */
package org.elvefen.postuploader.util

import android.media.MediaDataSource
import android.os.Build

import androidx.annotation.RequiresApi

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

/**
 * [MediaDataSource] backed by a [RandomAccessFile].
 */
@RequiresApi(Build.VERSION_CODES.M)
internal class FileMediaDataSource @Throws(FileNotFoundException::class) constructor(file: File) : MediaDataSource() {

    private val raf = RandomAccessFile(file, "r")

    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Seek and read share one file pointer, so the lock stops a concurrent readAt from moving
        // it between the two calls; read returns -1 at end of file.
        synchronized(raf) {
            raf.seek(position)
            return raf.read(buffer, offset, size)
        }
    }

    @Throws(IOException::class)
    override fun getSize(): Long = raf.length()

    @Throws(IOException::class)
    override fun close() { raf.close() }
}
