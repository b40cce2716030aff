package org.thoughtcrime.securesms.contacts.paged

/**
 * Which sections a contact search shows, in order, and the query it filters them with.
 * Built with [build].
 */
class ContactSearchConfiguration private constructor(
  val query: String?,
  val sections: List<Section>
) {

  sealed class Section {
    /** Chats with recent activity, newest first. */
    data class Recents(
      val includeSelf: Boolean = false,
      val includeHeader: Boolean = false
    ) : Section()

    /** People, optionally only those reachable over [transportType]. */
    data class Individuals(
      val includeSelf: Boolean,
      val transportType: TransportType,
      val includeHeader: Boolean
    ) : Section()

    /** Group chats; [shortSummary] shows a group without its member list. */
    data class Groups(
      val shortSummary: Boolean = false
    ) : Section()
  }

  /** PUSH: only registered users of the messenger; ALL: also plain phone numbers. */
  enum class TransportType { PUSH, ALL }

  class Builder {
    var query: String? = null
    private val sections = mutableListOf<Section>()

    fun addSection(section: Section) {
      sections += section
    }

    internal fun build(): ContactSearchConfiguration = ContactSearchConfiguration(query, sections.toList())
  }

  companion object {
    fun build(builderFunction: Builder.() -> Unit): ContactSearchConfiguration =
      Builder().apply(builderFunction).build()
  }
}
