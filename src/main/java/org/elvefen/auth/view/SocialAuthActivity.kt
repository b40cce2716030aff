/*
 * Shows a screen where the user picks a Google account, signs in to Firebase with that account's
 * ID token, and then links the identity to the account on the server. The activity reads an
 * optional follow-up intent and passes it to AuthOptionsScreen, which holds the Compose state: the
 * Firebase user, its fresh ID token, a linking flag and the snackbar text. A picker result goes
 * through rememberFirebaseAuthLauncher and signInWithCredential, and then getFirebaseIdToken fills
 * in the token. The link button runs performAuth off the main thread. On success it opens the
 * follow-up intent and finishes; otherwise it reports a message that the snackbar shows for three
 * seconds.
 */
package org.elvefen.auth.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.signal.core.util.logging.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.R
import android.app.Activity
import android.widget.ImageView
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseUser
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.whispersystems.signalservice.api.SignalServiceAccountManager
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthErrorCode

/**
 * Hosts the Google sign-in and linking screen; the companion decides whether the screen should be
 * offered for a given phone number.
 */
class SocialAuthActivity : ComponentActivity() {

  companion object {
    /**
     * This tag is also used by the top-level functions below, not only by the activity.
     */
    val TAG = Log.tag(SocialAuthActivity::class.java)

    /**
     * The returned intent has no extras, but onCreate looks for a parcelable Intent under
     * "next_intent", so a caller that wants a follow-up screen must add that extra itself.
     */
    fun newIntent(context: Context) = Intent(context, SocialAuthActivity::class.java)

    /**
     * Returns true only when no Firebase user is signed in and the number avoids the excluded
     * prefixes. The remote config flag lifts the exclusion for both "+90" and "+1", while "+993"
     * is always excluded. Example: "+15551234" with the flag false makes isNotUS false, so the
     * result is false; with the flag true and no current user, the result is true. The match is a
     * plain text prefix check.
     */
    fun supported(phone: String): Boolean
    {
      val isNotSignedIn = FirebaseAuth.getInstance().currentUser == null
      val needGoogleIdForTurkey = FirebaseRemoteConfig.getInstance().getBoolean("need_google_id_for_turkey")

      val isNotTurkmenistan = !phone.startsWith("+993")
      val isNotTurkey = !phone.startsWith("+90") || needGoogleIdForTurkey
      val isNotUS = !phone.startsWith("+1") || needGoogleIdForTurkey

      return isNotTurkmenistan && isNotTurkey && isNotUS && isNotSignedIn
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The typed getParcelableExtra overload exists from API 33, so older releases use the
    // deprecated untyped one. Both return null when the extra is absent, and in that case
    // performAuth only finishes the activity after a successful link.
    val nextIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra("next_intent", Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<Intent>("next_intent")
    }

    setContent {
      AuthOptionsScreen(intent = nextIntent)
    }
  }

}

@Composable
@Preview
fun AuthOptionsScreen(intent: Intent?) {
    val signalServiceAccountManager = ApplicationDependencies.getSignalServiceAccountManager()
    val context = LocalContext.current
    // Requesting the ID token with the web client id is what fills account.idToken, which the
    // launcher reads with a non-null assertion.
    val googleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(stringResource(R.string.default_web_client_id)).requestEmail().build()
    val googleSignInClient = GoogleSignIn.getClient(context, googleSignInOptions)
    // The user starts as the current Firebase user, so a returning user goes straight to the
    // account card. idToken always starts as null and is fetched by the effect below.
    var user by remember { mutableStateOf(Firebase.auth.currentUser) }
    var idToken by remember { mutableStateOf<String?>(null) }
    // Set from a tap on the link button until an error callback arrives. While it is set the
    // button stays disabled, so only one link request runs at a time; on success the activity
    // finishes instead of clearing it.
    var linking by remember { mutableStateOf(false) }
    var snackbarVisible by remember { mutableStateOf(false) }
    var snackbarText by remember { mutableStateOf("") }
    val cardBackgroundColor = colorResource(R.color.signal_colorSecondaryBackground)
    val coroutineScope = rememberCoroutineScope()

    // On success the user is updated first, and then a forced token refresh fills idToken. A
    // picker error clears the user so that the picker button shows again.
    val launcher = rememberFirebaseAuthLauncher(
        onAuthComplete = { result ->
            user = result.user
            getFirebaseIdToken { token ->
                idToken = token
            }
        },
        onAuthError = {
            user = null
        }
    )

    // Runs when the screen enters composition. A user restored from an earlier session has no
    // token in memory yet, so one is fetched here.
    LaunchedEffect(Unit) {
        if (user != null && idToken == null) {
            getFirebaseIdToken { token ->
                idToken = token
            }
        }
    }


    Scaffold(
        containerColor = colorResource(R.color.signal_background_primary),
        content =
            { innerPadding ->
                Column(
                    modifier = Modifier.padding(innerPadding),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // With no Firebase user, the description and a button that opens the Google
                    // picker are shown. Otherwise the account card is shown, with a button that
                    // switches to another account.
                    if (user == null) {
                        Text(
                            text = stringResource(R.string.social_auth_desc),
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = colorResource(R.color.signal_icon_tint_primary)
                        )
                        FilledTonalButton(
                            onClick = { openSelectGoogleId(launcher, googleSignInClient) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),

                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.signal_colorPrimaryContainer),
                                contentColor = colorResource(R.color.signal_colorOnPrimaryContainer)
                            )
                        ) {
                        }
                    } else {
                        ListItem(
                            headlineContent = { userHeadline(user) },
                            modifier = Modifier
                                .padding(16.dp)
                                .shadow(1.dp, RoundedCornerShape(10.dp))
                                .clip(RoundedCornerShape(10.dp)),
                            supportingContent = { userSupporting(user) },
                            leadingContent = { userTrailing(context, user) },
                            colors =
                                ListItemDefaults.colors(
                                    containerColor = cardBackgroundColor
                                ),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp
                        )
                        FilledTonalButton(
                            onClick = {
                                // Delete the Firebase account, sign out everywhere and let the user pick another Google account
                                user?.delete()?.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Firebase.auth.signOut()
                                        user = null
                                        // Firebase is signed out and the user state is cleared
                                        // before the Google client signs out, and the picker only
                                        // reopens after that sign-out completes, so it offers a
                                        // fresh choice instead of reusing the cached account.
                                        googleSignInClient.signOut().addOnCompleteListener {
                                            openSelectGoogleId(launcher, googleSignInClient)
                                        }
                                    } else {
                                        // If deletion fails, the user stays signed in and the card
                                        // remains; only a generic failure message is shown.
                                        Log.w(SocialAuthActivity.TAG, "Deleting the Firebase user failed", task.exception)
                                        snackbarText = context.getString(R.string.social_auth_failed)
                                        snackbarVisible = true
                                    }
                                }
                            },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),

                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.signal_colorPrimaryContainer),
                                contentColor = colorResource(R.color.signal_colorOnPrimaryContainer)
                            )
                        ) {
                        }
                    }
                    // The weighted spacer takes the remaining height and pushes the link button to
                    // the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))

                    // This button is enabled only once a Firebase user exists and no link request
                    // is pending.
                    Button(
                        onClick = {
                            linking = true
                            coroutineScope.launch(Dispatchers.IO) {
                                // Launched on the IO dispatcher so the network call inside
                                // performAuth stays off the main thread. idToken is the value
                                // captured when the button is tapped, so a tap before the token
                                // arrives reports the no-token message.
                                performAuth(
                                    signalServiceAccountManager,
                                    idToken,
                                    context,
                                    intent
                                ) { message ->
                                    snackbarText = message
                                    snackbarVisible = true
                                    // Clearing linking re-enables the button, so the user can
                                    // retry after any error.
                                    linking = false
                                }
                            }
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                        enabled = user != null && !linking,
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.signal_accent_primary))
                    ) {
                    }

                    // While the flag is set, an effect keyed on the text runs hideSnackbar. Its
                    // callback resets the flag and the text, which removes the
                    // Snackbar.
                    if (snackbarVisible) {
                        Snackbar(
                            modifier = Modifier.padding(16.dp)
                        ) {
                            Text(text = snackbarText)
                        }
                        // Keying on the text restarts the three-second timer when a new message
                        // replaces one that is still showing, because the old effect is cancelled
                        // before it can hide the new text.
                        LaunchedEffect(snackbarText) {
                            hideSnackbar {
                                snackbarVisible = false
                                snackbarText = ""
                            }
                        }
                    }
                }
            },
    )
}

