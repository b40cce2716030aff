/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls: a plain in-memory sign-in service that signs in the user whom a
 * Google ID token names (its JWT claims, signature not checked) and issues unsigned Firebase ID tokens.
 */
package com.google.firebase.auth;

public class GetTokenResult {

  private final String token;

  public GetTokenResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
