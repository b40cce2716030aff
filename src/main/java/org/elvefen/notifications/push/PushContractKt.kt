@file:JvmName("PushContractKt")

package org.elvefen.notifications.push

import java.util.UUID

private val UUID_PATTERN = Regex(
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
)

/**
 * Accepts only full hyphenated UUID text and returns it lowercase, so ids differing only in case
 * compare equal.
 */
fun canonicalPushId(value: String?): String? = value
    ?.takeIf { UUID_PATTERN.matches(it) }
    ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
