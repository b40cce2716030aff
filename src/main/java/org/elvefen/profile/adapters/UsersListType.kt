package org.elvefen.profile.adapters

/**
 * Which list a UsersAdapter shows; it decides the row's action button. Passed in fragment
 * arguments, so it must stay Serializable (as every enum is).
 */
enum class UsersListType {
    Search,
    Send,
    Followers,
    Subscriptions,
    Recommendations,
    PostLikes,
    BlockedUsers,
    MessageRequest,
    SentMessageRequest,
    TrendToday,
    TrendWeek,
    TrendMonth,
    TrendAll,
}
