package org.elvefen.domain.model

/**
 * Target action that fires when the ad's creative is clicked.
 */
enum class TargetAction(val code: Int) {
    /**
     * fromCode returns the first entry with a matching code, so codes must stay unique;
     * fromCode(42) gives UNSPECIFIED.
     */
    UNSPECIFIED(0),
    OPEN_PROFILE(1),
    MORE_FOLLOWERS(2),
    SEND_MESSAGE(3),
    CALL_MOBILE(4),
    APP_PROMOTION(5),
    PROMOTION_OF_GOODS_AND_SERVICES(6),

    /**
     * Clicking the creative opens an external URL.
     */
    EXTERNAL_URL(7);

    companion object {
        // Unknown codes map to UNSPECIFIED.
        fun fromCode(code: Int): TargetAction =
            entries.firstOrNull { it.code == code } ?: UNSPECIFIED
    }
}