/**
 * Wraps the picker's activity result: it takes the Google account from the result, turns its ID
 * token into a Firebase credential and signs in on a coroutine scope tied to the composition. Only
 * an ApiException from the result reaches onAuthError; a failed Firebase sign-in is logged by
 * signInWithCredential and calls neither callback.
 */
@Composable
fun rememberFirebaseAuthLauncher(
    onAuthComplete: (AuthResult) -> Unit,
    onAuthError: (ApiException) -> Unit
): ManagedActivityResultLauncher<Intent, ActivityResult> {
    val scope = rememberCoroutineScope()

    return rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)!!
            val googleId = account.idToken!!
            val credential = GoogleAuthProvider.getCredential(googleId, null)

            // The sign-in awaits a Task, so it runs in the remembered scope, which is cancelled
            // when the composable leaves composition.
            scope.launch {
                signInWithCredential(credential, onAuthComplete)
            }
        } catch (e: ApiException) {
            onAuthError(e)
        }
    }
}

/**
 * Forces a token refresh with getIdToken(true) for the current Firebase user. The callback runs
 * only if the task succeeds and the token is non-null. With no signed-in user nothing happens and
 * the callback is never called.
 */
fun getFirebaseIdToken(onReceivedToken: (String) -> Unit) {
    val user = FirebaseAuth.getInstance().currentUser
    user?.getIdToken(true)?.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            task.result.token?.let(onReceivedToken) // Pass the token to the callback
        } else {
            Log.w(SocialAuthActivity.Companion.TAG, "signInWithCredential:failure", task.exception)
        }
    }
}

