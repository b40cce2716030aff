/*
 * Category parsed by Gson, where id and name have no defaults but the accounts list of UserModel
 * entries defaults to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Category (
    @SerializedName("id")
    val id          : Int,
    @SerializedName("name")
    val name        : String,
    @SerializedName("accounts")
    val accounts    : ArrayList<UserModel>? = null
)
