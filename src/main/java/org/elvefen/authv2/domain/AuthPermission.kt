/*
 * Lists the two permissions the flow can ask about; nothing more.
 */
package org.elvefen.authv2.domain

enum class AuthPermission {
    NOTIFICATIONS,
    CONTACTS
}
