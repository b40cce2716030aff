/*
 * Collects the word after each # in a string, in order and with duplicates kept; returns null
 * rather than an empty list when nothing matches.
 */
package org.elvefen.extensions

import java.util.regex.Pattern

fun String.getHashtags(): ArrayList<String>? {
    var result: ArrayList<String>? = null
    val pattern = Pattern.compile("#(\\w+)")
    val matcher = pattern.matcher(this)
    while (matcher.find()) {
        if (result == null) result = ArrayList<String>()
        matcher.group(1)?.let {
            result.add(it)
        }
    }
    return result
}
