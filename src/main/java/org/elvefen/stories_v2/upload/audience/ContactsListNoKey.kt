package org.elvefen.stories_v2.upload.audience

// Returns null for every item.
object ContactsListNoKey : Function1<Any?, Nothing?> {
    /**
     * The argument is never read, so any input, including null, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