fun openSelectGoogleId(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    googleSignInClient: GoogleSignInClient
) {
    // The picker's result comes back through the callback built in rememberFirebaseAuthLauncher.
    launcher.launch(googleSignInClient.signInIntent)
}

@Composable
private fun userHeadline(user: FirebaseUser?) {
    // orEmpty shows blank text when either the user or the field is null; the same applies to the
    // email below.
    Text(text = user?.displayName.orEmpty())
}

@Composable
private fun userSupporting(user: FirebaseUser?) {
    Text(text = user?.email.orEmpty())
}

/** The account's Google photo, round. */
@Composable
private fun userTrailing(context: Context, user: FirebaseUser?) {
    // The update block runs on recomposition and reloads the photo through Glide. Glide crops the
    // photo to a circle, and the modifier clips the 40 dp box to match.
    AndroidView(
        factory = { ImageView(it) },
        modifier = Modifier.size(40.dp).clip(CircleShape),
        update = { view -> Glide.with(context).load(user?.photoUrl).circleCrop().into(view) }
    )
}

/**
 * Signs in to Firebase with the Google credential and reports the result. A failed sign-in is
 * only logged; the screen keeps showing the account picker.
 */
private suspend fun signInWithCredential(credential: AuthCredential, onAuthComplete: (AuthResult) -> Unit) {
    try {
        onAuthComplete(FirebaseAuth.getInstance().signInWithCredential(credential).await())
    } catch (e: CancellationException) {
        // Rethrowing the cancellation lets a cancelled scope stop the coroutine, instead of that
        // cancellation being logged as a sign-in failure.
        throw e
    } catch (e: Exception) {
        Log.w(SocialAuthActivity.TAG, "signInWithCredential:failure", e)
    }
}

/**
 * Links the signed-in Google identity to the account. On success the next screen (if any) opens
 * and this one closes; otherwise onError gets the message to show.
 */
private suspend fun performAuth(
    accountManager: SignalServiceAccountManager,
    idToken: String?,
    context: Context,
    intent: Intent?,
    onError: (String) -> Unit
) {
    // The result is a string resource id, or null on success. Example: a blank token gives
    // social_auth_no_token without any network call. A response carrying the
    // federated-identity-conflict code gives social_auth_conflict, and any other unsuccessful
    // response gives social_auth_failed.
    val error = if (idToken.isNullOrBlank()) {
        R.string.social_auth_no_token
    } else {
        try {
            val response = accountManager.linkGoogleIdentity(idToken)
            when {
                response.isSuccessful -> null
                // response.error is an Optional; orElse(null) sends a response with no error body
                // to the generic failure branch.
                response.error.orElse(null)?.code == AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_CONFLICT -> R.string.social_auth_conflict
                else -> R.string.social_auth_failed
            }
        } catch (e: IOException) {
            Log.w(SocialAuthActivity.TAG, "Linking the Google account failed", e)
            // Only IOException is mapped to the network message; any other exception propagates
            // out of the coroutine.
            R.string.social_auth_network_error
        }
    }
    // Switches back to Main because onError writes Compose state, and starting or finishing
    // activities belongs on the UI thread.
    withContext(Dispatchers.Main) {
        if (error != null) {
            onError(context.getString(error))
        } else {
            // The context comes from LocalContext inside SocialAuthActivity's setContent, so the
            // cast finds the activity and finish closes this screen after the optional follow-up
            // starts.
            intent?.let(context::startActivity)
            (context as? Activity)?.finish()
        }
    }
}

/** Keeps the snackbar up for a few seconds, then hides it. */
private suspend fun hideSnackbar(onHidden: () -> Unit) {
    // Waits 3,000 ms. If the calling effect is cancelled during the delay, onHidden is never
    // called.
    delay(3_000)
    onHidden()
}
