/*
 * Declares cursor-paged contact loading into an AudiencePage, with limit defaulting to 20.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.audience.model.AudiencePage

interface ContactRepository {
    suspend fun getContacts(cursor: String?, limit: Int = 20): AudiencePage
}
