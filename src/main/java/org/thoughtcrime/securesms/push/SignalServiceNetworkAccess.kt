package org.thoughtcrime.securesms.push

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The host's network access settings (stands in for the missing host class). [DNS] is the
 * resolver all of the app's HTTP clients share: the system resolver, tried a second time before
 * a lookup is given up (a lookup often fails once right after the network changed).
 * [serviceUrl] is the server the host's own calls (token refresh, directory) go to: the social
 * backend, which the system property [SERVICE_URL_PROPERTY] points at a local stand-in.
 */
class SignalServiceNetworkAccess {

  companion object {
    const val SERVICE_URL_PROPERTY = "elvefen.social.baseUrl"

    @JvmStatic
    fun serviceUrl(): String = System.getProperty(SERVICE_URL_PROPERTY) ?: "https://social.messenger.example"

    @JvmField
    val DNS: Dns = object : Dns {
      override fun lookup(hostname: String): List<InetAddress> =
        try {
          Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
          Dns.SYSTEM.lookup(hostname)
        }
    }
  }
}
