package org.elvefen.request.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Auth calls made before the user has a token, on the public protobuf Retrofit (no token
 * interceptor, no converter): bodies are Wire messages encoded by the caller, answers are raw bytes
 * for decodeProto.
 */
interface AuthPublicApi {
    /** Takes a ListOtpProvidersByCountryRequest and answers a ListOtpProvidersByCountryResponse. */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v1/auth/otp-providers")
    suspend fun listOtpProvidersByCountry(
        @Header("Accept-Language") languageTag: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>
}
