/*
 * Jackson builds this through the annotated constructor, binding id and uuid, both non-null.
 */
package org.elvefen.request.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class BlockedUser @JsonCreator constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("uuid") val uuid: String
)
