/*
 * Holds a person's given and family name, trimmed when built from nullable parts, and prints the
 * non-empty parts joined by one space.
 */
package org.thoughtcrime.securesms.profiles

/** A person's given and family name (stands in for the missing host class). */
data class ProfileName(val givenName: String, val familyName: String) {

  val isEmpty: Boolean
    get() = givenName.isEmpty() && familyName.isEmpty()

  override fun toString(): String = listOf(givenName, familyName).filter { it.isNotEmpty() }.joinToString(" ")

  companion object {
    @JvmField
    val EMPTY = ProfileName("", "")

    // Null parts become empty, so fromParts("  Ann ", null) gives given "Ann" and family "".
    @JvmStatic
    fun fromParts(givenName: String?, familyName: String?): ProfileName =
      ProfileName(givenName.orEmpty().trim(), familyName.orEmpty().trim())

    @JvmStatic
    fun asGiven(givenName: String?): ProfileName = fromParts(givenName, null)
  }
}
