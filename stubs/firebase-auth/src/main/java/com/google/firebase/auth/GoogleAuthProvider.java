/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls. Sign-in services are not rebuilt: no user is ever signed in,
 * and every sign-in attempt fails with a FirebaseAuthException.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

  public static final String PROVIDER_ID = "google.com";

  private GoogleAuthProvider() {}

  public static AuthCredential getCredential(String idToken, String accessToken) {
    return new AuthCredential(PROVIDER_ID);
  }
}
