/*
 * Content-type function that returns null for any item, null included.
 */
package org.elvefen.stories_v2.upload.audience

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
