/*
 * A closed set of share actions: three carry only a URL, while Forward carries the whole Post plus
 * a share ID.
 */
package org.elvefen.content_base.state

import org.elvefen.domain.model.Post

sealed class ShareEvent {
    data class CopyLink(val url: String) : ShareEvent()
    data class Qr(val url: String) : ShareEvent()
    data class External(val url: String, val postId: Long) : ShareEvent()
    data class Forward(val post: Post, val shareId: String) : ShareEvent()
}
