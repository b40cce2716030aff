/*
 * Holds a button's title and colors; without SerializedName, Gson keys follow the property names.
 */
package org.elvefen.request.models

data class Button(
    val title: String?,
    val backgroundColor: String?,
    val titleColor: String?
)
