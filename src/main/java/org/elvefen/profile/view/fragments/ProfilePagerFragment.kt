package org.elvefen.profile.view.fragments

private const val DEFAULT_USER = 0

/**
 * These argument keys must match wherever the bundle is written and read.
 */
private const val MEMBERSHIP_TYPES = "membership_types"

private const val USER_ID_KEY = "user_id"

private const val VIEW_TYPE_KEY = "view_type"
