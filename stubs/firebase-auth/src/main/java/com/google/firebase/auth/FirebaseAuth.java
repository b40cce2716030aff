/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls. Sign-in services are not rebuilt: no user is ever signed in,
 * and every sign-in attempt fails with a FirebaseAuthException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private FirebaseAuth() {}

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  /** Always null: the stand-in signs in nobody. */
  public FirebaseUser getCurrentUser() {
    return null;
  }

  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    return Tasks.forException(new FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED", "Firebase sign-in is not available in this build"));
  }

  public void signOut() {
  }
}
