package org.elvefen.request.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Premium purchase during registration, before the user has a token, on the public protobuf
 * Retrofit. Bodies are Wire messages encoded by the caller; no-store keeps payment answers out of
 * any cache.
 */
interface PreAuthPaymentsApi {
    /** Takes a BeginPremiumPurchaseRequest and answers a BeginPremiumPurchaseResponse. */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/premium/begin")
    suspend fun beginPremiumPurchase(
        @Header("Accept-Language") languageTag: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /** Takes a ConfirmPremiumPurchaseRequest and answers a PremiumPurchaseResult. */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/premium/confirm")
    suspend fun confirmPremiumPurchase(
        @Header("Accept-Language") languageTag: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /** Takes a GetPremiumPurchaseStatusRequest and answers a PremiumPurchaseResult. */
    @Headers("Accept: application/x-protobuf", "Cache-Control: no-store")
    @POST("/api/v2/payments/premium/status")
    suspend fun getPremiumPurchaseStatus(
        @Header("Accept-Language") languageTag: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>
}
