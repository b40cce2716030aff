/*
 * Jackson builds this through the annotated constructor from the users key, defaulting to an empty
 * list.
 */
package org.elvefen.request.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class UserBlackListResponse @JsonCreator constructor(
    @JsonProperty("users")
    val users: List<BlockedUser> = emptyList(),
)
