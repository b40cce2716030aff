/*
 * Kinds of partial update; RADIO_BUTTON refreshes only the selection state.
 */
package org.elvefen.business.adapter

enum class PayloadType {
    RADIO_BUTTON
}
