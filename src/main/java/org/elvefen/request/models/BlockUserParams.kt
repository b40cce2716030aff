/*
 * Groups the inputs for blocking a user; type stays null unless given.
 */
package org.elvefen.request.models

data class BlockUserParams(val uuid : String?, val userId : Int?,  val extraComment: String?, val report : ReportUserRequest?, val type : String? = null)
