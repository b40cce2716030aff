/*
 * Every field defaults to null, so any subset can be set and a missing value stays distinct from
 * false or zero.
 */
package org.elvefen.authv2.domain

data class AccountRestriction(
    val reportedBlocked: Boolean? = null,
    val reasonSourceValue: Int? = null,
    val categoryId: Int? = null,
    val reasonName: String? = null,
    val reasonDescriptionHtml: String? = null,
    val blockedAtEpochMillis: Long? = null,
    val unblockAtEpochMillis: Long? = null,
    val blockRevision: Long? = null,
)
