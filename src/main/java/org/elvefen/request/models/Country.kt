/*
 * Describes a country by integer id with optional name, nameKey, code and a nested list of Region
 * entries, all but id defaulting to null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Country(

	@SerializedName("id")
	val id : Int,

	@SerializedName("name")
	val name : String? = null,

	@SerializedName("nameKey")
	val nameKey : String? = null,

	@SerializedName("code")
	val code : String? = null,

	@SerializedName("regions")
	val regions : ArrayList<Region>? = null

)
