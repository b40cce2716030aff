/*
 * Applies a remote profile payload, either a ProfileData record or an AccountCard, to a local
 * recipient. applyAndResolve first finds or merges the recipient by service id or phone number,
 * then undoes any profile-sharing flag that arrived only through that merge, and then hands off to
 * the matching apply overload. Both apply overloads treat blank strings as absent, pick one avatar
 * URL by size priority and pass the result to applyFields. applyFields writes a changed name or
 * username in one transaction, stamps the fetch time and queues an avatar download or delete job.
 * The card path also stores the virtual-account fields after the shared work.
 */
package org.elvefen.profile.link

import androidx.annotation.WorkerThread
import java.util.Locale
import org.elvefen.jobs.LinkSocialAvatarDownloadJob
import org.elvefen.request.models.ProfileData
import org.elvefen.request.proto.AccountCard
import org.elvefen.request.proto.AccountKind
import org.elvefen.request.proto.AvatarSize
import org.elvefen.request.proto.VirtualProfileCategory
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.profiles.AvatarHelper
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.whispersystems.signalservice.api.push.ServiceId

object LinkProfileApply {

    private val TAG: String = Log.tag(LinkProfileApply::class.java)

    /**
     * Resolves the recipient for a ProfileData payload (by uuid, falling back to e164),
     * applies the payload to it and returns its RecipientId. Returns [RecipientId.UNKNOWN]
     * when the payload carries neither a serviceId nor an e164.
     */
    @JvmStatic
    @WorkerThread
    fun applyAndResolve(data: ProfileData): RecipientId {
        // A uuid that is blank or fails ServiceId.parseOrNull becomes null, so resolution can fall
        // back to the phone number alone.
        val id = data.chatData.uuid
            .takeIf { !it.isNullOrBlank() }
            ?.let { ServiceId.parseOrNull(it) }
        val e164 = data.phone.takeIf { !it.isNullOrBlank() }

        // With neither key there is nothing to look up or create, so no database work happens.
        if (id == null && e164 == null) {
            Log.w(TAG, "applyAndResolve: no serviceId and no e164")
            return RecipientId.UNKNOWN
        }

        val recipients = SignalDatabase.recipients()

        // Capture the sharing state before the merge so that a profile_sharing flag
        // inherited through the merge can be rolled back afterwards.
        val incomingSharing = id?.let { sid ->
            recipients.getByServiceId(sid).orElse(null)
                ?.let { Recipient.resolved(it).isProfileSharing }
        }

        // Resolve by serviceId when we have it; otherwise by e164.
        val recipientId = recipients.getAndPossiblyMerge(id, e164, false)

        // incomingSharing is null when no row existed for the service id, and false when one
        // existed without sharing; "!= true" covers both cases. For example, a fresh uuid merged
        // into an e164 row that had sharing on comes out sharing, and is reset to false here. A
        // row that was already sharing before the merge keeps it.
        if (id != null && incomingSharing != true) {
            val postMerge = Recipient.resolved(recipientId).isProfileSharing
            if (postMerge) {
                Log.i(TAG, "applyAndResolve: rolling back profile_sharing inherited via merge id=${recipientId.serialize()}")
                recipients.setProfileSharing(recipientId, false)
            }
        }

        // The profile is applied only after the merge and rollback, so it lands on the surviving
        // recipient id.
        apply(recipientId, data)
        return recipientId
    }

    /**
     * Apply-only entry point: assumes [id] has already been resolved upstream.
     */
    @JvmStatic
    @WorkerThread
    fun apply(id: RecipientId, data: ProfileData) {
        // A non-blank name is split into given and family parts at its first space by
        // parseProfileName.
        val incomingProfileName = data.profileName.takeIf { !it.isNullOrBlank() }?.let { parseProfileName(it) }
        val incomingUsername = data.username.takeIf { !it.isNullOrBlank() }
        // Prefer large, then original, then small, then the legacy avatar field.
        val incomingAvatarUrl = data.avatars?.large?.url?.takeIf { !it.isNullOrBlank() }
            ?: data.avatars?.original?.url?.takeIf { !it.isNullOrBlank() }
            ?: data.avatars?.small?.url?.takeIf { !it.isNullOrBlank() }
            ?: data.avatar?.takeIf { !it.isNullOrBlank() }
        // When the list itself is null this yields an empty list, which is still written below and
        // so replaces any stored membership types.
        val incomingMembershipTypes = data.membershipTypes
            ?.mapNotNull { it.type.takeIf { type -> type.isNotBlank() } }
            ?: emptyList()

        val idStr = id.serialize()
        Log.i(
            TAG,
            "profileData-avatar id=$idStr " +
                "hasLarge=${!data.avatars?.large?.url.isNullOrBlank()} " +
                "hasOriginal=${!data.avatars?.original?.url.isNullOrBlank()} " +
                "hasSmall=${!data.avatars?.small?.url.isNullOrBlank()} " +
                "hasLegacy=${!data.avatar.isNullOrBlank()} " +
                "selected=${incomingAvatarUrl != null}"
        )

        // The source tag "profileData" only labels the avatar-decision log lines.
        applyFields(id, incomingProfileName, incomingUsername, incomingAvatarUrl, "profileData")
        // Membership types are written on every call, outside the transaction in applyFields.
        SignalDatabase.recipients().setMembershipTypes(id, incomingMembershipTypes)
    }

