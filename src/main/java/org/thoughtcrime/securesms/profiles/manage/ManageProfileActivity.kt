package org.thoughtcrime.securesms.profiles.manage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * Edits the account's own profile name (stands in for the missing host screen): the given and
 * family name, kept on the account's own recipient.
 */
class ManageProfileActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val padding = ViewUtil.dpToPx(this, 16)
    val toolbar = Toolbar(this).apply {
      title = getString(R.string.ManageProfileActivity_edit_profile_host)
      setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
      setNavigationOnClickListener { finish() }
    }
    val givenName = EditText(this).apply {
      hint = getString(R.string.ManageProfileActivity_first_name_host)
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
    }
    val familyName = EditText(this).apply {
      hint = getString(R.string.ManageProfileActivity_last_name_host)
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
    }
    val save = Button(this).apply {
      text = getString(R.string.ManageProfileActivity_save_host)
      isEnabled = false
    }
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(padding, padding, padding, padding)
          addView(givenName, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
          addView(familyName, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
          addView(save, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      }
    )

    SimpleTask.run({
      SignalDatabase.recipients.getRecord(Recipient.self().id).profileName
    }) { name ->
      givenName.setText(name.givenName)
      familyName.setText(name.familyName)
      save.isEnabled = true
    }

    save.setOnClickListener {
      val name = ProfileName.fromParts(givenName.text.toString(), familyName.text.toString())
      if (name.givenName.isEmpty()) {
        givenName.error = getString(R.string.ManageProfileActivity_first_name_required_host)
        return@setOnClickListener
      }
      save.isEnabled = false
      SimpleTask.run({
        SignalDatabase.recipients.setProfileName(Recipient.self().id, name)
      }) { finish() }
    }
  }

  companion object {
    @JvmStatic
    fun getIntent(context: Context): Intent = Intent(context, ManageProfileActivity::class.java)
  }
}
