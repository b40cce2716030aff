package org.whispersystems.signalservice.api.authv2;

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos;

import java.util.Optional;

/**
 * The answer of one auth v2 call: the HTTP status, and either the decoded response message (2xx)
 * or the {@link AuthV2Protos.AuthError} that the server sent with a failure. A failure whose body
 * is not an AuthError has neither.
 */
public final class AuthV2ServiceResponse<T> {

  private final int                            httpStatus;
  private final Optional<T>                    result;
  private final Optional<AuthV2Protos.AuthError> error;

  private AuthV2ServiceResponse(int httpStatus, Optional<T> result, Optional<AuthV2Protos.AuthError> error) {
    this.httpStatus = httpStatus;
    this.result     = result;
    this.error      = error;
  }

  public static <T> AuthV2ServiceResponse<T> forResult(int httpStatus, T result) {
    return new AuthV2ServiceResponse<>(httpStatus, Optional.of(result), Optional.empty());
  }

  public static <T> AuthV2ServiceResponse<T> forError(int httpStatus, AuthV2Protos.AuthError error) {
    return new AuthV2ServiceResponse<>(httpStatus, Optional.empty(), Optional.ofNullable(error));
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public boolean isSuccessful() {
    return httpStatus >= 200 && httpStatus < 300 && result.isPresent();
  }

  public Optional<T> getResult() {
    return result;
  }

  public Optional<AuthV2Protos.AuthError> getError() {
    return error;
  }
}
