/*
 * Names the two places a backup can come from; no data attached.
 */
package org.elvefen.authv2.domain

enum class AuthBackupSource {
    LINK_CLOUD,
    LOCAL
}
