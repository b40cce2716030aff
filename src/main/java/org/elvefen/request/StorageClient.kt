/*
 * Holds an OkHttpClient for storage transfers, built once per instance. It uses the
 * SignalServiceNetworkAccess DNS resolver and minute-scale timeouts: 5 minutes for connect and
 * write, 10 for read.
 */
package org.elvefen.request

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess

class StorageClient {
    var client: OkHttpClient

    init {
        client = provideStorageOkHttpClient()
    }

    private fun provideStorageOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .dns(SignalServiceNetworkAccess.DNS)
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
    }
}