    /**
     * Apply from a Link social `AccountCard`. Mirror of [apply] for ProfileData, plus the
     * virtual account fields of the card.
     */
    @JvmStatic
    @WorkerThread
    fun apply(id: RecipientId, card: AccountCard) {
        // The card's strings are read without a null check, so only blankness decides absence
        // here.
        val incomingProfileName = card.profileName.takeIf { it.isNotBlank() }?.let { parseProfileName(it) }
        val incomingUsername = card.username.takeIf { it.isNotBlank() }

        // Same priority as profileData: large → original → small → blur.
        val incomingAvatarUrl = if (card.hasAvatarSizes()) {
            // Each size counts only if its has-flag is set and its URL is non-blank; the last
            // fallback is blur, where ProfileData's last fallback is the legacy avatar field.
            val sizes = card.avatarSizes
            avatarUrl(if (sizes.hasLarge()) sizes.large else null)
                ?: avatarUrl(if (sizes.hasOriginal()) sizes.original else null)
                ?: avatarUrl(if (sizes.hasSmall()) sizes.small else null)
                ?: avatarUrl(if (sizes.hasBlur()) sizes.blur else null)
        } else {
            // A card without avatar sizes yields null, which makes applyFields queue a delete if
            // the recipient currently has an avatar URL.
            null
        }

        val idStr = id.serialize()
        Log.i(
            TAG,
            "card-avatar id=$idStr uuid=${card.uuid} " +
                "hasSizes=${card.hasAvatarSizes()} " +
                "hasLarge=${card.hasAvatarSizes() && card.avatarSizes.hasLarge() && card.avatarSizes.large.url.isNotBlank()} " +
                "hasOriginal=${card.hasAvatarSizes() && card.avatarSizes.hasOriginal() && card.avatarSizes.original.url.isNotBlank()} " +
                "hasSmall=${card.hasAvatarSizes() && card.avatarSizes.hasSmall() && card.avatarSizes.small.url.isNotBlank()} " +
                "hasBlur=${card.hasAvatarSizes() && card.avatarSizes.hasBlur() && card.avatarSizes.blur.url.isNotBlank()} " +
                "selected=${incomingAvatarUrl != null}"
        )

        applyFields(id, incomingProfileName, incomingUsername, incomingAvatarUrl, "card")
        SignalDatabase.recipients().setMembershipTypes(
            id,
            card.membershipTypesList.mapNotNull { it.takeIf { t -> t.isNotBlank() } }
        )
        // Virtual-account fields are written last, after the name, username, avatar and membership
        // updates.
        applyVirtualAccountFromSocialCard(id, card)
    }

    /**
     * When the card has no account kind, the type is null; any kind other than VIRTUAL is stored
     * as "REGULAR".
     */
    private fun applyVirtualAccountFromSocialCard(recipientId: RecipientId, card: AccountCard) {
        val accountTypeStr = when {
            card.hasAccountKind() -> {
                if (card.accountKind == AccountKind.VIRTUAL) {
                    "VIRTUAL"
                } else {
                    "REGULAR"
                }
            }
            else -> null
        }
        val vp = if (card.hasVirtualProfile()) card.virtualProfile else null
        val categoryStr = when {
            vp != null -> mapVirtualCategory(vp.category)
            else -> null
        }
        // Without a virtual profile, acceptsUserMessages is stored as false and the status label
        // as an empty string.
        val acceptsUser = vp?.acceptsUserMessages ?: false
        val statusText = vp?.localizedStatusLabelMap?.let { pickLocalizedStatusLabel(it) }.orEmpty()

        // The presence flags are passed next to the values because an absent kind or profile
        // otherwise looks the same as null, false and empty values.
        SignalDatabase.recipients().setVirtualAccountProfileFromLinkSocialCard(
            id = recipientId,
            accountType = accountTypeStr,
            accountTypeSet = card.hasAccountKind(),
            virtualProfileBlobPresent = card.hasVirtualProfile(),
            virtualCategoryStr = categoryStr,
            acceptsUserMessages = acceptsUser,
            localizedStatusLabel = statusText
        )
    }

    /**
     * CATEGORY_UNKNOWN maps to an empty string, while UNRECOGNIZED is stored under its own enum
     * name.
     */
    private fun mapVirtualCategory(category: VirtualProfileCategory): String {
        return when (category) {
            VirtualProfileCategory.SERVICE_ACCOUNT -> "SERVICE_ACCOUNT"
            VirtualProfileCategory.BUSINESS_ACCOUNT -> "BUSINESS_ACCOUNT"
            VirtualProfileCategory.BOT -> "BOT"
            VirtualProfileCategory.MINI_APP -> "MINI_APP"
            VirtualProfileCategory.OTHER -> "OTHER"
            VirtualProfileCategory.CATEGORY_UNKNOWN -> ""
            VirtualProfileCategory.UNRECOGNIZED -> category.name
        }
    }

