/*
 * Builds its whole layout in code: a toolbar, given and family name fields with a save button, and
 * gender and birthday rows. The name is read from and written to the database row of the account's
 * own recipient; save stays off until that read has filled the fields. Gender and birthday come
 * from the injected profile view model and from results that the two edit sheets post under one
 * shared key, and both sources update the same two local values that showDetails renders. The
 * screen closes once the name write has finished.
 */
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
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.text.DateFormat
import java.util.Date
import org.elvefen.openBirthdayEditBottomSheet
import org.elvefen.openGenderEditBottomSheet
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.koin.android.ext.android.inject
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * Edits the account's own profile (stands in for the missing host screen): the given and family
 * name, kept on the account's own recipient, and the social profile's gender and birthday, each
 * edited in its sheet.
 */
class ManageProfileActivity : BaseActivity() {

  /**
   * Supplied by Koin injection on first use.
   */
  private val myProfileViewModel: MyProfileViewModel by inject()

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
      // Kept off until the stored name has filled the fields, so an empty form cannot overwrite
      // it.
      isEnabled = false
    }
    val gender = TextView(this).apply { setPadding(0, padding, 0, padding) }
    val birthday = TextView(this).apply { setPadding(0, padding, 0, padding) }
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
          addView(gender, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
          addView(birthday, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      }
    )

    // The first block reads the stored name; the second gets the result, fills the fields and only
    // then allows saving.
    SimpleTask.run({
      SignalDatabase.recipients.getRecord(Recipient.self().id).profileName
    }) { name ->
      givenName.setText(name.givenName)
      familyName.setText(name.familyName)
      save.isEnabled = true
    }

    // Gender and birthday (in seconds) as saved on the social profile; each sheet saves its own.
    var genderCode = -1
    var birthdaySeconds = 0L
    fun showDetails() {
      val genderName = when (genderCode) {
        1 -> getString(R.string.profile_gender_male)
        2 -> getString(R.string.profile_gender_female)
        3 -> getString(R.string.profile_gender_other)
        else -> ""
      }
      // Zero means no birthday and shows blank; otherwise the seconds are multiplied by 1000 to
      // the milliseconds Date takes.
      val date = if (birthdaySeconds == 0L) "" else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(birthdaySeconds * 1000))
      gender.text = getString(R.string.profile_field_value, getString(R.string.profile_gender), genderName)
      birthday.text = getString(R.string.profile_field_value, getString(R.string.profile_birthday), date)
    }
    showDetails()
    // Each profile update replaces both local values, including any chosen in a sheet but not yet
    // saved by it.
    myProfileViewModel.myProfileData.observe(this) { data ->
      genderCode = data.gender
      birthdaySeconds = data.birthday
      showDetails()
    }
    // Loads only when the view model holds no profile yet, so a recreated screen reuses the data
    // it already has.
    if (myProfileViewModel.myProfileData.value == null) myProfileViewModel.loadProfileV1(false)
    // Both sheets answer under DETAILS_KEY; the is_birthday flag tells which one, and its value
    // always sits under "birthday_date".
    supportFragmentManager.setFragmentResultListener(DETAILS_KEY, this) { _, result ->
      // The birthday comes in milliseconds; the gender's code comes under the same key.
      val value = result.getLong("birthday_date")
      if (result.getBoolean("is_birthday")) {
        // A birthday of 1500000 ms becomes 1500 s; a zero result leaves the earlier birthday in
        // place.
        if (value != 0L) birthdaySeconds = value / 1000
      } else {
        genderCode = value.toInt()
      }
      showDetails()
    }
    // Each sheet opens on the current value; the birthday goes in seconds, while its result comes
    // back in milliseconds.
    gender.setOnClickListener { openGenderEditBottomSheet(supportFragmentManager, DETAILS_KEY, genderCode) }
    birthday.setOnClickListener { openBirthdayEditBottomSheet(supportFragmentManager, DETAILS_KEY, birthdaySeconds) }

    save.setOnClickListener {
      // fromParts trims both fields, so a given name of only spaces counts as empty and is
      // refused.
      val name = ProfileName.fromParts(givenName.text.toString(), familyName.text.toString())
      if (name.givenName.isEmpty()) {
        givenName.error = getString(R.string.ManageProfileActivity_first_name_required_host)
        return@setOnClickListener
      }
      // Turned off before the write so a second tap cannot start a second save; the screen closes
      // after the write.
      save.isEnabled = false
      SimpleTask.run({
        SignalDatabase.recipients.setProfileName(Recipient.self().id, name)
      }) { finish() }
    }
  }

  companion object {
    /**
     * The one request key both sheets and the result listener share.
     */
    private const val DETAILS_KEY = "manage_profile_details"

    @JvmStatic
    fun getIntent(context: Context): Intent = Intent(context, ManageProfileActivity::class.java)
  }
}
