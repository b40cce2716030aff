package org.elvefen.stories_v2.analytics

// Remembers which impression keys were already recorded.
class StoryImpressions(initial: Collection<String> = emptyList()) {
    private val seen = initial.toMutableSet()

    /**
     * True only the first time a key is seen; repeats return false.
     */
    fun record(key: String): Boolean = seen.add(key)

    fun savedKeys(): ArrayList<String> = ArrayList(seen)
}
