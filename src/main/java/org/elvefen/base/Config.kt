/*
 * Shared constants: a limit of 20, the terms and privacy URLs, and a double-click interval of 300.
 */
package org.elvefen.base

object Config {
    const val limit = 20
    const val termsUrl = "https://app.example/terms"
    const val privacyUrl = "https://app.example/privacy"
    const val DOUBLE_CLICK_INTERVAL = 300L
}
