/*
 * An OkHttp resolver that passes every lookup to SignalServiceNetworkAccess.DNS. On failure it
 * logs a warning and rethrows the same UnknownHostException, so OkHttp still sees the failure.
 */
package org.elvefen.request

import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class DnsSelector : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            SignalServiceNetworkAccess.DNS.lookup(hostname)
        } catch (e: UnknownHostException) {
            Log.w(TAG, "Failed to resolve host \"$hostname\" through LinkDns", e)
            throw e
        }
    }
}
