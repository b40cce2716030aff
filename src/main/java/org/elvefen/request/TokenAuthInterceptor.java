/*
 * Adds a bearer token and a "lang" header to each outgoing OkHttp request, and retries once with a
 * newly refreshed token when the server answers 401. The token comes from SignalStore's stored
 * social token and is refreshed through ProfileUtil when that value is null or empty. Both the
 * token lookup and the 401 refresh run under one lock shared by every call through this instance,
 * so concurrent requests refresh one at a time. Timeouts are rethrown to the caller. An SSL
 * handshake failure gets one retry with "Connection: close", and if that retry fails with anything
 * other than a timeout, a synthetic 503 response is returned instead.
 */
package org.elvefen.request;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.signal.core.util.logging.Log;
import org.thoughtcrime.securesms.keyvalue.SignalStore;
import org.thoughtcrime.securesms.util.ProfileUtil;

public class TokenAuthInterceptor implements Interceptor {

    private static final String TAG = Log.tag(TokenAuthInterceptor.class);
    /**
     * Reentrant lock that serializes token reads and refreshes across all requests passing through
     * this interceptor.
     */
    private final Lock lock = new ReentrantLock();
    @SuppressLint("CheckResult")
    private static final String lang = Locale.getDefault().getLanguage();

    /**
     * Upper bound on the number of refreshToken calls made while handling a single 401 response.
     */
    private static final int MAX_TOKEN_RETRIES = 10;

    @Override
    public @NonNull Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        String token = getToken();
        Request request = newRequestWithAccessToken(chain.request(), token);

        Response response;
        try {
            response = chain.proceed(request);
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "Connection timeout, letting it propagate for domain fallback: " + e.getMessage());
            // Rethrown unchanged so the caller receives the original timeout exception type.
            throw e;
        } catch (SSLHandshakeException e) {
            Log.w(TAG, "SSL handshake failed, retrying with Connection: close");
            // The retry reuses the same request, which already carries the token, but asks for the
            // connection to be closed after the exchange.
            Request retryRequest = request.newBuilder()
                .removeHeader("Connection")
                .header("Connection", "close")
                .build();
            try {
                response = chain.proceed(retryRequest);
            } catch (SocketTimeoutException retryTimeout) {
                Log.w(TAG, "Connection timeout on retry, letting it propagate");
                throw retryTimeout;
            } catch (Exception retryException) {
                Log.e(TAG, "Retry failed: " + retryException.getMessage());
                // Replaces the exception with a 503 response so the caller still receives a
                // Response; because the code is not 401, no token refresh follows.
                response = makeErrorResponse(request, retryException);
            }
        }

        if (response.code() == 401) {
            lock.lock();
            try {
                // The 401 response is closed before the retry so that its body is released.
                response.close();
                String newToken = null;
                int attempts    = 0;
                // Calls refreshToken until it returns a non-null token, at most 10 times; if all
                // 10 calls return null, the IOException below is thrown.
                while (newToken == null && attempts < MAX_TOKEN_RETRIES) {
                    newToken = ProfileUtil.refreshToken();
                    attempts++;
                }
                if (newToken == null) {
                    throw new IOException("Failed to refresh token after " + MAX_TOKEN_RETRIES + " attempts");
                }
                // Builds the retry from the original chain request, and whatever response comes
                // back is returned as is, even another 401.
                return chain.proceed(newRequestWithAccessToken(chain.request(), newToken));
            } finally {
                lock.unlock();
            }
        }
        return response;
    }

    private @NonNull String getToken() {
        lock.lock();
        try {
            String token = SignalStore.account().getSocialToken();
            // Both a null and an empty stored token trigger a refresh before the request is sent.
            if (token == null || token.isEmpty()) {
                token = ProfileUtil.refreshToken();
            }
            return token;
        } finally {
            lock.unlock();
        }
    }

    private @NonNull Request newRequestWithAccessToken(@NonNull Request request, String accessToken) {
        return request.newBuilder()
                .addHeader("lang", lang)
                .header("Authorization", "Bearer " + accessToken)
                .build();
    }

    private Response makeErrorResponse(Request request, Exception e) {
        // Falls back to "unknown" when the exception has no message; the response body is an empty
        // text/plain string.
        String errorMessage = "Network error: " + (e.getMessage() != null ? e.getMessage() : "unknown");
        
        ResponseBody responseBody = ResponseBody.create(
            "",
            MediaType.get("text/plain; charset=utf-8")
        );
        
        return new Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(503)
            .message(errorMessage)
            .body(responseBody)
            .build();
    }
}
