/*
 * Two content kinds, POST and REELS, each holding a fixed integer apiValue.
 */
package org.elvefen.domain.model

enum class ContentType(val apiValue: Int) {
    POST(1),
    REELS(2),
}
