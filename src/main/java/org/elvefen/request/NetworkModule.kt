/*
 * Registers the app's HTTP stack with Koin. A shared OkHttpClient with the token and trace
 * interceptors backs the default Retrofit for the social APIs. A second Retrofit, named and built
 * on a client without the token interceptor, serves the public auth and pre-auth payment APIs.
 * Both Retrofits take their base URL from a system property when it is set. Koin builds each
 * single lazily on first lookup, so definition order does not matter. StorageClient is a factory,
 * so each injection builds a new client.
 */
package org.elvefen.request

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.elvefen.request.api.AuthPublicApi
import org.elvefen.request.api.PreAuthPaymentsApi
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.PaymentProtoDebugLog
import org.signal.core.util.logging.Log
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val HTTP_LOG_TAG = "SocialHttp"

private const val PUBLIC_PROTO_RETROFIT = "publicProtoRetrofit"

val networkModule: Module = module {
    single { TokenAuthInterceptor() }
    single { TraceIdInterceptor() }
    single {
        provideOkHttpClient(
            tokenAuthInterceptor = get<TokenAuthInterceptor>(),
            traceInterceptor = get<TraceIdInterceptor>(),
        )
    }
    factory { StorageClient() }
    // Both social APIs take the unqualified Retrofit, which resolves to the provideRetrofit
    // single, not the named public one.
    single { provideSocialApi(get<Retrofit>()) }
    single { provideSocialV2Api(get<Retrofit>()) }
    single<Retrofit>(qualifier = named(PUBLIC_PROTO_RETROFIT)) {
        providePublicProtoRetrofit(get<TraceIdInterceptor>())
    }
    // These two must ask by qualifier; a plain get<Retrofit>() would hand them the Retrofit whose
    // client adds the token interceptor.
    single { provideAuthPublicApi(get<Retrofit>(named(PUBLIC_PROTO_RETROFIT))) }
    single { providePreAuthPaymentsApi(get<Retrofit>(named(PUBLIC_PROTO_RETROFIT))) }
    single { provideRetrofit(get<OkHttpClient>()) }
}

val TAG = DnsSelector::class.java.toString()

fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
    Retrofit.Builder()
        .baseUrl(getSocialBaseUrl())
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

/**
 * The social backend's base URL: the system property [SOCIAL_BASE_URL_PROPERTY] when set (a local
 * stand-in server), else the production address.
 */
private fun getSocialBaseUrl(): String {
    return System.getProperty(SOCIAL_BASE_URL_PROPERTY) ?: "https://social.messenger.example"
}

const val SOCIAL_BASE_URL_PROPERTY = "elvefen.social.baseUrl"

/**
 * Provides OkHttpClient with authentication interceptor
 */
fun provideOkHttpClient(
    tokenAuthInterceptor: TokenAuthInterceptor,
    traceInterceptor: TraceIdInterceptor
): OkHttpClient {
    // Interceptors run in the order added, so the token interceptor handles the request before the
    // trace header is attached.
    return OkHttpClient().newBuilder()
        .dns(DnsSelector())
        .addInterceptor(tokenAuthInterceptor)
        .addInterceptor(traceInterceptor)
        .connectTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}

private fun logHttpMessage(message: String) {
    Log.d(HTTP_LOG_TAG, redactPaymentQueryIdentifiers(message))
}

private fun redactPaymentQueryIdentifiers(text: String): String {
    val bodyRedacted = PaymentProtoDebugLog.redactHttpMessage(text)
    // Masks the value of any order_id or transaction_id query parameter after the body pass, e.g.
    // "?order_id=42&x=1" becomes "?order_id=<redacted>&x=1". The (?!<) lookahead skips values
    // already starting with "<", so an already redacted value is left as it is.
    return bodyRedacted.replace(Regex("([?&](?:order_id|transaction_id)=)(?!<)[^&\\s]*"), "$1<redacted>")
}

/**
 * Provides SocialApi service
 */
fun provideSocialApi(retrofit: Retrofit): SocialApi {
    return retrofit.create(SocialApi::class.java)
}

fun provideSocialV2Api(retrofit: Retrofit): SocialV2Api {
    return retrofit.create(SocialV2Api::class.java)
}

/**
 * Separate Retrofit for public APIs; its client has no [TokenAuthInterceptor] and no converter factory.
 */
fun providePublicProtoRetrofit(traceInterceptor: TraceIdInterceptor): Retrofit {
    // Write and read limits are longer than on the main client. callTimeout caps the whole call,
    // including retries and redirects, at 30 seconds.
    val protoClient =
        OkHttpClient
            .Builder()
            .dns(DnsSelector())
            .addInterceptor(traceInterceptor)
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    // With no converter factory, services on this Retrofit can only use Retrofit's built-in types,
    // such as RequestBody and ResponseBody.
    return Retrofit.Builder()
        .baseUrl(getSocialBaseUrl())
        .client(protoClient)
        .build()
}

fun provideAuthPublicApi(retrofit: Retrofit): AuthPublicApi = retrofit.create(AuthPublicApi::class.java)

fun providePreAuthPaymentsApi(retrofit: Retrofit): PreAuthPaymentsApi = retrofit.create(PreAuthPaymentsApi::class.java)
