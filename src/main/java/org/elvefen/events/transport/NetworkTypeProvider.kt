/*
 * Keeps a cached label for the device's current active network, such as "wifi", "2g" to "5g" or
 * "unknown", so that current() can read it cheaply. start() registers a connectivity callback, and
 * every callback event recomputes the label from the active network. Before start() succeeds, and
 * also whenever connectivity is unavailable, current() returns "unknown". On API 23 and higher the
 * label comes from NetworkCapabilities, and cellular generation prefers
 * TelephonyManager.dataNetworkType over the deprecated NetworkInfo subtype. Below API 23 it is
 * derived only from NetworkInfo.
 */
package org.elvefen.events.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.telephony.TelephonyManager
import java.util.concurrent.atomic.AtomicBoolean
import org.signal.core.util.logging.Log

internal class NetworkTypeProvider(context: Context) {

    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val telephony = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    /**
     * Guards registration so the callback is registered at most once; it is reset when
     * registration fails, which lets a later start() retry.
     */
    private val registered = AtomicBoolean(false)

    /**
     * Set once dataNetworkType throws SecurityException, so later refreshes skip telephony and use
     * the NetworkInfo subtype only.
     */
    @Volatile private var telephonyDenied = false

    /**
     * Written from connectivity callback threads and read by current(), hence volatile.
     */
    @Volatile private var cached: String = UNKNOWN

    /**
     * Each event ignores its arguments and re-reads the active network, so a callback about a
     * non-default network still leaves the cache describing the active one.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshActiveNetwork()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = refreshActiveNetwork()
        override fun onLost(network: Network) = refreshActiveNetwork()
    }

    fun start() {
        val connectivity = connectivity ?: return
        // compareAndSet makes concurrent or repeated start() calls no-ops after the first.
        if (!registered.compareAndSet(false, true)) return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivity.registerDefaultNetworkCallback(callback)
            } else {
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    callback,
                )
            }
            // Seeds the cache immediately rather than waiting for the first callback.
            refreshActiveNetwork()
        } catch (e: Exception) {
            registered.set(false)
            cached = UNKNOWN
            Log.w(TAG, "network callback not registered", e)
        }
    }

    fun current(): String = cached

    /**
     * Any exception during lookup yields "unknown" instead of propagating into the callback
     * thread.
     */
    private fun refreshActiveNetwork() {
        val connectivity = connectivity ?: return
        cached = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                classify(connectivity.getNetworkCapabilities(connectivity.activeNetwork), legacyCellularSubtype(connectivity.activeNetworkInfo))
            } else {
                classifyLegacy(connectivity.activeNetworkInfo)
            }
        } catch (e: Exception) {
            Log.w(TAG, "network type refresh failed", e)
            UNKNOWN
        }
    }

    /**
     * Ethernet counts as "wifi". For example, a cellular network whose dataNetworkType is
     * NETWORK_TYPE_LTE maps to "4g", and VPN-only or unknown transports give "unknown".
     */
    private fun classify(capabilities: NetworkCapabilities?, legacyCellularSubtype: Int?): String {
        if (capabilities == null) return UNKNOWN
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                networkGeneration(currentCellularSubtype(legacyCellularSubtype))
            else -> UNKNOWN
        }
    }

    @Suppress("DEPRECATION")
    private fun classifyLegacy(info: NetworkInfo?): String {
        // A null or disconnected NetworkInfo gives "unknown".
        if (info?.isConnected != true) return UNKNOWN
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> WIFI
            ConnectivityManager.TYPE_MOBILE -> networkGeneration(info.subtype)
            else -> UNKNOWN
        }
    }

    @Suppress("DEPRECATION")
    private fun legacyCellularSubtype(info: NetworkInfo?): Int? {
        return info
            ?.takeIf { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE }
            ?.subtype
    }

    @Suppress("DEPRECATION")
    private fun currentCellularSubtype(fallback: Int?): Int {
        // Below API 24, dataNetworkType is not read, so the fallback subtype is used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || telephonyDenied) return fallback ?: TelephonyManager.NETWORK_TYPE_UNKNOWN

        val precise = try {
            telephony?.dataNetworkType
        } catch (e: SecurityException) {
            telephonyDenied = true
            null
        } catch (e: Exception) {
            null
        }

        // An unknown reading from telephony is treated like no reading, so the NetworkInfo subtype
        // wins, and NETWORK_TYPE_UNKNOWN is returned only when both are missing.
        return precise?.takeIf { it != TelephonyManager.NETWORK_TYPE_UNKNOWN }
            ?: fallback
            ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    companion object {
        private const val TAG = "ContentEvents"
        private const val UNKNOWN = "unknown"
        private const val WIFI = "wifi"
        private const val LTE_CA = 19

        /**
         * Maps a telephony network type to a generation label. IWLAN and LTE_CA are grouped with
         * LTE as "4g", and any unlisted value gives "unknown".
         */
        internal fun networkGeneration(type: Int): String = when (type) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM,
            -> "2g"
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            -> "3g"
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            LTE_CA,
            -> "4g"
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            else -> UNKNOWN
        }
    }
}
