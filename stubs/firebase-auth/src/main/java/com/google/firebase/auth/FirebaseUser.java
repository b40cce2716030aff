/*
 * Stand-in for firebase-auth (com.google.firebase:firebase-auth), which no registry here serves.
 * Only the members the app calls: a plain in-memory sign-in service that signs in the user whom a
 * Google ID token names (its JWT claims, signature not checked) and issues unsigned Firebase ID tokens.
 */
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseUser {

  private final FirebaseAuth auth;
  final String uid;
  final String googleSubject;
  private final String displayName;
  private final String email;
  private final String photoUrl;

  FirebaseUser(FirebaseAuth auth, String uid, String googleSubject, String displayName, String email, String photoUrl) {
    this.auth = auth;
    this.uid = uid;
    this.googleSubject = googleSubject;
    this.displayName = displayName;
    this.email = email;
    this.photoUrl = photoUrl;
  }

  /** A fresh ID token of this user: an unsigned JWT whose `sub` is the user's uid, valid for an hour. */
  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    if (!auth.exists(this)) return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "The user account has been deleted"));
    long now = System.currentTimeMillis() / 1000;
    try {
      JSONObject firebase = new JSONObject().put("sign_in_provider", GoogleAuthProvider.PROVIDER_ID)
          .put("identities", new JSONObject().put(GoogleAuthProvider.PROVIDER_ID, new JSONArray(Collections.singletonList(googleSubject))));
      JSONObject claims = new JSONObject().put("sub", uid).put("user_id", uid).put("email", email).put("name", displayName)
          .put("iat", now).put("exp", now + 3600).put("firebase", firebase);
      return Tasks.forResult(new GetTokenResult(base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + "."));
    } catch (org.json.JSONException e) {
      return Tasks.forException(e);
    }
  }

  public Task<Void> delete() {
    return auth.delete(this) ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "The user account has been deleted"));
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getEmail() {
    return email;
  }

  public Uri getPhotoUrl() {
    return photoUrl == null ? null : Uri.parse(photoUrl);
  }

  private static String base64(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }
}
