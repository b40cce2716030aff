/*
 * Lists three icon keys, visible only inside this module.
 */
package org.elvefen.user_level.catalog

internal enum class UserLevelIconKey { SEND, CALENDAR, BOLT }
