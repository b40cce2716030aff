/*
 * Describes a cover with a nullable file path and emoji, a required type, and only filePath
 * reassignable.
 */
package org.elvefen.request.models

data class Cover(var filePath: String?, val emoji: String?, val type: String)
