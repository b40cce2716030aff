/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls: a plain in-memory sign-in service that signs in the user whom a
 * Google ID token names (its JWT claims, signature not checked) and issues unsigned Firebase ID tokens.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class FirebaseAuth {

  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  /** The Firebase accounts: uid by the Google subject (`sub`) that first signed in to each. */
  private final Map<String, String> uidByGoogleSubject = new HashMap<>();
  private FirebaseUser currentUser;

  private FirebaseAuth() {}

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public synchronized FirebaseUser getCurrentUser() {
    return currentUser;
  }

  /** Signs in (creating the Firebase account at the first sign-in) the Google user whom the credential's ID token names. */
  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    JSONObject claims = claims(credential.idToken);
    String subject = claims == null ? "" : claims.optString("sub");
    if (subject.isEmpty()) {
      return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed"));
    }
    FirebaseUser user;
    synchronized (this) {
      String uid = uidByGoogleSubject.computeIfAbsent(subject, s -> UUID.randomUUID().toString().replace("-", ""));
      user = new FirebaseUser(this, uid, subject, claims.optString("name", null), claims.optString("email", null), claims.optString("picture", null));
      currentUser = user;
    }
    return Tasks.forResult(() -> user);
  }

  public synchronized void signOut() {
    currentUser = null;
  }

  synchronized boolean exists(FirebaseUser user) {
    return user.uid.equals(uidByGoogleSubject.get(user.googleSubject));
  }

  /** Deletes the user's account; a later sign-in with the same Google user makes a new one. */
  synchronized boolean delete(FirebaseUser user) {
    if (!exists(user)) return false;
    uidByGoogleSubject.remove(user.googleSubject);
    if (currentUser != null && currentUser.uid.equals(user.uid)) currentUser = null;
    return true;
  }

  /** The claims of a JWT, or null when the token is none. */
  private static JSONObject claims(String jwt) {
    String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
    try {
      return parts.length == 3 ? new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
    } catch (Exception e) {
      return null;
    }
  }
}
