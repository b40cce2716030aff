/*
 * Wraps the countries array from JSON; the list is null unless set.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CountriesList(

        @SerializedName("countries")
        var countries : ArrayList<Country>? = null

)
