/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls. Sign-in services are not rebuilt: no user is ever signed in,
 * and every sign-in attempt fails with a FirebaseAuthException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

  public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);

  public abstract Task<Void> delete();

  public abstract String getDisplayName();

  public abstract String getEmail();

  public abstract android.net.Uri getPhotoUrl();
}
