/*
 * Builds notification channel ids from a type string, creates those channels on demand, cancels
 * shown notifications by type, and formats the texts of subscription and gift notifications.
 * createNotificationChannel and cancelNotifications both derive the id through
 * getChannelIdForType, so a notification posted on a created channel can later be cancelled by
 * passing the same type. The two gift formatters share periodText for the month count and
 * appendTag for the bold, theme-coloured name span.
 */
package org.elvefen.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import org.thoughtcrime.securesms.R

/**
 * Notification channels of the social notifications (one per notification type) and the texts of
 * the premium and gift notifications.
 */
object NotificationUtil {

    private const val CHANNEL_PREFIX = "social_"

    /**
     * The type is lowercased, so "STORIES" and "stories" both map to "social_stories".
     */
    fun getChannelIdForType(type: String): String = CHANNEL_PREFIX + type.lowercase()

    /** Creates the channel of the type if it is missing and returns its id. */
    fun createNotificationChannel(context: Context, manager: NotificationManager, type: String): String {
        val id = getChannelIdForType(type)
        // Channels exist only from API 26 (O), but the id is returned on every version for the
        // caller to use. An existing channel is left untouched, so its name and importance are set
        // only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(id) == null) {
            // Only STORIES and ACTIVITIES get their own names. Any other type, unknown ones
            // included, uses the general social name, although its id still differs per type.
            val name = when (type) {
                "STORIES" -> context.getString(R.string.notification_channel_stories)
                "ACTIVITIES" -> context.getString(R.string.notification_channel_activities)
                else -> context.getString(R.string.notification_channel_social)
            }
            manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH))
        }
        return id
    }

    /** Removes the shown notifications of the given types. */
    fun cancelNotifications(context: Context, types: List<String>) {
        // Notification.channelId exists only from API 26, so on older systems nothing is
        // cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // A set gives a fast membership test for each shown notification and collapses duplicate
        // types.
        val channels = types.map(::getChannelIdForType).toSet()
        // Each notification is cancelled by its tag and id together, because a notification is
        // identified by the pair and cancelling by id alone would miss tagged ones.
        manager.activeNotifications
            .filter { it.notification.channelId in channels }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /** "Your Premium (or Business) subscription is active for N months." */
    fun getSubscriptionText(context: Context, type: String?, period: String): String {
        // Any type other than the exact business value, null included, gives the Premium plan
        // name.
        val plan = if (type == "SUBSCRIPTION_BUSINESS") {
            context.getString(R.string.notification_plan_business)
        } else {
            context.getString(R.string.notification_plan_premium)
        }
        return context.getString(R.string.notification_subscription_active, plan, periodText(context, period))
    }

    /** What the sender of a Premium gift sees; tag names the receiver when it is known. */
    fun formatSenderGiftMessage(context: Context, tag: String?, period: String?, isDarkTheme: Boolean): CharSequence {
        // The period is put into the base message before any span is added, so spans only ever
        // cover text appended later.
        val text = SpannableStringBuilder(context.getString(R.string.notification_gift_sent, periodText(context, period)))
        // A null or empty tag leaves the plain sent message, with no trailing space.
        if (!tag.isNullOrEmpty()) {
            text.append(' ')
            appendTag(context, text, context.getString(R.string.notification_gift_to, tag), isDarkTheme)
        }
        return text
    }

    /** What the receiver of a Premium gift sees, followed by the sender's message if any. */
    fun formatGiftMessage(
        context: Context,
        tag: String?,
        period: String?,
        congratulationMessage: String,
        isDarkTheme: Boolean,
    ): CharSequence {
        val text = SpannableStringBuilder()
        if (!tag.isNullOrEmpty()) {
            // The bold, coloured tag comes first, then a space separates it from the received
            // message.
            appendTag(context, text, tag, isDarkTheme)
            text.append(' ')
        }
        text.append(context.getString(R.string.notification_gift_received, periodText(context, period)))
        // A blank congratulation, empty or whitespace only, is dropped; otherwise it goes on its
        // own line.
        if (congratulationMessage.isNotBlank()) {
            text.append("\n").append(congratulationMessage)
        }
        return text
    }

    private fun periodText(context: Context, period: String?): String {
        // The period is trimmed before parsing: " 6 " gives 6 and the plural months string, while
        // null or non-numeric text such as "six" gives the unknown-period string.
        val months = period?.trim()?.toIntOrNull() ?: return context.getString(R.string.unknown_period)
        // months is passed twice: once to choose the plural form and once as the format argument.
        return context.resources.getQuantityString(R.plurals.notification_months, months, months)
    }

    private fun appendTag(context: Context, text: SpannableStringBuilder, tag: String, isDarkTheme: Boolean) {
        // start is read before appending, so the spans cover exactly the tag and nothing already
        // in the builder.
        val start = text.length
        text.append(tag)
        val color = ContextCompat.getColor(
            context,
            if (isDarkTheme) R.color.notification_tag_dark else R.color.notification_tag_light
        )
        // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the message after the tag, from
        // taking on the bold or the colour.
        text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
