package org.elvefen.domain.model

/** The ways content can be shared. */
enum class ShareAction {
    FORWARD,
    EXTERNAL,
    QR,
    COPY_LINK,
    ;

    /** LOCAL only for in-app forwarding; everything else is EXTERNAL. */
    val scope: ShareScope
        get() =
            when (this) {
                // Without an else branch, a new action won't compile until it is given a scope.
                FORWARD -> ShareScope.LOCAL
                EXTERNAL, QR, COPY_LINK -> ShareScope.EXTERNAL
            }
}
