/*
 * Handles taps on spans in the profile's about text. Mentions open that user's profile, emails
 * start an email with empty subject and body, and phone numbers go through the fragment's
 * call-permission check.
 */
package org.elvefen.profile.view.fragments

import org.elvefen.openProfile
import org.elvefen.sendEmail
import org.thoughtcrime.securesms.profiles.manage.EditAboutFragment

class ProfileAboutClickListener(private val fragment: ProfileFragment) :
    EditAboutFragment.ProfileAboutParser.OnAboutClickListener {

    override fun onMentionClick(username: String?) {
        fragment.context?.openProfile(username = username)
    }

    /**
     * Tapping a URL or a hashtag does nothing.
     */
    override fun onUrlClick(url: String?) = Unit

    override fun onEmailClick(email: String?) {
        email?.let { fragment.context?.sendEmail(it, "", "") }
    }

    override fun onPhoneClick(phoneNumber: String?) {
        phoneNumber?.let { fragment.checkAndRequestCallPermission(it) }
    }

    override fun onHashtagClick(hashtag: String?) = Unit
}
