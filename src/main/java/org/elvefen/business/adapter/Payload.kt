/*
 * Tells a partial rebind which part of a row to refresh.
 */
package org.elvefen.business.adapter

data class Payload(val type: PayloadType)
