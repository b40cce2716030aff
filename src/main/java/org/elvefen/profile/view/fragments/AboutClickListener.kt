/*
 * Routes taps on parsed about-text items to the owning ProfileLandingFragment. Emails open a
 * compose action with an empty subject and body, phone numbers go through the fragment's
 * call-permission check, and mentions open that user's profile. Hashtag and URL taps do nothing.
 */
package org.elvefen.profile.view.fragments

import org.elvefen.openProfile
import org.elvefen.sendEmail
import org.thoughtcrime.securesms.profiles.manage.EditAboutFragment

class AboutClickListener(private val fragment: ProfileLandingFragment) :
    EditAboutFragment.ProfileAboutParser.OnAboutClickListener {

    override fun onEmailClick(email: String?) {
        val context = fragment.context
        // A null context means the fragment is detached, so the tap is dropped.
        if (email != null && context != null) {
            context.sendEmail(email, "", "")
        }
    }

    override fun onHashtagClick(hashtag: String) = Unit

    override fun onPhoneClick(phoneNumber: String?) {
        if (phoneNumber != null) {
            fragment.checkAndRequestCallPermission(phoneNumber)
        }
    }

    override fun onUrlClick(url: String) = Unit

    override fun onMentionClick(username: String) {
        val context = fragment.context
        if (context != null) {
            context.openProfile(username = username)
        }
    }
}
