/*
 * Client for the auth v2 endpoints. Each public method only names its path, whether it sends an
 * idempotency key or an integrity token, and the parser for its answer. post builds the request,
 * runs it synchronously on the given OkHttp client, and turns the status and body into an
 * AuthV2ServiceResponse. Each running call stays in inFlight from just before execution until it
 * ends, so cancelInFlightRequests can reach it from another thread. Basic credentials, when given,
 * go on every request.
 */
package org.whispersystems.signalservice.api.authv2;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The chat server's auth v2 API. Each call POSTs a protobuf request body to its path under
 * {@code /v2/auth/} and decodes the protobuf answer: the call's response message on a 2xx status,
 * else an {@link AuthV2Protos.AuthError}. Calls block; a transport failure throws
 * {@link IOException}. Calls that the server must not apply twice carry their request id as an
 * {@code Idempotency-Key} header.
 *
 * An instance built with credentials (a registered account) sends them as basic authorization;
 * one built without them reaches only the unauthenticated calls (OTP, passkey sign-in, federated
 * sign-in).
 */
public class AuthV2Api {

  /**
   * This is the content type of every request body.
   */
  private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

  private final OkHttpClient client;
  private final String       baseUrl;
  private final String       authorization;
  /**
   * The set is guarded by synchronizing on itself, because post and cancelInFlightRequests run on
   * different threads.
   */
  private final Set<Call>    inFlight = new HashSet<>();

  public AuthV2Api(OkHttpClient client, String baseUrl, String username, String password) {
    this.client        = client;
    // One trailing slash is stripped so that the join in post puts a single slash before v2; a
    // base ending in two slashes keeps one.
    this.baseUrl       = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    // The header value is encoded once here. It is null when either part is missing, and post then
    // sends no Authorization header.
    this.authorization = username != null && password != null ? Credentials.basic(username, password) : null;
  }

  public AuthV2ServiceResponse<AuthV2Protos.RequestOtpResponse> requestOtp(byte[] body, UUID requestId, Optional<String> integrityToken) throws IOException {
    // This is the only call that can carry an integrity token; an empty Optional sends no such
    // header.
    return post("otp/request", body, requestId, integrityToken.orElse(null), AuthV2Protos.RequestOtpResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.VerifyOtpResponse> verifyOtp(byte[] body, UUID requestId) throws IOException {
    return post("otp/verify", body, requestId, null, AuthV2Protos.VerifyOtpResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> requestPasskeyAuthenticationOptions(byte[] body) throws IOException {
    // Calls without a request id send no Idempotency-Key header.
    return post("passkey/authentication/options", body, null, null, AuthV2Protos.PasskeyAuthenticationOptionsResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyAuthenticationResponse> completePasskeyAuthentication(byte[] body) throws IOException {
    return post("passkey/authentication/complete", body, null, null, AuthV2Protos.CompletePasskeyAuthenticationResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.PasskeyRegistrationOptionsResponse> requestPasskeyRegistrationOptions(byte[] body) throws IOException {
    return post("passkey/registration/options", body, null, null, AuthV2Protos.PasskeyRegistrationOptionsResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyRegistrationResponse> completePasskeyRegistration(byte[] body) throws IOException {
    return post("passkey/registration/complete", body, null, null, AuthV2Protos.CompletePasskeyRegistrationResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.FederatedAuthenticateResponse> authenticateFederatedIdentity(byte[] body, UUID requestId) throws IOException {
    return post("federated/authenticate", body, requestId, null, AuthV2Protos.FederatedAuthenticateResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.ListPasskeysResponse> listPasskeys(byte[] body) throws IOException {
    return post("passkeys/list", body, null, null, AuthV2Protos.ListPasskeysResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.RenamePasskeyResponse> renamePasskey(byte[] body, UUID requestId) throws IOException {
    return post("passkeys/rename", body, requestId, null, AuthV2Protos.RenamePasskeyResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.DeletePasskeyResponse> deletePasskey(byte[] body, UUID requestId) throws IOException {
    return post("passkeys/delete", body, requestId, null, AuthV2Protos.DeletePasskeyResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.ListFederatedIdentitiesResponse> listFederatedIdentities(byte[] body) throws IOException {
    return post("federated/list", body, null, null, AuthV2Protos.ListFederatedIdentitiesResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.LinkFederatedIdentityResponse> linkFederatedIdentity(byte[] body, UUID requestId) throws IOException {
    return post("federated/link", body, requestId, null, AuthV2Protos.LinkFederatedIdentityResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.UnlinkFederatedIdentityResponse> unlinkFederatedIdentity(byte[] body, UUID requestId) throws IOException {
    return post("federated/unlink", body, requestId, null, AuthV2Protos.UnlinkFederatedIdentityResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> requestRecentAuthPasskeyOptions(byte[] body) throws IOException {
    return post("recent/passkey/options", body, null, null, AuthV2Protos.PasskeyAuthenticationOptionsResponse.parser());
  }

  public AuthV2ServiceResponse<AuthV2Protos.RecentAuthResponse> completeRecentAuthPasskey(byte[] body) throws IOException {
    return post("recent/passkey/complete", body, null, null, AuthV2Protos.RecentAuthResponse.parser());
  }

  /** Cancels every call of this instance still running; each of them throws an IOException. */
  public void cancelInFlightRequests() {
    // The set is cleared after cancelling, so calls that start later are tracked fresh; the
    // finally block of each cancelled call then finds nothing to remove.
    synchronized (inFlight) {
      for (Call call : inFlight) {
        call.cancel();
      }
      inFlight.clear();
    }
  }

  private <T> AuthV2ServiceResponse<T> post(String path, byte[] body, UUID requestId, String integrityToken, Parser<T> parser) throws IOException {
    Request.Builder builder = new Request.Builder()
        .url(baseUrl + "/v2/auth/" + path)
        .post(RequestBody.create(body, PROTOBUF));

    if (authorization != null) {
      builder.header("Authorization", authorization);
    }
    if (requestId != null) {
      builder.header("Idempotency-Key", requestId.toString());
    }
    if (integrityToken != null) {
      builder.header("X-Integrity-Token", integrityToken);
    }

    Call call = client.newCall(builder.build());
    synchronized (inFlight) {
      // The call is registered before execute, so a cancel that arrives during the blocking wait
      // aborts it.
      inFlight.add(call);
    }

    try (Response response = call.execute()) {
      ResponseBody responseBody = response.body();
      // A missing body is read as empty bytes. The whole body is read here, before parsing, and
      // the response is closed when the try block ends.
      byte[]       bytes        = responseBody != null ? responseBody.bytes() : new byte[0];

      // On a 2xx status, a body that does not parse as the expected message gives an error
      // response with no AuthError, and isSuccessful then reports false.
      if (response.isSuccessful()) {
        try {
          return AuthV2ServiceResponse.forResult(response.code(), parser.parseFrom(bytes));
        } catch (InvalidProtocolBufferException e) {
          return AuthV2ServiceResponse.forError(response.code(), null);
        }
      }

      AuthV2Protos.AuthError error;
      try {
        // On a non-2xx status, an empty body or one that is not an AuthError gives a response that
        // carries only the status code.
        error = bytes.length > 0 ? AuthV2Protos.AuthError.parseFrom(bytes) : null;
      } catch (InvalidProtocolBufferException e) {
        error = null;
      }
      return AuthV2ServiceResponse.forError(response.code(), error);
    } finally {
      synchronized (inFlight) {
        inFlight.remove(call);
      }
    }
  }
}
