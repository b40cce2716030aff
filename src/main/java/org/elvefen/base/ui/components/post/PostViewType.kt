/*
 * Five named post view types that carry no data or behaviour.
 */
package org.elvefen.base.ui.components.post

enum class PostViewType {
    Grid,
    ReelsGrid,
    GiftList,
    Repost,
    Collections
}
