/*
 * Builds a share chooser that calls this receiver back once the user picks a target, and reports
 * that completed share for the content item. On Android 5.1 and later, and only with a positive
 * content id, `chooser` wraps a broadcast PendingIntent to this receiver that carries the id in
 * one extra. When the system fires it, `onReceive` reads the id back and passes it to the reporter
 * fetched from Koin. In any other case the chooser has no callback and nothing is reported.
 */
package org.elvefen.events.share

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.koin.java.KoinJavaComponent
import org.elvefen.events.ContentEventReporter

/**
 * Reports a completed share-sheet interaction for a content item to
 * [ContentEventReporter].
 */
class ShareCompletionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val subjectId = intent.getLongExtra(EXTRA_CONTENT_ID, 0L)
        // 0 is the default `getLongExtra` returns when the extra is absent, so both a missing id
        // and a non-positive id are ignored.
        if (subjectId <= 0L) return

        KoinJavaComponent.get<ContentEventReporter>(ContentEventReporter::class.java)
            .onExternalShareCompleted(subjectId)
    }

    companion object {
        private const val EXTRA_CONTENT_ID = "content_event_content_id"

        fun chooser(
            context: Context,
            target: Intent,
            contentId: Long,
            title: CharSequence? = null,
        ): Intent {
            // `createChooser` with an IntentSender exists only from API 22, so older devices get a
            // plain chooser. A non-positive id also gets one, since it would be dropped in
            // `onReceive`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || contentId <= 0L) {
                return Intent.createChooser(target, title)
            }

            val completion = Intent(context, ShareCompletionReceiver::class.java)
                .putExtra(EXTRA_CONTENT_ID, contentId)
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. From
            // Android 12 the mutability flag must be given, and FLAG_MUTABLE lets the system add
            // the chosen-target extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
            // The request code is the id truncated to Int, so separate items keep separate
            // PendingIntents. Ids that truncate to the same Int share one PendingIntent, which
            // then carries the newest id.
            val pending = PendingIntent.getBroadcast(
                context,
                contentId.toInt(),
                completion,
                flags,
            )
            return Intent.createChooser(target, title, pending.intentSender)
        }
    }
}