    private fun pickLocalizedStatusLabel(map: Map<String, String>): String {
        if (map.isEmpty()) return ""
        val locale = Locale.getDefault()
        // Lookup goes from the full language tag to the bare language to "en". For example, under
        // a pt-BR locale it tries "pt-BR", then "pt", then "en", and otherwise returns an empty
        // string.
        return map[locale.toLanguageTag()] ?: map[locale.language] ?: map["en"] ?: ""
    }

    /**
     * Returns null for a missing size or a blank URL, so the caller's elvis chain moves on to the
     * next size.
     */
    private fun avatarUrl(size: AvatarSize?): String? =
        size?.takeIf { it.url.isNotBlank() }?.url

    /**
     * Trimming first keeps leading spaces from making an empty given name. For example, " Ada Mae
     * Lovelace" becomes given "Ada" and family "Mae Lovelace", and "Ada" alone goes to asGiven.
     */
    private fun parseProfileName(raw: String): ProfileName {
        val trimmed = raw.trim()
        val space = trimmed.indexOf(' ')
        return if (space < 0) {
            ProfileName.asGiven(trimmed)
        } else {
            ProfileName.fromParts(trimmed.substring(0, space), trimmed.substring(space + 1))
        }
    }

    private fun applyFields(
        recipientId: RecipientId,
        incomingProfileName: ProfileName?,
        incomingUsername: String?,
        incomingAvatarUrl: String?,
        sourceTag: String
    ) {
        // This snapshot is taken before any write, so every comparison below uses the values as
        // they were before this call.
        val current = Recipient.resolved(recipientId)
        val currentAvatarUrl = current.profileAvatar
        val hasLocalAvatar = AvatarHelper.hasAvatar(ApplicationDependencies.getApplication(), recipientId)

        SignalDatabase.runInTransaction {
            // A null incoming name or username never clears the stored one; it is written only
            // when present and different.
            if (incomingProfileName != null && incomingProfileName != current.profileName) {
                SignalDatabase.recipients().setProfileName(recipientId, incomingProfileName)
            }

            if (incomingUsername != null && incomingUsername != current.username.orElse(null)) {
                SignalDatabase.recipients().setUsername(recipientId, incomingUsername)
            }

            // The fetch timestamp is recorded even when no field changed.
            SignalDatabase.recipients().markProfilesFetched(setOf(recipientId), System.currentTimeMillis())
        }

        // An absent incoming URL while one is stored queues a job with a null URL to remove the
        // avatar.
        if (incomingAvatarUrl == null && currentAvatarUrl != null) {
            Log.i(TAG, "avatar-decision source=$sourceTag id=${recipientId.serialize()} action=delete current_set=true local=$hasLocalAvatar")
            ApplicationDependencies.getJobManager().add(LinkSocialAvatarDownloadJob(recipientId, null))
        } else if (incomingAvatarUrl != null) {
            // A download happens if the URL differs or the avatar file is missing locally. For
            // example, the same URL with no local file still downloads.
            val shouldDownload = incomingAvatarUrl != currentAvatarUrl || !hasLocalAvatar
            if (shouldDownload) {
                val reason = when {
                    // A changed URL takes precedence as the logged reason over a missing local
                    // file.
                    incomingAvatarUrl != currentAvatarUrl -> "url-changed"
                    !hasLocalAvatar -> "local-missing"
                    else -> "unknown"
                }
                Log.i(
                    TAG,
                    "avatar-decision source=$sourceTag id=${recipientId.serialize()} action=download reason=$reason current_set=${currentAvatarUrl != null} local=$hasLocalAvatar"
                )
                ApplicationDependencies.getJobManager().add(
                    LinkSocialAvatarDownloadJob(recipientId, incomingAvatarUrl)
                )
            } else {
                Log.d(
                    TAG,
                    "avatar-decision source=$sourceTag id=${recipientId.serialize()} action=skip reason=already-current local=$hasLocalAvatar"
                )
            }
        } else {
            // This is reached only when both the incoming and the stored URL are null, so no job
            // is queued.
            Log.d(
                TAG,
                "avatar-decision source=$sourceTag id=${recipientId.serialize()} action=skip reason=no-incoming-avatar current_set=${currentAvatarUrl != null} local=$hasLocalAvatar"
            )
        }

        // This summary uses the pre-write snapshot, so currentAvatarSet reflects the state before
        // this call.
        Log.i(
            TAG,
            "applied source=$sourceTag id=${recipientId.serialize()} " +
                "hadName=${incomingProfileName != null} " +
                "hadUsername=${incomingUsername != null} " +
                "hadAvatarUrl=${incomingAvatarUrl != null} " +
                "currentAvatarSet=${currentAvatarUrl != null} " +
                "localAvatar=$hasLocalAvatar"
        )
    }
}
