/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls: a plain in-memory sign-in service that signs in the user whom a
 * Google ID token names (its JWT claims, signature not checked) and issues unsigned Firebase ID tokens.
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
