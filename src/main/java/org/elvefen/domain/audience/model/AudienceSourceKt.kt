@file:JvmName("AudienceSourceKt")

package org.elvefen.domain.audience.model

/** Page size shared by every audience source. */
const val AUDIENCE_PAGE_SIZE = 20
