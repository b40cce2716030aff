/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls: a plain in-memory sign-in service that signs in the user whom a
 * Google ID token names (its JWT claims, signature not checked) and issues unsigned Firebase ID tokens.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

  public static final String PROVIDER_ID = "google.com";

  private GoogleAuthProvider() {}

  public static AuthCredential getCredential(String idToken, String accessToken) {
    return new AuthCredential(PROVIDER_ID, idToken);
  }
}
