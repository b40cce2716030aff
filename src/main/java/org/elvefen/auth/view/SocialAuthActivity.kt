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

class SocialAuthActivity : ComponentActivity() {

  companion object {
    val TAG = Log.tag(SocialAuthActivity::class.java)

    fun newIntent(context: Context) = Intent(context, SocialAuthActivity::class.java)

    fun supported(phone: String): Boolean
    {
      val isNotSignedIn = FirebaseAuth.getInstance().currentUser == null
      val needGoogleIdForTurkey = FirebaseRemoteConfig.getInstance().getBoolean("need_google_id_for_turkey")

      val isNotTurkmenistan = !phone.startsWith("+993")
      val isNotTurkey = !phone.startsWith("+90") || needGoogleIdForTurkey
      // The same remote flag also lifts the +1 block, so enabling it allows both Turkey and US
      // numbers.
      val isNotUS = !phone.startsWith("+1") || needGoogleIdForTurkey

      // Also false whenever a Firebase user is already signed in.
      return isNotTurkmenistan && isNotTurkey && isNotUS && isNotSignedIn
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The typed overload exists from API 33. nextIntent is null when the extra is absent.
    val nextIntent = if (Build.VERSION.SDK_INT >= 33) {
      intent.getParcelableExtra("next_intent", Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<Intent>("next_intent")
    }

    setContent {
      AuthOptionsScreen(nextIntent = nextIntent)
    }
  }

}
