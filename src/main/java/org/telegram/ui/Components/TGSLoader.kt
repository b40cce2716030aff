package org.telegram.ui.Components

import android.content.Context
import android.util.LruCache
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads TGS stickers: a TGS file is a gzip-compressed Lottie JSON. Files are fetched over HTTP(S)
 * (or read from a local path), kept in the app's cache folder, and their JSON is kept in memory.
 */
object TGSLoader {

    private const val CACHE_DIR = "tgs"

    private val client by lazy { OkHttpClient() }
    private val memory = LruCache<String, String>(32)

    @Volatile
    private var cacheDir: File? = null

    @JvmStatic
    fun with(context: Context): TGSRequestManager {
        if (cacheDir == null) cacheDir = File(context.applicationContext.cacheDir, CACHE_DIR)
        return TGSRequestManager(context)
    }

    /**
     * The animation JSON of the sticker at [path], or the failure that stopped the load.
     */
    suspend fun loadJson(path: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            memory.get(path) ?: readJson(fetch(path)).also { memory.put(path, it) }
        }
    }

    private fun fetch(path: String): ByteArray {
        if (!path.startsWith("http://") && !path.startsWith("https://")) return File(path).readBytes()
        val cached = cacheDir?.let { File(it, path.hashCode().toUInt().toString(16) + ".tgs") }
        if (cached != null && cached.isFile) return cached.readBytes()
        val bytes = client.newCall(Request.Builder().url(path).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $path")
            response.body!!.bytes()
        }
        cached?.let {
            it.parentFile?.mkdirs()
            val tmp = File.createTempFile(it.name, ".tmp", it.parentFile)
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(it)) tmp.delete()
        }
        return bytes
    }

    /**
     * Unzips a TGS file; plain JSON is taken as it is.
     */
    private fun readJson(bytes: ByteArray): String {
        val gzip = bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
        return if (gzip) GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes().toString(Charsets.UTF_8) }
        else bytes.toString(Charsets.UTF_8)
    }
}
