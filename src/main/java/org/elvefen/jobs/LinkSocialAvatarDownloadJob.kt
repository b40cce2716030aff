/*
 * Downloads an avatar image with a shared OkHttp client, stores it through AvatarHelper, and then
 * records the URL on the recipient's row. A null URL deletes both the avatar and the recorded URL.
 * The job waits for network, runs in a queue of its own for each recipient, and is retried on
 * IOException up to five times within a day. Factory rebuilds the job from the Data written by
 * serialize.
 */
package org.elvefen.jobs

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.profiles.AvatarHelper
import org.thoughtcrime.securesms.recipients.RecipientId

/**
 * Stores the LINK avatar at avatarUrl as the recipient's local avatar and remembers the URL; a
 * null URL removes the recipient's avatar.
 */
class LinkSocialAvatarDownloadJob private constructor(
    parameters: Parameters,
    private val recipientId: RecipientId,
    private val avatarUrl: String?,
) : BaseJob(parameters) {

    /**
     * One queue per recipient runs that recipient's avatar jobs one after another, so a newer URL
     * is stored after an older one.
     */
    constructor(recipientId: RecipientId, avatarUrl: String?) : this(
        Parameters.Builder()
            .addConstraint("NetworkConstraint")
            .setQueue("LinkSocialAvatarDownloadJob:${recipientId.serialize()}")
            .setLifespan(TimeUnit.DAYS.toMillis(1))
            .setMaxAttempts(5)
            .build(),
        recipientId,
        avatarUrl,
    )

    /**
     * avatarUrl may be null. Factory reads it back with a null default, so the delete case
     * survives a restart.
     */
    override fun serialize(): Data = Data.Builder()
        .putString(KEY_RECIPIENT, recipientId.serialize())
        .putString(KEY_URL, avatarUrl)
        .build()

    override fun getFactoryKey(): String = KEY

    override fun onRun() {
        val url = avatarUrl
        if (url == null) {
            AvatarHelper.delete(context, recipientId)
            SignalDatabase.recipients().setProfileAvatar(recipientId, null)
            return
        }
        // A non-2xx reply throws IOException, which onShouldRetry turns into a retry. use closes
        // the response on every path.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Avatar download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Avatar download returned no body")
            body.byteStream().use { AvatarHelper.setAvatar(context, recipientId, it) }
        }
        // The URL is recorded only after the bytes are stored, so a failed download leaves the
        // previous URL in place.
        SignalDatabase.recipients().setProfileAvatar(recipientId, url)
    }

    override fun onShouldRetry(e: Exception): Boolean = e is IOException

    override fun onFailure() = Unit

    class Factory : Job.Factory<LinkSocialAvatarDownloadJob> {
        override fun create(parameters: Parameters, data: Data): LinkSocialAvatarDownloadJob =
            LinkSocialAvatarDownloadJob(
                parameters,
                RecipientId.from(data.getString(KEY_RECIPIENT)),
                data.getStringOrDefault(KEY_URL, null),
            )
    }

    companion object {
        const val KEY = "LinkSocialAvatarDownloadJob"
        private const val KEY_RECIPIENT = "recipient_id"
        private const val KEY_URL = "avatar_url"
        /**
         * One client for all downloads, created on the first one.
         */
        private val client by lazy { OkHttpClient() }
    }
}
