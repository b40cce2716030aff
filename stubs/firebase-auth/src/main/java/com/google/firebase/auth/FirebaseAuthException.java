/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls. Sign-in services are not rebuilt: no user is ever signed in,
 * and every sign-in attempt fails with a FirebaseAuthException.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

  private final String errorCode;

  public FirebaseAuthException(String errorCode, String detailMessage) {
    super(detailMessage);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
