/*
 * Fetches the OTP provider catalog for one country from AuthPublicApi as protobuf and turns every
 * outcome into either Success or Unavailable. OtpProviderProtoMapper both builds the request and
 * maps the response; it is configured with the icon host allow lists. A successful response is
 * logged twice, once as raw backend fields and once as mapped options. It is accepted only if the
 * mapped country equals the country that was sent. API errors and thrown exceptions give
 * Unavailable, except coroutine cancellation, which is rethrown.
 */
package org.elvefen.authv2.data

import clientapi.auth.v1.ListOtpProvidersByCountryResponse
import java.util.Locale
import java.util.concurrent.CancellationException
import org.elvefen.request.api.AuthPublicApi
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.ProtoLogPolicy
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.signal.core.util.logging.Log

class HttpOtpProviderCatalogGateway(
  private val api: AuthPublicApi,
  allowedIconHosts: Set<String>,
  allowedIconDomainSuffixes: Set<String> = emptySet(),
  private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() }
) : OtpProviderCatalogGateway {
  // The allow-list parameters are not kept as properties; they reach only this mapper.
  private val mapper = OtpProviderProtoMapper(
    allowedIconHosts = allowedIconHosts,
    allowedIconDomainSuffixes = allowedIconDomainSuffixes
  )

  override suspend fun getProviders(countryRegionCode: String): OtpProviderCatalogResult {
    // A null request means the mapper refused the country code before any network call. Only the
    // raw input is available to log.
    val request = mapper.createRequest(countryRegionCode) ?: run {
      Log.w(TAG, "provider discovery rejected locally country=$countryRegionCode")
      return OtpProviderCatalogResult.Unavailable
    }

    // The country in the built request, not the raw argument, is what the response must match
    // later.
    val requestedCountry = request.country_iso2
    Log.d(TAG, "provider discovery start country=$requestedCountry")
    // runCatching wraps the network call together with encoding and decoding. In onFailure, a
    // CancellationException is rethrown so cancellation is not reported as Unavailable; every
    // other throwable is logged by class name.
    return runCatching {
        api.listOtpProvidersByCountry(
          languageTag = languageTag(),
          body = request.encodeProto(ProtoLogPolicy.METADATA_ONLY)
        ).decodeProto(
          ProtoLogPolicy.METADATA_ONLY,
          decodeMessage = ListOtpProvidersByCountryResponse.ADAPTER::decode
        )
      }
      .fold(
        onSuccess = { result ->
          when (result) {
            is ClientApiResult.Success -> {
              val response = result.data
              // This summary shows what the backend sent for each provider. Colors count as
              // provided only when both are non-blank: color "#fff" with a blank text_color logs
              // colors=missing.
              val backendValues = response.providers.joinToString { option ->
                val info = option.info
                val buttonDetails = info?.button_details
                // A blank icon URL is logged as missing, the same as an absent one.
                val iconStatus = buttonDetails?.icon_url?.takeIf(String::isNotBlank)?.let(::safeIconHost)
                  ?: "missing"
                val colorsStatus = if (
                  buttonDetails?.color?.isNotBlank() == true &&
                  buttonDetails.text_color?.isNotBlank() == true
                ) {
                  "provided"
                } else {
                  "missing"
                }
                val titleStatus = if (buttonDetails?.title?.isNotBlank() == true) "provided" else "missing"
                "${option.provider.name}:title=$titleStatus:icon=$iconStatus:colors=$colorsStatus"
              }
              val catalog = mapper.map(response)
              // For the mapped options, an absent icon URL logs as local. Colors log as backend
              // only when both background and text colors survived mapping; otherwise they log as
              // theme.
              val mappedValues = catalog.options.joinToString { option ->
                val iconStatus = option.iconUrl?.let(::safeIconHost) ?: "local"
                val colorStatus = if (option.backgroundColor != null && option.textColor != null) "backend" else "theme"
                "${option.provider.name}:${option.accessPolicy.name}:icon=$iconStatus:colors=$colorStatus"
              }
              // For example, requested "DE" but mapped "AT" gives Unavailable, even though
              // decoding succeeded.
              if (catalog.countryRegionCode != requestedCountry) {
                Log.w(
                  TAG,
                  "provider discovery rejected mismatched response requested=$requestedCountry received=${catalog.countryRegionCode.orEmpty()}"
                )
                OtpProviderCatalogResult.Unavailable
              } else {
                Log.d(
                  TAG,
                  "provider discovery success country=${catalog.countryRegionCode.orEmpty()} backend=[$backendValues] mapped=[$mappedValues]"
                )
                OtpProviderCatalogResult.Success(catalog)
              }
            }
            is ClientApiResult.Error -> {
              // The code, request ID and trace ID are logged so the failure can be correlated with
              // the backend. The error is not retried here.
              Log.w(
                TAG,
                "provider discovery failed code=${result.code.name} req=${result.requestId} trace=${result.traceId}"
              )
              OtpProviderCatalogResult.Unavailable
            }
          }
        },
        onFailure = { error ->
          if (error is CancellationException) throw error
          Log.w(TAG, "provider discovery exception type=${error::class.java.simpleName}", error)
          OtpProviderCatalogResult.Unavailable
        }
      )
  }

  private companion object {
    const val TAG = "AuthV2Providers"
  }
}
