package org.elvefen.stories_v2.viewer

// Default content type of the viewers list items: always null.
object ViewersNullKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every row shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
